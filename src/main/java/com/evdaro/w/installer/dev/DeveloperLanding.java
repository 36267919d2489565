/*
 * Developer tools screen: when DeveloperPermissions reports developer mode, it shows a news
 * WebView and, per permission, buttons to load a pack from a URL or from a folder on external
 * storage, and it can install a pack file named in the intent. The SD path checks the storage
 * state, lists .spk files of that folder into mPacksOnSd and shows a selection dialog whose list
 * is refilled in onPrepareDialog; picking an entry sends an install intent to PackInstaller.
 * Dialog ids other than the two local ones are built and prepared by DialogFactory. The pack list
 * and the last error message are saved so dialogs can be prepared again after recreation.
 */
package com.evdaro.w.installer.dev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.evdaro.w.installer.DialogFactory;
import com.evdaro.w.installer.PackInstaller;
import com.evdaro.w.installer.R;

import java.io.File;
import java.io.FilenameFilter;

public class DeveloperLanding extends Activity {
    
    private static final String DEV_DIR_NAME_SHORT = "SprintID";

    /**
     * Absolute path of the pack folder on external storage, ending in a separator so file names
     * can be appended directly.
     */
    private static final String DEV_DIR_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DEV_DIR_NAME_SHORT + File.separator;
    
    private static final String sAdpUrl = "http://developer.example/site/clientnews.html";

    public static final String EXTRA_FILE = "file";

    /**
     * Local dialog ids, distinct from id 1, which goes to DialogFactory through the default branch
     * of onCreateDialog.
     */
    private static final int DIALOG_SELECT_FILE = 400;
    private static final int DIALOG_SD_ERROR = 401;

    
    DeveloperPermissions mDevPermissions;
    /**
     * Read from the "forceEnableDev" extra only in onCreate, so onNewIntent reuses the first
     * intent's value.
     */
    Boolean isEnableDev;

    String[] mPacksOnSd;
    File mIDHomeDir;
    String mDialogErrorMessage;

    /**
     * Matches by file-name suffix alone and case-sensitively: "a.spk" passes, "a.SPK" does not.
     */
    static final FilenameFilter SPK_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".spk");
        }
    };
    
    private View.OnClickListener clickLoadSD = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each of three failures sets mDialogErrorMessage before showing DIALOG_SD_ERROR:
            // storage not mounted, folder missing, or no .spk files in it.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
               // The folder is rescanned on every tap so the list reflects its current contents.
               buildFileList();
                if (mIDHomeDir.exists()) {
                    if ((mPacksOnSd != null) && (mPacksOnSd.length > 0)) {
                        showDialog(DIALOG_SELECT_FILE);
                    } else {
                        // The error strings are format strings filled with the short folder name.
                        mDialogErrorMessage = String.format(getString(R.string.no_packs_on_sd), DEV_DIR_NAME_SHORT);
                        showDialog(DIALOG_SD_ERROR);
                    }
                } else {
                    mDialogErrorMessage = String.format(getString(R.string.no_dir_on_sd), DEV_DIR_NAME_SHORT);
                    showDialog(DIALOG_SD_ERROR);
                }                
            } else {
                mDialogErrorMessage = getString(R.string.no_sd_card);
                showDialog(DIALOG_SD_ERROR);
            }
        }
    };
    
    private View.OnClickListener clickLoadURL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // dialog id handled by DialogFactory
            showDialog(1);
        }
    };
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.developer);
        
        isEnableDev = this.getIntent().getBooleanExtra("forceEnableDev", false);
        
        ((TextView) findViewById(R.id.title)).setText(R.string.dev_tools);
        setupUI(getIntent());
        
        // Restores the pack list and message that onPrepareDialog needs if a managed dialog is
        // shown again after recreation.
        if (savedInstanceState != null) {
            mPacksOnSd = savedInstanceState.getStringArray("packsOnSd");
            mDialogErrorMessage = savedInstanceState.getString("dialogErrorMessage");
        }
        
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setupUI(intent);
    }

    private void setupUI(Intent intent) {
        boolean showWebView = false;
        
        // Runs before permissions are read below.
        if(isEnableDev)
        {
        	DeveloperPermissions.enableDevMode();
        }
        
        mDevPermissions = new DeveloperPermissions(this);
       
        // Without developer mode the body text stays, no button is made visible here and the
        // WebView is hidden.
        if (mDevPermissions.isDeveloperModeEnabled()) {
            
            ((TextView) findViewById(R.id.developer_body)).setVisibility(View.GONE);
            showWebView = true;
            
            if (mDevPermissions.isAllowedLoadURL()) {
                Button loadURL = ((Button) findViewById(R.id.load_url));
                loadURL.setOnClickListener(clickLoadURL);
                loadURL.setVisibility(View.VISIBLE);
            }
            
            if (mDevPermissions.isAllowedLoadSD()) {
                Button loadSD = ((Button) findViewById(R.id.load_sd));
                loadSD.setOnClickListener(clickLoadSD);
                loadSD.setVisibility(View.VISIBLE);
            }
            
            if (mDevPermissions.isAllowedLoadCable()) {
                String packFileName = intent.getStringExtra(EXTRA_FILE);
                if (packFileName != null) {
                    // A file name in the extra is resolved inside the pack folder and installed at
                    // once; the news page is then hidden.
                    installPack(DEV_DIR_NAME + packFileName);
                    showWebView = false; // installing pack, show blank screen
                }
            }
            
        }

        WebView wv = (WebView) findViewById(R.id.whats_new);
        if (showWebView) {
            wv.loadUrl(sAdpUrl);
        } else {
            wv.setVisibility(View.GONE);
        }

    }

    private void buildFileList() {
        mIDHomeDir = new File(DEV_DIR_NAME);
        // A missing folder leaves the list null; File.list can also return null on an I/O error.
        String[] listPacks = (mIDHomeDir.exists()) ? mIDHomeDir.list(SPK_FILTER) : null;
        mPacksOnSd = listPacks;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {

            case DIALOG_SELECT_FILE:
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.install_from_sd)
                .setItems(new String[0], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position in the array last given to the adapter by
                        // onPrepareDialog.
                        String fn = DEV_DIR_NAME + mPacksOnSd[which];
                        installPack(fn);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
                break;

            case DIALOG_SD_ERROR:
                AlertDialog errorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(mDialogErrorMessage)
                .setNegativeButton(android.R.string.ok, null)
                .create();
                dialog = errorDialog;
                break;

            default:
                dialog = DialogFactory.createDialog(this, id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
            case DIALOG_SELECT_FILE:
                AlertDialog alertDialog = (AlertDialog) dialog;
                // Replacing the adapter on each showing keeps the list in step with the latest
                // scan, since a managed dialog is created only once.
                alertDialog.getListView().setAdapter(new ArrayAdapter<Object>(this,
                                android.R.layout.simple_list_item_1, mPacksOnSd));
                break;

            case DIALOG_SD_ERROR:
                ((AlertDialog) dialog).setMessage(mDialogErrorMessage);
                break;

            default:
                DialogFactory.prepareDialog(this, id, dialog);
        }
    }

    private void installPack(String fName) {
        File f = new File(fName);
         
        // Example: "x.spk" becomes a file URI on the absolute folder path plus "x.spk"; the
        // explicit class sends it to PackInstaller, and CLEAR_TOP removes activities above an
        // existing PackInstaller in the task.
        Intent i = new Intent("com.evdaro.ACTION_INSTALL_FROM_FILE", Uri.parse("file://" + f.getAbsolutePath()));
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("packName", getString(R.string.pack_on_sd));
        i.setClass(this, PackInstaller.class);
        startActivity(i);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("packsOnSd", mPacksOnSd);
        outState.putString("dialogErrorMessage", mDialogErrorMessage);
    }

}
