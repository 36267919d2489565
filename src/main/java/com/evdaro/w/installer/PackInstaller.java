/*
 * Installs a service pack, a jar holding pack-info.xml, a layout, APKs, wallpapers, ringtones and
 * optional bookmark and preferred-activity files, and switches the home screen to it. The
 * launching intent's action picks the route in handleNewIntent: some routes only show terms and
 * hand the download to DownloadService, while file, background-download and delivery routes go
 * straight to installServicePack. The installer thread extracts wallpapers and ringtones, then
 * copies out each APK and hands it to the platform installer, waiting on a shared lock until
 * InstallObserver reports back. After the last APK, either the thread or the observer calls
 * configureHomeScreenAndFinish, which applies the layout, saves the pack as active and broadcasts
 * it. Progress, cancel and error dialogs run on the UI thread through a Handler and runOnUiThread,
 * reading fields such as mState, mAbortInstall and mRollbackInstall that the worker threads write.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PatternMatcher;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.delivery.DeliveryStatus;
import com.evdaro.w.installer.psi.PsiContentManager;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.receiver.ConnectivityChangeReceiver;
import com.evdaro.w.installer.service.DefaultPackService;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.util.Preferences;
import com.evdaro.w.installer.util.UrlImageViewHelper;
import com.evdaro.w.installer.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Activity that presents a progress bar while installing a service pack.
 */
public class PackInstaller extends Activity {

    private static Logger log = Logger.getLogger(PackInstaller.class);

    /**
     * Intent action whose data string is the pack URL. A psi scheme goes through terms to the PSI
     * download; any other scheme goes through optional RSS terms to DownloadService, after which
     * this activity finishes.
     */
    public static final String ACTION_INSTALL_FROM_URL = "com.evdaro.ACTION_INSTALL_FROM_URL";

    /**
     * Intent action whose data URI path names a pack file already on the device. It is installed
     * at once, its source is recorded as a file URL and the file is kept after a successful
     * install.
     */
    public static final String ACTION_INSTALL_FROM_FILE = "com.evdaro.ACTION_INSTALL_FROM_FILE";

    /**
     * Intent action for a pack fetched in the background. The pack comes as a serializable extra
     * or, when that extra is absent, is rebuilt from query parameters of the data URI.
     */
    public static final String ACTION_INSTALL_FROM_BG_DOWNLOAD = "com.evdaro.ACTION_INSTALL_FROM_BG_DL";

    /**
     * Like the background download action, but the pack id is also kept as the delivery id, so
     * each install outcome is written as a delivery status record.
     */
    public static final String ACTION_INSTALL_FROM_BG_DOWNLOAD_DELIVERY = "com.evdaro.ACTION_INSTALL_FROM_BG_DL_DELIVERY";

    /**
     * Intent action that shows the welcome view and starts a PSI download in DownloadService. An
     * ACTION_FINISH broadcast can close the activity while it is in this mode.
     */
    public static final String ACTION_INSTALL_FROM_D2C = "com.evdaro.ACTION_INSTALL_FROM_D2C";

    /**
     * Intent action for the default pack. The pack extra is marked as default and then downloaded
     * again or for the first time, depending on EXTRA_REINSTALL_DEFAULT_PACK.
     */
    public static final String ACTION_INSTALL_DEFAULT_PACK = "com.evdaro.ACTION_INSTALL_DEFAULT_PACK";

    /**
     * Broadcast that finishes this activity. It is honoured only when the activity was started for
     * the default pack or D2C action.
     */
    public static final String ACTION_FINISH = "com.evdaro.w.installer.PackInstaller.ACTION_FINISH";

    /**
     * Milliseconds before the continue button is pressed automatically on the download screens.
     * This happens only when a pack is already active.
     */
    public static final int AUTO_CLICK_DELAY = 8000;

    /**
     * Intent action carrying a ServicePack extra. The pack goes through terms, unless they are
     * skipped, and then to the PSI download.
     */
    public static final String ACTION_INSTALL_FROM_PSI = "com.evdaro.ACTION_INSTALL_FROM_PSI";

    /**
     * Boolean extra. When true, the terms screen is skipped and preparePsiDownload runs directly
     * for PSI and psi-scheme intents.
     */
    public static final String EXTRA_SKIP_TC = "skipTc";

    public static final String EXTRA_SERVICE_PACK = "sp";

    public static final String EXTRA_PACK_NAME = "packName";

    public static final String EXTRA_USERID = "userid";

    public static final String EXTRA_PASSWORD = "password";

    /**
     * Boolean extra for the default pack action. True selects prepareDefaultPackReInstall, which
     * shows the reinstall text in place of the welcome title.
     */
    public static final String EXTRA_REINSTALL_DEFAULT_PACK = "reinstall";

    /**
     * Extra holding terms text for a non-PSI URL. When it is missing, the terms step is treated as
     * accepted.
     */
    static final String EXTRA_RSS_TERMS_AND_CONDITIONS = "terms";

    static final String EXTRA_RSS_TITLE = "title";

    /**
     * Jar folder whose entries are ringtones. Its ringtones.xml is parsed for metadata, and every
     * other file in it is copied out as audio.
     */
    static final String RINGTONES_DIR = "ringtones";

    static final String ACTION_ALLOCATE_AND_BIND_ALL = "com.evdaro.ACTION_ALLOCATE_AND_BIND_ALL";

    static final String ACTION_ALLOCATE_APPWIDGET_ID = "com.evdaro.ACTION_ALLOCATE_APPWIDGET_ID";

    static final String EXTRA_APPWIDGET_ID = "appWidgetId";

    static final String EXTRA_APPWIDGET_URI = "appWidgetUri";

    static final String EXTRA_PACKAGE_NAME = "packageName";

    static final String EXTRA_CLASS_NAME = "className";

    /**
     * Jar folder for wallpaper images. The same name is used for the subdirectory of the private
     * files directory that they are extracted into.
     */
    static final String WALLPAPERS_DIR = "wallpapers";

    /** Default size of the download buffer in bytes. */
    public static final int DOWNLOAD_BUFFER_SIZE = 1024 * 50;

    /**
     * Request codes for startActivityForResult. On RESULT_OK, onActivityResult maps each one to
     * the next step; any other result finishes the activity, with cleanup for the failed-install
     * code.
     */
    static final int REQUEST_SHOW_TERMS_AND_CONDITIONS = 223;

    /**
     * Sent when ManagePacksActivity is opened to free space before or during a download. On
     * success, the download is restarted according to where the pack came from.
     */
    static final int REQUEST_MAKE_ROOM = 224;

    static final int REQUEST_SHOW_RSS_TERMS_AND_CONDITIONS = 225;

    /**
     * Sent when an install ran out of space after the pack was parsed. On success, the install is
     * retried from the same pack file.
     */
    static final int REQUEST_FAILED_INSTALL_MAKE_ROOM = 226;

    /**
     * Older external storage mount path. Pack paths under it, or under the current external
     * directory, are opened as plain files rather than as private app files.
     */
    private static final String LEGACY_SDCARD_DIR = "/mnt/sdcard";

    /**
     * Dialog ids for showDialog. Ids not handled in onCreateDialog fall through to DialogFactory.
     */
    private static final int DIALOG_ERROR_RETRY = 100;

    private static final int DIALOG_ERROR_NO_SPACE = 101;

    private static final int DIALOG_INSTALL_ERROR_RETRY = 102;

    private static final int DIALOG_INSTALL_ERROR_NO_SPACE = 103;

    private static final int DIALOG_INSTALL_ERROR_INVALID_CONTENT = 104;

    private static final int DIALOG_INSTALL_ERROR_ROLLBACK = 105;

    private static final int DIALOG_NO_NETWORK = 106;

    private static final int DIALOG_NETWORK_CONNECTED_NO_INTERNET = 107;

    private static final int DIALOG_USE_MOBILE_NETWORK = 108;

    /**
     * Progress states. PREPARE_DOWNLOAD covers metadata and service setup, DOWNLOAD the
     * in-activity HTTP download, INSTALL the installer thread, and USER_EXIT a pressed back or
     * home key. The retry dialog and onPause both branch on this value.
     */
    private static final int STATE_NONE = 0;

    private static final int STATE_PREPARE_DOWNLOAD = 1;

    private static final int STATE_DOWNLOAD = 2;

    private static final int STATE_INSTALL = 3;

    private static final int STATE_USER_EXIT = 4;

    /**
     * Keyguard lock, disabled in onResume and re-enabled in onPause, so the keyguard stays down
     * only while this activity is in front.
     */
    KeyguardManager mKeyGuard;

    KeyguardManager.KeyguardLock mKeyGuardLock;

    PowerManager mPowerManager;

    /**
     * Screen-dim wake lock, acquired in onResume and released in onPause. A failed acquire or
     * release is only logged.
     */
    PowerManager.WakeLock mWakeLock;

    /**
     * Pack URL from the intent data. The REQUEST_MAKE_ROOM and retry paths reuse it to restart
     * downloadServicePack.
     */
    String mUrl;

    String mName;

    /**
     * User id and password from the intent, forwarded unchanged as extras to DownloadService for
     * URL downloads.
     */
    String mUserId;

    String mPassword;

    /**
     * Version shown in the top subtext. updateVersion writes it from the installer thread, and
     * mUpdateVersion reads it on the UI thread.
     */
    String mVersion;

    String mPsiId;

    /**
     * Source URL recorded in PackInfo.srcUrl when the pack came neither from PSI nor from a file.
     * downloadServicePack sets it after a complete download.
     */
    String mPackSrcUrl;

    /**
     * Location of the pack jar. Paths starting with the external storage directory or /mnt/sdcard
     * are absolute files; any other value is a name inside the private files directory, as
     * resolved by getTargetFile and getTargetOutputStream.
     */
    String mPackFilePath;

    /**
     * Non-null only for background installs started through the delivery action. When set, each
     * install outcome is written through DeliveryStatus.updateRecord and the icon lookup in
     * installFromBgDownload is skipped.
     */
    String mDeliveryId;

    boolean mFromFile;

    /**
     * Set by abortThreads and cleared when an install starts. The installer thread checks it
     * before each entry and item and throws, and configureHomeScreenAndFinish returns early when
     * it is set.
     */
    boolean mAbortInstall;

    /**
     * Set by InstallObserver when the platform reports a failed APK. The next APK step then throws
     * INSUFFICIENT_MEMORY, and configureHomeScreenAndFinish shows the rollback dialog instead of
     * applying the layout.
     */
    boolean mRollbackInstall;

    /**
     * True when the pack was obtained through PSI. It controls the recorded source URL, the
     * success and cancel notifications and the clearing of the ready-to-install record.
     */
    boolean mFromPsi;

    /**
     * While true, onKeyDown swallows the back key. It is set during download and install and
     * cleared when a retry dialog is shown after a failure.
     */
    boolean mBlockBackKey;

    /**
     * True while the APK being handed to the platform is the last one in the pack. InstallObserver
     * then configures the home screen once it has reported that package.
     */
    boolean mLastFile;

    /**
     * Default-pack flag from the URL intent. downloadPsiPack forwards it to DownloadService.
     */
    boolean mIsDefaultPack;

    boolean mSkipTc;

    /**
     * Maps a package name to its extracted APK path, so InstallObserver can delete the copy once
     * the platform has reported on that package.
     */
    Hashtable<String, String> mFileMap = new Hashtable<String, String>();

    /**
     * Copy buffer shared by the APK, ringtone, wallpaper and layout extraction loops, so each loop
     * reads at most 32 KB per call.
     */
    private final byte[] BUFFER = new byte[32 * 1024];

    /**
     * Handler on the UI thread, created in onCreate. It is used to post status updates and the
     * delayed auto-clicks.
     */
    Handler mHandler;

    AppWidgetHost mAppWidgetHost;

    AppWidgetManager mAppWidgetManager;

    /**
     * HTTP client with the timeouts set by initHttpClient. It is used only by downloadServicePack.
     */
    DefaultHttpClient mHttpClient;

    /**
     * Stream currently being read by the downloader or installer thread. abortThreads closes it,
     * so a read blocked in a copy loop fails and the thread leaves through its catch block.
     */
    InputStream mInputStream;

    ProgressBar mProgressBar;

    TextView mProgressText;

    RelativeLayout mProgress;

    TextView mCenter;

    TextView mCenterBody;

    TextView mCenterWelcome;

    TextView mTopText;

    TextView mTopSubtext;

    TextView mTitle;

    Button mCancelButton;

    Button mAllDoneButton;

    RelativeLayout mTopLayout;

    ImageView mPackIcon;

    /**
     * Temporary pack path on external storage. findDownloadTarget always starts from this path and
     * keeps it unless only internal storage has room.
     */
    private static final String SERVICE_PACK_FILE = Environment.getExternalStorageDirectory().getPath()
            + File.separator + ".p4kt3mp";

    /**
     * Bare file name of the temporary pack, used as a private file when external storage lacks
     * space.
     */
    private static final String SERVICE_PACK_FILE_INT = ".p4kt3mp";

    /**
     * Pack metadata from the intent or the terms flow. During install, its default and locked
     * flags are copied into mPackInfo.
     */
    ServicePack mPack;

    /**
     * Details parsed from pack-info.xml. Its namespacePrefix names the extracted files, and its id
     * keys the ContentProvider records.
     */
    PackInfo mPackInfo;

    /**
     * Applies the parsed layout inside configureHomeScreenAndFinish.
     */
    LayoutManager mLayoutManager;

    /**
     * Current progress state. It starts at STATE_NONE and is reset to that once configuration of
     * the home screen begins.
     */
    private int mState = STATE_NONE;

    /**
     * Title and URL pair read from bookmarks.xml before insertion into the browser bookmarks
     * provider.
     */
    static class Bookmark {
        String title;

        String url;

        Bookmark(String aTitle, String aUrl) {
            this.title = aTitle;
            this.url = aUrl;
        }

        @Override
        public String toString() {
            return String.format("[bookmark] title='%s' url='%s'", this.title, this.url);
        }
    }

    /**
     * A preferred activity from preferred-activities.xml, together with the intent filters for
     * which it should become the default handler.
     */
    static class PreferredActivityMeta {
        ComponentName activity;

        ArrayList<PreferredIntentFilter> intentFilters;
    }

    /**
     * One intent filter plus its sample intents. setPreferredActivities makes one setAsPreferred
     * call per sample intent, so a filter without samples is never applied.
     */
    static class PreferredIntentFilter {
        IntentFilter filter;

        ArrayList<Intent> sampleIntents;
    }

    /**
     * Filled by parsePreferredActivities and consumed by setPreferredActivities during home
     * configuration. It is cleared before each parse of a present file.
     */
    ArrayList<PreferredActivityMeta> mPreferredActivities = new ArrayList<PreferredActivityMeta>();

    Bitmap mDefaultIcon;

    /**
     * Thread references checked by abortThreads. Only a live thread gets the shared stream closed.
     */
    Thread mDownloaderThread;

    Thread mInstallerThread;

    /**
     * Registered in onCreate and unregistered in onDestroy. It reacts only to ACTION_FINISH.
     */
    BroadcastReceiver mBC = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The finish broadcast is ignored unless the activity was started for the default pack
            // or D2C action, so file, URL and background installs keep running.
            if (ACTION_FINISH.equals(action)
                    && (ACTION_INSTALL_DEFAULT_PACK.equals(getIntent().getAction()) || ACTION_INSTALL_FROM_D2C
                            .equals(getIntent().getAction()))) {
                log.i("Received " + ACTION_FINISH);
                finish();
            }
        }

    };

    /**
     * Leaves the installer for the home screen. It is also pressed automatically five seconds
     * after a successful install.
     */
    final View.OnClickListener mAllDone = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Util.startHomeScreen(PackInstaller.this);
            finish();
        }
    };

    /**
     * Initial cancel handler. It finishes with RESULT_CANCELED, then stops the running threads,
     * which see mAbortInstall, and tries to delete the pack file.
     */
    final View.OnClickListener mCancel = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
            abortThreads();

            try {
                // getTargetFile depends on mPackFilePath; any exception from it or from the delete
                // is absorbed, so cancelling always completes.
                getTargetFile().delete();
            } catch (Exception e) {
                /*
                 * All else failed, we could not delete the downloaded file. There is nothing we can do now.
                 */
            }
        }
    };

    /**
     * Posted by downloadPsiPack when a pack is already active. It presses the cancel button, which
     * by then carries the continue listener rather than mCancel.
     */
    final Runnable mClickCancelButton = new Runnable() {

        @Override
        public void run() {
            try {
                if (!isFinishing()) {
                    mCancelButton.performClick();
                }
            } catch (Throwable t) {
                /*
                 * Just ignore, can come from some race condition
                 */
            }
        }

    };

    /**
     * Posted five seconds after a successful install to press the all-done button. The isFinishing
     * check stops it when the user already left.
     */
    final Runnable mClickAllDoneButton = new Runnable() {

        @Override
        public void run() {
            try {
                if (!isFinishing()) {
                    mAllDoneButton.performClick();
                }
            } catch (Throwable t) {
                /*
                 * Just ignore, can come from some race condition
                 */
            }
        }
    };

    /**
     * Builds the progress UI, the HTTP client, the handler and the locks, registers the finish
     * receiver, and then routes the launching intent through handleNewIntent. The views must be
     * bound before that call because most routes update them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        log.i("onCreate(): ");

        // A window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pack_installer);
        // The window spans the full width but only wraps its content in height. initD2CView later
        // switches it to full screen.
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        mSkipTc = getIntent().getBooleanExtra(EXTRA_SKIP_TC, false);

        if (ACTION_INSTALL_FROM_PSI.equals(getIntent().getAction())) {

            if (!mSkipTc) {
            }
        } else if (ACTION_INSTALL_FROM_URL.equals(getIntent().getAction())) {
            mUrl = getIntent().getDataString();

            Uri packUri = Uri.parse(mUrl);

            if ("psi".equals(packUri.getScheme())) {
                if (!mSkipTc) {
                }
            }
        }

        mPackIcon = (ImageView) findViewById(R.id.pack_icon);
        mDefaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default);

        mTopLayout = (RelativeLayout) findViewById(R.id.top_layout);
        mTitle = (TextView) findViewById(R.id.title);
        mTopText = (TextView) findViewById(R.id.top_text);
        mTopSubtext = (TextView) findViewById(R.id.top_sub_text);
        mCenterWelcome = (TextView) findViewById(R.id.center_text_welcome);
        mCenterBody = (TextView) findViewById(R.id.center_text_body);
        mCenter = (TextView) findViewById(R.id.center_text);
        mProgress = (RelativeLayout) findViewById(R.id.progress);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Indeterminate until a download length or an install percentage is known.
        mProgressBar.setIndeterminate(true);

        mProgressText = (TextView) findViewById(R.id.progress_percentage);

        mAllDoneButton = (Button) findViewById(R.id.all_done_button);
        mAllDoneButton.setOnClickListener(mAllDone);

        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(mCancel);

        mLayoutManager = new LayoutManager(this);
        mAbortInstall = false;
        mHttpClient = initHttpClient();
        mHandler = new Handler();

        mAppWidgetHost = new AppWidgetHost(this, Util.APPWIDGET_HOST_ID);

        mAppWidgetManager = AppWidgetManager.getInstance(this);
        mKeyGuard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard lock and wake lock are created once here; onResume and onPause only toggle
        // them.
        mKeyGuardLock = mKeyGuard.newKeyguardLock(Logger.getTag());

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, Logger.getTag());

        // Paired with unregisterReceiver in onDestroy. It is registered before the intent is
        // handled, so a finish broadcast during the download setup is already received.
        registerReceiver(mBC, new IntentFilter(ACTION_FINISH));
        log.i("onCreate(): Registered Receiver");

        handleNewIntent(getIntent());
    }

    /**
     * Dispatches on the intent action. PSI and psi-scheme URL intents go through terms, unless
     * skipped, to the PSI download; other URLs go through optional RSS terms to DownloadService;
     * D2C and default-pack intents show the welcome view and start DownloadService; file,
     * background and delivery intents install immediately. Unknown actions finish.
     */
    private void handleNewIntent(Intent intent) {

        mProgressBar.setIndeterminate(true);
        mProgressBar.invalidate();

        String action = intent.getAction();

        log.i("handleNewIntent(): Action = " + action);

        if (ACTION_INSTALL_FROM_URL.equals(action)) {
            mUrl = intent.getDataString();
            mName = intent.getStringExtra(EXTRA_PACK_NAME);
            mUserId = intent.getStringExtra(EXTRA_USERID);
            mPassword = intent.getStringExtra(EXTRA_PASSWORD);

            mIsDefaultPack = intent.getBooleanExtra("extra.IS_DEFAULT", false);

            Uri packUri = Uri.parse(mUrl);
            if ("psi".equals(packUri.getScheme())) {

                mFromPsi = true;
                String psiId = packUri.getLastPathSegment();

                ServicePack sp = new ServicePack();
                sp.setId(psiId);
                sp.setTitle(mName);

                if (mSkipTc) {
                    preparePsiDownload(sp);
                } else {
                    showTermsAndConditions(sp);
                }

            } else {
                // Reads the activity's own intent rather than the parameter; the two are the same
                // object when called from onCreate. The local mTitle hides the view field only
                // inside this block.
                String mRssTc = getIntent().getStringExtra(EXTRA_RSS_TERMS_AND_CONDITIONS);

                String mTitle = getIntent().getStringExtra(EXTRA_RSS_TITLE);

                if (mRssTc != null) {
                    showRssTermsAndConditions(mRssTc, mTitle);
                } else {
                    // Without RSS terms, the result is passed in as accepted. That starts the URL
                    // download in DownloadService and finishes this activity at once.
                    onActivityResult(REQUEST_SHOW_RSS_TERMS_AND_CONDITIONS, RESULT_OK, null);
                }
            }
        } else if (ACTION_INSTALL_FROM_FILE.equals(action)) {
            mFromFile = true;
            mPackFilePath = Uri.parse(intent.getDataString()).getPath();
            String name = intent.getStringExtra(EXTRA_PACK_NAME);

            mTitle.setText(getString(R.string.installing_ellipse));
            mTitle.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mProgressBar.setIndeterminate(true);
            mTopText.setText(name);

            installServicePack();

        } else if (ACTION_INSTALL_FROM_PSI.equals(action)) {

            mFromPsi = true;

            // The pack object from the extra is used as is; preparePsiDownload loads metadata only
            // if its version is null.
            ServicePack sp = (ServicePack) intent.getSerializableExtra(EXTRA_SERVICE_PACK);
            if (mSkipTc) {
                preparePsiDownload(sp);
            } else {
                showTermsAndConditions(sp);
            }
        } else if (ACTION_INSTALL_FROM_D2C.equals(action)) {

            mFromPsi = true;

            ServicePack sp = (ServicePack) intent.getSerializableExtra(EXTRA_SERVICE_PACK);
            preparePsiD2cDownload(sp);
        } else if (ACTION_INSTALL_DEFAULT_PACK.equals(action)) {

            mFromPsi = true;

            // The pack extra is required here; it is marked as default before either route uses
            // it, so later steps see isDefaultPack true.
            mPack = (ServicePack) intent.getSerializableExtra(EXTRA_SERVICE_PACK);
            mPack.setDefaultPack(true);

            if (intent.getBooleanExtra(EXTRA_REINSTALL_DEFAULT_PACK, false)) {
                log.i("Preparing for pack reinstall");
                prepareDefaultPackReInstall(mPack);
            } else {
                log.i("preparing for default pack download.");
                prepareDefaultPackDownload(mPack);
            }
        } else if (ACTION_INSTALL_FROM_BG_DOWNLOAD.equals(action)) {

            mFromPsi = true;

            // The pack may arrive as an extra. When it is absent, id, title, notify URL and
            // default flag come from query parameters of the data URI, as does the file path.
            mPack = (ServicePack) intent.getSerializableExtra("extra.PACK");
            String filePath = intent.getStringExtra("extra.FILE_PATH");

            if (mPack == null) {

                mPack = new ServicePack();
                mPack.setId(intent.getData().getQueryParameter("id"));
                mPack.setTitle(intent.getData().getQueryParameter("name"));
                mPack.setNotifyUrl(intent.getData().getQueryParameter("notify"));
                mPack.setDefaultPack(Boolean.parseBoolean(intent.getData().getQueryParameter("isDefault")));

                filePath = intent.getData().getQueryParameter("path");

                // fromUrl=true marks a pack that came from a plain URL. PSI handling is turned
                // off, and the url parameter becomes the recorded source.
                if ("true".equals(intent.getData().getQueryParameter("fromUrl"))) {
                    mFromPsi = false;
                    mPackSrcUrl = intent.getData().getQueryParameter("url");
                }

            }

            // The download notification for this pack is dismissed before installing; the
            // notification id is derived from the pack id by DownloadService.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(DownloadService.getNotificationId(mPack.getId()));

            installFromBgDownload(mPack.getId(), mPack.getTitle(), filePath);

        } else if (ACTION_INSTALL_FROM_BG_DOWNLOAD_DELIVERY.equals(action)) {

            // Delivery packs carry only id, name and path in the data URI; no PSI success or
            // cancel notifications are sent for them.
            mFromPsi = false;

            String filePath = intent.getData().getQueryParameter("path");

            mPack = new ServicePack();
            mPack.setId(intent.getData().getQueryParameter("id"));
            mPack.setTitle(intent.getData().getQueryParameter("name"));

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(DownloadService.getNotificationId(mPack.getId()));

            // The delivery id equals the pack id. Keeping it non-null switches install reporting
            // to DeliveryStatus and skips the icon lookup.
            mDeliveryId = mPack.getId();

            installFromBgDownload(mPack.getId(), mPack.getTitle(), filePath);

        } else {
            log.e("Unsupported action");
            finish();
        }
    }

    /**
     * For the D2C action the welcome view is rebuilt on a configuration change; other actions keep
     * their current views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getIntent().getAction().equals(ACTION_INSTALL_FROM_D2C)) {
            initD2CView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        log.i("Entered onResume");

        // Together with the wake lock, this keeps the device awake and unlocked while the
        // installer is in front.
        mKeyGuardLock.disableKeyguard();
        try {
            mWakeLock.acquire();
        } catch (RuntimeException e) {
            // WL already held
            log.e("Failed to acquire wakelock", e);
        }
    }

    /**
     * Detects when user hits Home button, not back button.
     */
    @Override
    protected void onUserLeaveHint() {
        // Finishes only after dispatchKeyEvent saw a back or home key, so other ways of leaving
        // keep the activity alive.
        super.onUserLeaveHint();

        if (isFinishing()) {
            return;
        }

        if (mState == STATE_USER_EXIT) {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The state is set even when onKeyDown later swallows the back key, so a following leave
        // hint finishes the activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            mState = STATE_USER_EXIT;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * When finishing, threads are stopped and, for PSI packs cut off during download or install,
     * the user is told and the cancel is reported. Every pause also re-enables the keyguard,
     * releases the wake lock and broadcasts whether packs are ready to install.
     */
    @Override
    protected void onPause() {
        super.onPause();

        log.i("onPause called");

        if (isFinishing()) {
            abortThreads();

            /**
             * Discard the download progress and notify only if we were downloading or installing from PSI
             */
            if (mFromPsi && (mState == STATE_DOWNLOAD || mState == STATE_INSTALL)) {
                Toast.makeText(this, R.string.install_incomplete, Toast.LENGTH_LONG).show();
                notifyUserCanceled();
            }

        }
        mKeyGuardLock.reenableKeyguard();
        try {
            if (mWakeLock.isHeld())
                mWakeLock.release();
            else
                log.w("Tried to release wakelock that is not held!");
        } catch (RuntimeException e) {
            // WL exception
            log.e("Failed to release wakelock", e);
        }

        /**
         * Do a check for pending downloads and then send a notification
         */
        ServicePack[] rtiPacks = DownloadService.getReadyToInstallPacks(getApplicationContext());
        // The broadcast flag tells listeners whether any background downloads are still waiting to
        // be installed.
        if (rtiPacks.length > 0) {

            BroadcastNotifier bn = new BroadcastNotifier(getApplicationContext());
            bn.notifyPackToBeInstalled(true);

        } else {
            BroadcastNotifier bn = new BroadcastNotifier(getApplicationContext());
            bn.notifyPackToBeInstalled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        log.i("onDestroy called");
        try {
            // Unregistering a receiver that is not registered throws, so the call is wrapped and
            // only logged.
            unregisterReceiver(mBC);
            log.i("Unregistered Receiver");
        } catch (Exception e) {
            log.w("Error unregistering receiver", e);
        }
    }

    /**
     * Connection and socket read timeouts come from Util.CONNECTION_TIMEOUT and
     * Util.CONNECTION_READ_TIMEOUT.
     */
    private DefaultHttpClient initHttpClient() {
        DefaultHttpClient c = new DefaultHttpClient();
        HttpParams params = c.getParams();
        HttpConnectionParams.setConnectionTimeout(params, Util.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, Util.CONNECTION_READ_TIMEOUT);
        return c;
    }

    /**
     * The result arrives as REQUEST_SHOW_RSS_TERMS_AND_CONDITIONS; RESULT_OK then starts the URL
     * download service.
     */
    private void showRssTermsAndConditions(String Tc, String title) {
        Intent i = new Intent(this, com.evdaro.w.installer.delivery.TermsAndConditions.class);
        i.putExtra(PackInstaller.EXTRA_RSS_TERMS_AND_CONDITIONS, Tc);
        i.putExtra(PackInstaller.EXTRA_RSS_TITLE, title);
        startActivityForResult(i, REQUEST_SHOW_RSS_TERMS_AND_CONDITIONS);
    }

    /**
     * Stores the pack so onActivityResult can start its download after acceptance. Only the pack
     * id is passed to the terms screen.
     */
    private void showTermsAndConditions(ServicePack sp) {
        mPack = sp;
        Intent i = new Intent(this, TermsAndConditions.class);
        i.putExtra("packId", sp.getId());
        startActivityForResult(i, REQUEST_SHOW_TERMS_AND_CONDITIONS);
    }

    /**
     * First default-pack install: it shows the welcome view and hands the download to
     * DownloadService.
     */
    private void prepareDefaultPackDownload(ServicePack sp) {
        mPack = sp;
        mPsiId = sp.getId();

        initD2CView();

        downloadDefaultPack(sp);

    }

    private void prepareDefaultPackReInstall(ServicePack sp) {
        mPack = sp;
        mPsiId = sp.getId();

        // initD2CView must come first: it sets the welcome layout whose title and body the
        // reinstall step then overrides.
        initD2CView();
        // Need to update the initD2CView with customized text
        initD2CForReInstall();

        downloadDefaultPack(sp);

    }

    /**
     * Hands the download to DownloadService with the default flag. This activity stays in
     * PREPARE_DOWNLOAD until the continue button or an ACTION_FINISH broadcast closes it.
     */
    private void downloadDefaultPack(ServicePack sp) {

        mState = STATE_PREPARE_DOWNLOAD;

        Intent i = new Intent("com.evdaro.action.DOWNLOAD_FROM_PSI");
        i.setClass(this, DownloadService.class);
        i.putExtra("extra.PSI_PRODUCT_ID", sp.getId());
        i.putExtra("extra.PACK_NAME", sp.getTitle());
        i.putExtra("extra.IS_DEFAULT", true);

        log.i("Starting service to download default pack");

        startService(i);
    }

    /**
     * The same service request as for the default pack, but without the default flag.
     */
    private void preparePsiD2cDownload(ServicePack sp) {

        mPack = sp;
        mPsiId = sp.getId();

        initD2CView();

        mState = STATE_PREPARE_DOWNLOAD;

        Intent i = new Intent("com.evdaro.action.DOWNLOAD_FROM_PSI");
        i.setClass(this, DownloadService.class);
        i.putExtra("extra.PSI_PRODUCT_ID", sp.getId());
        i.putExtra("extra.PACK_NAME", sp.getTitle());

        startService(i);
    }

    private void initD2CForReInstall() {
        log.i("Updating D2C view for Default pack re-install");
        // Don't show the title for reinstall
        ((TextView) findViewById(R.id.title_firstrun)).setVisibility(View.GONE);

        // show the reinstall information text
        TextView bodyText = (TextView) findViewById(R.id.body_firstrun);
        // The reinstall message is formatted with the pack title as its single argument.
        String body = String.format(getString(R.string.reinstall_default_pack_message), mPack.getTitle());
        bodyText.setText(body);

    }

    /**
     * Replaces the content view with the full-screen welcome layout, fills the title and body from
     * the pack and wires the continue button. With no active pack, a first-run message is shown
     * and the default home is loaded on continue; otherwise the button is pressed automatically
     * after AUTO_CLICK_DELAY.
     */
    private void initD2CView() {

        log.i("-------- Entering initD2CView() --------");

        setContentView(R.layout.welcome_d2c);
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        ImageView packIcon = (ImageView) findViewById(R.id.pack_icon);

        TextView packTitle = (TextView) findViewById(R.id.pack_title);
        TextView title = (TextView) findViewById(R.id.title_firstrun);
        TextView bodyText = (TextView) findViewById(R.id.body_firstrun);

        final Button button = (Button) findViewById(R.id.cont);

        packTitle.setText(mPack.getTitle());
        UrlImageViewHelper.setUrlDrawable(packIcon, mPack.getIconUrl(), mDefaultIcon);

        String bTitle = String.format(getString(R.string.d2c_welcome_title), mPack.getTitle());
        String bTitle1 = "<b>" + bTitle + "</b>";
        // Html.fromHtml turns the markup into a Spanned; toString keeps its text without the bold
        // styling.
        Spanned htmlTitle = Html.fromHtml(bTitle1);
        title.setText(htmlTitle.toString());

        String body = String.format(getString(R.string.downloading_in_bg_message), mPack.getTitle());
        final PackInfo installedInfo = PackInfo.getActivePackInfo(this);

        String bodyTextAppend = "<br/><br/>" + getString(R.string.downloading_in_bg_extra_message);
        if (installedInfo == null) {
            /* Extra message for first time users, who have no pack installed yet */
            bodyTextAppend = "<br/><br/>" + getString(R.string.downloading_first_time_extra_message);
        } else {
            bodyTextAppend = "<br/><br/>" + getString(R.string.downloading_in_bg_extra_message);
        }
        body = body + bodyTextAppend;

        // The br tags become newline characters in the Spanned text, which survive toString, so
        // the appended message sits two lines below the body.
        Spanned htmlBody = Html.fromHtml(body);

        bodyText.setText(htmlBody.toString());

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // With no active pack, the default home is initialised and loaded before
                // finishing.
                if (installedInfo == null) {
                    Util.initAndLoadDefaultHome(PackInstaller.this);
                }
                finish();
            }
        });

        if (null != installedInfo) {
            log.i("installedInfo: " + installedInfo.name);

            // The auto-click captures the local button. If the user left first, isFinishing stops
            // the click; any exception from a late click is ignored.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        log.i("Entered the AutoClick handler.");
                        if (!isFinishing()) {
                            log.i("auto clicking button");
                            button.performClick();
                        }
                    } catch (Throwable t) {
                        /*
                         * Just ignore, can come from some race condition
                         */
                    }
                }
            }, AUTO_CLICK_DELAY);
        }

        log.i("-------- Exiting initD2CView() --------");
    }

    /**
     * Shows the preparing view, then checks connectivity on a worker thread, loads metadata when
     * the version is unknown and asks PsiContentManager to prepare the download, while back is
     * blocked. On the UI thread, a download URL starts downloadPsiPack, a missing one shows the
     * retry dialog, and connectivity problems show a network dialog.
     */
    private void preparePsiDownload(final ServicePack sp) {

        mPack = sp;

        mBlockBackKey = true;

        mPsiId = sp.getId();

        mTitle.setText(R.string.preparing_download);
        mTitle.setVisibility(View.VISIBLE);
        UrlImageViewHelper.setUrlDrawable(mPackIcon, sp.getIconUrl(), mDefaultIcon);

        mTopText.setText(sp.getTitle());

        if (sp.getVersion() != null) {
            mTopSubtext.setText(getString(R.string.version) + " " + sp.getVersion());
        }

        mProgressBar.setIndeterminate(true);
        mProgress.setVisibility(View.VISIBLE);
        mCenter.setVisibility(View.GONE);
        mCenterBody.setVisibility(View.GONE);
        mCenterWelcome.setVisibility(View.GONE);

        mState = STATE_PREPARE_DOWNLOAD;

        Thread t = new Thread() {
            @Override
            public void run() {

                // isNetError receives the result of Util.internetConnectionPresent. When true, the
                // metadata step runs; when false, the connected-without-internet dialog is shown.
                isNetError = Util.internetConnectionPresent(getApplicationContext());
                if (Util.isAnyDataNetworkAvailable(getApplicationContext()) == true) {

                    log.i("isNetError: " + isNetError);

                    if (isNetError) {

                        // Retrieve metadata, unless the pack already has it
                        if (sp.getVersion() == null) {
                            try {
                                PsiContentManager.loadMetadata(sp);
                            } catch (RuntimeException e) {
                            }
                        }

                        try {
                            PsiContentManager.prepareForDownload(sp);
                        } catch (Exception e) {
                            log.e("Error preparing download", e);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A missing download URL counts as a failed preparation. Because
                                // mState is still PREPARE_DOWNLOAD, the retry dialog re-runs this
                                // method.
                                if (null != sp.getDownloadUrl()) {
                                    downloadPsiPack(sp.getId(), sp.getTitle());
                                    log.i("inside if getDownloadUrl");
                                } else {
                                    mBlockBackKey = false;
                                    mProgress.setVisibility(View.GONE);
                                    showDialog(DIALOG_ERROR_RETRY);
                                }
                            }
                        });
                    } else {
                        log.i("inside else");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {

                                    log.i("DIALOG_NETWORK_CONNECTED_NO_INTERNET");
                                    showDialog(DIALOG_NETWORK_CONNECTED_NO_INTERNET);
                                }
                            }
                        });
                    }

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {

                                log.i("DIALOG_NO_NETWORK");
                                showDialog(DIALOG_NO_NETWORK);
                            }
                        }
                    });
                }
            }
        };

        t.start();
    }

    /**
     * Static and public, so the value is shared by every instance and outlives this activity. In
     * the shown code only preparePsiDownload's worker thread writes it.
     */
    public static boolean isNetError = false;

    /**
     * On RESULT_OK, continues the flow that asked for the result. Any other result finishes the
     * activity; a declined make-room after a failed install also removes the partly installed
     * pack.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_SHOW_TERMS_AND_CONDITIONS:
                    downloadPsiPack(mPack.getId(), mPack.getTitle());
                    break;

                case REQUEST_MAKE_ROOM:

                    // After space was freed, PSI packs restart preparation, URL packs restart the
                    // in-activity download and file installs simply finish.
                    if (mFromPsi && mPack != null) {
                        preparePsiDownload(mPack);
                    } else if (!mFromFile) {
                        downloadServicePack(mUrl, mName);
                    } else {
                        finish();
                    }
                    break;

                case REQUEST_SHOW_RSS_TERMS_AND_CONDITIONS:
                    log.i("URL: " + mUrl + "Name: " + mName);
                    // The URL download moves to DownloadService along with the credentials, and
                    // the activity finishes right away.
                    Intent i = new Intent("com.evdaro.action.DOWNLOAD_FROM_URL");
                    i.setClass(this, DownloadService.class);
                    i.putExtra("extra.PACK_URL", mUrl);
                    i.putExtra("extra.PACK_NAME", mName);
                    i.putExtra("extra.USERID", mUserId);
                    i.putExtra("extra.PASSWORD", mPassword);
                    startService(i);

                    // Finish this installer activity as we have moved the download to the service.
                    finish();
                    break;
                case REQUEST_FAILED_INSTALL_MAKE_ROOM:

                    // Retries with the pack file still at mPackFilePath; installServicePack resets
                    // the abort and rollback flags.
                    installServicePack();

                    break;
            }
        } else {
            // User clicked Cancel, finish the installer.
            switch (requestCode) {
                case REQUEST_SHOW_RSS_TERMS_AND_CONDITIONS:
                case REQUEST_MAKE_ROOM:
                case REQUEST_SHOW_TERMS_AND_CONDITIONS:
                    finish();
                    break;

                case REQUEST_FAILED_INSTALL_MAKE_ROOM:
                    cleanUpAfterFailedInstall();
                    finish();
                    break;
            }
        }
    }

    /**
     * Sets the abort flag polled by the installer thread, and closes the shared input stream of
     * any live thread, so a read blocked in a copy loop throws and the thread ends through its
     * catch block.
     */
    private void abortThreads() {
        mAbortInstall = true;
        if (mDownloaderThread != null) {
            if (mDownloaderThread.isAlive() && null != mInputStream) {
                try {
                    log.i("Trying to abort downloader thread...");
                    mInputStream.close();
                } catch (Exception e) {
                    log.e("Downloader thread interrupt failed", e);
                }
            }
        }
        if (mInstallerThread != null) {
            if (mInstallerThread.isAlive() && null != mInputStream) {
                try {
                    log.i("Trying to abort installer thread...");
                    mInputStream.close();
                } catch (Exception e) {
                    log.e("Installer thread interrupt failed", e);
                }
            }
        }
    }

    /**
     * Reports the cancel on a worker thread, and only when the pack has a notify URL: as a
     * delivery record when a delivery id exists, otherwise as a USER_CANCELLED PSI notification.
     */
    private void notifyUserCanceled() {

        if (mPack != null && mPack.getNotifyUrl() != null) {

            Thread t = new Thread() {
                @Override
                public void run() {

                    if (mDeliveryId != null) {

                        DeliveryStatus.updateRecord(PackInstaller.this, mDeliveryId, DeliveryState.CANCEL_INSTALL,
                                null, true);

                    } else {
                        PsiContentManager.notify90X(mPack, PsiCode.USER_CANCELLED);
                    }
                }
            };

            t.start();

        }
    }

    /**
     * Shows the background-download message, turns the cancel button into a continue button and
     * starts DownloadService for the PSI id. The download itself runs outside this activity.
     */
    private void downloadPsiPack(final String id, final String name) {

        mTitle.setText(R.string.downloading);
        mTitle.setVisibility(View.VISIBLE);

        mTopLayout.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);

        // The message is formatted with the pack name, and a second paragraph is chosen by whether
        // a pack is already active.
        String body = String.format(getString(R.string.downloading_in_bg_message), name);
        final PackInfo installedInfo = PackInfo.getActivePackInfo(this);

        String bodyTextAppend = "";

        if (installedInfo == null) {
            /* Extra message for first time users, who have no pack installed yet */
            bodyTextAppend = "<br/><br/>" + getString(R.string.downloading_first_time_extra_message);
        } else {
            bodyTextAppend = "<br/><br/>" + getString(R.string.downloading_in_bg_extra_message);
        }

        body = body + bodyTextAppend;

        Spanned htmlBody = Html.fromHtml(body);

        mCenterBody.setText(htmlBody.toString());
        mCenterBody.setVisibility(View.VISIBLE);

        mCenter.setVisibility(View.GONE);
        mCenterWelcome.setVisibility(View.GONE);

        // This listener replaces mCancel. From here the button neither aborts nor deletes
        // anything; it only leaves, loading the default home for first-time users.
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (installedInfo == null) {
                    Util.initAndLoadDefaultHome(PackInstaller.this);
                }
                finish();
            }
        });
        mCancelButton.setText(R.string.cont);

        if (null != installedInfo) {
            // mClickCancelButton presses this continue button after AUTO_CLICK_DELAY, but only
            // when a pack is already active.
            mHandler.postDelayed(mClickCancelButton, AUTO_CLICK_DELAY);
        }

        Intent i = new Intent("com.evdaro.action.DOWNLOAD_FROM_PSI");
        i.setClass(this, DownloadService.class);
        i.putExtra("extra.PSI_PRODUCT_ID", id);
        i.putExtra("extra.PACK_NAME", name);
        i.putExtra("extra.IS_DEFAULT", mIsDefaultPack);

        startService(i);
    }

    /**
     * Downloads the pack over HTTP on the SpDownloader thread into the target chosen by
     * findDownloadTarget, advancing the progress bar by the bytes read, then installs it on the UI
     * thread. Only a 200 response is processed; too little space and exceptions lead to their
     * dialogs.
     */
    private void downloadServicePack(final String url, final String name) {

        mUrl = url;
        mName = name;

        mBlockBackKey = true;

        // An absent name shows the untitled string; when a pack is known, its title and version
        // override it below.
        String s = (name == null ? getString(R.string.untitled_pack) : name);

        mTitle.setText(R.string.downloading);
        mTitle.setVisibility(View.VISIBLE);

        mTopLayout.setVisibility(View.VISIBLE);
        mTopText.setText(s);

        if (mPack != null) {

            if (mPack.getVersion() != null) {
                mTopSubtext.setText(getString(R.string.version) + " " + mPack.getVersion());
            }
            mTopText.setText(mPack.getTitle());
        }

        mProgressBar.setIndeterminate(false);
        mProgress.setVisibility(View.VISIBLE);
        mProgressBar.invalidate();

        mState = STATE_DOWNLOAD;

        mDownloaderThread = new Thread("SpDownloader") {
            @Override
            public void run() {

                InputStream is = null;
                HttpGet get = new HttpGet(url);

                try {
                    HttpResponse resp = mHttpClient.execute(get);

                    if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        int len = 0;
                        // Without a content-length header, len stays 0: findDownloadTarget skips
                        // its space checks and keeps the external path, and the progress maximum
                        // is left unchanged.
                        Header lenh = resp.getFirstHeader("content-length");
                        if (lenh != null) {
                            len = Integer.parseInt(lenh.getValue());
                            log.i("SP size=" + len);
                            mProgressBar.setMax(len);
                        }

                        // For example, a 10,000,000-byte pack needs more than 10,000,000 bytes
                        // free on external storage; otherwise internal storage must have more than
                        // 25,000,000 bytes free.
                        if (findDownloadTarget(len)) {
                            is = new BufferedInputStream(resp.getEntity().getContent());
                            // Published so abortThreads can close it and break the read loop
                            // below.
                            mInputStream = is;

                            FileOutputStream fos = getTargetOutputStream();

                            BufferedOutputStream bos = new BufferedOutputStream(fos);

                            byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];

                            while (true) {
                                int r = is.read(buffer);
                                if (-1 == r) {
                                    break;
                                }
                                bos.write(buffer, 0, r);
                                mProgressBar.incrementProgressBy(r);
                            }

                            // The streams are closed before installing, so the jar is complete on
                            // disk when installServicePack opens it.
                            is.close();
                            bos.flush();
                            bos.close();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The source URL is recorded only after a complete download,
                                    // just before the install starts on the UI thread.
                                    mPackSrcUrl = url;
                                    installServicePack();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDialog(DIALOG_ERROR_NO_SPACE);
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    log.e("Error while downloading a pack", e);
                    // is is still null when the failure came before the stream was opened; the
                    // resulting exception is absorbed by this catch.
                    try {
                        is.close();
                    } catch (Exception ex) {
                    }
                    try {
                        get.abort();
                    } catch (Exception ex) {
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                mBlockBackKey = false;
                                mProgress.setVisibility(View.GONE);
                                showDialog(DIALOG_ERROR_RETRY);
                            }
                        }
                    });
                }
            }
        };

        mDownloaderThread.start();
    }

    /**
     * Opens mPackFilePath for writing: an external path as a plain file, anything else as a
     * world-readable private file of that name. It has to agree with getTargetFile, which resolves
     * the same path for reading.
     */
    private FileOutputStream getTargetOutputStream() throws FileNotFoundException {
        FileOutputStream fos = null;
        if (mPackFilePath.startsWith(Environment.getExternalStorageDirectory().getPath()) ||

        mPackFilePath.startsWith(LEGACY_SDCARD_DIR)) {
            fos = new FileOutputStream(mPackFilePath);
        } else {
            // openFileOutput accepts only a bare file name, which SERVICE_PACK_FILE_INT is.
            fos = openFileOutput(mPackFilePath, MODE_WORLD_READABLE);
        }
        return fos;
    }

    /**
     * Resolves mPackFilePath by the same prefix rule as getTargetOutputStream; a non-external
     * value maps into the private files directory.
     */
    private File getTargetFile() {
        File f = null;

        log.d("getTargetFile(): File = " + mPackFilePath + " External Dir Path = "
                + Environment.getExternalStorageDirectory().getPath());
        if (mPackFilePath.startsWith(Environment.getExternalStorageDirectory().getPath())
                || mPackFilePath.startsWith(LEGACY_SDCARD_DIR)) {
            f = new File(mPackFilePath);
        } else {
            f = getFileStreamPath(mPackFilePath);
        }
        return f;
    }

    /**
     * Chooses where to store a download of length bytes, and returns false when neither location
     * fits. External storage is preferred; internal storage must hold the length plus half again
     * for unpacking, plus the full length when the pack itself is stored there. A length of 0 or
     * less returns true with the external path.
     */
    private boolean findDownloadTarget(int length) {

        // Start by assuming SDcard
        boolean ok = true;
        mPackFilePath = SERVICE_PACK_FILE;

        if (length > 0) {

            // Delete previous temp files; we will override them later in any case
            new File(SERVICE_PACK_FILE).delete();
            new File(SERVICE_PACK_FILE_INT).delete();

            boolean sdGood = false;
            StatFs sfs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Block counts are widened to long before multiplying, so the product does not wrap
            // around on large volumes.
            if (((long) sfs.getAvailableBlocks() * sfs.getBlockSize()) > length) {
                sdGood = true;
            }

            boolean internalGood = false;
            sfs = new StatFs(Environment.getDataDirectory().getPath());

            // For a length of 10,000,000, internal storage needs more than 15,000,000 bytes when
            // external storage fits the pack, and more than 25,000,000 bytes when it does not.
            int neededInternal = length + (length / 2); // This is for unzip
            if (!sdGood) {
                neededInternal += length; // Need space to store zipped content
            }

            if (((long) sfs.getAvailableBlocks() * sfs.getBlockSize()) > neededInternal) {
                internalGood = true;
            }

            if (internalGood) {
                if (!sdGood) {
                    // Only internal storage has room, so the private file name is used and
                    // openFileOutput writes it.
                    mPackFilePath = SERVICE_PACK_FILE_INT;
                }

            } else {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Saves the current home setup before a new pack replaces it: under HOME when no pack is
     * active, otherwise the home screen, wallpaper and ringtones under the active pack id.
     * Failures are logged and do not stop the install.
     */
    private void saveCurrentLayout() {

        log.d("saveCurrentLayout()");

        try {
            PackInfo currentPackInfo = PackInfo.getActivePackInfo(this);
            if (currentPackInfo == null) {
                PackSwitcherLoader.saveHomeScreenConfig(this, "HOME");
            } else {
                PackSwitcherLoader.saveHomeScreenConfig(this, currentPackInfo.id);
                PackSwitcherLoader.saveCurrentWallpaper(this, currentPackInfo.id);
                PackSwitcherLoader.saveCurrentRingTones(this, currentPackInfo.id);
            }
        } catch (RuntimeException e) {
            log.e("PackSwitcherLoader error", e);
        }
    }

    /**
     * Claims a finished background download and installs it. For default packs the status must
     * first move on from READY_TO_INSTALL, or the install is abandoned; other packs are just
     * removed from the ready-to-install list. It then points mPackFilePath at the downloaded file
     * and runs installServicePack.
     */
    private void installFromBgDownload(final String id, final String name, String path) {

        log.d("installFromBgDownload(): ");

        /*
         * Clear the pack from service pending downloads list before starting install
         */
        if (mPack.isDefaultPack()) {
            // A false return stops here, before any view is changed or the file path is set.
            if (!DownloadService.setDefaultPackNextStatus(getApplicationContext(), id, "READY_TO_INSTALL")) {
                log.d("installFromBgDownload(): Status not changed to next; installation will quit for packId = " + id);
                return;
            }
            DownloadService.clearReadyToInstallDownload(id);
        } else {
            DownloadService.clearReadyToInstallDownload(getApplicationContext(), id);
        }

        mPackFilePath = path;
        mPsiId = id;

        if (mDeliveryId == null) {

            ServicePack sp = new ServicePack();
            sp.setId(id);
            // The icon URL is taken from a ServicePack that holds only the id; delivery installs
            // skip this lookup.
            UrlImageViewHelper.setUrlDrawable(mPackIcon, sp.getIconUrl(), mDefaultIcon);
        }

        mTitle.setText(getString(R.string.installing_ellipse));
        mTitle.setVisibility(View.VISIBLE);

        mProgress.setVisibility(View.VISIBLE);
        mTopText.setText(name);

        mCenter.setText(R.string.preparing_install);
        mCenter.setVisibility(View.VISIBLE);

        mCenterBody.setVisibility(View.GONE);
        mCenterWelcome.setVisibility(View.GONE);

        // Default packs hide the cancel button for the whole install.
        if (mPack != null && mPack.isDefaultPack()) {
            mCancelButton.setVisibility(View.GONE);
        }

        installServicePack();
    }

    /**
     * Resets the abort and rollback flags so a retry starts clean, then installs on a background
     * thread: it saves the current layout, opens the jar, parses pack-info.xml, sorts the entries,
     * checks internal space, and installs wallpapers, ringtones and APKs in that order with
     * percent progress. Exceptions pick a dialog by their type, write delivery status and reset
     * default-pack state.
     */
    private void installServicePack() {

        mAbortInstall = false;
        mRollbackInstall = false;

        mState = STATE_INSTALL;
        mBlockBackKey = true;

        mProgress.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(true);
        mProgressBar.invalidate();

        mCenter.setVisibility(View.VISIBLE);
        mCenterBody.setVisibility(View.GONE);

        mInstallerThread = new Thread() {
            @Override
            public void run() {

                try {
                    /**
                     * Save the current layout before installing the new pack
                     */
                    log.d("installServicePack(): run()");

                    updateStatus(getString(R.string.saving_config));

                    saveCurrentLayout();

                    /*
                     * Examine contents and build install list First, copy apps to installer location,
                     * then configure
                     */
                    JarFile f = new JarFile(getTargetFile(), true);

                    /*
                     * Parse: First parse the pack info in order to know the prefix to use for the files.
                     */
                    mPackInfo = PackInfo.parsePackDetails(f, "pack-info.xml");
                    if (mPackInfo == null) {
                        /*
                         * Malformed SPK jar file (or no pack-info.xml).
                         */
                        throw new DownloadServiceException(PsiCode.INVALID_CONTENT);
                    }

                    if (mPack != null) {
                        mPackInfo.setDefaultPack(mPack.isDefaultPack());
                        mPackInfo.setLocked(mPack.isLocked());
                    }

                    if (mFromPsi) {
                        mPackInfo.psiId = mPsiId;
                        mPackInfo.srcUrl = "psi://content/" + mPsiId;
                    } else if (mFromFile) {
                        mPackInfo.srcUrl = "file://" + mPackFilePath;
                    } else {
                        mPackInfo.srcUrl = mPackSrcUrl;
                    }

                    // Posts the pack-info version to the top subtext on the UI thread.
                    updateVersion(mPackInfo.version);

                    Enumeration<? extends JarEntry> entries = f.entries();
                    // Keep list install APKS and Ringtones
                    ArrayList<JarEntry> apkList = new ArrayList<JarEntry>();
                    ArrayList<JarEntry> ringtoneList = new ArrayList<JarEntry>();
                    ArrayList<JarEntry> wallpaperList = new ArrayList<JarEntry>();

                    // Sum of the uncompressed entry sizes that are known; entries reporting -1 add
                    // nothing.
                    long storageNeeded = 0;

                    while (entries.hasMoreElements()) {

                        // Abort if the installation is cancelled
                        if (mAbortInstall) {
                            throw new RuntimeException("User cancelled");
                        }
                        JarEntry entry = entries.nextElement();

                        if (entry.isDirectory()) {
                            // Ignore
                        } else {
                            if (entry.getSize() != -1) {
                                storageNeeded += entry.getSize();
                            }
                            log.i("entry=" + entry);
                            String name = entry.getName();
                            // APKs are matched case-insensitively by an app prefix and an .apk
                            // suffix, e.g. apps/Mail.APK; wallpapers and ringtones are matched by
                            // their exact folder prefix.
                            if ((name.toLowerCase().startsWith("app")) && (name.toLowerCase().endsWith(".apk"))) {
                                apkList.add(entry);
                            } else if (name.startsWith(WALLPAPERS_DIR + "/")) {
                                // Each wallpaper entry is replaced by the variant
                                // Util.findBestResourceMatch picks from the jar, so a duplicate
                                // may be queued when several variants exist.
                                JarEntry alternate = Util.findBestResourceMatch(f, entry);
                                wallpaperList.add(alternate);
                            } else if (name.startsWith(RINGTONES_DIR + "/")) {
                                ringtoneList.add(entry);
                            }
                        }
                    }

                    // Too little space here shows the no-space dialog and returns without going
                    // through the catch block, so no delivery or default-pack status is written.
                    if (!hasEnoughStorage(storageNeeded)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    mProgress.setVisibility(View.GONE);
                                    try {
                                        showDialog(DIALOG_ERROR_NO_SPACE);
                                    } catch (RuntimeException e) {
                                        // Activity not attached to the window, quit
                                    }
                                }
                            }
                        });

                        return;
                    }

                    // Progress is the share of items done; e.g. 2 wallpapers, 1 ringtone and 2
                    // APKs give 20, 40, 60, 80 and 100 percent, one step per item.
                    float tItemCount = apkList.size() + ringtoneList.size() + wallpaperList.size();
                    float tItemsInstalled = 0;

                    for (JarEntry je : wallpaperList) {

                        if (mAbortInstall) {
                            throw new RuntimeException("User cancelled");
                        }

                        updateStatus(getString(R.string.installing_wallpapers),
                                (int) (((float) ++tItemsInstalled / tItemCount) * 100));
                        installWallpaper(f, je);
                    }

                    for (JarEntry je : ringtoneList) {

                        if (mAbortInstall) {
                            throw new RuntimeException("User cancelled");
                        }

                        updateStatus(getString(R.string.installing_ringtones),
                                (int) (((float) ++tItemsInstalled / tItemCount) * 100));
                        installRingtone(f, je);
                    }

                    int i = 0;
                    int N = apkList.size();
                    boolean waitedForObserver = false;

                    for (JarEntry entry : apkList) {

                        // Abort if the installation is cancelled
                        if (mAbortInstall) {
                            throw new RuntimeException("User cancelled");
                        }

                        // A failure that the observer reported for the previous APK stops the rest
                        // as INSUFFICIENT_MEMORY, which maps to the install no-space dialog.
                        if (mRollbackInstall) {
                            throw new DownloadServiceException(PsiCode.INSUFFICIENT_MEMORY);
                        }

                        String name = entry.getName();

                        // The first four characters, the folder and slash, are dropped, so
                        // apps/Mail.apk becomes Mail.apk in the private files directory.
                        File saveToFile = new File(getFilesDir(), name.substring(4));
                        InputStream is = new BufferedInputStream(f.getInputStream(entry));
                        // Published for abortThreads; after the copy the stream is closed.
                        mInputStream = is;
                        OutputStream os = new BufferedOutputStream(openFileOutput(name.substring(4),
                                MODE_PRIVATE));

                        while (true) {
                            int r = is.read(BUFFER);
                            if (-1 == r) {
                                break;
                            }
                            os.write(BUFFER, 0, r);
                        }
                        os.flush();
                        os.close();
                        is.close();

                        i++;
                        // Must be set before installApk, because the observer reads it when the
                        // platform reports this package; e.g. with N = 3 it is true only on the
                        // third APK.
                        mLastFile = (i >= N);

                        /*
                         * Wait for the install observer before going on with the next APK
                         */
                        synchronized (lock) {
                            // installApk runs while holding lock, so an observer callback cannot
                            // notify before the wait starts: notifyAll needs the same lock, which
                            // wait then releases.
                            waitedForObserver = installApk(saveToFile.getAbsolutePath(), false,
                                    (int) (((float) ++tItemsInstalled / tItemCount) * 100));
                            // Only a successful hand-off waits; a skipped or failed APK returns
                            // false, and the loop moves on to the next one.
                            if (waitedForObserver) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    log.e("Something really bad happen while installing this app ");
                                }
                            }
                        }

                        if (mAbortInstall) {
                            throw new RuntimeException("User cancelled");
                        }
                    }
                    // The observer configures the home screen after the last APK; no APKs, or a last
                    // APK that was skipped or could not be handed to the platform, get no observer call.
                    if (!waitedForObserver) {
                        log.i("MConfiguring home screen and finishing from install thread...");
                        configureHomeScreenAndFinish(f);
                    }

                } catch (final Exception e) {

                    log.e("Error while installing a pack: ", e);

                    // Delivery installs record whether the failure was a user cancel or an install
                    // error; the error text is the exception string.
                    if (mDeliveryId != null) {
                        if (mAbortInstall) {
                            DeliveryStatus.updateRecord(PackInstaller.this, mDeliveryId,
                                    DeliveryState.CANCEL_INSTALL, null, true);
                        } else {
                            DeliveryStatus.updateRecord(PackInstaller.this, mDeliveryId,
                                    DeliveryState.FAIL_INSTALL, e.toString(), true);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                mProgress.setVisibility(View.GONE);
                                try {

                                    // DownloadServiceException carries the reason:
                                    // INSUFFICIENT_MEMORY offers to free space and retry, other
                                    // codes report invalid content, and any other exception offers
                                    // a plain retry.
                                    if (e instanceof DownloadServiceException) {
                                        PsiCode code = ((DownloadServiceException) e).getPsiCode();
                                        switch (code) {
                                            case INSUFFICIENT_MEMORY:
                                                showDialog(DIALOG_INSTALL_ERROR_NO_SPACE);
                                                break;
                                            default:
                                                showDialog(DIALOG_INSTALL_ERROR_INVALID_CONTENT);
                                                break;
                                        }
                                    } else {
                                        showDialog(DIALOG_INSTALL_ERROR_RETRY);
                                    }
                                } catch (RuntimeException e) {
                                    /*
                                     * Activity not attached to the window manager, quit.
                                     */
                                }
                            }
                        }
                    });

                    // For default packs, the installed flag is cleared, FAILED_INSTALL is recorded
                    // and the connectivity receiver is enabled.
                    if ((mPack != null) && (mPack.isDefaultPack())) {
                        log.d("InstallerThread - setting default pack install to FALSE; download and install will retry automatically");
                        Preferences.setDefaultPackInstalled(false);

                        /*
                         * Update that the installation failed so that any retries that occurs considers correct status of installation
                         */
                        DownloadService.updateDownloadStatus(getApplicationContext(), mPack.getId(), "FAILED_INSTALL");
                        ConnectivityChangeReceiver.enable(getApplicationContext());
                    }
                } finally {
                    // Closes whichever stream was published last; after a normal run that is the
                    // last APK stream, already closed once.
                    if (mInputStream != null) {
                        try {
                            mInputStream.close();
                        } catch (IOException e) {
                            log.i("Error closing input stream.", e);
                        }
                    }
                }
            }
        };

        mInstallerThread.start();
    }

    /**
     * True when the free internal data space in bytes is strictly greater than len; equal space
     * counts as too little.
     */
    private boolean hasEnoughStorage(long len) {
        File path = android.os.Environment.getDataDirectory();
        StatFs sfs = new StatFs(path.getPath());
        log.i("PackInstaller.hasEnoughStorage(): available internal storage = "
                + Formatter.formatFileSize(this, (long) sfs.getAvailableBlocks() * sfs.getBlockSize()));
        return ((long) sfs.getAvailableBlocks() * sfs.getBlockSize()) > len;
    }

    private void installRingtone(JarFile f, JarEntry entry) {
        // Entries are handled in jar order, so an audio file listed in ringtones.xml is registered
        // only if it was extracted before the xml entry was reached.
        if (entry.getName().equals(RINGTONES_DIR + "/ringtones.xml")) {
            parseRingtones(f, entry);
        } else {
            extractRingtone(f, entry);
        }
    }

    /**
     * Copies one ringtone entry into a private file named by Util.ringtonePathToLocal with the
     * pack prefix. Errors are only logged, and both streams are closed in finally.
     */
    private void extractRingtone(ZipFile f, ZipEntry entry) {

        String name = entry.getName();

        InputStream is = null;
        OutputStream os = null;
        try {
            log.i("Extracting ringtone: " + name);
            is = new BufferedInputStream(f.getInputStream(entry));

            String target = Util.ringtonePathToLocal(name, mPackInfo.namespacePrefix);
            os = openFileOutput(target, MODE_PRIVATE);

            while (true) {
                int rc = is.read(BUFFER);
                if (-1 == rc) {
                    break;
                }
                os.write(BUFFER, 0, rc);
            }
            os.flush();

        } catch (IOException e) {
            log.e("Error extracting ringtone", e);
        } catch (RuntimeException e) {
            log.e("Error while extracting ringtone", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.e("Error closing ringtone input stream", e);
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    log.e("Error closing ringtone output stream", e);
                }
            }
        }
    }

    /**
     * Reads each ringtone element of ringtones.xml into a RingtoneMeta and installs it. A missing
     * attribute reads as an empty string, so isRingtone defaults to true and every other flag to
     * false.
     */
    private void parseRingtones(ZipFile f, ZipEntry entry) {

        InputStream is = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            is = f.getInputStream(entry);

            Document doc = db.parse(is);

            NodeList nl = doc.getElementsByTagName("ringtone");
            int n = nl.getLength();
            for (int i = 0; i < n; ++i) {
                LayoutManager.RingtoneMeta rt = new LayoutManager.RingtoneMeta();

                Element elem = (Element) nl.item(i);
                rt.path = elem.getAttribute("src");
                rt.title = elem.getAttribute("title");
                rt.mimeType = elem.getAttribute("mimeType");

                String value = elem.getAttribute("isRingtone");

                rt.isRingtone = !"false".equals(value); // Default true

                rt.isDefaultRingtone = "true".equals(elem.getAttribute("default"));

                rt.isAlarm = "true".equals(elem.getAttribute("isAlarm"));
                rt.isDefaultAlarm = "true".equals(elem.getAttribute("isDefaultAlarm"));

                rt.isNotification = "true".equals(elem.getAttribute("isNotification"));
                rt.isDefaultNotification = "true".equals(elem.getAttribute("isDefaultNotification"));

                installRingtone(rt);
            }
        } catch (ParserConfigurationException e) {
            log.e("Error installing ringtones", e);
        } catch (IOException e) {
            log.e("Error installing ringtones", e);
        } catch (SAXException e) {
            log.e("Error installing ringtones", e);
        } catch (RuntimeException e) {
            log.e("Error installing ringtones", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.e("Error closing ringtones input stream", e);
                }
            }
        }
    }

    /**
     * Registers an extracted ringtone with MediaStore. Any old record for the same path is deleted
     * first, so reinstalling leaves one row, and the new URI becomes the default ringtone, alarm
     * or notification when flagged.
     */
    private void installRingtone(LayoutManager.RingtoneMeta rt) {

        // The name is built from ringtones_ plus the src attribute; it must match the name
        // extractRingtone produced from the entry path, or the ringtone is skipped as missing
        // below.
        String path = Util.ringtonePathToLocal("ringtones_" + rt.path, mPackInfo.namespacePrefix);

        String mimeType = "audio/mp3";
        if (rt.mimeType != null) {
            mimeType = rt.mimeType;
        }

        String title = "AppPack Untitled Ringtone";
        if (rt.title != null) {
            title = rt.title;
        }

        File file = getFileStreamPath(path);

        // Files that are absent or empty are not registered, which covers entries whose extraction
        // failed.
        if (!file.exists() || file.length() == 0) {
            log.e("Skipping invalid ringtone file: " + path);
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        if (rt.isRingtone) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        }

        if (rt.isAlarm) {
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
        }

        if (rt.isNotification) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        }

        log.i("Inserting values: " + values.toString());

        // The content URI is chosen by the file's location, internal or external, and is used for
        // both the delete and the insert.
        Uri cpUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

        int n = getContentResolver()
                .delete(cpUri, MediaStore.Audio.Media.DATA + "=?", new String[] { file.getAbsolutePath() });

        log.i(String.format("Removed %d old records for %s", n, path));

        // Then insert the record again
        Uri ringtoneUri = getContentResolver().insert(cpUri, values);

        // Each default is set from the inserted URI; one file can become ringtone, alarm and
        // notification default at once.
        if (rt.isDefaultRingtone) {
            log.i(String.format("Setting default ringtone: " + ringtoneUri));
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
        }

        if (rt.isDefaultAlarm) {
            log.i(String.format("Setting default alarm: %s", file.getAbsolutePath()));
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, ringtoneUri);
        }

        if (rt.isDefaultNotification) {
            log.i(String.format("Setting default notification: %s", file.getAbsolutePath()));
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
        }

        // Also records the ringtone path under this pack in ContentProvider.URI.
        registerRingtone(rt.title, file.getAbsolutePath());
    }

    /**
     * Sets the wallpaper from the layout's default entry, using the best resource variant. If that
     * is unset, missing or fails to load, wallpaper.jpg at the jar root is tried. It runs after
     * the layout and pack info are saved.
     */
    private void setDefaultWallpaper(LayoutManager.Layout l, JarFile f) {

        InputStream is = null;
        try {
            boolean success = false;

            if (l.mDefaultWallpaper != null) {
                JarEntry entry = f.getJarEntry(l.mDefaultWallpaper);
                if (entry != null) {

                    entry = Util.findBestResourceMatch(f, entry);

                    try {
                        is = f.getInputStream(entry);
                        setWallpaper(is);
                        success = true;
                    } catch (IOException e) {
                        log.e("Error setting wallpaper", e);
                    }
                }
            } else {
                log.w("No default wallpaper specified in layout.xml");
            }

            // Fallback to the root wallpaper.jpg; if that is absent too, the wallpaper stays as it
            // was.
            if (!success) {
                ZipEntry entry = f.getEntry("wallpaper.jpg");
                if (entry != null) {
                    is = f.getInputStream(entry);
                    setWallpaper(is);
                }
            }

        } catch (IOException e) {
            log.e("Error setting wallpaper", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.e("Error closing wallpaper stream", e);
                }
            }
        }
    }

    /**
     * Extracts a .jpg or .png wallpaper into files/wallpapers, or into files/wallpapers/thumbs
     * when its path contains /thumbs/, under a name from Util.fileNameToLocal with the pack
     * prefix. It registers the file as item type 3 for thumbnails and 2 otherwise.
     */
    private void installWallpaper(JarFile f, JarEntry entry) {

        String src = entry.getName();

        if (!src.endsWith(".jpg") && !src.endsWith(".png")) {
            return;
        }

        log.i("Extracting wallpaper " + src);

        File wpDir = new File(getFilesDir(), WALLPAPERS_DIR);
        // Both directories are created on first use; failing to create either skips this
        // wallpaper.
        if (!wpDir.exists() && !wpDir.mkdir()) {
            log.e("Error creating directory: " + wpDir);
            return;
        }

        File tnDir = new File(wpDir, "thumbs");
        if (!tnDir.exists() && !tnDir.mkdir()) {
            log.e("Error creating directory: " + tnDir);
            return;
        }

        InputStream is = null;
        OutputStream os = null;

        File parentDir = wpDir;
        boolean isThumb = false;

        if (src.contains("/thumbs/")) {
            parentDir = tnDir;
            isThumb = true;
        }

        // For example, wallpapers/thumbs/sea.jpg keeps sea.jpg, prefixed, in the thumbs directory;
        // a name without a slash is not extracted.
        int pos = src.lastIndexOf('/');
        if (pos > -1) {
            String dest = Util.fileNameToLocal(src.substring(pos + 1), mPackInfo.namespacePrefix);
            try {
                File target = new File(parentDir, dest);
                is = new BufferedInputStream(f.getInputStream(entry));
                os = new BufferedOutputStream(new FileOutputStream(target));

                while (true) {
                    int r = is.read(BUFFER);
                    if (-1 == r) {
                        break;
                    }
                    os.write(BUFFER, 0, r);
                }
                os.flush();

                registerFile(isThumb ? 3 : 2, target.getAbsolutePath(), null);

            } catch (IOException e) {
                log.e("Error extracting wallpaper " + src);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        log.e("Error closing wallpaper input stream", e);
                    }
                }

                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        log.e("Error closing wallpaper output stream", e);
                    }
                }
            }
        }
    }

    /**
     * Tries to install an APK.
     * 
     * @param filePath
     *            path to the file to install.
     * @param upgrade
     *            if true, attempts an upgrade.
     * @param progress
     *            current installation progress to be displayed to the user.
     * @return true if the install package has been successfully invoked; false if the install was skipped or failed
     */
    private boolean installApk(String filePath, boolean upgrade, int progress) {

        PackageManager pm = getPackageManager();
        // Reads the archive's manifest without installing it; the package name and version code
        // decide below whether to install, upgrade or skip.
        PackageInfo infoNew = pm.getPackageArchiveInfo(filePath, 0);

        int flags = 0;
        if (upgrade) {
            flags |= PackageManager.INSTALL_REPLACE_EXISTING;
        }

        Uri uri = Uri.parse("file://" + filePath);

        log.i("Installing package: pkg=" + infoNew.packageName + ";version=" + infoNew.versionName);

        // Point the application info at the archive so that its label can be loaded
        infoNew.applicationInfo.sourceDir = filePath;
        infoNew.applicationInfo.publicSourceDir = filePath;

        String applicationName = pm.getApplicationLabel(infoNew.applicationInfo).toString();
        final Spanned title = Html.fromHtml(getString(R.string.installing) + " <b>" + applicationName + "</b>");
        // Shows the application label with the running percent before the install is handed off.
        updateStatus(title.toString(), progress);

        try {

            String newPackageName = infoNew.packageName;

            // Names ending in .vpl are checked without that suffix, e.g. a.b.vpl is looked up as
            // a.b.
            if (newPackageName.endsWith(".vpl")) {
                newPackageName = newPackageName.substring(0, newPackageName.lastIndexOf("."));
            }

            log.i("newPackageName:" + newPackageName);

            boolean isPackageInstalled = Util.hasInstall(newPackageName, this);

            log.i("installed:" + isPackageInstalled);

            if (isPackageInstalled) {

                // VPL applications are skipped once they are installed
                if (infoNew.packageName.endsWith(".vpl")) {

                    final Spanned skipTitle = Html.fromHtml(getString(R.string.install_skip) + " <b>"
                            + applicationName + "</b>");
                    updateStatus(skipTitle.toString(), progress);

                    mFileMap.put(infoNew.packageName, filePath);

                    registerApp(String.format("%s", infoNew.applicationInfo.loadLabel(pm)), newPackageName);

                    Uri.parse("");
                    new File(filePath).delete();
                    return false;

                } else {
                    // Since the app is already installed, check if the version code is smaller or the new
                    // application. If so, then, we can update
                    PackageInfo infoOld = pm.getPackageInfo(infoNew.packageName, 0);

                    log.i("Package:" + infoNew.packageName + " new_versionCode: " + infoNew.versionCode
                            + " installed_versionCode:" + infoOld.versionCode);
                    // A newer version code upgrades in place. An equal or older one only reports a
                    // skip, and the call below still runs, without the replace flag.
                    if (infoOld.versionCode < infoNew.versionCode) {
                        flags |= PackageManager.INSTALL_REPLACE_EXISTING;
                    } else {
                        // Same or older version: only report the skip
                        final Spanned skipTitle = Html.fromHtml(getString(R.string.install_skip) + " <b>"
                                + applicationName + "</b>");
                        updateStatus(skipTitle.toString(), progress);
                    }
                }
            } else {
                log.i("not yet installed:" + infoNew.packageName);

            }

            // installPackage is reached through reflection, with the observer, the flags and this
            // package as installer; a failure to find or invoke it lands in the catch below, and
            // the APK copy is deleted.
            PackageManager.class.getMethod("installPackage", Uri.class, IPackageInstallObserver.class, int.class, String.class).invoke(pm, uri, mInstallObserver, flags, getPackageName());
            // The path is kept so the observer can delete the copy once this package reports.
            mFileMap.put(infoNew.packageName, filePath);

            registerApp(String.format("%s", infoNew.applicationInfo.loadLabel(pm)), infoNew.packageName);
            return true;

        } catch (Exception e) {
            log.e("Failed to invoke installPackage", e);
        }

        log.i("Removing file " + filePath);
        new File(filePath).delete();
        return false;
    }

    /**
     * Platform callback for each installPackage call. A code other than success or -1 flags a
     * rollback. It then wakes the installer thread, deletes the APK copy for the package and,
     * after the last APK, configures the home screen from a freshly opened jar on this callback's
     * thread.
     */
    public class InstallObserver extends IPackageInstallObserver.Stub {
        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
            switch (returnCode) {
                case PackageManager.INSTALL_SUCCEEDED:
                    log.i("# package " + packageName + " installed successfully");
                    break;
                case -1:
                    break;
                default:
                    log.e("Installation failed (" + returnCode + ") for pkg=" + packageName);
                    mRollbackInstall = true;
                    break;
            }
            // Notifying here releases the installer thread waiting after its hand-off, so it can
            // copy the next APK.
            synchronized (lock) {
                lock.notifyAll();
            }

            if (packageName != null) {
                /*
                 * Delete the file from the file system if exists.
                 */
                String filePath = mFileMap.remove(packageName);
                if (filePath != null) {
                    new File(filePath).delete();
                }
            }

            // mLastFile is true only after the loop handed off the final APK, so the configuration
            // step runs from here at most once per pack.
            if (mLastFile) {
                try {
                    /*
                     * Reopen the pack file to configure the home screen.
                     */
                    configureHomeScreenAndFinish(new JarFile(getTargetFile()));
                } catch (IOException e) {
                    if (mDeliveryId != null) {
                        DeliveryStatus.updateRecord(PackInstaller.this, mDeliveryId,
                                DeliveryState.ERROR_UNKNOWN, "-configureHomeScreenAndFinish", true);
                    }

                    log.e("Error opening pack file", e);
                    // Default packs have their installed flag cleared when the jar cannot be
                    // reopened, before the activity finishes.
                    if (mPack.isDefaultPack()) {
                        log.v("packageInstalled() - setting default pack install to FALSE");
                        Preferences.setDefaultPackInstalled(false);
                    }
                    finish();
                }
            }
        }
    }

    /**
     * Monitor shared by the APK loop and InstallObserver: the loop waits on it after each hand-off
     * and the observer notifies it.
     */
    private final Object lock = new Object();

    /**
     * One observer instance serves every APK of the pack.
     */
    final IPackageInstallObserver mInstallObserver = new InstallObserver();

    /**
     * Disables the cancel button on the UI thread and waits up to one second for that to happen,
     * using the button itself as the monitor, so the user cannot cancel once configuration has
     * begun.
     */
    private void disableCancelButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCancelButton.setEnabled(false);
                synchronized (mCancelButton) {
                    mCancelButton.notifyAll();
                }
            }
        });

        synchronized (mCancelButton) {
            try {
                mCancelButton.wait(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Sets the layout and finishes. This is the final step.
     */
    private void configureHomeScreenAndFinish(JarFile f) {

        log.i("configureHomeScreenAndFinish():");

        // The state is reset first, so an onPause after this point no longer reports an incomplete
        // install.
        mState = STATE_NONE;

        // A cancelled install stops before touching the home screen or the cancel button.
        if (mAbortInstall) {
            return;
        }

        disableCancelButton();

        // Any APK failure reported by the observer ends here with the rollback dialog, whose
        // button removes the partial pack.
        if (mRollbackInstall) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog(DIALOG_INSTALL_ERROR_ROLLBACK);
                }
            });
            return;
        }

        updateStatus(getString(R.string.configuring_home));

        LayoutManager.Layout l;

        try {
            l = parseLayout(f);
            if (l == null) {
                if (mDeliveryId != null) {
                    DeliveryStatus.updateRecord(PackInstaller.this, mDeliveryId, DeliveryState.FAIL_INSTALL,
                            "Err parsing layout", true);
                }
                throw new RuntimeException("Error parsing layout, no way to proceed!");

            } else {
                if (l.mDefaultWallpaper != null) {
                    updateStatus(getString(R.string.setting_wallpaper));
                } else {
                    updateStatus(getString(R.string.setting_without_wallpaper));
                }

                // Order: layout, bookmarks and preferred activities are applied, pack details and
                // the active pack are saved and broadcast, and only then is the wallpaper set and
                // the temporary jar removed.
                mLayoutManager.apply(l);

                parseAndAddBookmarks(f);

                parsePreferredActivities(f);

                setPreferredActivities();

                PackInfo.savePackDetails(this, mPackInfo);

                PackInfo.saveActivePackInfo(this, mPackInfo, true);

                // Notify installation of the pack.

                BroadcastNotifier bn = new BroadcastNotifier(this);
                bn.notifyPackInstalled(mPackInfo, true);
                bn.notifyPackActivated(mPackInfo, true);

                setDefaultWallpaper(l, f);
                // File installs keep the user's pack file; downloaded packs delete their temporary
                // jar.
                if (!mFromFile) {
                    log.i("Removing pack file");
                    getTargetFile().delete();
                } else {
                    log.i("Keeping pack file: " + getTargetFile().getAbsolutePath());
                }
            }

            // PSI packs report SUCCESS only after the whole configuration went through without an
            // exception.
            if (mFromPsi) {
                PsiContentManager.notify90X(mPack, PsiCode.SUCCESS);
            }

            if (mDeliveryId != null) {
                DeliveryStatus.updateRecord(PackInstaller.this, mDeliveryId, DeliveryState.SUCESS_INSTALL, null,
                        true);
            }

        } catch (Throwable e) {
            log.e("Error configuring Home Screen", e);

            if (mDeliveryId != null) {
                DeliveryStatus.updateRecord(PackInstaller.this, mDeliveryId, DeliveryState.FAIL_INSTALL,
                        "Err config home screen", true);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog(DIALOG_INSTALL_ERROR_ROLLBACK);
                }
            });
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                log.i("Install completed!");
                mProgress.setVisibility(View.GONE);
                mAllDoneButton.setVisibility(View.VISIBLE);
                mCancelButton.setVisibility(View.GONE);
                mCenter.setText(getString(R.string.install_success));
                mTitle.setText(getString(R.string.install_success_title));
                // Presses all done after five seconds, which returns to the home screen.
                mHandler.postDelayed(mClickAllDoneButton, 5000);
            }
        });

        // Runs after the UI update is posted, still on the background thread that configured the
        // pack.
        if (mPack != null && mPack.isDefaultPack()) {
            log.v("configureHomeScreenAndFinish() - setting default pack install to TRUE");
            DefaultPackService.recordDefaultPackInstalled(getApplicationContext(), mPack.getId());
        }

        // The install is complete here, so the PSI download is removed from the ready-to-install
        // list.
        if (mFromPsi) {
            /*
             * The install has completed at this point. Remove this PSI download from background download service.
             */
            DownloadService.clearReadyToInstallDownload(getApplicationContext(), mPack.getId());
        }
    }

    /**
     * Picks layout-large.xml when the screen's shorter side is at least 600 pixels and that entry
     * exists, otherwise layout.xml. It parses it with a fresh LayoutManager and, on success, saves
     * the chosen file locally. A 720x1280 screen gives 720, so layout-large.xml is tried first.
     */
    private LayoutManager.Layout parseLayout(JarFile f) throws Exception {
        String fileName = "layout.xml";

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = Math.min(dm.heightPixels, dm.widthPixels);

        JarEntry e = null;
        if (width >= 600) {
            fileName = "layout-large.xml";
            e = f.getJarEntry(fileName);
        }

        if (e == null) {
            fileName = "layout.xml";
            e = f.getJarEntry(fileName);
        }

        InputStream is = null;
        LayoutManager.Layout l;

        try {
            is = f.getInputStream(e);

            LayoutManager lm = new LayoutManager(this);
            l = lm.parse(is);

        } catch (Exception ex) {
            log.e("Error parsing the layout", ex);
            throw ex;

        } finally {
            if (is != null) {
                is.close();
            }
        }

        if (l != null) {
            saveAndRegisterLayout(f, e);
        }

        return l;
    }

    /**
     * Copies the chosen layout entry to a private file named with the pack prefix, and registers
     * it as item type 4 titled Layout. Errors are only logged.
     */
    private void saveAndRegisterLayout(JarFile f, JarEntry e) {

        InputStream is = null;
        OutputStream os = null;
        try {
            is = f.getInputStream(e);

            String name = Util.fileNameToLocal(e.getName(), mPackInfo.namespacePrefix);

            File target = getFileStreamPath(name);

            os = new BufferedOutputStream(openFileOutput(name, MODE_PRIVATE));

            while (true) {
                int r = is.read(BUFFER);
                if (-1 == r) {
                    break;
                }
                os.write(BUFFER, 0, r);
            }

            os.flush();

            registerFile(4, target.getAbsolutePath(), "Layout");

        } catch (IOException ex) {
            log.e("Error reading layout file from the pack", ex);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Adds the pack id, name and version code that every record written to ContentProvider.URI
     * carries.
     */
    private ContentValues fillPackDetails(ContentValues values) {
        values.put("packId", mPackInfo.id);
        values.put("packName", mPackInfo.name);
        values.put("packVersion", mPackInfo.versionCode);
        return values;
    }

    /**
     * Stores an app record, item type 0, for this pack. Any record with the same package and pack
     * id is deleted first, so repeated installs keep one row.
     */
    private void registerApp(String title, String packageName) {
        ContentValues values = new ContentValues();
        fillPackDetails(values);

        values.put("itemType", 0);
        values.put("package", packageName);
        values.put("title", title);

        ContentResolver cr = getContentResolver();
        unRegisterApp(packageName);
        cr.insert(ContentProvider.URI, values);
    }

    private void unRegisterApp(String packageName) {
        ContentResolver cr = getContentResolver();
        cr.delete(ContentProvider.URI, "package=? AND packId=?", new String[] { packageName, mPackInfo.id });
    }

    /**
     * Stores a ringtone record, item type 1. Any earlier record with the same path is deleted
     * first.
     */
    private void registerRingtone(String title, String path) {
        ContentValues values = new ContentValues();
        fillPackDetails(values);

        values.put("itemType", 1);
        values.put("title", title);
        values.put("path", path);

        ContentResolver cr = getContentResolver();
        unRegisterRingtone(path);
        cr.insert(ContentProvider.URI, values);
    }

    private void unRegisterRingtone(String path) {
        unRegisterFile(path);
    }

    /**
     * Generic path record. An absent title falls back to the last path segment, e.g.
     * .../wallpapers/sea.jpg is titled sea.jpg; any earlier record with the same path is removed
     * first, whichever pack it belonged to.
     */
    private void registerFile(int type, String path, String title) {
        ContentValues values = new ContentValues();
        fillPackDetails(values);

        values.put("itemType", type);
        values.put("path", path);
        values.put("title", title == null ? Uri.parse(path).getLastPathSegment() : title);

        ContentResolver cr = getContentResolver();
        unRegisterFile(path);
        cr.insert(ContentProvider.URI, values);
    }

    private void unRegisterFile(String path) {
        ContentResolver cr = getContentResolver();
        cr.delete(ContentProvider.URI, "path=?", new String[] { path });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed while mBlockBackKey is set; other keys and back at other times go to
        // the default handling.
        if (mBlockBackKey && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a dialog for an id. DIALOG_ERROR_RETRY retries the stage held in mState, the no-space
     * dialogs open ManagePacksActivity for a result, and the install error dialogs remove the
     * partial pack on cancel. Unknown ids go to DialogFactory.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case DIALOG_ERROR_RETRY:

                return new AlertDialog.Builder(this).setTitle(getString(R.string.server_error_title))
                        .setMessage(getText(R.string.server_error_message))
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {

                                // Retry resumes at the failed stage; STATE_NONE and
                                // STATE_USER_EXIT do nothing.
                                switch (mState) {
                                    case STATE_PREPARE_DOWNLOAD:
                                        preparePsiDownload(mPack);
                                        break;
                                    case STATE_DOWNLOAD:
                                        downloadServicePack(mUrl, mName);
                                        break;
                                    case STATE_INSTALL:
                                        installServicePack();
                                        break;
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }).create();

            case DIALOG_ERROR_NO_SPACE:
                return new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.no_space_error_title))
                        .setMessage(getText(R.string.no_space_error_message))
                        .setPositiveButton(R.string.manage_content, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                Intent i = new Intent(PackInstaller.this, ManagePacksActivity.class);
                                startActivityForResult(i, REQUEST_MAKE_ROOM);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();

            case DIALOG_INSTALL_ERROR_RETRY:

                // Not cancelable, so the user has to choose retry or cancel.
                return new AlertDialog.Builder(this).setTitle(getString(R.string.server_error_title)).setCancelable(false)
                        .setMessage(getText(R.string.unexpected_error_message))
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                installServicePack();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_CANCELED);
                                cleanUpAfterFailedInstall();
                                finish();
                            }
                        }).create();

            case DIALOG_INSTALL_ERROR_NO_SPACE:
                return new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.no_space_error_title))
                        .setMessage(getText(R.string.no_space_error_message))
                        .setPositiveButton(R.string.manage_content, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                Intent i = new Intent(PackInstaller.this, ManagePacksActivity.class);
                                i.putExtra("com.evdaro.w.installer.EXTRA_EXCLUDE_PACK_ID", mPackInfo.id);
                                startActivityForResult(i, REQUEST_FAILED_INSTALL_MAKE_ROOM);
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_CANCELED);
                                cleanUpAfterFailedInstall();
                                finish();
                            }
                        }).create();

            case DIALOG_INSTALL_ERROR_INVALID_CONTENT:
                return new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.invalid_spk_error_title))
                        .setMessage(getText(R.string.invalid_spk_error_message))
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }).create();

            // Offers only one button, which removes the partly installed pack and finishes.
            case DIALOG_INSTALL_ERROR_ROLLBACK:
                return new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.invalid_spk_error_title))
                        .setMessage(getText(R.string.invalid_spk_error_message))
                        .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                setResult(RESULT_CANCELED);
                                cleanUpAfterFailedInstall();
                                finish();
                            }
                        }).create();

            case DIALOG_NO_NETWORK:
                // The three network dialogs behave the same: they open system settings and finish
                // this activity.
                return new AlertDialog.Builder(this).setMessage(R.string.network_problem)
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent i = new Intent(new Intent(Settings.ACTION_SETTINGS));
                                startActivity(i);
                                finish();

                            }
                        }).create();

            case DIALOG_NETWORK_CONNECTED_NO_INTERNET:
                return new AlertDialog.Builder(this).setMessage(R.string.network_problem)
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent i = new Intent(new Intent(Settings.ACTION_SETTINGS));
                                startActivity(i);
                                finish();

                            }
                        }).create();

            case DIALOG_USE_MOBILE_NETWORK:
                return new AlertDialog.Builder(this).setMessage(R.string.network_problem)
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent i = new Intent(new Intent(Settings.ACTION_SETTINGS));
                                startActivity(i);
                                finish();

                            }
                        }).create();

        }
        return DialogFactory.createDialog(this, id);
    }

    /**
     * Removes a partly installed pack through PackRemover: its details are saved first, user
     * content is not kept and the home is not reloaded. Nothing happens when pack-info.xml was
     * never parsed.
     */
    private void cleanUpAfterFailedInstall() {

        if (mPackInfo != null) {
            PackInfo.savePackDetails(this, mPackInfo);
            Intent i = new Intent(this, PackRemover.class);
            i.putExtra("com.evdaro.w.installer.EXTRA_PACK_ID", mPackInfo.id);
            i.putExtra("keepUserContent", false);
            i.putExtra("com.evdaro.w.installer.EXTRA_LOAD_HOME", false);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        }
    }

    /**
     * Reads preferred-activity elements and their intent filters into mPreferredActivities; a
     * class with a leading dot gets the package prepended, e.g. .Home in com.a gives com.a.Home. A
     * missing file leaves the list as it was, and a parse error keeps what was read before it.
     */
    private void parsePreferredActivities(JarFile f) {

        ZipEntry entry = f.getJarEntry("preferred-activities.xml");
        if (entry != null) {

            InputStream is = null;
            try {
                mPreferredActivities.clear();
                is = f.getInputStream(entry);

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                Document doc = db.parse(is);

                NodeList nl = doc.getElementsByTagName("preferred-activity");
                int N = nl.getLength();

                for (int i = 0; i < N; ++i) {
                    Element elem = (Element) nl.item(i);
                    String p = elem.getAttribute("package");
                    String c = elem.getAttribute("class");
                    if (p != null && c != null) {
                        if (c.startsWith(".")) {
                            c = p + c;
                        }
                        PreferredActivityMeta pfm = new PreferredActivityMeta();
                        pfm.activity = new ComponentName(p, c);

                        log.i("Found preferred-activity: " + pfm.activity.toShortString());

                        pfm.intentFilters = new ArrayList<PackInstaller.PreferredIntentFilter>();
                        NodeList ifnl = elem.getElementsByTagName("intent-filter");
                        int M = ifnl.getLength();
                        for (int j = 0; j < M; ++j) {
                            Element ifel = (Element) ifnl.item(j);
                            PreferredIntentFilter flt = parseIntentFilter(ifel);

                            log.i("Found intent-filter: " + flt.toString());

                            pfm.intentFilters.add(flt);
                        }
                        mPreferredActivities.add(pfm);
                    }
                }

            } catch (Exception e) {
                log.e("Error parsing preferred-activities.xml", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        log.w("Error closing the preferred-activities stream", e);
                    }
                }
            }
        }
    }

    /**
     * Builds an IntentFilter from action, category and data descendants, and collects
     * sample-intent URIs parsed with Intent.parseUri. A host without a port gets port 0; path,
     * pathPrefix and pathPattern map to literal, prefix and simple-glob matching. Invalid MIME
     * types or sample URIs are logged and skipped.
     */
    static PreferredIntentFilter parseIntentFilter(Element elem) {

        PreferredIntentFilter pif = new PreferredIntentFilter();
        pif.filter = new IntentFilter();

        NodeList nl = elem.getElementsByTagName("action");
        int N = nl.getLength();
        for (int i = 0; i < N; ++i) {
            Element a = (Element) nl.item(i);
            String action = a.getAttribute("name");
            if (action != null) {
                pif.filter.addAction(action);
            }
        }
        nl = elem.getElementsByTagName("category");
        N = nl.getLength();
        for (int i = 0; i < N; ++i) {
            Element c = (Element) nl.item(i);
            String cat = c.getAttribute("name");
            if (cat != null) {
                pif.filter.addCategory(cat);
            }
        }
        nl = elem.getElementsByTagName("data");
        N = nl.getLength();
        for (int i = 0; i < N; ++i) {
            Element d = (Element) nl.item(i);
            String mimeType = d.getAttribute("mimeType");
            if (mimeType != null && mimeType.length() > 0) {
                try {
                    pif.filter.addDataType(mimeType);
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    log.e("Error adding mimeType: " + mimeType);
                }
            }
            String host = d.getAttribute("host");
            String p = d.getAttribute("port");
            if (host != null && host.length() > 0) {
                String port = "0";
                if (p != null && p.length() > 0) {
                    port = p;
                }
                pif.filter.addDataAuthority(host, port);
            }
            String path = d.getAttribute("path");
            if (path != null && path.length() > 0) {
                pif.filter.addDataPath(path, PatternMatcher.PATTERN_LITERAL);
            }

            String pathPrefix = d.getAttribute("pathPrefix");
            if (pathPrefix != null && pathPrefix.length() > 0) {
                pif.filter.addDataPath(pathPrefix, PatternMatcher.PATTERN_PREFIX);
            }

            String pathPattern = d.getAttribute("pathPattern");
            if (pathPattern != null && pathPattern.length() > 0) {
                pif.filter.addDataPath(pathPattern, PatternMatcher.PATTERN_SIMPLE_GLOB);
            }

            String scheme = d.getAttribute("scheme");
            if (scheme != null && scheme.length() > 0) {
                pif.filter.addDataScheme(scheme);
            }
        }

        pif.sampleIntents = new ArrayList<Intent>();
        nl = elem.getElementsByTagName("sample-intent");
        N = nl.getLength();
        for (int i = 0; i < N; ++i) {
            Element si = (Element) nl.item(i);
            String uri = si.getAttribute("uri");
            if (uri != null && uri.length() > 0) {
                try {
                    pif.sampleIntents.add(Intent.parseUri(uri, 0));
                } catch (URISyntaxException e) {
                    log.e("Error parsing sample intent: " + uri, e);
                }
            }
        }
        return pif;
    }

    /**
     * Calls setAsPreferred once per sample intent of each filter; a failure skips the rest of that
     * activity's filters but not the other activities.
     */
    private void setPreferredActivities() {
        if (mPreferredActivities != null) {
            PackageManager pm = getPackageManager();
            for (PreferredActivityMeta pa : mPreferredActivities) {
                try {
                    for (PreferredIntentFilter flt : pa.intentFilters) {
                        for (Intent i : flt.sampleIntents) {
                            setAsPreferred(this, pm, flt.filter, i, pa.activity, false);
                        }
                    }
                } catch (Exception e) {
                    log.e("Failed setting preferred activity " + pa.activity.toShortString(), e);
                }
            }
        }
    }

    /**
     * Makes <code>newHandler</code> the preferred handler for the given <code>filter</code>; on SDK 8 and later this
     * is delegated to the PrefAct package, before that it is done directly through the package manager.
     */
    public static void setAsPreferred(Context context, PackageManager pm, IntentFilter filter, Intent sampleIntent,
            ComponentName newHandler, boolean start) {

        log.i("Setting preferred Home");

        // The flag is added to the caller's intent object itself.
        sampleIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        if (Build.VERSION.SDK_INT >= 8) {
            /*
             * Since SDK 8, we can use an Intent to pass the parameters.
             */
            boolean hasService = false;
            try {
                // A package with at least one service gets the request as a service; otherwise its
                // PreferredSetter activity is started. If the package is missing, hasService stays
                // false and the activity start fails with ActivityNotFoundException, which is
                // logged.
                PackageInfo pi = pm.getPackageInfo("com.evdaro.w.prefact", PackageManager.GET_SERVICES);
                if (pi.services != null && pi.services.length > 0) {
                    log.i("PrefAct.apk has the new Service.");
                    hasService = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                log.e("Could not find the package com.evdaro.w.prefact, Please add PrefAct.apk as a pre-load");
            }
            Intent i = new Intent("com.evdaro.action.SET_PREFERRED_APPLICATION");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.putExtra("sampleIntent", sampleIntent);
            i.putExtra("filter", filter);
            i.putExtra("newHandler", newHandler);
            i.putExtra("start", start);
            if (hasService) {
                log.i("Starting Service");
                context.startService(i);
            } else {
                // PrefAct.apk is an Activity
                log.i("Starting Activity");
                // Clearing the action and setting an explicit component targets the setter
                // activity directly.
                i.setAction(null);
                i.setComponent(new ComponentName("com.evdaro.w.prefact",
                        "com.evdaro.w.prefact.PreferredSetter"));
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    log.i("Activity Not Found");
                }
            }

        } else {
            /*
             * Before SDK 8, set the preferred activity directly through the package manager.
             */
            List<ResolveInfo> list = pm.queryIntentActivities(sampleIntent, PackageManager.MATCH_DEFAULT_ONLY
                    | PackageManager.GET_RESOLVED_FILTER);

            // Before SDK 8, every activity matching the sample intent goes into the set, and the
            // highest match value among them is used as the filter's match strength.
            ComponentName[] cns = new ComponentName[list.size()];
            int i = 0;
            int bestMatch = 0;
            for (ResolveInfo ri : list) {
                cns[i++] = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                log.i("Matching activity " + ri.activityInfo.toString());
                if (ri.match > bestMatch) {
                    bestMatch = ri.match;
                }
            }

            ResolveInfo prf = pm.resolveActivity(sampleIntent, PackageManager.MATCH_DEFAULT_ONLY);

            log.i("Before: " + prf);

            if (prf != null) {
                // The preferences of the current default's package are cleared first, so the new
                // preferred activity takes over.
                pm.clearPackagePreferredActivities(prf.activityInfo.packageName);
            }
            pm.addPreferredActivity(filter, bestMatch, cns, newHandler);

            log.i("After: " + pm.resolveActivity(sampleIntent, PackageManager.MATCH_DEFAULT_ONLY));
        }
    }

    /**
     * Adds bookmarks from bookmarks.xml to the browser provider, skipping entries with an empty
     * title or URL and URLs already bookmarked. created and date both get the same current time.
     */
    private void parseAndAddBookmarks(JarFile f) {

        ZipEntry entry = f.getJarEntry("bookmarks.xml");
        if (entry != null) {

            InputStream is = null;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                is = f.getInputStream(entry);

                Document doc = db.parse(is);

                NodeList nl = doc.getElementsByTagName("bookmark");
                int N = nl.getLength();

                ArrayList<Bookmark> bmks = new ArrayList<Bookmark>();

                for (int i = 0; i < N; ++i) {
                    Element elem = (Element) nl.item(i);
                    String p = elem.getAttribute("title");
                    String u = elem.getAttribute("url");
                    if (p != null && u != null && p.length() > 0 && u.length() > 0) {
                        bmks.add(new Bookmark(p, u));
                    }
                }

                String[] projection = new String[] { "url" };
                String where = "bookmark=?";
                String[] whereArgs = new String[] { "1" };

                Uri uri = Uri.parse("content://browser/bookmarks");
                // Collects the URLs of existing bookmarks, rows with bookmark=1, to detect
                // duplicates by exact URL.
                Cursor cur = getContentResolver().query(uri, projection, where, whereArgs, null);

                HashSet<String> urlSet = new HashSet<String>();

                int index = cur.getColumnIndex("url");

                if (cur.moveToFirst()) {
                    do {
                        urlSet.add(cur.getString(index));
                    } while (cur.moveToNext());
                }

                long now = System.currentTimeMillis();
                for (Bookmark b : bmks) {
                    if (!urlSet.contains(b.url)) {
                        ContentValues values = new ContentValues();
                        values.put("title", b.title);
                        values.put("url", b.url);
                        values.put("bookmark", 1);
                        values.put("created",
                                now);
                        values.put("date", now);

                        getContentResolver().insert(uri, values);

                        log.i("Adding bookmark: " + b);
                    } else {
                        log.w("Skipping bookmark (exists): " + b);
                    }
                }

            } catch (Exception e) {
                log.e("Error processing bookmarks", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        log.w("Error closing the bookmarks stream", e);
                    }
                }
            }
        }
    }

    /**
     * Callable from the installer thread: the message is stored in a field and applied on the UI
     * thread through mHandler.
     */
    private void updateStatus(CharSequence message) {
        mStatusMessage = message;
        mHandler.post(mUpdateStatus);
    }

    /**
     * Posts a message and a percentage; the runnable reads both fields when it runs, so a quick
     * second call can replace the first values.
     */
    private void updateStatus(CharSequence message, int percentComplete) {
        mStatusMessage = message;
        mPercentComplete = percentComplete;
        mHandler.post(mUpdateStatusPercent);
    }

    private void updateVersion(String version) {
        mVersion = version;
        mHandler.post(mUpdateVersion);
    }

    /**
     * Shared between the posting thread and the UI runnables; each runnable shows the latest
     * value.
     */
    CharSequence mStatusMessage;

    int mPercentComplete;

    final Runnable mUpdateStatus = new Runnable() {
        public void run() {
            mCenter.setText(mStatusMessage);
        }
    };

    /**
     * Switches the bar to determinate 0 to 100 and shows the percent. The text turns from white to
     * black at 50, e.g. white at 49% and black at 50%.
     */
    final Runnable mUpdateStatusPercent = new Runnable() {
        public void run() {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setMax(100);
            mProgressBar.setProgress(mPercentComplete);
            mProgressBar.invalidate();
            mProgressText.setText(mPercentComplete + "%");
            mProgressText.setTextColor(mPercentComplete < 50 ? 0xFFFFFFFF : 0xFF000000);
            mCenter.setText(mStatusMessage);
        }
    };

    /**
     * Shows the version last passed to updateVersion, after the localized version label.
     */
    final Runnable mUpdateVersion = new Runnable() {
        public void run() {
            mTopSubtext.setText(getString(R.string.version) + " " + mVersion);
        }
    };
}
