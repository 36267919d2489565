/*
 * Home screen of the pack installer. When the UI is locked, it hands off to EnterpriseActivity and
 * finishes. Otherwise onCreate builds the drawer, the action bar helper and the drawer toggle, and
 * starts MtsPackUpdateService. onStart may redirect to MtsDefaultPackActivity when a default pack
 * is staged, and may offer to turn on the automatic update check. Drawer events pass through
 * HomeDrawerListener to the toggle and then to the ActionBarHelper. The helper hides the search
 * item, swaps the title and sets mIsDrawerOpened, which the search item's expand listener reads.
 */
package jp.norvemex.mobileid.installer;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.dev.DeveloperLanding;
import jp.norvemex.mobileid.installer.dev.DeveloperPermissions;
import jp.norvemex.mobileid.installer.mts.MtsDefaultPackActivity;
import jp.norvemex.mobileid.installer.mts.MtsPackUpdateService;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.ConfigItems;
import jp.norvemex.mobileid.installer.util.DownloadCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.AlertDialogFragment;

/**
 * This is the home activity for Mobile Id Pack Installer.
 */
public class MobileIdHomeActivity extends ChameleonActivity {

    static private Logger log = Logger.getLogger(MobileIdHomeActivity.class);
    DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    protected ActionBarHelper mActionBar;
    Resources res;
    private boolean tosFlag;
    private MenuItem mSearchMenuItem;
    /**
     * Written only by ActionBarHelper.onDrawerOpened/onDrawerClosed; the search expand listener
     * refuses expansion while it is true.
     */
    Boolean mIsDrawerOpened = false;
    /**
     * When true, the next onStart skips checkFirstLaunch; onStart resets it to false, so each skip
     * lasts for one start.
     */
    boolean isSkipIDInfo = false;
    /**
     * Kept so onStart can tell a fresh launch (null) from a recreation; checkFirstLaunch only runs
     * for a fresh launch.
     */
    Bundle savedInstanceState;
    /**
     * One dialog instance, configured by showSettings and removed from the fragment manager in
     * onSaveInstanceState.
     */
    final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Stored before anything else so that onStart, which runs after onCreate, sees the same
        // bundle.
        this.savedInstanceState = savedInstanceState;

        // Window features must be requested before any content is set, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // With the UI locked the activity finishes at once, so none of the drawer, toggle or
        // service setup below runs.
        if (Preferences.isUILocked()) {
            EnterpriseActivity.startEnterpriseActivity(this);
            finish();
        } else {
            setProgressBarIndeterminateVisibility(false);
            setContentView(R.layout.drawer_layout);

            getActionBar().setTitle(R.string.app_name);

            res = getResources();
            tosFlag = res.getBoolean(R.bool.show_terms_of_services);

            mDrawerLayout = (DrawerLayout) findViewById(R.id.sliding_drawer);
            // The listener forwards each drawer event to mDrawerToggle and mActionBar, so both
            // must exist before the drawer first moves.
            mDrawerLayout.setDrawerListener(new HomeDrawerListener());
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

            // Chosen by API level; init sets up home-as-up and captures the initial titles before
            // the toggle is created.
            mActionBar = createActionBarHelper();
            mActionBar.init();

            // The two string resources serve as the toggle's open and close descriptions.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.manage_id_packs, R.string.app_name);

            Intent startIntent = new Intent(this, MtsPackUpdateService.class);
            // The extra flags this start of the update service as a manual update check.
            startIntent.putExtra("manual_update_check", true);
            log.v("CallStartService", startIntent);
            startService(startIntent);

            Util.setActionBarTitleToDefaultTypeface(this);
        }
    }

    /**
     * Dialog offering to enable the automatic pack update check. OK stores autoPullCheckUpdatePack
     * = true and always marks the prompt as shown. Cancel marks it shown only when it also opens
     * the drawer. For example, Cancel with the drawer already open leaves the flag unset, so the
     * next onStart asks again.
     */
    private void showSettings() {
        alertDialogFragment.setTitle(getString(R.string.mts_update_check_disable));
        alertDialogFragment.setMessage(getString(R.string.mts_update_check_msg));
        alertDialogFragment.setPositiveButtonText(getString(android.R.string.ok));
        alertDialogFragment.setPositiveListener(new AlertDialogFragment.IAlertDialogFragment() {
            @Override
            public void onClickDone() {
                ConfigItems.setValue("autoPullCheckUpdatePack", true);

                // The switch in the pack manager is refreshed only together with opening the
                // drawer, so it reflects the new config value when shown.
                if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                    ManagePacksActivity.ManagePacksFragment.updateCheckSwitchRefresh();
                }
                Preferences.setDefaultUpdateShown(true);
            }

        });
        alertDialogFragment.setNegativeListener(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                    Preferences.setDefaultUpdateShown(true);
                }
            }
        });
        alertDialogFragment.show(getFragmentManager(), "check update disable dialog");
    }

    @Override
    public void onStart() {
        // Runs on a fresh creation only; a recreated activity with a saved bundle skips the
        // staged-pack redirect.
        if ((null == savedInstanceState) && !isSkipIDInfo) {
            checkFirstLaunch();
        }

        isSkipIDInfo = false;
        // Shown while the automatic check is off and the prompt has not yet been marked shown;
        // onStart can therefore show it on every start until one of the dialog's buttons sets that
        // flag.
        if ((!ConfigItems.isTrue("autoPullCheckUpdatePack")) && (!Preferences.getDefaultUpdateShown())) {
            showSettings();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Removed before super saves state, while a commit is still allowed, so the dialog is not
        // saved and restored with the activity.
        getFragmentManager().beginTransaction().remove(alertDialogFragment).commit();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occured.
        mDrawerToggle.syncState();
        // Applies the opened-drawer action bar state directly when mDrawerLayout.isDrawerOpen(Gravity.LEFT)
        // already holds at this point. The action bar then matches without waiting for a listener
        // callback.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mActionBar.onDrawerOpened();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.landing_activity, menu);
        try {
            // Replaces every inflated FrameLayout tag that carries at least one attribute with an
            // ActionBarViewCollapser. Returning null lets normal inflation handle every other tag.
            // A LayoutInflater accepts a factory only once, so a repeated call throws and is
            // logged below.
            getLayoutInflater().setFactory(new LayoutInflater.Factory() {
                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    if ("FrameLayout".equals(name)) {
                        if (null != attrs) {
                            int n = attrs.getAttributeCount();
                            if (n > 0) {
                                String nameCheck = attrs.getAttributeName(0);
                                String valueCheck = attrs.getAttributeValue(0);
                                log.d("mytest: nameCheck = " + nameCheck + "; valueCheck = " + valueCheck);
                                return new ActionBarViewCollapser(context, attrs);
                            }
                        }
                    }
                    return null;
                }
            });
        } catch (Throwable tr) {
            log.i("Error setting factory", tr);
        }
        try {
            DeveloperPermissions dp = new DeveloperPermissions(MobileIdHomeActivity.this);
            // Developer mode item is visible only when DeveloperPermissions reports it enabled; on
            // failure the item keeps its inflated visibility.
            menu.findItem(R.id.dev_mode).setVisible(dp.isDeveloperModeEnabled());
        } catch (Throwable tr) {
            log.i("Error loading ADP dev mode", tr);
        }

        // No terms for the current locale means there is nothing to show, so the terms item is
        // removed.
        if (Util.getTerms(getApplication().getResources().getConfiguration().locale) == null) {
            MenuItem item = menu.findItem(R.id.show_tos);
            if (item != null) {
                menu.removeItem(item.getItemId());
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Re-run on every menu preparation, so dev mode visibility tracks the current permission
        // state and the expand listener is reinstalled on the current search item.
        if (menu != null) {
            try {
                DeveloperPermissions dp = new DeveloperPermissions(MobileIdHomeActivity.this);
                MenuItem devMode = menu.findItem(R.id.dev_mode);
                if (devMode != null) {
                    devMode.setVisible(dp.isDeveloperModeEnabled());
                }
                // Saved so ActionBarHelper can collapse and hide the search item when the drawer
                // opens.
                mSearchMenuItem = menu.findItem(R.id.menu_search);
                mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Returning false vetoes expansion, so search cannot expand while the
                        // drawer is open.
                        return !mIsDrawerOpened;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return true;
                    }
                });

            } catch (Throwable t) {
                log.i("onPrepareOptionsMenu(): Error loading ADP dev mode", t);
            }
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes to keep its indicator in step with the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu items are handled here only when mDrawerToggle.onOptionsItemSelected(item) returns false. Every item,
        // including unknown ones, is reported as handled.
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                // The manage packs and settings items both just open the drawer that holds the
                // pack manager.
                case R.id.manage_packs:
                    if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                    }
                    break;
                case R.id.dev_mode:
                    Intent devModeIntent = new Intent(MobileIdHomeActivity.this, DeveloperLanding.class);
                    log.v("CallStartActivity", devModeIntent);
                    startActivity(devModeIntent);
                    break;
                case R.id.show_tos:
                    Intent intent2 = new Intent(MobileIdHomeActivity.this, TermsOfServices.class);
                    // JUST_TOS asks TermsOfServices to only display the terms.
                    intent2.putExtra("JUST_TOS", true);
                    log.v("CallStartActivity", intent2);
                    startActivity(intent2);
                    break;
                case R.id.settings:
                    if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Redirects to MtsDefaultPackActivity when a default pack is staged, passing the ServicePack
     * as EXTRA_HAS_DEFAULT. It finishes this activity so the home screen does not stay behind it;
     * with nothing staged, it does nothing.
     */
    private void checkFirstLaunch() {
        // Look for a default pack that is staged for installation
        ServicePack staged = DownloadCPHelper.getDownloadingDefaultPack(getApplicationContext());
        if (staged != null) {
            log.d("checkFirstLaunch(): Default pack to install found; status = " + staged.getStatus());

            Intent intent = new Intent(MobileIdHomeActivity.this, MtsDefaultPackActivity.class);
            intent.putExtra("EXTRA_HAS_DEFAULT", staged);
            log.v("CallStartActivity", intent);
            startActivity(intent);
            finish();
        }
    }

    private ActionBarHelper createActionBarHelper() {
        // ICE_CREAM_SANDWICH and later get the helper that drives the platform ActionBar; older
        // releases get the base helper, whose title methods do nothing.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? new ActionBarHelperICS() : new ActionBarHelper();
    }

    /**
     * Keeps the search item and mIsDrawerOpened in step with the drawer; init and the title
     * setters are empty hooks.
     */
    class ActionBarHelper {
        public void init() {
        }

        public void onDrawerClosed() {
            if (mSearchMenuItem != null) {
                mSearchMenuItem.setVisible(true);
            }
            mIsDrawerOpened = false;
        }

        public void onDrawerOpened() {
            if (mSearchMenuItem != null) {
                // Collapsed before hiding so an expanded search view is not left open behind the
                // drawer.
                mSearchMenuItem.collapseActionView();
                mSearchMenuItem.setVisible(false);
            }
            mIsDrawerOpened = true;
        }

        public void setTitle(CharSequence title) {
        }

        public void setDrawerTitle(CharSequence drawerTitle) {
        }
    }

    /**
     * Swaps the action bar title between the drawer title and the app title as the drawer opens
     * and closes.
     */
    private class ActionBarHelperICS extends ActionBarHelper {
        private final ActionBar mActionBar = getActionBar();
        private CharSequence mDrawerTitle;
        private CharSequence mTitle;

        @Override
        public void init() {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            // Only the starting value: each drawer close overwrites mTitle with app_name, and
            // setTitle's value is never shown here.
            mTitle = getTitle();
            mDrawerTitle = getString(R.string.manage_id_packs);
        }

        @Override
        public void onDrawerClosed() {
            super.onDrawerClosed();
            mTitle = getString(R.string.app_name);
            mActionBar.setTitle(mTitle);
        }

        @Override
        public void onDrawerOpened() {
            super.onDrawerOpened();
            mActionBar.setTitle(mDrawerTitle);
        }

        @Override
        public void setTitle(CharSequence title) {
            mTitle = title;
        }

        @Override
        public void setDrawerTitle(CharSequence drawerTitle) {
            mDrawerTitle = drawerTitle;
        }

    }

    /**
     * Forwards each event to the toggle first, then to the helper; opening also refreshes the pack
     * manager fragment held in R.id.pack_manager.
     */
    private class HomeDrawerListener implements DrawerLayout.DrawerListener {

        @Override
        public void onDrawerOpened(View drawerView) {
            mDrawerToggle.onDrawerOpened(drawerView);
            mActionBar.onDrawerOpened();
            // The fragment is looked up on each open and cast to ManagePacksFragment so its
            // refresh method can be called.
            ManagePacksActivity.ManagePacksFragment fragment = (ManagePacksActivity.ManagePacksFragment) getFragmentManager().findFragmentById(R.id.pack_manager);
            fragment.refresh();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            mDrawerToggle.onDrawerClosed(drawerView);
            mActionBar.onDrawerClosed();
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            mDrawerToggle.onDrawerStateChanged(newState);
        }

    }

}
