/*
 * Shows two sets of device data side by side: values configured in ConfigItems and the values the
 * device actually reports. initView runs once from onCreate, sets the layout and appends text to
 * four TextViews. The registration and provisioning blocks take configured values. The original
 * blocks read system properties by reflection on android.os.SystemProperties, Build fields and
 * TelephonyManager. The lifecycle overrides only log or call through to the superclass.
 */
package jp.norvemex.mobileid.installer.dev;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.lang.reflect.Method;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.Util;

public class DevDeviceEmulatorActivity extends Activity {
	private static Logger log = Logger.getLogger(DevDeviceEmulatorActivity.class);
	TextView txOriginalReg, txOriginalProv, txEmulateOther,txEmulateReg, txEmuProvision;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	
	@Override
	protected void onDestroy() {
		log.d("onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		log.d("onResume()");
		super.onResume();
	}

	private void initView(){
		setContentView(R.layout.dev_device_emulator);
	
		txEmulateOther = (TextView)findViewById(R.id.tx_emulate_other);
		String nonChargeHost = ConfigItems.getValue("nonChargeHostName");
		// append adds to whatever text the layout already gives each TextView.
		txEmulateOther.append("Config [nonChargeHostName] = " + nonChargeHost);
	
		txEmulateReg = (TextView)findViewById(R.id.tx_emulate_register);
		
		String eCar = ConfigItems.getValue("deviceCarrier");
		String eCol = ConfigItems.getValue("deviceColor");
		String eBrand = ConfigItems.getValue("deviceModel");
		String eMfg = ConfigItems.getValue("deviceManufacturer");
		String eOs = ConfigItems.getValue("deviceOs");
		String eId = ConfigItems.getValue("deviceIdVersionCode");
		String eVer = ConfigItems.getValue("deviceVersion");
	
		txEmulateReg.append("Config [deviceCarrier] = "+ eCar);
		txEmulateReg.append("\nConfig [deviceColor] = "+ eCol);
		txEmulateReg.append("\nConfig [deviceModel] = "+ eBrand);
		txEmulateReg.append("\nConfig [deviceManufacturer] = "+ eMfg);
		txEmulateReg.append("\nConfig [deviceOs] = "+ eOs);
		txEmulateReg.append("\nConfig [deviceIdVersionCode] = "+ eId);
		txEmulateReg.append("\nConfig [deviceVersion] = "+ eVer);
	
		txEmuProvision = (TextView)findViewById(R.id.tx_emulate_provision);
		String eMeid = ConfigItems.getValue("MEID");
		String eMdn = ConfigItems.getValue("MDN");
		String eSimCard = ConfigItems.getValue("deviceHasSimCard");
		// The provisioning block repeats the carrier and color values already read for the
		// registration block.
		txEmuProvision.append("Config [deviceCarrier] = "+ eCar);
		txEmuProvision.append("\nConfig [deviceColor] = "+ eCol);
		txEmuProvision.append("\nConfig [MEID] = "+ eMeid);
		txEmuProvision.append("\nConfig [MDN] = "+ eMdn);
		txEmuProvision.append("\nConfig [deviceHasSimCard] = "+ eSimCard);
	
		// All reflective and telephony reads share one try. Any exception stops the remaining
		// appends, which can leave the original-value views partly filled, and it is only logged
		// as a warning.
		try{
			txOriginalReg = (TextView)findViewById(R.id.tx_original_register);
			// SystemProperties is reached by reflection. Its get(key, default) returns the empty
			// default here when a property is unset.
			Class<?> sysPropObj = Class.forName("android.os.SystemProperties");
			Method prop_get = sysPropObj.getMethod("get", String.class,String.class );
	
			String regCar 	= (String) prop_get.invoke(null, "ro.home.operator.carrierid", "");
			String regCol 	= (String) prop_get.invoke(null, "ro.device.color.prof","");
			// regBrand holds Build.MANUFACTURER and regMfg holds Build.DEVICE. The printed labels
			// follow the Build fields, not the variable names.
			String regBrand = android.os.Build.MANUFACTURER;
			String regMfg	= android.os.Build.DEVICE;
			String regOs	= String.valueOf(android.os.Build.VERSION.SDK_INT);
			String regId	= android.os.Build.DISPLAY;
			
			txOriginalReg = (TextView)findViewById(R.id.tx_original_register);
			txOriginalReg.append("[ro.home.operator.carrierid] = " + regCar);
			txOriginalReg.append("\n[ro.device.color.prof] = "+ regCol);
			txOriginalReg.append("\nandroid.os.Build.MANUFACTURER = "+ regBrand);
			txOriginalReg.append("\nandroid.os.Build.DEVICE = "+ regMfg);
			txOriginalReg.append("\nandroid.os.Build.VERSION.SDK_INT = "+ regOs);
			txOriginalReg.append("\nandroid.os.Build.DISPLAY = "+ regId);
		 
			txOriginalProv = (TextView)findViewById(R.id.tx_original_provision);
			// getDeviceId and getLine1Number can throw SecurityException without phone-state
			// permission, and the catch below covers that. A null result prints as "null".
			TelephonyManager tMgr =(TelephonyManager)Util.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			
			String provMeid = tMgr.getDeviceId();
			String provMdn = tMgr.getLine1Number();
			txOriginalProv.append("ro.home.operator.carrierid = "+regCar);
			txOriginalProv.append("\nro.device.color.prof = "+regCol);
			txOriginalProv.append("\nsystem MEID = "+ provMeid);
			txOriginalProv.append("\nsystem MDN = "+ provMdn);
		}
		catch(Exception e){
			log.w("initView()", e);
		}
	}
	
}
