/*
 * Runs a pack browser screen with three parts: a pager of switchable packs at the top, a
 * horizontal folder strip that sticks to the top while the page scrolls, and the packs of the
 * centred folder below it. Folder and pack data arrive asynchronously through
 * onPostExecuteLoadPacks, are cached per folder id and drawn by loadComplete. LoadThread gathers
 * the switchable packs and their icons off the UI thread and publishes them through the Handler
 * created in onCreate. The click listener from getSwitchClickListener reads the PackInfo tagged on
 * the clicked view and then installs the pack, opens its details, relaunches the home screen for
 * the active pack, or starts a ConfigThread. A ConfigThread saves the current home layout,
 * wallpaper and ringtones and then applies those of the chosen pack. Connectivity and load
 * failures replace the lists with a message and an alert dialog, which is shown through
 * changeDialog.
 */
package jp.norvemex.mobileid.installer;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.adapter.ListableListAdapter;
import jp.norvemex.mobileid.installer.adapter.PackSwitchAdapter;
import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.interfaces.ILoadPacks;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacade;
import jp.norvemex.mobileid.installer.launcher.IDLauncherFacadeFactory;
import jp.norvemex.mobileid.installer.launcher.model.Desktop;
import jp.norvemex.mobileid.installer.launcher.model.LauncherFacadeException;
import jp.norvemex.mobileid.installer.mts.MtsDownloadActivity;
import jp.norvemex.mobileid.installer.mts.MtsServicePackParser;
import jp.norvemex.mobileid.installer.mts.MtsUpdatePackDetailActivity;
import jp.norvemex.mobileid.installer.pack.model.Folder;
import jp.norvemex.mobileid.installer.pack.model.FolderMts;
import jp.norvemex.mobileid.installer.pack.model.Listable;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.PackItem;
import jp.norvemex.mobileid.installer.pack.model.PackResults;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.receiver.ConnectivityChangePackBrowserReceiver;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.HomeAppHelper;
import jp.norvemex.mobileid.installer.util.InstallerUtil;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;
import jp.norvemex.mobileid.installer.widget.DialogPackInstallError;
import jp.norvemex.mobileid.installer.widget.HorizontalListView;
import jp.norvemex.mobileid.installer.widget.ObservableScrollView;

public class MobileIdHomeFragment extends Fragment implements ViewPager.OnPageChangeListener,
        ILoadPacks, HorizontalListView.OnCentralItemChangeListener, ObservableScrollView.Callbacks {
    static Logger log = Logger.getLogger(MobileIdHomeFragment.class);
    /**
     * Argument key that init() reads into mFolderId. That value decides which folder's results
     * onPostExecuteLoadPacks passes on to loadComplete.
     */
    public static final String EXTRA_FOLDER_ID = "folderId";
    /**
     * Argument key for the action bar title. When the arguments carry no title, init() uses the
     * get_new_pack string instead.
     */
    public static final String EXTRA_TITLE = "title";
    public static final int PAGE_SIZE = 25;
    /**
     * Built once in the constructor so every caller of getSwitchClickListener shares the same
     * listener. That listener reads the live fields mCurrentPack, mPackList,
     * mCurrentSwitchableSelection and mBusy.
     */
    private final View.OnClickListener mSwitchClickListener;
    /**
     * The most recently built alert. It is kept so that refreshCatalog can dismiss it once the
     * connection comes back.
     */
    private AlertDialogFragment alertDialogFragment;
    /**
     * Stops a second network alert from being stacked on the first. It is set when an alert is
     * shown, and cleared on reconnect, when the settings button is pressed and in
     * onSaveInstanceState.
     */
    boolean isDialogVisible;
    PackSwitchAdapter mPackSwitchAdapter;
    /**
     * Cache of load results keyed by folder id. onCentralItemChange stores an empty PackResults
     * under a folder id as soon as it requests that folder, and onPostExecuteLoadPacks replaces
     * that entry with the real result or removes it on failure.
     */
    HashMap<String, PackResults> mFolderContents;
    /**
     * Backing list of mPackSwitchAdapter. It is cleared and refilled only inside the runnable
     * LoadThread posts to mHandler, so the pager sees it change on the main thread.
     */
    volatile ArrayList<PackInfo> mPackList;
    /**
     * The active pack as last read by LoadThread, or null when no pack is active. The click
     * listener compares it with the selected page to decide between relaunching home and switching
     * packs.
     */
    volatile PackInfo mCurrentPack;
    /**
     * Index of the pager page in view, or -1 before any is known. LoadThread sets it to the active
     * pack's index only while it is still -1, so a page the user picked survives reloads.
     */
    int mCurrentSwitchableSelection;
    private HorizontalListView mHorizontalListView;
    /**
     * Result of loading the stored folder id, kept only when it carried folders. While it is
     * non-null, init() redraws from it instead of asking the server again.
     */
    private PackResults mFolders;
    /**
     * Created in onCreate, so it posts to the thread that ran onCreate. LoadThread relies on this
     * to publish to the UI thread.
     */
    private Handler mHandler;
    /**
     * Static handle to the fragment whose onCreate ran last. It is null until the first onCreate.
     */
    private static MobileIdHomeFragment instance;
    /**
     * Icons keyed by pack id, shared between LoadThread (writer) and mPackSwitchAdapter. A
     * Hashtable is used because the two touch it from different threads. Entries are dropped
     * through invalidateBitmapCache.
     */
    private volatile Hashtable<String, Bitmap> mBitmapCache;
    /**
     * Folder whose packs should be on screen. It is set from the arguments in init() and by
     * onCentralItemChange, and cleared by invalidatePackList. When it is null,
     * onPostExecuteLoadPacks accepts any successful result.
     */
    private String mFolderId;
    /**
     * The last LoadThread started. refreshSwitchablePacks starts a new one only after this one has
     * published its results.
     */
    private LoadThread mLoadThread;
    /**
     * Folder id read in onAttach. A result for this id is treated as the top-level folder list
     * rather than the contents of one folder.
     */
    private String mStoredFolderId;
    /**
     * True while a ConfigThread is switching packs. The click listener and ConfigThread.run both
     * check it, so only one switch runs at a time.
     */
    boolean mBusy;
    private ObservableScrollView mObservableScrollView;
    /**
     * Holds the folder strip. onScrollChanged moves it vertically so it follows the invisible
     * holder view and then stays pinned at the top.
     */
    private LinearLayout mStickyView;
    private LinearLayout mCustomView;
    private TextView mTvFolderName;
    private static final String TAG_DIALOG = "dialog";
    /**
     * The pack switcher pager layout, placed first in mCustomView.
     */
    View mSwitcherView;
    private View mFoldersView;
    private View mPacklistView;
    private TextView mNoConnectionView;
    /**
     * Set in onSaveInstanceState and cleared in onCreateView and onResume. While it is set,
     * refreshCatalog shows no dialog, because a fragment transaction committed after the state is
     * saved throws IllegalStateException.
     */
    private boolean mNoDialogFlag;
    private MenuItem mSearchMenuItem;

    /**
     * Replaces whatever dialog is showing under the "dialog" tag. The old one is removed in its
     * own transaction, then newDialog is shown in a fresh transaction under the same tag, so at
     * most one tagged dialog is attached. Passing null only removes the old dialog.
     */
    final void changeDialog(DialogFragment newDialog) {
        FragmentTransaction fftr = null;
        Fragment oldDialogFragment = getFragmentManager().findFragmentByTag(TAG_DIALOG);
        if (oldDialogFragment != null) {
            fftr = getFragmentManager().beginTransaction();
            fftr.remove(oldDialogFragment);
        }
        // The removal commit and the show are each wrapped in a try block. This lets a call that
        // comes in after the state is saved log and carry on instead of crashing the screen.
        if (oldDialogFragment != null && fftr != null) {
            try {
                fftr.commit();
            } catch (IllegalStateException e) {
                log.w("can't remove fragment. IllegalStateException");
            }
        }
        if (newDialog != null) {
            try {
                FragmentManager manager = getFragmentManager();
                fftr = manager.beginTransaction();
                newDialog.show(fftr, TAG_DIALOG);
            } catch (IllegalStateException e) {
                log.w("changeDialog() " + "can't show fragment " + e.getMessage());
            }
        }
    }

    public View.OnClickListener getSwitchClickListener() {
        return this.mSwitchClickListener;
    }


    /**
     * Returns the fragment stored in onCreate, or null if no instance has been created yet.
     */
    public static MobileIdHomeFragment getInstance() {
        return instance;
    }

    /**
     * Called from onResume and whenever connectivity may have changed. When online, init() loads
     * or redraws the folders and any pending network alert is dismissed. When offline, the lists
     * are hidden behind the no-network text and an alert is offered once.
     */
    public void refreshCatalog() {
        if (Util.isConnected(Util.getApplication())) {
            init();
            mNoConnectionView.setText("");
            mNoConnectionView.setVisibility(View.GONE);
            mHorizontalListView.setVisibility(View.VISIBLE);
            mPacklistView.setVisibility(View.VISIBLE);
            mTvFolderName.setVisibility(View.VISIBLE);
            isDialogVisible = false;
            if (alertDialogFragment != null) {
                alertDialogFragment.dismiss();
            }

        } else {
            mFoldersView.setVisibility(View.VISIBLE);
            mHorizontalListView.setVisibility(View.GONE);
            mPacklistView.setVisibility(View.GONE);
            mTvFolderName.setVisibility(View.GONE);
            mNoConnectionView.setText(getString(R.string.no_network_message));
            mNoConnectionView.setVisibility(View.VISIBLE);
            // Shows the alert only when the saved-state guard is off and no alert is already up.
            // Repeated offline refreshes therefore do not stack dialogs.
            if (!mNoDialogFlag && !isDialogVisible) {
                alertDialogFragment = new AlertDialogFragment();
                alertDialogFragment.setTitle(getString(R.string.network_problem_title));
                // The code shown to the user is the CANNOT_CONNECT_TO_SERVER value followed by the
                // extra code that MtsDownloadActivity derives for -6. onPostExecuteLoadPacks
                // builds the same text when its load fails with error -6.
                String errorCode = String.valueOf(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER) + MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(-6, null,
                        0);
                alertDialogFragment.setMessage(getString(R.string.download_failed_no_network_message)
                        + String.format(getString(R.string.eh_pack_code), errorCode));
                alertDialogFragment.setPositiveButtonText(getString(R.string.settings));
                alertDialogFragment.setPositiveListener(new AlertDialogFragment.IAlertDialogFragment() {
                    @Override
                    public void onClickDone() {
                        // Cleared before opening system settings, so the next offline refresh
                        // after the user returns can show the alert again.
                        isDialogVisible = false;
                        Intent settingsIntent = new Intent(new Intent(Settings.ACTION_SETTINGS));
                        log.v("CallStartActivity", settingsIntent);
                        startActivity(settingsIntent);
                    }
                });
                changeDialog(alertDialogFragment);
                isDialogVisible = true;
            }
        }
    }

    /**
     * false locks the folder strip and shows the progress bar in the pack list; true lets the
     * strip take touches again and hides the bar. onCreateView locks it, and load errors or a load
     * with no folders unlock it.
     */
    public void unLockFolderList(boolean userInteract) {
        log.d("MobileIdHomeFragment unLockFolderList() -allow user interaction on category folders:"
                + userInteract);
        //keep HorizontalListView always in focus
        mHorizontalListView.setAlwaysOverrideTouch(userInteract);
        View progressBartxt = mPacklistView.findViewById(R.id.progress_bar);
        if (progressBartxt != null) {
            progressBartxt.setVisibility(userInteract ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // make sure we stop listening for connectivity changes if we
        // are no longer in the foreground.
        ConnectivityChangePackBrowserReceiver.disable(getActivity().getApplicationContext());
        // Both flags are reset so no alert is committed after this point and the next onResume
        // starts with no alert marked as showing.
        isDialogVisible = false;
        mNoDialogFlag = true;
    }

    /**
     * Only sets up defaults. The selection starts at -1 (none known) and the folder starts unset,
     * so LoadThread and onPostExecuteLoadPacks fill them later.
     */
    public MobileIdHomeFragment() {
        mFolderId = null;
        mCurrentSwitchableSelection = -1;
        mSwitchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view must carry a PackInfo as its tag. The branches below are
                // checked in order, and only the first that matches runs.
                PackInfo pi = (PackInfo) v.getTag();
                boolean launcherActivityKnown = false;
                // A pack that has an install intent and is ready is handed to the data server's
                // installer. A not-ready pack never takes this branch even if it has an install
                // intent.
                if (pi.installIntent != null && !pi.notReady) {
                    DataServerFactory.getInstance(getActivity()).startInstallerFromDB(getActivity(),
                            pi.installIntent, pi.id);
                } else if (pi.notReady) {
                    // check for detailsIntent
                    if (pi.id.startsWith("http")) {
                        Uri uri = Uri.parse("sop://rssDetails?url=" + Uri.encode(pi.id));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        log.v("CallStartActivity", intent);
                        startActivity(intent);
                    } else if (pi.detailsIntent != null) {
                        try {
                            // The stored details intent is a URI string. Intent.parseUri rebuilds
                            // it, and a parse or launch failure shows the install-error dialog
                            // instead.
                            Intent detailsIntent = Intent.parseUri(pi.detailsIntent, 0);
                            log.v("CallStartActivity", detailsIntent);
                            startActivity(detailsIntent);
                        } catch (Exception e) {
                            log.w("Error attempting to view detailsIntent", e);
                            DialogPackInstallError newDialog = DialogPackInstallError
                                    .newInstance("Error: Title", "The message here.");
                            changeDialog(newDialog);
                        }
                    } else {
                        try {
                            // Used when a not-ready pack has neither a URL id nor a details
                            // intent. Failures are only logged.
                            DataServerFactory.getInstance(getActivity()).startDetailFromDB(getActivity(),
                                    pi);

                        } catch (Exception e) {
                            log.w("Error starting PackDetails activity", e);
                        }
                    }
                }
                // Launch Home Screen
                else if ((mCurrentPack != null)
                        && (mCurrentSwitchableSelection != -1)
                        && ((mCurrentSwitchableSelection < mPackList.size()))
                        && (mCurrentPack.id.equals(mPackList.get(mCurrentSwitchableSelection).id))) {

                    // Reached when the pack on the selected page is the active pack and the
                    // selection index is inside mPackList. The pack's own home activity is
                    // launched when it names one, otherwise the default home screen is used. In
                    // both cases the activity then finishes.
                    if (pi.getOemLauncher() != null) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setComponent(pi.getOemLauncher());
                        log.v("CallStartActivity", intent);
                        startActivity(intent);
                        launcherActivityKnown = true;
                    }

                    if (!launcherActivityKnown) {
                        Util.startHomeScreen(getActivity());
                    }
                    getActivity().finish();
                }
                // Switch to other Pack
                else {
                    // Any other pack starts a switch. The progress dialog is shown either way,
                    // with still_working when a switch is already running, but a new ConfigThread
                    // starts only when no switch is running.
                    showProgress(mBusy ? R.string.still_working : R.string.please_wait);
                    if (!mBusy) {
                        new ConfigThread(pi).start();
                    }
                }
            }
        };

    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // Publishes this fragment for getInstance() before any other setup.
        instance = this;

        mFolderContents = new HashMap<String, PackResults>();
        mHandler = new Handler();

        // A retained instance keeps mFolderContents, mBitmapCache and the pack list across
        // configuration changes, and onCreate is not run again for it. That is why these
        // collections are created here and not in onCreateView.
        setRetainInstance(true);

        setHasOptionsMenu(true);

        mPackList = new ArrayList<PackInfo>();
        mBitmapCache = new Hashtable<String, Bitmap>();
        // The adapter holds references to mPackList and mBitmapCache themselves, so later changes
        // to them reach the pager without building a new adapter.
        mPackSwitchAdapter = new PackSwitchAdapter(this, mPackList, mBitmapCache);


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here so the folder id is known before any load result comes back to
        // onPostExecuteLoadPacks.
        mStoredFolderId = Util.getStoredFolderId(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // start listening for connectivity changes.
        ConnectivityChangePackBrowserReceiver.enable(getActivity().getApplicationContext());
        if (log.isVerboseLoggable()) {
            log.v("onResume()");
        }

        // A reload starts only if the previous LoadThread has published its results.
        refreshSwitchablePacks();

        // Redraws the cached contents of the folder that was last shown, so returning to the
        // screen does not wait for the server.
        if (mFolderId != null && mFolderContents.get(mFolderId) != null) {
            loadComplete(mFolderContents.get(mFolderId));
        }

        // Collapsing the search action view means the screen comes back with search closed.
        if (mSearchMenuItem != null) {
            mSearchMenuItem.collapseActionView();
        }
        // Cleared before refreshCatalog so an offline alert may be shown again now that the
        // fragment is in the foreground.
        mNoDialogFlag = false;
        refreshCatalog();
    }

    /**
     * Refresh the list of switchable packs.
     */
    public void refreshSwitchablePacks() {
        // mComplete is set only inside the posted publish runnable. A thread that is still loading
        // icons, or whose results have not yet reached the UI thread, blocks a second one.
        if (mLoadThread == null || mLoadThread.isComplete()) {
            mLoadThread = new LoadThread(getActivity().getApplicationContext());
            mLoadThread.start();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sprint_id_home_fragment, menu);

        // SearchManager
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        mSearchMenuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        // Any NullPointerException while wiring the search view to the data server's search
        // component removes the search item from the menu, so no search item is left that cannot
        // search.
        try {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(DataServerFactory.getInstance(
                    getActivity()).getSearchComponemt()));
        } catch (NullPointerException e) {
            menu.removeItem(R.id.menu_search);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Cleared on each new view, so a recreated view can show alerts again.
        mNoDialogFlag = false;

        ViewGroup createdView = (ViewGroup) inflater.inflate(
                R.layout.psi_pack_browser_frame,
                container, false);

        initView(createdView);

        // The folder strip starts locked with the progress bar visible until folders or an error
        // arrive.
        unLockFolderList(false);
        return createdView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onScrollChanged() {
        // Child 1 of mCustomView is the invisible holder added by initView, so this needs initView
        // to have run. The strip is moved to the holder's top minus the scroll offset, but never
        // above 0. Example: holder top 500 and scroll 200 give 300; scroll 600 gives -100, clamped
        // to 0, so the strip stays pinned at the top.
        View view = mCustomView.getChildAt(1);
        if (mStickyView != null) {
            if (mObservableScrollView != null) {
                int pos = view.getTop() - mObservableScrollView.getScrollY();
                int toolbarHeight = 0;
                toolbarHeight = Math.max(toolbarHeight, pos);
                mStickyView.setTranslationY(toolbarHeight);
            }
        }
    }

    /**
     * Builds the view from three parts: the pack switcher, the horizontal
     * folder list (kept in the sticky view) and the list of packs of the
     * selected folder.
     *
     * @param root
     */
    private void initView(ViewGroup root) {
        log.d("initView()");

        // The scroll view reports scroll changes back to onScrollChanged through setCallbacks.
        mObservableScrollView = (ObservableScrollView) root.findViewById(R.id.osv01);
        if (mObservableScrollView != null) {
            mObservableScrollView.setCallbacks(this);
        }
        mObservableScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });
        mCustomView = (LinearLayout) root.findViewById(R.id.custom_view);
        mStickyView = (LinearLayout) root.findViewById(R.id.sticky_view);

        // The three sections are inflated without a parent and attached below in a fixed order:
        // switcher, holder, pack list. onScrollChanged depends on the holder being at index 1.
        mSwitcherView = LayoutInflater.from(getActivity()).inflate(
                R.layout.pack_browser_switcher, null);
        mFoldersView = LayoutInflater.from(getActivity()).inflate(
                R.layout.pack_browser_folders, null);
        mPacklistView = LayoutInflater.from(getActivity()).inflate(
                R.layout.pack_browser_packlist, null);

        // The no-connection text lives inside the folders layout, so it stays visible in the
        // sticky strip while the folder list itself is hidden.
        mNoConnectionView = (TextView) mFoldersView.findViewById(R.id.textView1);
        mHorizontalListView = (HorizontalListView) LayoutInflater.from(getActivity()).inflate(
                R.layout.horizontal_folder, null);
        // The horizontal list is inflated on its own and then placed into the folders layout's
        // container.
        LinearLayout metroHolder = (LinearLayout) mFoldersView.findViewById(R.id.hlv_container);
        metroHolder.addView(mHorizontalListView);
        mTvFolderName = (TextView) mFoldersView.findViewById(R.id.tv_folder_name);

        ViewPager viewPager = (ViewPager) mSwitcherView.findViewById(R.id.view_pager);
        viewPager.setAdapter(mPackSwitchAdapter);
        // Keeps the page chosen before the view was recreated, which the retained instance
        // remembers.
        if (mCurrentSwitchableSelection != -1) {
            viewPager.setCurrentItem(mCurrentSwitchableSelection);
        }
        // The first argument asks ViewPager to draw pages in reverse order while
        // ZoomOutPageTransformer scales and fades them.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setOnPageChangeListener(this);
        Util.setTypeface(mTvFolderName, "fonts/Roboto-Bold.ttf");
        // The folders view goes into the sticky overlay rather than the scrolling column. Its slot
        // in the column is held by the invisible view from createHolderView.
        mCustomView.addView(mSwitcherView);
        mCustomView.addView(createHolderView());
        mCustomView.addView(mPacklistView);
        mStickyView.addView(mFoldersView);
    }

    /**
     * Returns an INVISIBLE view rather than GONE, so it still takes up layout space where the
     * sticky folder strip is drawn and gives onScrollChanged a top position to follow.
     */
    private View createHolderView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pack_browser_holder, null);
        view.setVisibility(View.INVISIBLE);
        return view;
    }


    /**
     * Applies the fragment arguments and then, if online, either asks the data server for the
     * stored folder's listing (answered through onPostExecuteLoadPacks) or redraws the cached
     * mFolders straight away. When offline it does nothing beyond the arguments.
     */
    private void init() {

        Bundle args = getArguments();
        if (args != null) {
            mFolderId = args.getString(EXTRA_FOLDER_ID);
            String title = args.getString(EXTRA_TITLE);
            if (title == null) {
                title = getString(R.string.get_new_pack);
            }

            // Requires the hosting activity to have an action bar whenever arguments are present.
            getActivity().getActionBar().setTitle(title);
        }

        if (Util.isConnected(Util.getApplication())) {
            // Only the first successful top-level load hits the server. invalidatePackList clears
            // mFolders to force a new request.
            if (mFolders == null) {
                DataServerFactory.getInstance(getActivity()).loadPacks(getActivity(), this,
                        Util.getStoredFolderId(getActivity()));
            } else {
                loadComplete(mFolders);
            }
        } else {
            log.d("No network connection. Packs will not be loaded.");
        }
    }


    /**
     * Called when a the load pack service is complete.
     *
     * @param packResults result of the load packs call
     * @param folderId    - The folder ID load request
     * @param error       - Error code of the load request
     */
    @Override
    public void onPostExecuteLoadPacks(final PackResults packResults, String folderId,
                                       int error) {
        // The activity's indeterminate progress indicator is turned off whether or not the load
        // succeeded.
        if (getActivity() != null) {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
        // Reached only when a result is present and reports success. folderId is compared with
        // equals further down, so a successful result needs a non-null folderId.
        if (packResults != null && packResults.isSuccess()) {
            log.d("onPostExecuteLoadPacks(): folderId = " + folderId + " # packs = "
                    + packResults.getPacks().size() + " mStoredFolderId:" + mStoredFolderId);
            // Results for ordinary folders are cached only when they hold packs, so an empty
            // answer leaves the folder to be requested again. A result for the stored folder id
            // becomes mFolders when it carries folders.
            if (!TextUtils.equals(folderId, mStoredFolderId)) {
                if (packResults.getPacks().size() > 0) {
                    mFolderContents.put(folderId, packResults);
                }
            } else if (packResults.getFolders() != null) {
                mFolders = packResults;
            }
            // Only results for the folder on screen, for the stored top-level folder, or any
            // result while no folder is chosen are drawn. Results for other folders stay cached
            // until that folder is centred.
            if ((folderId.equals(mFolderId) || mFolderId == null || folderId.equals(mStoredFolderId))
                    && getFragmentManager() != null) {
                // Looks up the fragment registered under pack_switcher and uses its pack_list view
                // only as the target for postDelayed.
                MobileIdHomeFragment mobileIdHomeFragment = ((MobileIdHomeFragment) getFragmentManager().findFragmentById(R.id.pack_switcher));
                View v = mobileIdHomeFragment.getView();
                View vLinearlayout = v.findViewById(R.id.pack_list);
                final MobileIdHomeFragment self = this;
                // The redraw is delayed by 100 ms on that view's queue. It therefore runs on the
                // UI thread after the current layout pass, not inside this callback.
                vLinearlayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        self.loadComplete(packResults);

                    }
                }, 100);
            }
            mNoConnectionView.setText("");
            mNoConnectionView.setVisibility(View.GONE);
            mPacklistView.setVisibility(View.VISIBLE);
        } else {
            // A failed folder entry is removed, so the next time that folder is centred
            // onCentralItemChange requests it again.
            if (folderId != null) {
                mFolderContents.remove(folderId);
            }
            // The body runs once. After the finally block unlocks the folder strip, the return
            // leaves the method; an exception in building the dialogs is logged and the break ends
            // the loop instead.
            do {
                try {
                    // Error -6 gets the same network alert and hidden lists as refreshCatalog's
                    // offline case, and marks the alert as showing.
                    if (error == -6) {
                        alertDialogFragment = new AlertDialogFragment();
                        alertDialogFragment.setTitle(getString(R.string.network_problem_title));
                        String errorCode = String.valueOf(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER) + MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(error, null, 0);
                        alertDialogFragment.setMessage(getString(R.string.download_failed_no_network_message) + String.format(getString(R.string.eh_pack_code), errorCode));
                        alertDialogFragment.setPositiveButtonText(getString(R.string.settings));
                        alertDialogFragment.setPositiveListener(new AlertDialogFragment.IAlertDialogFragment() {
                            @Override
                            public void onClickDone() {
                                Intent settingsIntent = new Intent(new Intent(Settings.ACTION_SETTINGS));
                                log.v(
                                        "CallStartActivity",
                                        settingsIntent);
                                startActivity(settingsIntent);
                            }
                        });
                        changeDialog(alertDialogFragment);
                        mNoConnectionView.setText(getString(R.string.no_network_message));
                        mNoConnectionView.setVisibility(View.VISIBLE);
                        mHorizontalListView.setVisibility(View.GONE);
                        mPacklistView.setVisibility(View.GONE);
                        mTvFolderName.setVisibility(View.GONE);
                        isDialogVisible = true;

                    } else if (error == -16) {
                        // Error -16 only shows a download-error alert with the
                        // DUPLICATE_REGISTRATION code and an OK button. The lists and the
                        // no-connection text are left as they are.
                        alertDialogFragment = new AlertDialogFragment();
                        alertDialogFragment.setTitle(getString(R.string.mts_title_dialog_download_error));
                        alertDialogFragment.setMessage(getString(R.string.mts_des_dialog_download_error) + String.format(Util.getApplication().getResources().getString(R.string.eh_pack_code), String.valueOf(DataParameter.ErrorCode.DUPLICATE_REGISTRATION)));
                        alertDialogFragment.setPositiveButtonText(getString(R.string.ok));
                        changeDialog(alertDialogFragment);
                    } else {
                        // For any other error, the code line is added only when
                        // MtsDownloadActivity returns a non-empty extra code for this error.
                        // Otherwise the message is shown without a code.
                        String errorCode = "";
                        log.d("onPostExecuteLoadPacks(): error:" + error);
                        String extendErrorCode = MtsDownloadActivity.getCannotConnectToServerErrorExtraCode(
                                error, null, 0);
                        if (!extendErrorCode.isEmpty()) {
                            errorCode = String.valueOf(DataParameter.ErrorCode.CANNOT_CONNECT_TO_SERVER) + extendErrorCode;
                        }
                        // Unlike the -6 case, this alert is guarded by isDialogVisible, so
                        // repeated failures show it once. The on-screen error text below is
                        // updated every time.
                        if (!isDialogVisible) {
                            isDialogVisible = true;
                            alertDialogFragment = new AlertDialogFragment();
                            if (!errorCode.isEmpty()) {
                                alertDialogFragment.setMessage(getString(R.string.download_failed_server_error_message) + String.format(getString(R.string.eh_pack_code), errorCode));
                            } else {
                                alertDialogFragment.setMessage(getString(R.string.download_failed_server_error_message));
                            }
                            alertDialogFragment.setPositiveButtonText(getString(R.string.settings));
                            alertDialogFragment.setPositiveListener(new AlertDialogFragment.IAlertDialogFragment() {
                                @Override
                                public void onClickDone() {
                                    Intent settingsIntent = new Intent(new Intent(
                                            Settings.ACTION_SETTINGS));
                                    log.v(
                                            "CallStartActivity",
                                            settingsIntent);
                                    startActivity(settingsIntent);
                                }
                            });
                            changeDialog(alertDialogFragment);
                        }
                        mNoConnectionView.setText(getString(R.string.download_failed_server_error_message) + (errorCode.isEmpty() ? "" : String.format(getString(R.string.eh_pack_code), errorCode)));
                        mNoConnectionView.setVisibility(View.VISIBLE);
                        mHorizontalListView.setVisibility(View.GONE);
                        mPacklistView.setVisibility(View.GONE);
                        mTvFolderName.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Any failure while building or showing the alert is logged. The finally block
                    // still unlocks the folder strip so the screen stays usable.
                    log.w("onPostExecuteLoadPacks(): Error Showing Dialog Box", e);
                    break;
                } finally {
                    unLockFolderList(true);
                }
                return;
            }
            while (true);
        }
    }


    @Override
    public void onCentralItemChange(AdapterView<?> adapterView, final View v, int centralIndex,
                                    long id) {
        // The centred view's tag must be a Listable. Type 0 is handled as a folder; types 1 and 2
        // only log.
        Listable listable = (Listable) v.getTag();
        log.d("onCentralItemChange() centralIndex:" + centralIndex);
        switch (listable.getType()) {
            case 0: // folder
                log.d("onCentralItemChange() TYPE_FOLDER");
                final Folder selectedFolder = (Folder) listable;
                mFolderId = selectedFolder.id;
                // A folder with no cached result, or one whose cached packs are empty, is
                // requested again. Otherwise its cached packs are redrawn.
                if (mFolderContents.get(selectedFolder.id) == null || mFolderContents.get(selectedFolder.id).getPacks().size() == 0) {
                    // A placeholder is stored as soon as the request starts, so the folder has an
                    // entry while its load is in flight. onPostExecuteLoadPacks later replaces or
                    // removes it.
                    mFolderContents.put(selectedFolder.id, new PackResults(null, null, null, false));
                    DataServerFactory.getInstance(getActivity()).loadPacks(getActivity(), this, selectedFolder.id);
                } else {
                    // Posting to the centred view delays the redraw until the current touch or
                    // layout handling is over.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            loadComplete(mFolderContents.get(selectedFolder.id));
                        }
                    });
                }
                mTvFolderName.setText(selectedFolder.title);
                break;
            case 1: // pack
                log.d("onCentralItemChange() TYPE_PACK");
                break;
            case 2: // temp
                log.d("onCentralItemChange() TYPE_TEMP");
                break;
            default:
                break;
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Kept so the click listener can tell whether the tapped page is the active pack, and so
        // initView and LoadThread can restore the page.
        mCurrentSwitchableSelection = position;
    }

    /**
     * Shown under its own "progress" tag, so changeDialog does not remove it. It stays up until
     * something ends the activity, which ConfigThread.onDone does at the end of a switch.
     */
    public void showProgress(int message) {
        ProgressDialogFragment newDialog = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("message", message);
        newDialog.setArguments(bundle);
        FragmentManager manager = getFragmentManager();
        newDialog.show(manager, "progress");
    }

    /**
     * A retained dialog holding an indeterminate spinner with a message string resource. Neither
     * the back button nor an outside touch can close it.
     */
    public static class ProgressDialogFragment extends DialogFragment {

        private int mMessage;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            Bundle args = getArguments();
            // Uses please_wait when the arguments have no message. The arguments themselves must
            // be set, as showProgress does.
            mMessage = args.getInt("message", R.string.please_wait);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setIndeterminate(true);
            progress.setMessage(getString(mMessage));
            // The dialog and its DialogFragment are both set not cancelable. Setting only the
            // Dialog would not be enough, because DialogFragment applies its own cancelable flag.
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            setCancelable(false);
            return progress;
        }

    }

    /**
     * Draws one PackResults. When it has folders, the folder strip's adapter is refilled or
     * created. When it has packs, a row is built per pack with a divider between rows. A null
     * argument only clears the pack list. The strip is unlocked when the result has no folders or
     * is null. A result with folders leaves the lock to other code.
     */
    final void loadComplete(PackResults packResults) {
        ArrayList<ServicePack> packs = new ArrayList<ServicePack>();
        ArrayList<ServicePack> featured = new ArrayList<ServicePack>();
        ArrayList<Folder> folders = new ArrayList<Folder>();

        // The result's folder, pack and featured lists must all be non-null here, because addAll
        // rejects null.
        if (packResults != null) {
            folders.addAll(packResults.getFolders());
            packs.addAll(packResults.getPacks());
            featured.addAll(packResults.getFeaturedPacks()); //not in use
            int pactkSize = packs.size();
            log.d("loadComplete(): Received packs:" + pactkSize);
            int folderSize = folders.size();
            log.d("loadComplete(): Received mFolders:" + folderSize);

            ArrayList<Listable> listableFolders = new ArrayList<Listable>();
            ArrayList<Listable> listablePacks = new ArrayList<Listable>();

            listableFolders.addAll(folders);
            listablePacks.addAll(packs);

            // Stops here if the fragment has been detached or its view destroyed before a delayed
            // call arrived.
            if (getActivity() == null || getView() == null) {
                return;
            }

            // obtain a handle to the marker
            View marker = mFoldersView.findViewById(R.id.iv_marker);
            marker.setVisibility(View.VISIBLE);
            // obtain reference to listing holder
            final LinearLayout packsContainer = (LinearLayout) mPacklistView.findViewById(R.id.pack_list);
            // Update the folder list
            if (listableFolders.size() > 0) {
                // The existing adapter is refilled, which keeps the strip's position. Only a newly
                // created adapter gets the initial scroll to a focused folder.
                ListableListAdapter adapter = (ListableListAdapter) mHorizontalListView.getAdapter();
                if (adapter != null) {
                    adapter.removeAllItems();
                    adapter.addAll(listableFolders);
                    adapter.notifyDataSetChanged();
                    log.d("loadComplete(): HorizontalListView.notifyDataSetChanged()");
                } else {
                    adapter = new ListableListAdapter(getActivity(), listableFolders,
                            new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                    mHorizontalListView.setAdapter(adapter);
                    // When the folders are FolderMts, the strip moves to the first one marked as
                    // focused. Example: if only index 3 is focused, the strip moves to item 3 and
                    // the loop stops.
                    if (listableFolders.get(0) instanceof FolderMts) {
                        for (int i = 0; i < listableFolders.size(); i++) {
                            if (((FolderMts) listableFolders.get(i)).getIsFocus()) {
                                log.d("loadComplete(): HorizontalListView.moveToItem:" + i);
                                mHorizontalListView.moveToItem(i);
                                break;
                            }
                        }
                    }
                    log.d("loadComplete(): HorizontalListView.setAdapter()");
                }

                // The listener is registered on every draw so centring a folder always reaches
                // onCentralItemChange.
                mHorizontalListView.OnCentralItemChangeListener(this);

                mHorizontalListView.setEmptyView(getView().findViewById(android.R.id.empty));
            } else {
                // clear if no folders
                packsContainer.removeAllViews();
            }
            // Update the pack list
            if (listablePacks.size() > 0) {
                // clear the old pack rows before adding the new ones
                packsContainer.removeAllViews();
                // A throwaway adapter is used only to build row views through getView. The rows
                // are added to a LinearLayout inside the scroll view rather than a list, so the
                // whole page scrolls as one.
                ListableListAdapter adapter = new ListableListAdapter(getActivity(), listablePacks,
                        new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                for (int i = 0; i < listablePacks.size(); i++) {
                    final View v = adapter.getView(i, null, null);
                    // Each row's tag is its ServicePack, which the click handler reads back.
                    v.setTag(listablePacks.get(i));
                    // set a click
                    v.setBackgroundResource(R.drawable.selectable_background_list);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final ServicePack sp = (ServicePack) view.getTag();
                            // Check first if pack for UPDATE
                            Cursor cr = getActivity().getContentResolver().query(ContentProvider.URI_PACKS, new String[]{
                                            "updateAvailable", "id", "name"},
                                    "id=?", new String[]{sp.getId()}, "");
                            // The packs content provider is asked whether this pack id has
                            // updateAvailable set to 1. A missing row counts as no update.
                            boolean isForUpdate = false;

                            if (cr.moveToFirst()) {
                                int update = cr.getInt(cr.getColumnIndex("updateAvailable"));
                                isForUpdate = update == 1;
                            }

                            // A pack with a pending update opens the update detail screen with its
                            // id and the update flag. Any other pack goes to the data server's
                            // details screen. The cursor is closed in both cases.
                            if (isForUpdate) {
                                Intent i = new Intent(MobileIdHomeFragment.this.getActivity(), MtsUpdatePackDetailActivity.class);
                                i.putExtra("UpdatePackId", sp.getId());
                                i.putExtra("com.evdaro.w.installer.IS_UPDATE_PROCESS", true);
                                log.v(
                                        "CallStartActivity",
                                        i);
                                MobileIdHomeFragment.this.getActivity().startActivity(i);
                            } else {
                                DataServerFactory.getInstance(getActivity()).packDetails(getActivity(), sp);
                            }

                            cr.close();
                        }
                    });

                    TextView title = (TextView) v.findViewById(R.id.title);
                    TextView note = (TextView) v.findViewById(R.id.note);
                    Util.setTypeface(title, "fonts/Roboto-Regular.ttf");
                    Util.setTypeface(note, "fonts/Roboto-Regular.ttf");
                    // add to holder
                    final int x = i;
                    // All callers shown here run on the UI thread, and there runOnUiThread runs
                    // the action at once. So each row is added before the divider inflated just
                    // after it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            v.findViewById(R.id.title).setVisibility(View.VISIBLE);
                            packsContainer.addView(v);
                        }
                    });

                    // add divider
                    if (x < listablePacks.size() - 1) {
                        // View.inflate with a root attaches the divider to packsContainer.
                        // Dividers go only between rows: three packs give row, divider, row,
                        // divider, row.
                        View.inflate(getActivity(), R.layout.divider, packsContainer);
                    }
                }
            }

            //show category content
            if (listableFolders.size() == 0) {
                // activate categories field
                unLockFolderList(true);
            }

        } else {
            // With a null result, the pack list is cleared and the strip unlocked, but only while
            // the fragment still has a view.
            if (getView() != null) {
                // clear
                final LinearLayout packsContainer = (LinearLayout) mPacklistView.findViewById(R.id.pack_list);
                packsContainer.removeAllViews();
                // activate categories field
                unLockFolderList(true);
            }
        }
    }

    /**
     * Removes the cached icon so the next LoadThread run reloads it from the pack data.
     */
    public void invalidateBitmapCache(String packId) {
        if (mBitmapCache.get(packId) != null) {
            mBitmapCache.remove(packId);
        }
    }

    /**
     * Does nothing when no folder is selected. Otherwise it drops that folder's cached contents
     * and clears mFolders, so the next init() requests the top-level listing again.
     */
    public void invalidatePackList() {
        if (mFolderId != null) {
            log.d("invalidatePackList clear mFolderContents");
            mFolderContents.remove(mFolderId);
            mFolderId = null;
            mFolders = null;
        }
    }

    /**
     * Background thread to load the switchable packs and the currently
     * active pack.
     */
    class LoadThread extends Thread {

        /**
         * Set only by the publish runnable on the main thread. refreshSwitchablePacks reads it to
         * decide whether a new thread may start.
         */
        boolean mComplete = false;
        private final Context mContext;

        /**
         * Given the application context, so the thread does not hold the activity while it loads.
         */
        public LoadThread(Context context) {
            super("LoadThread");
            mContext = context;
        }

        /**
         * Completeness flag
         *
         * @return true once the loaded packs have been published.
         */
        public boolean isComplete() {
            // Stays false while the thread is loading and until its publish runnable has run on
            // the main thread.
            return mComplete;
        }

        @Override
        public void run() {

            log.d("LoadThread:run(): ");
            // Written straight to the shared volatile field. The click listener sees the new
            // active pack even before the list is published.
            mCurrentPack = DownloadCPHelper.getActivePackInfo(mContext);
            if (mCurrentPack != null && log.isLoggable(Log.DEBUG)) {
                log.d("LoadThread:CurrentPack = " + mCurrentPack.toString());
            }

            // The pager list is built in this order: switchable packs, then packs ready to install
            // (with install intents), then packs still downloading (marked notReady with progress
            // and details intent).
            final ArrayList<PackInfo> list = PackCPHelper.loadSwitchablePackDetails(mContext);

            for (ServicePack sp : DownloadCPHelper.getReadyToInstallPacks(mContext)) {
                PackInfo pi = new PackInfo();
                pi.id = sp.getId();
                pi.name = sp.getTitle();
                pi.installIntent = sp.installIntent;
                pi.setDefaultPack(sp.isDefaultPack());
                pi.setLocked(sp.isLocked());
                list.add(pi);
            }

            for (ServicePack sp : DownloadCPHelper.getDownloadingPacks(mContext)) {
                PackInfo pi = new PackInfo();
                pi.id = sp.getId();
                pi.name = sp.getTitle();
                pi.notReady = true;
                pi.downloadPercent = sp.downloadPercent;
                pi.detailsIntent = sp.detailsIntent;
                pi.installIntent = sp.installIntent;
                pi.setDefaultPack(sp.isDefaultPack());
                pi.setLocked(sp.isLocked());
                list.add(pi);
            }

            // The page is placed on the active pack only when no page has been chosen yet. If the
            // active pack is not in the list, the selection stays -1.
            if (mCurrentSwitchableSelection == -1 && mCurrentPack != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (mCurrentPack.id.equals(list.get(i).id)) {
                        mCurrentSwitchableSelection = i;
                        break;
                    }
                }
            }

            // Now load up the icons/bitmaps for the list of pack switch
            // packages.
            for (PackInfo pi : list) {
                // Only entries with a non-zero database id get icons. The HOME and
                // OEM_AFTER_UPDATE entries are filled by their prepare methods before the general
                // cache check below.
                if (pi.getDatabaseId() != 0) {
                    if (pi.id.equals("HOME")) {
                        prepareHomeIcon(mContext);
                    }
                    if (pi.id.equals("OEM_AFTER_UPDATE")) {
                        prepareOemAfterUpdateIcon(mContext);
                    }
                    // Icons are rebuilt only for ids missing from the cache. Both icon files are
                    // written first, then the switcher icon file is preferred, and the plain icon
                    // file is used when the switcher icon path is empty.
                    if (mBitmapCache.get(pi.id) == null) {
                        saveBitmap(mContext, pi, MtsServicePackParser.SWITCHER_ICON);
                        saveBitmap(mContext, pi, MtsServicePackParser.ICON);
                        String path = InstallerUtil.getIconFile(pi.id, MtsServicePackParser.SWITCHER_ICON);
                        if (path.equals("")) {
                            path = InstallerUtil.getIconFile(pi.id, MtsServicePackParser.ICON);
                        }
                        if (path != null && !path.equals("")) {
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            mBitmapCache.put(pi.id, bitmap);
                        }
                    }
                }
            }

            // Now publish the changes...
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The thread counts as complete only once its list is on the main thread. This
                    // keeps refreshSwitchablePacks from starting a second loader that would clear
                    // mPackList while the first is still being published.
                    mComplete = true;
                    // Make sure view interactions happen on the UI thread.
                    mPackList.clear();
                    // The adapter is told the active pack before mPackList is refilled.
                    if (mCurrentPack != null) {
                        //update what is currently shown in switcher
                        mPackSwitchAdapter.setCurrentPack(mCurrentPack);
                    }
                    for (PackInfo pi : list) {
                        mPackList.add(pi);
                    }
                    // Without a view, only the data is updated. The pager picks it up when
                    // initView sets the adapter again.
                    if (getView() != null) {
                        ViewPager viewPager = (ViewPager) mSwitcherView.findViewById(R.id.view_pager);
                        // The pager is hidden when there are no packs. Otherwise the adapter is
                        // set again so it rebuilds its pages, and the page moves to the restored
                        // selection.
                        if (mPackList.size() > 0) {
                            viewPager.setVisibility(View.VISIBLE);
                            viewPager.setAdapter(mPackSwitchAdapter);
                            viewPager.setCurrentItem(mCurrentSwitchableSelection);
                        } else {
                            viewPager.setVisibility(View.GONE);
                        }
                    }
                }
            });
            log.d("LoadThread:run(): DONE");
        }

        /**
         * Decodes the pack's stored switcher icon bytes and writes them as a PNG under the pack's
         * file path. The kind only chooses the folder and the suffix, _switcherIcon or _icon. The
         * same bytes are used for both kinds.
         */
        public void saveBitmap(Context context, PackInfo pi, String kind) {
            byte[] buffer = null;
            Bitmap b = null;
            // No bytes means nothing is written. A buffer that cannot be decoded gives a null
            // bitmap, and the exception from compress is caught and printed.
            buffer = PackInfo.loadPackSwitcherIcon(context, pi.getDatabaseId());
            FileOutputStream fos = null;

            if (buffer != null) {
                b = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                File d;
                if (kind.equals(MtsServicePackParser.SWITCHER_ICON)) {
                    String path = InstallerUtil.getFilePath(pi.id, MtsServicePackParser.SWITCHER_ICON);
                    d = new File(path, pi.id + "_switcherIcon");
                } else {
                    String path = InstallerUtil.getFilePath(pi.id, MtsServicePackParser.ICON);
                    d = new File(path, pi.id + "_icon");
                }

                try {
                    fos = new FileOutputStream(d);
                    // The quality value 100 has no effect on PNG output, which is lossless.
                    b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Fills the HOME icon only when it is missing. It tries the wallpaper thumbnail, then the
         * full-size wallpaper file in app storage, then the built-in home drawable, and stops at
         * the first one that loads.
         */
        private void prepareHomeIcon(Context cx) {
            if (mBitmapCache.get("HOME") == null) {
                // try the wallpaper thumbnail first
                try {
                    String homeFile = "th-wp-HOME.png";
                    // When the thumbnail file does not exist yet, the current wallpaper is saved
                    // under HOME first, so the thumbnail can be read on this same run.
                    if (!cx.getFileStreamPath(homeFile).exists()) {
                        // ensure the latest wallpaper is in our data
                        // dir
                        PackSwitcherLoader.saveCurrentWallpaper(cx, "HOME");
                    }
                    FileInputStream fin = cx.openFileInput(homeFile);
                    Bitmap b = bitmapFromStream(fin);
                    mBitmapCache.put("HOME", b);
                    fin.close();
                    fin = null;
                    return; // yay, so we picked that up
                } catch (FileNotFoundException e) {
                    log.w("prepareHomeIcon(): " + "Icon file not found: th-wp-HOME.png");
                } catch (IOException e) {
                    log.w("prepareHomeIcon(): " + "IO exception: th-wp-HOME.png");
                }
                try {
                    String wpFile = "wp-HOME.png";
                    FileInputStream fin = cx.openFileInput(wpFile);
                    Bitmap b = bitmapFromStream(fin);
                    mBitmapCache.put("HOME", b);
                    fin.close();
                    fin = null;
                    return; // yay, so we picked that up
                } catch (FileNotFoundException e) {
                    log.w("prepareHomeIcon(): " + "Wallpaper file not found: wp-HOME.png");
                } catch (IOException e) {
                    log.w("prepareHomeIcon(): " + "IO exception: wp-HOME.png");
                }
                // Otherwise load the default
                Bitmap bitmap = BitmapFactory.decodeResource(cx.getResources(), R.drawable.my_home);
                // This fallback always leaves an entry, so HOME never stays uncached after this
                // method.
                mBitmapCache.put("HOME", bitmap);
            }
        }

        /**
         * The bitmap is tagged with inDensity 240. No target density is set, so the decoder does
         * not rescale pixels to the screen.
         */
        private Bitmap bitmapFromStream(FileInputStream fin) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inDensity = 240;
            opt.inTargetDensity = 0;
            return BitmapFactory.decodeStream(fin, null, opt);
        }

        /**
         * Uses the same thumbnail-then-wallpaper order as prepareHomeIcon. The last fallback is
         * the current launcher strategy's icon resource, not a built-in drawable.
         */
        private void prepareOemAfterUpdateIcon(Context cx) {
            if (mBitmapCache.get("OEM_AFTER_UPDATE") == null) {
                Bitmap b;
                // Try to load the thumbnail
                FileInputStream fin;
                try {
                    fin = cx.openFileInput("th-wp-OEM_AFTER_UPDATE.png");
                    b = bitmapFromStream(fin);
                    mBitmapCache.put("OEM_AFTER_UPDATE", b);
                    fin.close();
                    fin = null;
                    return; // yay, we picked that up...
                } catch (FileNotFoundException e) {
                    log.w("Icon file not found: th-wp-OEM_AFTER_UPDATE.png");
                } catch (IOException e) {
                    log.w("IO exception: th-wp-OEM_AFTER_UPDATE.png");
                }
                // Otherwise try full-size
                try {
                    fin = cx.openFileInput("wp-OEM_AFTER_UPDATE.png");
                    b = bitmapFromStream(fin);
                    mBitmapCache.put("OEM_AFTER_UPDATE", b);
                    fin.close();
                    fin = null;
                    return; // yay, we picked that up...
                } catch (FileNotFoundException e) {
                    log.w("Wallpaper file not found: wp-OEM_AFTER_UPDATE.png");
                } catch (IOException e) {
                    log.w("IO exception: wp-OEM_AFTER_UPDATE.png");
                }
                // If neither of those occurred, use the launcher's icon
                if (WInstallerApp.getLauncherStrategy().getComponentName() == null) {
                    // With no launcher component known, nothing is cached, so the next LoadThread
                    // run tries all three sources again.
                    log.d("prepareOemAfterUpdateIcon() homeApp == null. skip caching icon resource.");
                } else {
                    int i = WInstallerApp.getLauncherStrategy().getIconResource();
                    b = BitmapFactory.decodeResource(cx.getResources(), i);
                    mBitmapCache.put("OEM_AFTER_UPDATE", b);
                }
            }
        }
    }

    /**
     * Config thread to switch packs.
     */
    class ConfigThread extends Thread {

        /**
         * The pack to switch to, fixed for the life of this thread.
         */
        private final PackInfo mInfo;
        /**
         * Filled by loadContent. loadDefault reads the first wallpaper item, so loadContent must
         * run before loadNewWallpaper.
         */
        private ArrayList<PackItem> mWallpaperItems;
        private ArrayList<PackItem> mRingtoneItems;
        private ArrayList<PackItem> mAppItems;

        public ConfigThread(PackInfo pi) {
            super("PackSwitcher");
            mInfo = pi;
        }

        @Override
        public void run() {
            // The check and the set happen under the fragment's lock, so two threads started close
            // together cannot both pass. The second one logs and returns.
            synchronized (MobileIdHomeFragment.this) {
                if (mBusy) {
                    log.w(
                            "Ignoring switch request -- already working on a pack switch!");
                    return;
                }
                mBusy = true;
            }
            try {
                // The activity may have gone while the thread was waiting to run. The finally
                // block still clears mBusy on this early return.
                if (getActivity() == null) {
                    return;
                }
                mBusy = true;
                PackInfo pi = mInfo;
                // Holds the launcher facade's instance lock for the whole switch, so other code
                // locking on the same facade waits until the desktop is restored.
                synchronized (IDLauncherFacadeFactory.getFacadeInstance()) {
                    Context cx = getActivity().getApplicationContext();
                    // Save the current home screen config, wallpaper and
                    // ringtones. If no pack is active we save them for the
                    // home screen.
                    PackInfo currentPack = DownloadCPHelper.getActivePackInfo(cx);
                    // isHome is true when no pack was active before the switch. The layout,
                    // wallpaper and ringtones being replaced are saved under "HOME" in that case,
                    // and the new pack's apps, launcher and wallpaper steps are skipped.
                    boolean isHome = currentPack == null;
                    String currentId = isHome ? "HOME"
                            : currentPack.id;
                    // The outgoing setup is saved before the active pack changes, so switching
                    // back later can restore it under its own id.
                    PackSwitcherLoader.saveHomeScreenConfig(cx, currentId);
                    PackSwitcherLoader.saveCurrentWallpaper(cx,
                            currentId);
                    PackSwitcherLoader.saveCurrentRingTones(cx, currentId);

                    // Update the active pack.
                    MtsServicePackParser.saveActivePackInfo(cx, pi, false);
                    if (!isHome) {
                        // Load in the apps of the new pack
                        loadContent(pi, cx);

                        // Write the home screen configuration
                        loadHomeScreenConfig(pi.id, cx);

                        try {
                            loadNewWallpaper(pi, cx);
                        } catch (RuntimeException e) {
                            // a failed wallpaper does not stop the switch
                        }

                    }
                    // We're done... so kill the busy flag
                    mBusy = false;
                    // ...and we restart the home screen
                    boolean startHome = true;
                    // Hands the home launch and finish to the UI thread. Setting ringtones then
                    // continues on this thread, so it may run after the activity has begun
                    // finishing.
                    onDone(startHome, pi.id);

                    setDefaultRingtone(pi.id, cx);
                    boolean isDmsPack = pi.psiId == null;
                    if (isDmsPack && pi.srcUrl != null && pi.srcUrl.startsWith("psi://content/")) {
                        pi.srcUrl.substring(14);
                    }
                }
            } catch (Exception e) {
                log.w(
                        "Caught an exception trying to switch IDs",
                        e);
                // Any failure during the switch ends the activity without launching a home screen.
                onDone(false, mInfo.id);
            } finally {
                // Always clears the flag, whether the switch ended normally, returned early or
                // failed, so a later tap can start a new switch.
                mBusy = false;
            }
        }

        /**
         * Load the new wallpaper of the pack: live wallpaper first, then
         * the saved bitmap, then the pack's default wallpaper item.
         *
         * @param pi Pack info
         * @param cx Context
         */
        private void loadNewWallpaper(PackInfo pi, Context cx) {
            log.d("loadNewWallpaper(): packId = " + pi.id);
            WallpaperManager wallpapertManager = WallpaperManager.getInstance(cx);
            // Each source is tried only if the one before it failed: first a live wallpaper, then
            // the saved bitmap, then the pack's first wallpaper item.
            boolean success = PackSwitcherLoader.loadLive(pi, cx);
            if (!success) {
                success = PackSwitcherLoader.loadBitmap(wallpapertManager, pi, cx);
                if (!success) {
                    loadDefault(wallpapertManager, pi);
                }
            }
        }

        /**
         * Load the wallpaper for the pack
         *
         * @param wallpapertManager
         * @param pi                pack info
         */
        private void loadDefault(WallpaperManager wallpapertManager, PackInfo pi) {
            log.d("loadDefault(): packId = " + pi.id);
            // A pack with no wallpaper items leaves the wallpaper as it is.
            if (mWallpaperItems.size() == 0) {
                return; // Nada!
            }
            PackItem pitem = mWallpaperItems.get(0);
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(pitem.getPath());
                // The file is streamed to the WallpaperManager. Any failure is only logged, and
                // the finally block closes the stream if the normal close did not run.
                wallpapertManager.setStream(fin);
                fin.close();
                fin = null;
                log.d(
                        "Wallpaper loaded from default, pack=" + pi.id);
            } catch (Exception e) {
                log.d(
                        "Wallpaper failed to load from default, pack=" + pi.id + ", path=" + pitem.getPath());
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * Runs on the UI thread. startHome chooses whether the pack's home screen is launched
         * before the activity finishes. Nothing happens when the fragment has no activity any
         * more.
         */
        private void onDone(final boolean startHome, final String packId) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (startHome) {
                            Util.startHomeScreen(packId);
                        }
                        getActivity().finish();
                    }
                });

            }
        }

        private void loadHomeScreenConfig(String packId, Context cx) {
            // The desktop stored for this pack is read up front, but it is used only when the pack
            // has no home app of its own.
            Desktop desktop = ContentProvider.getDesktop(cx, packId);
            IDLauncherFacade facade = IDLauncherFacadeFactory.getFacadeInstance();
            try {
                // keeps the catch below valid for the checked exception
                if (false) {
                    throw (LauncherFacadeException) null;
                }
                // Set the pack's launcher as the default
                ComponentName homeResolveInfo = HomeAppHelper.instance().retrievePackHomeAppInfo(packId);
                // A pack that names its own home app becomes the default launcher, and no desktop
                // is restored. Otherwise the host launcher is made default and the pack's saved
                // desktop is restored into it.
                if (homeResolveInfo != null) {
                    if (log.isDebugLoggable()) {
                        log.d("loadHomeScreenConfig(): Setting HomeApp from pack: " + homeResolveInfo.toString());
                    }
                    Util.setHomeAppAsDefault(homeResolveInfo);
                } else {// Default to host launcher
                    ComponentName myHomeApp = WInstallerApp.getLauncherStrategy().getComponentName();
                    if (myHomeApp == null) {
                        log.d("loadHomeScreenConfig(): No home app.");
                    } else {
                        Util.setHomeAppAsDefault(myHomeApp);
                        if (log.isDebugLoggable()) {
                            log.d("loadHomeScreenConfig(): LauncherFacade.restoreDesktop() - with launcher: " + myHomeApp.toString());
                        }
                        // Failures of the facade come out as LauncherFacadeException. They are
                        // logged at info level and do not stop the rest of the switch.
                        facade.restoreDesktop(desktop);
                        if (log.isDebugLoggable()) {
                            log.d("loadHomeScreenConfig(): Desktop set to value below:");
                            desktop.log(log);
                        }
                    }
                }
            } catch (LauncherFacadeException e) {
                log.i("loadHomeScreenConfig(): Remote Error trying to restore the launcher", e);
            }
        }

        /**
         * Load the ringtone and notification for the pack
         *
         * @param packId
         * @param cx
         */
        private void setDefaultRingtone(String packId, Context cx) {
            // Reads the first line of the "rt-ringtone" file for this pack id as a URI. A missing
            // or unreadable file leaves uri null, and that clears the default ringtone.
            String fileName = "rt-ringtone" + packId;
            FileInputStream fin = null;
            String uri = null;
            try {
                fin = cx.openFileInput(fileName);
                BufferedReader rdr = new BufferedReader(new InputStreamReader(fin));
                uri = rdr.readLine();
            } catch (Exception e) {
                log.v(
                        "Error reading ringtone for pack " + packId, e);
            } finally {
                if (fin != null)
                    try {
                        fin.close();
                    } catch (IOException e) {
                    }
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(cx, RingtoneManager.TYPE_RINGTONE, Uri.parse(uri));
            } else {
                RingtoneManager.setActualDefaultRingtoneUri(cx, RingtoneManager.TYPE_RINGTONE, null);
            }

            // The notification sound is read the same way from the "rt-notification" file for this
            // pack id.
            fileName = "rt-notification" + packId;
            try {
                fin = cx.openFileInput(fileName);
                BufferedReader rdr = new BufferedReader(new InputStreamReader(fin));
                uri = rdr.readLine();
            } catch (Exception e) {
                log.v(
                        "Error reading notification for pack " + packId, e);
                // uri may still hold the ringtone read above, so it is reset here. Without this, a
                // missing notification file would set the ringtone URI as the notification sound.
                uri = null;
            } finally {
                if (fin != null)
                    try {
                        fin.close();
                    } catch (IOException e) {
                    }
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(cx, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(uri));
            } else {
                RingtoneManager.setActualDefaultRingtoneUri(cx, RingtoneManager.TYPE_NOTIFICATION, null);
            }
        }

        /**
         * Queries every item of the pack, ordered by title, and sorts each row by itemType into
         * apps (0), ringtones (1) and wallpapers (2). Other types are dropped. The cursor is
         * closed even if reading fails.
         */
        private void loadContent(PackInfo pi, Context cx) {
            String[] projection = {"_id", "package",
                    "path", "packId", "packName",
                    "packVersion", "title", "itemType"};
            Cursor c = cx.getContentResolver().query(ContentProvider.URI, projection,
                    "packId=?", new String[]{pi.id}, "title");
            try {
                // Blow away all of the old items, and reset all of the
                // lists for the pack
                if (mAppItems == null) {
                    // The three lists are created on first use and cleared on later calls, so they
                    // only ever hold the current pack's items.
                    mAppItems = new ArrayList<PackItem>();
                    mRingtoneItems = new ArrayList<PackItem>();
                    mWallpaperItems = new ArrayList<PackItem>();
                } else {
                    mAppItems.clear();
                    mRingtoneItems.clear();
                    mWallpaperItems.clear();
                }
                // An empty cursor leaves all three lists empty, and loadDefault then keeps the
                // current wallpaper.
                if (c.moveToFirst()) {
                    do {
                        PackItem pitem = new PackItem(false);
                        pitem.setId(c.getInt(c.getColumnIndex("_id")));
                        pitem.setType(c.getInt(c.getColumnIndex("itemType")));
                        pitem.setTitle(c.getString(c.getColumnIndex("title")));
                        pitem.setPackId(c.getString(c.getColumnIndex("packId")));
                        pitem.setPackName(c.getString(c.getColumnIndex("packName")));
                        pitem.setPackVersion(c.getString(c.getColumnIndex("packVersion")));
                        pitem.setPath(c.getString(c.getColumnIndex("path")));
                        pitem.setPackageName(c.getString(c.getColumnIndex("package")));
                        // Route the item to the appropriate list...
                        switch (pitem.getType()) {
                            // An app whose package is no longer installed makes getApplicationInfo
                            // throw. The item is then skipped instead of being added with a stale
                            // title.
                            case 0: // app
                                // Only add apps that are still installed,
                                // titled with their application label.
                                try {
                                    ApplicationInfo ai = cx.getPackageManager().getApplicationInfo(pitem.getPackageName(), 0);
                                    pitem.setTitle(cx.getPackageManager().getApplicationLabel(ai).toString());
                                    mAppItems.add(pitem);
                                } catch (Exception e) {
                                    log.d("App seems to no longer be installed: " + pitem.getPackageName());
                                }
                                break;

                            case 1: // ringtone
                                mRingtoneItems.add(pitem);
                                break;

                            case 2: // wallpaper
                                mWallpaperItems.add(pitem);
                                break;

                            default:
                                break;
                        }
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Scales and fades pager pages by their offset from the centre. Pages more than one page away
     * are fully transparent.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        /**
         * The smallest scale and alpha used. A page at 0.85 scale is drawn at 0.5 alpha.
         */
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {

            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();
            // The position is cut to one decimal toward zero, and that value drives the
            // translation and decides whether the page counts as centred. Example: 0.37 becomes
            // 0.3, -0.15 becomes -0.1, and 0.05 becomes 0.
            float finalPosition = (int) (position * 10) / 10f;

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(finalPosition));
                // The margins are half the shrink in each direction. Example: for a 400x600 page
                // at finalPosition 0.3, the scale is max(0.85, 0.7) = 0.85, the vertical margin is
                // 45 and the horizontal margin is 30. The page then moves by -30 + 22.5 = -7.5
                // pixels.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (finalPosition < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else if (finalPosition > 0) {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                } else {
                    view.setTranslationX(0);
                }
                // The scale is worked out again from the exact position, with a full 1 when the
                // cut position is 0. Alpha then runs linearly from 0.5 at scale 0.85 to 1 at scale
                // 1. Example: position -0.15 gives scale 0.85 and alpha 0.5, while 0.05 gives
                // scale 1 and alpha 1.
                scaleFactor = finalPosition == 0 ? 1 : Math.max(MIN_SCALE, 1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

}
