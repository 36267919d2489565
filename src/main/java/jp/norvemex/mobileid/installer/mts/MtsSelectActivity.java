package jp.norvemex.mobileid.installer.mts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.norvemex.mobileid.a.Logger;

/**
 * Started by the default pack screen's "install" button: hands the downloaded pack given in
 * EXTRA_SERVICEPACK_AGAIN to MtsPackInstallerService and closes.
 */
public class MtsSelectActivity extends Activity {

    private static final Logger log = Logger.getLogger(MtsSelectActivity.class);

    public static final String EXTRA_SERVICEPACK_AGAIN = "extra.servicepack.again";
    public static final String EXTRA_FROM_SHORT_NOTIFICATION = "extra.from.short.notification";
    public static final String TRUE = "true";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(EXTRA_SERVICEPACK_AGAIN)) {
            Intent i = new Intent(this, MtsPackInstallerService.class);
            i.putExtra(MtsPackInstallerService.EXTRA_SERVICE_PACK_MTS, getIntent().getSerializableExtra(EXTRA_SERVICEPACK_AGAIN));
            log.v("CallStartService", i);
            startService(i);
        }
        finish();
    }
}
