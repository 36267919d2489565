package jp.norvemex.mobileid.installer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.mts.MtsPackInstallerService;

/**
 * Shows nothing: hands the pack given in REQUEST_ID_PACK_UPDATE to MtsPackInstallerService and
 * closes.
 */
public class InvisibleActivity extends Activity {

    private static final Logger log = Logger.getLogger(InvisibleActivity.class);

    public static final String REQUEST_ID_PACK_UPDATE = "request.id.pack.update";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(REQUEST_ID_PACK_UPDATE)) {
            Intent i = new Intent(this, MtsPackInstallerService.class);
            i.putExtra(MtsPackInstallerService.EXTRA_SERVICE_PACK_MTS, getIntent().getSerializableExtra(REQUEST_ID_PACK_UPDATE));
            log.v("CallStartService", i);
            startService(i);
        }
        finish();
    }
}
