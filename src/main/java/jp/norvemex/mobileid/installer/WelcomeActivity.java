/*
 * Welcome screen that may receive a ServicePack under EXTRA_HAS_DEFAULT, plus optional "scheme"
 * and "UpdatePackId" extras. With a pack, a checkbox is shown, and Continue allows Softbank packs,
 * optionally records the default pack for install at boot, applies the scheme, and passes the pack
 * to InvisibleActivity with type "IDLE_SS". Without a pack, Continue marks the first launch done
 * and closes. Headless clients see a shortened body text.
 */
package jp.norvemex.mobileid.installer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.Serializable;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;

public class WelcomeActivity extends ChameleonActivity{

    final Logger log = Logger.getLogger(WelcomeActivity.class);

    public static final String EXTRA_HAS_DEFAULT = "EXTRA_HAS_DEFAULT";

    Button mBtnCountiue;
    CheckBox mCb;

    ServicePack mPack;
    String scheme;
    String packid;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        log.d("onCreate()");


        setResult(RESULT_CANCELED);

        setContentView(R.layout.sprint_id_welcome);

        getActionBar().setTitle(R.string.app_name);

        mBtnCountiue = (Button)findViewById(R.id.next);
        mCb = (CheckBox)findViewById(R.id.checkbox);
        mBtnCountiue.setOnClickListener(mOnClickUpdatePrefs);

        // Null when the extra is absent; this single value decides both the checkbox visibility
        // and which branch the Continue click takes.
        mPack = (ServicePack) this.getIntent().getSerializableExtra(EXTRA_HAS_DEFAULT);
        scheme = this.getIntent().getStringExtra("scheme");
        packid = this.getIntent().getStringExtra("UpdatePackId");
        if(mPack != null){
            log.d("onCreate(): Found ServicePack serializable in intent extra under key = EXTRA_HAS_DEFAULT");
            mCb.setVisibility(View.VISIBLE);

        }else{
            log.d("onCreate(): Did NOT find ServicePack serializable in intent extra under key = EXTRA_HAS_DEFAULT");
        }

        // Replaces the RESULT_CANCELED set earlier, so once onCreate reaches this point the caller
        // gets RESULT_OK even if the user leaves with Back.
        setResult(RESULT_OK);	// Set return 'result' to ... OK by default

        // Headless clients get the bundle intro text, with the icon body and the footer removed
        // from the layout.
        if(Util.isHeadlessClient()){
            ((TextView)this.findViewById(R.id.body_firstrun_top)).setText(R.string.intro_firstrun_bundle);
            findViewById(R.id.body_with_icon_container).setVisibility(View.GONE);
            findViewById(R.id.body_firstrun_footer).setVisibility(View.GONE);
        }

        Util.setTypeface((TextView)findViewById(R.id.title_firstrun), "fonts/Roboto-Regular.ttf");
        Util.setTypeface((TextView)findViewById(R.id.next), "fonts/Roboto-Regular.ttf");
        Util.setTypeface((TextView)findViewById(R.id.install), "fonts/Roboto-Regular.ttf");
        Util.setTypeface((TextView)findViewById(R.id.body_firstrun_top), "fonts/Roboto-Light.ttf");
        Util.setTypeface((TextView)findViewById(R.id.body_firstrun_with_icon), "fonts/Roboto-Light.ttf");
        Util.setTypeface((TextView)findViewById(R.id.body_firstrun_footer), "fonts/Roboto-Light.ttf");
        Util.setTypeface(mCb, "fonts/Roboto-Regular.ttf");

        Util.setActionBarTitleToDefaultTypeface(this);

    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default handling; the result set in onCreate is what the caller
        // receives.
        finish();

        super.onBackPressed();
    }

    View.OnClickListener mOnClickUpdatePrefs = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(null != mPack){	// A pack is present only in the default-pack scenario

                Util.allowSoftbankPacks(WelcomeActivity.this);

                // A checked box records PACK_DEFAULT to be installed at boot; unchecked leaves
                // that setting untouched.
                if(mCb.isChecked()){
                    Util.setInstallDefaultPackOnboot(WelcomeActivity.this, UpdateRequest.PACK_DEFAULT);
                }
                // A missing or empty "scheme" extra skips setForceSystem.
                if(!TextUtils.isEmpty(scheme)){
                    Util.setForceSystem(WelcomeActivity.this, scheme);
                }

                Intent i = new Intent(WelcomeActivity.this, InvisibleActivity.class);
                // The pack travels under InvisibleActivity's REQUEST_ID_PACK_UPDATE key, together
                // with the "IDLE_SS" type.
                i.putExtra(InvisibleActivity.REQUEST_ID_PACK_UPDATE, (Serializable)mPack);
                i.putExtra("Type", "IDLE_SS");
                startActivity(i);

                WelcomeActivity.this.finish();

            }
            else{	// No default pack; the welcome is done, just close this activity.

                // Only this branch clears the first-launch preference; the pack branch closes
                // without changing it.
                Preferences.setFirstLaunch(false);
                WelcomeActivity.this.finish();
            }
        }
    };
}
