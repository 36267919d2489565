package jp.norvemex.mobileid.installer.interfaces;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Messenger;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import jp.norvemex.mobileid.installer.MobileIdHomeFragment;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;

/**
 * The catalog server as the screens use it (MtsDataServerManager implements it; DataServerFactory
 * gives the instance).
 */
public interface DataServerInterface {
    void loadPacks(Activity activity, ILoadPacks iLoadPacks, String url);
    void loadImgToView(ImageView imageView, String url, TextView textView);
    void loadImgToView(ImageView imageView, String url, int catalogSize);
    void loadImgToView(ImageView imageView, String url, Runnable onLoaded);
    String loadCopMetaData(ServicePack servicePack);
    void loadTermsAndConditions(String url, String packID, Messenger mActivityMessenger, Context context);
    ArrayList<ServicePack> searchPacks(String query, int type);
    void installDefaultPack(Context context, boolean flowFromSetupWizard);
    void retryDownloadDefaultPack(Context context, ServicePack servicePack);
    void onConnectivityChange();
    void onConnectivityChangePackBrowserRefresh();
    boolean isProvisioningComplete();
    void bootCompleteHandle(ServicePackMts servicePack, Context context);
    void packDetail(Context context, ServicePack servicePack);
    void packDetails(Context context, ServicePack servicePack);
    String getCarrierFolderId();
    boolean isCopPack(ServicePack servicePack);
    Object registerStatusListener(Context context, PackInfo packInfo, MobileIdHomeFragment fragment, TextView textView, ArrayList<PackInfo> packList);
    Object removeStatusListener(PackInfo packInfo, Object callbacks);
    void startInstallerFromDB(Context context, String installIntent, String id);
    void startDetailFromDB(Context context, PackInfo packInfo) throws IOException, ClassNotFoundException;
    void initTandC(Activity activity);
    ComponentName getSearchComponemt();
    void AfterIDUpdateItself(Context context);
    boolean isMTS();
    int internetConnectionStatus();
    String getCarrierName();
}
