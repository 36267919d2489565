/*
 * Shows which permissions the applications in a service pack request, grouped by permission group,
 * and returns the user's choice to the caller. onCreate reads the pack from the intent extras,
 * initView builds the list and its adapter, and showAppPermission gathers the permission names of
 * each application, converts them through PackageManager into sorted PermissionRow entries and
 * refreshes the adapter. initView must run first, because showAppPermission fills the list that it
 * creates.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ChameleonActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.adapter.PermissionListAdapter;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PermissionRow;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Lists the permissions requested by a pack's applications. Agree finishes with RESULT_OK (and this
 * screen's intent, which holds the pack) and decline with RESULT_CANCELED; the caller acts on the result.
 */
public class MtsAppPermissionActivity extends ChameleonActivity {
	private static Logger log = Logger.getLogger(MtsAppPermissionActivity.class);
    private Button btAgree, btDcline;
    private ListView lvPermission;
    private ArrayList<PermissionRow> permissionList;
    private PermissionListAdapter permissionAdapter;
    /**
     * Intent category that marks the launch as an update rather than an install; onCreate records
     * it in isUpdateProcess.
     */
    public final static String CATEGORY_UPDATE_PROCESS = "category.update.process";

    ServicePackMts servicePackMts;
    boolean isUpdateProcess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        log.d("onCreate()");
        // getExtras() returns null when the intent carries no extras, so the launching intent must
        // hold the pack under this key.
        servicePackMts = (ServicePackMts) getIntent().getExtras().getSerializable("extra.tc.ServicePack");

        // Update processs or install process switch
        Set<String> categories = getIntent().getCategories();
        // An intent without categories counts as an install.
        isUpdateProcess = (categories == null) ? false : categories.contains(CATEGORY_UPDATE_PROCESS);
         
        
        initView();
        showAppPermission(servicePackMts);

        Util.setActionBarTitleToDefaultTypeface(this);
    }
        
    @Override
    protected void onStart() {
    	super.onStart();
    	log.d("onStart()");
    }

    @Override
    protected void onResume() {
    	log.d("onResume()");
    	super.onResume();
    }

    @Override
    protected void onPause() {
    	log.d("onPause()");
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	log.d("onStop()");
    	super.onStop();
    }
    
    @Override
	protected void onDestroy() {
    	log.d("onDestroy()");
    	super.onDestroy();
	}

	private void initView() {
        this.setContentView(R.layout.app_permission_activity);
        this.getActionBar().setTitle(R.string.mts_title_pack_permission);

        btAgree = (Button) findViewById(R.id.button_agree);
        btAgree.setOnClickListener(mAgreeClicked);
        btAgree.setTypeface(Util.getDefaultTypeface());

        btDcline = (Button) findViewById(R.id.button_decline);
        btDcline.setOnClickListener(mDeclineClicked);
        btDcline.setTypeface(Util.getDefaultTypeface());
        
        lvPermission = (ListView) findViewById(R.id.lvPermission);
        
        // The same list goes to the adapter, and showAppPermission later refills it in place.
        permissionList = new ArrayList<PermissionRow>();
        permissionAdapter = new PermissionListAdapter(this, permissionList);
        lvPermission.setAdapter(permissionAdapter);
    }

    final View.OnClickListener mDeclineClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };

    final View.OnClickListener mAgreeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }
    };

    /**
     * パーミッションをListに変換
     */
    private Collection<PermissionRow> permissionConvert(Collection<String> permissions) {
    	// Holds one row per permission group name; a permission requested twice is stored once,
    	// because permissionInfoMap is keyed by permission name.
    	HashMap<String, PermissionRow> permissionRowMap = new HashMap<String, PermissionRow>();
    	final PackageManager packageManager = getPackageManager();
    	
    	// Map変換
    	for (String perStr : permissions) {
    		PermissionInfo permissionInfo;
    		try {
				permissionInfo = packageManager.getPermissionInfo(perStr, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				// Permissions unknown on this device are logged and left out.
				log.e(perStr + " not found permission");
				continue;
			}
    	
    		//  「normal」「dangerous」(0-1)の場合のみ
    		if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) <= PermissionInfo.PROTECTION_DANGEROUS) {
    			log.d(perStr);
                try {
                	PermissionGroupInfo permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
                	
                	PermissionRow permissionRow;
                	if (permissionRowMap.containsKey(permissionGroupInfo.name)) {
                		permissionRow = permissionRowMap.get(permissionGroupInfo.name);
                	} else {
                		permissionRow = new PermissionRow();
                		permissionRow.permissionGroupInfo = permissionGroupInfo;
                	}
                	permissionRow.permissionInfoMap.put(permissionInfo.name, permissionInfo);
                	// The put matters only for a new row; for an existing row it stores the same
                	// object again.
                	permissionRowMap.put(permissionGroupInfo.name, permissionRow);
                } catch (PackageManager.NameNotFoundException e) {
                	log.e(perStr + " not found permission group");

                	PermissionRow permissionRow;
                	// Permissions whose group lookup fails share one row keyed Default, and its
                	// permissionGroupInfo stays null.
                	if (permissionRowMap.containsKey("Default")) {
                		permissionRow = permissionRowMap.get("Default");
                	} else {
                		permissionRow = new PermissionRow();
                	}
                	permissionRow.permissionInfoMap.put(permissionInfo.name, permissionInfo);
                	permissionRowMap.put("Default", permissionRow);
                }
            }
    	}

    	// permission group info コンパレータ
    	Comparator<PermissionRow> compPer = new Comparator<PermissionRow>() {
    	    @Override
    	    public int compare(PermissionRow ar1, PermissionRow ar2) {
    	        // Rows without group info sort last: if ar1 is null and ar2 is set, 1 - 0 = 1, so
    	        // ar1 goes later; two null rows compare equal.
    	        if (ar1.permissionGroupInfo == null || ar2.permissionGroupInfo == null) {
    	            return (ar1.permissionGroupInfo == null ? 1 : 0) - (ar2.permissionGroupInfo == null ? 1 : 0);
    	        }
    	        // Otherwise rows are ordered by the group label loaded through PackageManager,
    	        // compared as plain strings by char code rather than by locale.
    	        return ar1.permissionGroupInfo.loadLabel(packageManager).toString().compareTo(ar2.permissionGroupInfo.loadLabel(packageManager).toString());
    	    }
    	};

    	// List変換＆ソート
    	ArrayList<PermissionRow> permissionRowList = new ArrayList<PermissionRow>();
    	permissionRowList.addAll(permissionRowMap.values());
    	Collections.sort(permissionRowList, compPer);
    	
    	return permissionRowList;
	}
    
    /**
     * パーミッション情報表示
     */
    private void showAppPermission(ServicePackMts servicePack) {
    	// パーミッションを取得
    	ArrayList<String> permissions = new ArrayList<String>();
    	for (MtsPackListGson.PackMts.Content content : servicePack.getContentList()) {
    		// Only contents whose type is application, in any letter case, add permissions; null
    		// permission lists are skipped, and permissionConvert merges repeats across
    		// applications.
    		if (content.getType().equalsIgnoreCase("application")
    				&& (content.getPermissionsList() != null)) {
    			permissions.addAll(content.getPermissionsList());
    		}
    	}
    	
    	// The list shared with the adapter is cleared and refilled before the adapter is told to
    	// redraw.
    	permissionList.clear();
    	permissionList.addAll(permissionConvert(permissions));
    	permissionAdapter.resetContentList(permissionList);
    	permissionAdapter.notifyDataSetChanged();
    }
}
