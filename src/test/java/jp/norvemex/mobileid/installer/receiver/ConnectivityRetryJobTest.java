package jp.norvemex.mobileid.installer.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.norvemex.mobileid.installer.mts.MtsResumeDownloadService;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;

/** Job: when the connection comes back, a pack whose download was cut off is resumed. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityRetryJobTest {

    @Test
    public void connectivityChangeResumesInterruptedDownload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServicePackMts pack = MtsServicePackParser.parseFirstPack(new Gson().fromJson(
                "{\"packList\":[{\"packInfo\":{\"packId\":\"12\",\"name\":\"Sports\",\"ver\":\"3\","
                        + "\"attributes\":{\"pack_type\":\"contentonly\"}},\"content\":[]}]}", MtsPackListGson.class), context);
        DownloadCPHelper.createDownloadsRecord(pack, context);
        DownloadCPHelper.updateDownloadStatus(context, "12", "FAILED_NETWORK");

        new ConnectivityChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Intent resume = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (resume != null && !resume.getComponent().getClassName().equals(MtsResumeDownloadService.class.getName())) {
            resume = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("12", ((ServicePackMts) resume.getSerializableExtra("servicePack")).getId());
    }
}
