/*
 * Side-loads pack archives from the app's external files directory, either picked from an
 * on-screen list or named in the launching intent, and offers menu actions that start layout
 * generation, pack update and terms-of-service maintenance. An archive is accepted only when it
 * contains manifest.json; the first pack described there is parsed and validated on the main
 * thread, then CopyPackTask clears a temporary folder and copies the listed entries into it in the
 * background. If the copy reports no error, the pack goes to the core, default or general
 * installer service depending on its type and the activity finishes; otherwise an error dialog is
 * shown. DialogDevMode reads the pack list and directory back from the activity, so mPacksOnSd
 * must be filled by buildFileList first and is carried across recreation in the saved instance
 * state.
 */
package jp.norvemex.mobileid.installer.dev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.ChameleonActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.mts.MtsCorePackService;
import jp.norvemex.mobileid.installer.mts.MtsDefaultService;
import jp.norvemex.mobileid.installer.mts.MtsPackInstallerService;
import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.mts.exception.MtsRequirePermissionException;
import jp.norvemex.mobileid.installer.mts.install.CorePackInstallerService;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.service.LayoutGeneratorService;
import jp.norvemex.mobileid.installer.service.ServiceUninstaller;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.InstallerConstants;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.DialogPackInstallError;

/**
 * The developer buttons and cable loading are wired only when DeveloperPermissions reports
 * developer mode; otherwise the explanation text in the layout stays visible and the buttons are
 * left as the layout defines them.
 */
public class DeveloperLanding extends ChameleonActivity {
    private static final Logger log = Logger.getLogger(DeveloperLanding.class);

    /**
     * Intent extra naming a pack file relative to mDevDirName; it is read only when cable loading
     * is allowed, and the directory prefix is added here because installPack needs an absolute
     * path.
     */
    public static final String EXTRA_FILE = "file";

    /**
     * One tag serves every DialogDevMode, so each dialog is added under the same fragment tag.
     */
    private static final String DIALOG_TAG = "DeveloperLanding.dialog.tag";
    private static final String SL_WHICH_DIALOG_KEY = "which_dialog";
    private static final String SL_MESSAGE_KEY = "message";

    /**
     * Dialog kinds passed to DialogDevMode.newInstance and switched on in onCreateDialog; any
     * other value makes onCreateDialog return null.
     */
    private static final int DIALOG_SELECT_FILE = 400;
    private static final int DIALOG_SD_ERROR = 401;
    private static final int DIALOG_ERROR = 402;

    /**
     * Accepts names ending with the pack extension unless they start with the default-pack prefix,
     * so a default pack lying in the directory is never offered for side-loading; a null name is
     * rejected.
     */
    protected static final FilenameFilter SPK_FILTER = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            if (name == null
                    || !name.endsWith(InstallerConstants.DOT_PACK_EXTENSION)) {
                return false;
            }
            if (name.startsWith(InstallerConstants.DEFAULT_PACK_PREFIX)) {
                return false;
            }
            return true;
        }
    };

    /**
     * 32 KiB copy buffer owned by this activity; copyEntry fills it from the background thread of
     * CopyPackTask, so at most one copy should use it at a time.
     */
    private final byte[] BUFFER = new byte[32768];

    /**
     * Same path as mDevDirName; clickLoadSD creates it when missing and buildFileList lists packs
     * from it.
     */
    File mIDHomeDir = null;
    String mDevDirNameShort = null;
    private String mDevDirName = null;
    DeveloperPermissions mDevPermissions = null;
    /**
     * Null when the directory did not exist at the last scan, empty when listing returned nothing;
     * saved in onSaveInstanceState so a recreated selection dialog still maps a tapped index to
     * the same name.
     */
    String[] mPacksOnSd = null;
    private String mAdpUrl = null;
    /**
     * Set from the forceEnableDev extra of the creating intent only; setupUI then writes the
     * dev-mode preference before checking permissions.
     */
    Boolean mIsEnableDev = false;
    Button mRemoveDefaultPackButton = null;
    Button mSdCardButton = null;
    /**
     * Wraps IncomingHandler, which closes this activity when a message with what 104 arrives.
     */
    Messenger mClientMessenger = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClientMessenger = new Messenger(new IncomingHandler(this));
        final File filesDir = Util.getApplication().getExternalFilesDir(null);
        // Falls back to just the separator when the external files directory is unavailable
        // (getExternalFilesDir returned null), so paths then start at the filesystem root.
        mDevDirName = (filesDir != null ? filesDir.getAbsolutePath() : "")
                + File.separator;

        mIDHomeDir = new File(mDevDirName);
        mAdpUrl = ConfigItems.getValue("appDevSiteNewsUrl");

        setContentView(R.layout.developer);
        // Read before setupUI runs, because setupUI decides from this flag whether to force
        // developer mode on.
        mIsEnableDev = getIntent().getBooleanExtra("forceEnableDev", false);

        getActionBar().setTitle(R.string.dev_tools);

        Util.setActionBarTitleToDefaultTypeface(this);

        // Restores the list saved in onSaveInstanceState so a selection dialog recreated by the
        // fragment manager still has its items.
        if (savedInstanceState != null) {
            mPacksOnSd = savedInstanceState.getStringArray("packsOnSd");
        }

        mRemoveDefaultPackButton = findViewById(R.id.remove_default_pack);
        mRemoveDefaultPackButton.setTypeface(Util.getDefaultTypeface());

        mSdCardButton = findViewById(R.id.load_sd);
        mSdCardButton.setTypeface(Util.getDefaultTypeface());

        // Buttons must be found before this call, since setupUI attaches listeners to them and may
        // start an install from the intent's file extra.
        setupUI(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the file extra is taken from the new intent; mIsEnableDev keeps the value read in
        // onCreate.
        setupUI(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids are the keys onOptionsItemSelected branches on: 100 layout, 200 pack update,
        // 300 terms flag, 400 lock toggle, 501 and 502 terms removal, 600 device emulator.
        menu.add(0, 100, 0, "Generate layout.xml");
        menu.add(1, 200, 1, "Pack update");
        menu.add(2, 300, 2, "T.O.S. update");
        // The title names the action a tap will perform, so it is the opposite of the current lock
        // state.
        if (Preferences.isUILocked()) {
            menu.add(3, 400, 3, "Unlock UI");
        } else {
            menu.add(3, 400, 3, "Lock UI");
        }
        menu.add(4, 501, 5, "ToS remove");
        menu.add(5, 502, 6, "ToS fake remove");

        menu.add(6, 600, 7, "Device Emulator");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each branch only starts a service or activity or flips a preference; nothing waits for a
        // result here.
        if (item.getItemId() == 100) {
            Intent layoutGen = new Intent(this, LayoutGeneratorService.class);
            startService(layoutGen);
        } else if (item.getItemId() == 200) {
            Intent update = new Intent(this, MtsPackUpdateService.class);
            startService(update);
        } else if (item.getItemId() == 300) {
            Preferences.setTosUpdateFlag(true);
        } else if (item.getItemId() == 400) {
            // Flips the stored flag and relabels the item in place, so a second tap reverses the
            // first without rebuilding the menu.
            if (Preferences.isUILocked()) {
                Preferences.setUILockedFlag(false);
                item.setTitle("Lock UI");
            } else {
                Preferences.setUILockedFlag(true);
                item.setTitle("Unlock UI");
            }
        } else if (item.getItemId() == 501) {
            CorePackInstallerService.removeExistingTOS();
        } else if (item.getItemId() == 502) {
            CorePackInstallerService.testRemoveExistingTOS();
        } else if (item.getItemId() == 600) {
            Intent dev_emulator = new Intent(this, DevDeviceEmulatorActivity.class);
            startActivity(dev_emulator);
        }
        // Falls through to the superclass for every id, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    private void setupUI(Intent intent) {
        // Only ever sets the preference to true; the activity never turns developer mode off.
        if (mIsEnableDev == true) {
            Preferences.setDevModeEnabled(true);
        }

        // Rebuilt on every call, after the optional dev-mode preference has been written, so the
        // checks below follow each setupUI call.
        mDevPermissions = new DeveloperPermissions(this);

        if (mDevPermissions.isDeveloperModeEnabled()) {
            TextView explana = findViewById(R.id.developer_body);
            explana.setVisibility(View.GONE);

            mRemoveDefaultPackButton.setOnClickListener(clickRemoveDefaultPack);
            mRemoveDefaultPackButton.setVisibility(View.VISIBLE);

            // The SD button gets its listener only when loading from storage is allowed; otherwise
            // it keeps the layout's visibility with no listener set here.
            if (mDevPermissions.isAllowedLoadSD()) {
                mSdCardButton.setOnClickListener(clickLoadSD);
                mSdCardButton.setVisibility(View.VISIBLE);
            }

            if (mDevPermissions.isAllowedLoadCable()) {
                // A null extra means the activity was opened without a file, so nothing is
                // installed.
                final String file = intent.getStringExtra(EXTRA_FILE);
                if (file != null) {
                    // Absolute path is required.
                    installPack(mDevDirName + file);
                }
            }
        }
    }

    /**
     * Starts this activity as a new task with developer mode forced on.
     */
    public static void startMyActivity() {
        // Built with the application package and class name so it can be started from the
        // application object rather than an activity.
        final Intent intent = new Intent();
        intent.setClassName(Util.getApplication().getPackageName(),
                DeveloperLanding.class.getName());
        // Required when starting an activity from a non-activity context such as the application,
        // which this method uses.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setupUI reads this through mIsEnableDev and forces developer mode on.
        intent.putExtra("forceEnableDev", true);
        if(log.isVerboseLoggable()) log.v("startMyActivity(): " + intent.toUri(0));
        Util.getApplication().startActivity(intent);
    }

    final void buildFileList() {
        String[] products = null;
        // When the directory is missing, products stays null; when list returns null, it becomes
        // an empty array, and clickLoadSD treats both as no packs.
        if (mIDHomeDir.exists()) {
            products = mIDHomeDir.list(SPK_FILTER);
            if (products == null) {
                products = new String[]{};
            }
        }
        if (log.isVerboseLoggable())
            log.v("buildFileList(): Returning pack list with count = "
                    + (products == null ? "NULL" : products.length));
        mPacksOnSd = products;
    }

    protected String getDevDirName() {
        return mDevDirName;
    }

    protected String[] getPackList() {
        return mPacksOnSd;
    }

    /**
     * Builds the file-selection and error dialogs from the kind and message stored in its
     * arguments, so a recreated fragment rebuilds the same dialog.
     */
    public static class DialogDevMode extends DialogFragment {
        private final Logger log = Logger.getLogger(DialogDevMode.class);

        public static DialogDevMode newInstance(int which, String text) {
            final DialogDevMode f = new DialogDevMode();
            final Bundle args = new Bundle();
            args.putInt(SL_WHICH_DIALOG_KEY, which);
            args.putString(SL_MESSAGE_KEY, text);
            f.setArguments(args);
            // Not cancelable by back press, so the user must pick a button or an item.
            f.setCancelable(false);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            log.d("onCreateDialog()");
            final int which = getArguments().getInt(SL_WHICH_DIALOG_KEY);
            final String msg = getArguments().getString(SL_MESSAGE_KEY);
            final Dialog result;
            // Assumes it is attached to a DeveloperLanding, as the cast and the getPackList and
            // getDevDirName calls require.
            final DeveloperLanding activity = (DeveloperLanding) getActivity();
            switch (which) {
                case DIALOG_SELECT_FILE:
                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                            activity);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.install_from_sd);
                    // Items come from mPacksOnSd and the click index is looked up in the same
                    // array, so the array must not change while the dialog is open.
                    builder.setItems(activity.getPackList(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Joins the directory, which ends with a separator, and the
                                    // file name into the absolute path installPack expects.
                                    final String file = activity.getDevDirName()
                                            + activity.getPackList()[which];
                                    activity.installPack(file);
                                }
                            });
                    builder.setNegativeButton(android.R.string.cancel, null)
                            .create();
                    result = builder.create();
                    result.setCanceledOnTouchOutside(false);
                    break;
                case DIALOG_SD_ERROR:
                    // Both error kinds build the same dialog; only the message passed in differs.
                    result = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.error).setMessage(msg)
                            .setNegativeButton(android.R.string.ok, null)
                            .create();
                    result.setCanceledOnTouchOutside(false);
                    break;
                case DIALOG_ERROR:
                    result = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.error).setMessage(msg)
                            .setNegativeButton(android.R.string.ok, null)
                            .create();
                    result.setCanceledOnTouchOutside(false);
                    break;
                default:
                    result = null;
                    break;
            }
            return result;
        }
    }

    final void setSharePrefernceRemovingDefault(Context context) {
        // Default shared preferences are edited here, while the installed flag goes through the
        // Preferences helper.
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        Preferences.setDefaultPackInstalled(false);
        // Resets every stored default-pack field at once; commit writes synchronously so the
        // values are cleared before the uninstall continues.
        prefs.edit().putBoolean("isDefault", false)
                .putString("packVersion", null).putInt("packVersionCode", -1)
                .remove("packId").putString("packPsiId", null)
                .putString("packName", null).commit();
    }

    private final View.OnClickListener clickLoadSD = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Checks that external storage is mounted first; otherwise the no-storage error is
            // shown.
            if (Environment.MEDIA_MOUNTED
                    .equals(Environment.getExternalStorageState())) {
                // Tries to create the directory only when it is missing; the error is shown only
                // if creation also fails.
                if (!mIDHomeDir.exists() && !mIDHomeDir.mkdirs()) {
                    final String msg = String.format(
                            getString(R.string.no_dir_on_sd), mIDHomeDir.getAbsolutePath());
                    final WeakReference<DialogDevMode> dialog_ref = new WeakReference<DialogDevMode>(
                            DialogDevMode.newInstance(DIALOG_SD_ERROR, msg));
                    dialog_ref.get().show(getFragmentManager(), DIALOG_TAG);
                } else {
                    // Rescans on every tap, so packs copied in while the activity was open appear.
                    buildFileList();
                    // Covers both a null list and an empty one; either shows the no-packs message
                    // with the scanned path.
                    if (mPacksOnSd == null || mPacksOnSd.length <= 0) {
                        final String msg = String.format(
                                getString(R.string.no_packs_on_sd),
                                mIDHomeDir.getAbsolutePath());
                        final WeakReference<DialogDevMode> dialog_ref = new WeakReference<DialogDevMode>(
                                DialogDevMode.newInstance(DIALOG_SD_ERROR, msg));
                        dialog_ref.get().show(getFragmentManager(), DIALOG_TAG);
                    } else {
                        // show dialog selecting from automatically
                        // listed
                        // files on SD
                        final WeakReference<DialogDevMode> dialog_ref = new WeakReference<DialogDevMode>(
                                DialogDevMode.newInstance(DIALOG_SELECT_FILE,
                                        null));
                        dialog_ref.get().show(getFragmentManager(), DIALOG_TAG);
                    }
                }
            }
            // the SD card is
            // not ready
            else {
                // Reached when the storage state is anything other than mounted.
                final String msg = getString(R.string.no_sd_card);
                final WeakReference<DialogDevMode> dialog_ref = new WeakReference<DialogDevMode>(
                        DialogDevMode.newInstance(DIALOG_SD_ERROR, msg));
                dialog_ref.get().show(getFragmentManager(), DIALOG_TAG);
            }
        }
    };

    /**
     * Archives without manifest.json are skipped silently, with no dialog or toast.
     */
    final void installPack(final String file) {
        // try update if only the zip is MTS zip
        if (isMtsPack(file)) {
            // Absolute path
            serializeManifest(file);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the list for a selection dialog recreated after a
        // configuration change.
        outState.putStringArray("packsOnSd", mPacksOnSd);
    }

    private final View.OnClickListener clickRemoveDefaultPack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null id means no default pack is recorded, which only shows the alternative toast.
            final String defaultPackId = DownloadCPHelper.getDefaultPackId();
            if (defaultPackId != null) {
                // Starts the uninstall service, then clears the stored pack data and the payload
                // without waiting for the service to finish.
                Intent uninstall = ServiceUninstaller.buildUninstallIntent(
                        getApplication(), false, defaultPackId, null, null,
                        null, null, null, false);
                startService(uninstall);
                setSharePrefernceRemovingDefault(Util.getApplication());
                Util.deleteDefaultPayload();
                Toast.makeText(getApplicationContext(), getString(R.string.toast_remove_default_pack), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.toast_remove_default_pack_null), Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Reads manifest.json from the archive, parses it with Gson and uses only the first pack
     * entry; if validation passes, the copy runs in CopyPackTask, otherwise an install-error
     * dialog replaces the current one.
     */
    private void serializeManifest(final String file_absolute) {
        // get project manifest file content.
        JarFile jar_file = null;
        InputStream jar_manifest = null;
        BufferedReader reader = null;
        String id = null;
        try {
            // Opened with verification on, so signed entries are checked as they are read.
            jar_file = new JarFile(file_absolute, true);
            jar_manifest = jar_file.getInputStream(jar_file
                    .getJarEntry("manifest.json"));
            reader = new BufferedReader(new InputStreamReader(jar_manifest));
            final Gson gson = new Gson();
            // An empty pack list makes get(0) throw, which the catch below turns into a log entry
            // and a toast.
            final Vector<MtsPackListGson.PackMts> packList = gson.fromJson(
                    reader, MtsPackListGson.class).getPackList();
            id = packList.get(0).getPackInfo().getId();
            log.d("serializeManifest(): MTS Pack ID = " + id);
            final ServicePackMts packMts = createServicePackMts(packList.get(0));
            // The sideload directory is derived from the pack id; the copy itself writes to the
            // temporary folder and the stored paths from the manifest.
            if (packMts.passesMinimumValidation()) {
                final SideLoadParams params = new SideLoadParams(packMts,
                        getSideloadDirectory(id), file_absolute);
                final CopyPackTask task = new CopyPackTask();
                task.execute(params);
            } else {
                changeDialog(DialogPackInstallError.newInstance(this, "Pack",
                        380, "", -1));
            }
        } catch (final Exception e) {
            // Catches every exception, including a MtsRequirePermissionException from the parser
            // and JSON errors, so a bad archive never ends the activity.
            log.i("serializeManifest(): ", e);
            showToast("serializeManifest(): FAILED: " + e.toString());
        } finally {
            // Closes the reader, the manifest stream and the archive in turn, ignoring close
            // failures so each one is still attempted.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (jar_manifest != null) {
                try {
                    jar_manifest.close();
                } catch (IOException e) {
                }
            }
            if (jar_file != null) {
                try {
                    jar_file.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void showToast(final String text) {
        final int duration = Toast.LENGTH_LONG;
        final Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    /**
     * Returns true only if the archive opens and has a manifest.json entry; an archive that fails
     * to open counts as false.
     */
    private boolean isMtsPack(final String sdCardFileName) {
        boolean result;
        if (log.isDebugLoggable())
            log.d("isMtsPack(): pack file = " + sdCardFileName);
        JarFile jar_file = null;
        try {
            jar_file = new JarFile(sdCardFileName, true);
            final JarEntry entry = jar_file
                    .getJarEntry("manifest.json");
            if (log.isDebugLoggable())
                log.d("isMtsPack(): Entry: "
                        + (entry == null ? "NULL" : entry.toString()));
            result = (entry != null);
        } catch (final IOException e) {
            result = false;
            log.i("isMtsPack(): ", e);
        } finally {
            try {
                if (jar_file != null) {
                    jar_file.close();
                }
            } catch (final IOException e) {
                log.i("isMtsPack(): ", e);
            }
        }
        return result;
    }

    private String getSideloadDirName(String packId) {
        // Puts the MobileIdSL folder with a subfolder named after the pack id under the external
        // storage root.
        return new String(Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + File.separator
                + "MobileIdSL"
                + File.separator + packId);
    }

    private File getSideloadDirectory(String packId) {
        return new File(getSideloadDirName(packId));
    }

    /**
     * Bundles the parsed pack, its sideload directory and the archive path for CopyPackTask; the
     * task reads these only through the getters.
     */
    private class SideLoadParams {
        private ServicePackMts mServicePack = null;
        private File mDirectory = null;
        private String mPackZipName = null;

        public SideLoadParams(final ServicePackMts servicePack,
                              final File servicePackDir, final String packZipName) {
            mServicePack = servicePack;
            mDirectory = servicePackDir;
            mPackZipName = packZipName;
        }

        public ServicePackMts getServicePackMts() {
            return mServicePack;
        }

        public File getDirectory() {
            return mDirectory;
        }

        public String getPackZipName() {
            return mPackZipName;
        }
    }

    /**
     * Returns null on success or the exception text on failure; onPostExecute uses that to choose
     * between starting installation and showing an error.
     */
    private class CopyPackTask extends AsyncTask<SideLoadParams, Void, String> {
        private SideLoadParams mParams = null;

        @Override
        protected String doInBackground(SideLoadParams... params) {
            String errorMessage = null;
            // Only the first argument is used; serializeManifest passes exactly one.
            mParams = params[0];
            if (log.isDebugLoggable())
                log.d("doInBackground(): Target Directory = "
                        + mParams.getDirectory().toString());
            JarFile jarPackage = null;
            final File tmpDir;

            try {
                // Temp folder path for the pack id, from InstallerUtil; the old contents are
                // removed before copying so files from an earlier side-load cannot remain.
                tmpDir = new File(InstallerUtil.getPackTmpFolderPath(
                        DeveloperLanding.this, mParams.getServicePackMts()
                                .getId()));
                cleanUpDirectory(tmpDir);
                jarPackage = new JarFile(mParams.getPackZipName(), true);
                copyPackZipFiles(jarPackage, tmpDir);
            } catch (final Exception ex) {
                log.i("doInBackground(): ", ex);
                // The text of any exception, including an entry path outside the temp folder,
                // becomes the message of the error dialog.
                errorMessage = ex.toString();
            } finally {
                if (jarPackage != null) {
                    try {
                        jarPackage.close();
                    } catch (final IOException e) {
                    }
                }
            }
            return errorMessage;
        }

        private void copyPackZipFiles(final JarFile jarPackage, final File tmpDir)
                throws Exception {
            if (log.isDebugLoggable())
                log.d("copyPackZipFiles(): Target Directory: "
                        + tmpDir.toString());
            // After cleanUpDirectory deleted it, the folder is normally absent and is recreated
            // here; failure to create it aborts the copy with an exception.
            if (!tmpDir.exists()) {
                if (tmpDir.mkdirs()) {
                    // Readable and executable for everyone, writable for the owner only, since
                    // setWritable with one argument applies to the owner.
                    tmpDir.setReadable(true, false);
                    tmpDir.setWritable(true);
                    tmpDir.setExecutable(true, false);
                    if (log.isVerboseLoggable())
                        log.v("copyPackZipFiles(): " + tmpDir.toString()
                                + " has been created.");
                } else {
                    throw new Exception("copyPackZipFiles(): "
                            + tmpDir.toString()
                            + " directory failed to be created.");
                }
            } else {
                if (log.isVerboseLoggable())
                    log.v("copyPackZipFiles(): " + tmpDir.toString()
                            + " directory exists.");
            }
            // Copies content, icons, logos, screenshots and terms in that order; a null or empty
            // list is skipped, and a later entry with the same stored path overwrites an earlier
            // one.
            ServicePackMts pack = mParams.getServicePackMts();
            Vector<MtsPackListGson.PackMts.Content> list = pack
                    .getContentList();
            if (list != null && list.size() > 0) {
                copyEntriesToListStoredPath(jarPackage, list, tmpDir);
            }
            list = pack.getIconList();
            if (list != null && list.size() > 0) {
                copyEntriesToListStoredPath(jarPackage, list, tmpDir);
            }
            list = pack.getLogoList();
            if (list != null && list.size() > 0) {
                copyEntriesToListStoredPath(jarPackage, list, tmpDir);
            }
            list = pack.getScreenshotList();
            if (list != null && list.size() > 0) {
                copyEntriesToListStoredPath(jarPackage, list, tmpDir);
            }
            list = pack.getTandCList();
            if (list != null && list.size() > 0) {
                copyEntriesToListStoredPath(jarPackage, list, tmpDir);
            }
        }

        private void copyEntriesToListStoredPath(final JarFile jarPackage,
                                                 final Vector<MtsPackListGson.PackMts.Content> list, final File tmpDir)
                throws IOException {
            // The manifest file name locates the entry in the archive and the stored path is the
            // destination; entries without a stored path are skipped.
            for (MtsPackListGson.PackMts.Content content : list) {
                final String storedPath = content
                        .getStoredPath();
                if (log.isDebugLoggable())
                    log.d("copyEntriesToListStoredPath(): fileName = "
                            + content.getFileName() + ", storedPath = "
                            + storedPath);
                if (storedPath != null && storedPath.length() > 0) {
                    // Checked before anything is written, so one bad path stops the whole copy
                    // with an IOException.
                    if (!isInsideDirectory(tmpDir, storedPath)) {
                        throw new IOException(
                                "copyEntriesToListStoredPath(): storedPath is outside of "
                                        + tmpDir.toString() + ": " + storedPath);
                    }
                    // A listed file missing from the archive is only logged in getEntry and
                    // skipped here.
                    final JarEntry entry = getEntry(jarPackage,
                            content.getFileName());
                    if (entry != null) {
                        copyEntry(jarPackage, entry, storedPath);
                    }
                }
            }
        }

        private boolean isInsideDirectory(final File directory,
                                          final String path) throws IOException {
            // Adds a separator to the canonical base so a sibling with a longer name fails: base
            // /t/p/ rejects /t/pq/a, and /t/p/../q/a resolves to /t/q/a and is rejected too.
            final String base = directory.getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        }

        private void copyEntry(final JarFile jarPackage, final JarEntry entry,
                               final String storedPath) throws IOException {
            InputStream is = null;
            OutputStream os = null;
            try {
                checkAdditionalDirectories(storedPath);
                is = new BufferedInputStream(jarPackage.getInputStream(entry));
                // The stored path is used as given, relative to the process working directory if
                // it is not absolute.
                os = new BufferedOutputStream(new FileOutputStream(storedPath));
                if (log.isVerboseLoggable())
                    log.v("copyEntry(): Writing file = " + entry.getName()
                            + " to " + storedPath);
                // Reads up to the buffer size each time until read returns -1, writing only the
                // bytes actually read.
                for (int bRead; -1 != (bRead = is.read(BUFFER));) {
                    os.write(BUFFER, 0, bRead);
                }
                os.flush();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException lastStreamEx) {
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException lastStreamEx) {
                    }
                }
            }
        }

        private void checkAdditionalDirectories(final String storedPathName) {
            // Creates the parent only when a separator comes after index 0: /x/y/z.png makes /x/y,
            // while z.png or /z.png make nothing.
            if (storedPathName.lastIndexOf(File.separatorChar) > 0) {
                final String directory = storedPathName.substring(0,
                        storedPathName.lastIndexOf(File.separatorChar));
                File buildDirectory = new File(directory);
                // The mkdirs result is ignored; if creation fails, opening the output stream
                // throws instead.
                buildDirectory.mkdirs();
                buildDirectory.setReadable(true, false);
                buildDirectory.setWritable(true);
                buildDirectory.setExecutable(true, false);
            }
        }

        private JarEntry getEntry(JarFile jarFile, String fileName) {
            JarEntry rtn = null;
            // A null or empty name returns null without looking in the archive.
            if ((fileName != null) && (fileName.length() != 0)) {
                rtn = jarFile.getJarEntry(fileName);
                if (rtn != null) {
                    return rtn;
                }
                // Falls back to a scan when the exact name is absent: a manifest name
                // pack/img/a.png matches an archive entry img/a.png, because the name ends with
                // /img/a.png.
                Enumeration<JarEntry> entries = jarFile.entries();
                JarEntry entry = null;
                boolean isEntryFound = false;
                while (entries.hasMoreElements()) {
                    entry = entries.nextElement();
                    if (fileName.equals(entry.getName())
                            || fileName.endsWith("/" + entry.getName())) {
                        isEntryFound = true;
                        break;
                    }
                }
                if (isEntryFound) {
                    rtn = entry;

                } else {
                    if (log.isDebugLoggable())
                        log.d("getEntry(): Content listed in manifest not found in JAR = "
                                + fileName);
                }
            }
            return rtn;
        }

        /**
         * Deletes the tree depth-first, since a directory can be removed only once empty; a
         * missing path or a plain file is left alone.
         */
        private void cleanUpDirectory(File temp) {
            if (!temp.exists()) {
                // Nothing to be cleaned up.
                return;
            }
            if (!temp.isDirectory()) {
                // Nothing to be cleaned up.
                return;
            }
            // Permissions are widened before listing and deleting so the owner can remove the
            // entries.
            temp.setExecutable(true);
            temp.setReadable(true);
            temp.setWritable(true);
            for (String child : temp.list()) {
                File subChild = new File(temp, child);
                subChild.setExecutable(true);
                subChild.setReadable(true);
                subChild.setWritable(true);
                // Subdirectories recurse and delete themselves, so the loop skips the file delete
                // for them.
                if (subChild.isDirectory()) {
                    cleanUpDirectory(subChild);
                    continue;
                }
                boolean isDeleted = subChild.delete();
                if (log.isVerboseLoggable()) {
                    if (isDeleted) {
                        log.v("cleanUpDirectory(): DELETED: "
                                + subChild.toString());
                    } else {
                        log.v("cleanUpDirectory(): NOT DELETED: "
                                + subChild.toString());
                    }
                }
            }
            // Deletion failures are only logged; copyPackZipFiles then reuses whatever directory
            // remains.
            boolean isDeleted = temp.delete();
            if (log.isVerboseLoggable()) {
                if (isDeleted) {
                    log.v("cleanUpDirectory(): DELETED: " + temp.toString());
                } else {
                    log.v("cleanUpDirectory(): NOT DELETED: "
                            + temp.toString());
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Null means every listed entry was copied, so installation can start.
            if (result == null) {
                // Core and default packs are checked in this order, so a pack reporting both goes
                // to the core service.
                if (mParams.getServicePackMts().isCorePack()) {
                    MtsCorePackService.startMyService(
                            mParams.getServicePackMts(),
                            "action.update.pack.from.sideload");

                } else if (mParams.getServicePackMts().isDefaultPack()) {
                    MtsDefaultService.startMyService(mParams.getServicePackMts(), "action.update.pack.from.sideload");
                } else {
                    final Intent intent = new Intent();
                    intent.putExtra(
                            "MtsPackInstallerService.Extra.service.pack",
                            mParams.getServicePackMts());
                    intent.setClass(DeveloperLanding.this,
                            MtsPackInstallerService.class);
                    startService(intent);
                }
                // Finishes only after handing the pack to a service; on error the activity stays
                // open to show the dialog.
                if (!isFinishing()) {
                    finish();
                }
            } else {
                WeakReference<DialogDevMode> dialog_ref = new WeakReference<DeveloperLanding.DialogDevMode>(
                        DialogDevMode.newInstance(DIALOG_ERROR, result));
                if (!isFinishing()) {
                    // Commits allowing state loss because the task may finish after the activity
                    // saved its state, where a normal commit would throw.
                    getFragmentManager().beginTransaction()
                            .add(dialog_ref.get(), DIALOG_TAG)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Static with an explicit activity field, so it holds the activity only through this
     * reference.
     */
    private static class IncomingHandler extends Handler {
        private final Logger log = Logger.getLogger(IncomingHandler.class);
        Activity mActivity = null;

        public IncomingHandler(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            log.d("IncomingHandler.handleMessage() what:" + msg.what);
            // Only what 104 is acted on, closing the activity; every other message is just logged.
            switch (msg.what) {
                // close request
                case 104: {
                    mActivity.finish();
                }
                break;
            }
        }
    }

    private ServicePackMts createServicePackMts(
            final MtsPackListGson.PackMts packMts)
            throws MtsRequirePermissionException {
        // Parsing may throw MtsRequirePermissionException, which propagates to the catch in
        // serializeManifest.
        final ServicePackMts result = MtsServicePackParser.parsePack(packMts,
                this);
        // The update-process flag is cleared on the parsed pack before it is validated and copied.
        result.setUpdateProcess(false);
        return result;
    }
}
