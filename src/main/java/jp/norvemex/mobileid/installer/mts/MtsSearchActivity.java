/*
 * Runs pack searches from the system search UI and lists the results. handleSearchIntent sends
 * locked-UI users to the enterprise screen; otherwise it takes the ACTION_SEARCH query and calls
 * doSearch. doSearch either opens developer mode for a passphrase, reports no network, or sets up
 * a fresh list adapter and starts MTSClient.searchPack. The result arrives in
 * MtsPackSearchCallbacksListener.onMtsPackSearch, which posts a Message through mClientMessenger
 * to IncomingHandler. IncomingHandler fills the adapter with makePacksList and sets the found or
 * not-found text using mQuery. Tapping a listed pack opens the update screen or the normal
 * pack-detail flow.
 */
package jp.norvemex.mobileid.installer.mts;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.a.a.ErrorInfo;
import jp.norvemex.mobileid.http.tasks.mts.MTSClient;
import jp.norvemex.mobileid.installer.ChameleonActivity;
import jp.norvemex.mobileid.installer.EnterpriseActivity;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.adapter.ListableListAdapter;
import jp.norvemex.mobileid.installer.dev.DeveloperLanding;
import jp.norvemex.mobileid.installer.dev.DeveloperPermissions;
import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.PackInfo;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.CustomTextView;
import jp.norvemex.mobileid.installer.util.PackCPHelper;
import jp.norvemex.mobileid.installer.util.Preferences;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

public class MtsSearchActivity extends ChameleonActivity {

    /**
     * The what values for messages from the search listener to IncomingHandler; SEARCH_RESULT is
     * the Bundle key for the JSON result.
     */
    public static final int WHAT_SEARCH_ERROR = 0;
    public static final int WHAT_SEARCH_SUCCESS = 1;
    public static final String SEARCH_RESULT = "search_result";

    static Logger log = Logger.getLogger(MtsSearchActivity.class);

    private SearchView mSearchView;
    private MenuItem mSearchMenuItem;
    private ActionBar mActionBar;
    Context mContext;
    TextView mSearchDesc;
    String mQuery;
    private MTSClient client;

    private MtsPackSearchCallbacksListener searchCallbacksListener;

    /**
     * Wraps IncomingHandler, built with the activity, so results from the search callback are
     * handled on the thread that owns the views.
     */
    final Messenger mClientMessenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            log.d("Search IncomingHandler() what:" + msg.what);
            Bundle extras = msg.getData();

            // The progress title and spinner are reset for both outcomes before the switch.
            TextView tv = (TextView) findViewById(R.id.action_bar_progress_title);
            tv.setText(R.string.search_complete_msg);
            setProgressVisibility(false);

            switch (msg.what) {
            case WHAT_SEARCH_ERROR:
                mSearchDesc.setText(String.format(
                        getString(R.string.search_notfound_msg), mQuery));
                break;
            case WHAT_SEARCH_SUCCESS:
                String result = extras.getString(SEARCH_RESULT);
                // The count is the number of packs that parsed. For example, 0 gives the not-found
                // text with mQuery filled in, and 5 gives the found text.
                int pSize = makePacksList(result);
                if (pSize == 0) {
                    mSearchDesc.setText(String.format(
                            getString(R.string.search_notfound_msg), mQuery));
                } else if (pSize > 0) {
                    mSearchDesc.setText(String.format(
                            getString(R.string.search_found_msg), mQuery));
                } else {
                    log.e("PackSize Error: Pack size is invalid!");
                }
                break;
            }
        }
    }

    ListableListAdapter mListableListAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mts_pack_search);

        mContext = this;

        // The listener holds the Messenger, so its callback can reach IncomingHandler without
        // touching views itself.
        searchCallbacksListener = new MtsPackSearchCallbacksListener(
                mClientMessenger, this);
        client = new MTSClient(this);

        mActionBar = getActionBar();
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(R.layout.action_bar_progress);
        mSearchDesc = (TextView) findViewById(R.id.search_desc);

        // Handles the intent that launched the activity; later searches arrive through
        // onNewIntent.
        handleSearchIntent(getIntent());

        Util.setActionBarTitleToDefaultTypeface(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_activity, menu);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        mSearchMenuItem = menu.findItem(R.id.menu_search);
        mSearchView = (SearchView) mSearchMenuItem.getActionView();

        // Uses this activity's searchable configuration, so submitted queries come back here as
        // ACTION_SEARCH intents.
        mSearchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
        mSearchView.setIconifiedByDefault(true);

        CustomTextView.applyFonts(mSearchView);

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        log.d("onNewIntent(): ON NEW INTENT");

        // This needs onCreateOptionsMenu to have run already, because that method sets
        // mSearchMenuItem. Collapsing it closes the search field before the new query runs.
        mSearchMenuItem.collapseActionView();
        handleSearchIntent(intent);
    }

    private void handleSearchIntent(Intent intent) {

        // A locked UI skips the search completely; the activity finishes after starting the
        // enterprise screen.
        if (Preferences.isUILocked()) {
            log.d("handleSearchIntent(): MtsSearchActivity Called. But LockUI Enable. ");
            EnterpriseActivity.startEnterpriseActivity(this);
            finish();

        } else {
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                mQuery = intent
                        .getStringExtra(SearchManager.QUERY);
                doSearch(mQuery);
            } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                log.d("handleSearchIntent(): ACTION VIEW");
            }
        }
    }

    private void setProgressVisibility(boolean visible) {
        View vb = findViewById(R.id.action_bar_progress_bar);
        // The progress bar is only changed when the custom action bar layout actually contains it.
        if (vb != null) {
            findViewById(R.id.action_bar_progress_bar).setVisibility(
                    visible ? View.VISIBLE : View.GONE);
        }
    }

    private void doSearch(String query) {

        // The passphrase check runs first, so a valid passphrase is neither saved as a recent
        // suggestion nor sent to the server.
        if (DeveloperPermissions.isDevModePassPhraseValid(query)) {
            finish();
            DeveloperLanding.startMyActivity();
        } else if (!Util.isAnyDataNetworkAvailable(this)) {
            mSearchDesc.setText(getString(R.string.search_notavailable_msg));
        } else {

            setProgressVisibility(true);
            TextView tv = (TextView) findViewById(R.id.action_bar_progress_title);
            tv.setText(R.string.search_progress_msg);
            // Each search gets a new empty adapter, so old results are cleared, and makePacksList
            // fills this adapter when the reply arrives.
            mListableListAdapter = new ListableListAdapter(this,
                    new ArrayList<>(), null);

            ListView mDrawerList = (ListView) findViewById(R.id.list);
            mDrawerList.setAdapter(mListableListAdapter);
            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    ServicePack servicePack = (ServicePack) parent
                            .getItemAtPosition(position);

                    PackInfo packInfo = PackCPHelper.loadPackDetails(
                            MtsSearchActivity.this, servicePack.getId());
                    // A pack already stored on the device with an update available goes to
                    // MtsUpdatePackDetailActivity, using the same "UpdatePackId" and update-flag
                    // extras. Any other pack goes through DataServerFactory's packDetail.
                    if (packInfo != null && packInfo.isUpdateAvailable()) {

                        Intent i = new Intent(MtsSearchActivity.this,
                                MtsUpdatePackDetailActivity.class);
                        i.putExtra("UpdatePackId",
                                servicePack.getId());
                        i.putExtra("com.evdaro.w.installer.IS_UPDATE_PROCESS", true);
                        log.v("CallStartActivity", i);
                        startActivity(i);
                    } else {
                        DataServerFactory.getInstance(mContext).packDetail(
                                getApplicationContext(), servicePack);
                    }
                }
            });

            // The authority and mode must match the suggestions provider's setup, or saving the
            // query fails.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                    this, "com.evdaro.w.installer.SuggestProvider", 1);
            suggestions.saveRecentQuery(query, null);

            // Returns before the search finishes; the result arrives later through
            // searchCallbacksListener.onMtsPackSearch.
            client.searchPack(query, searchCallbacksListener);
        }
    }

    private void unRegisterCallback(MtsPackSearchCallbacksListener callback) {
    }

    /**
     * Of its callbacks, only onMtsPackSearch passes anything on; the others just log or do
     * nothing.
     */
    class MtsPackSearchCallbacksListener implements DiscoveryClient.DiscoveryCallbacks {

        Messenger mClientMessenger;
        Context context;

        public MtsPackSearchCallbacksListener(Messenger mClientMessenger,
                Context context) {
            this.mClientMessenger = mClientMessenger;
            this.context = context;
        }

        @Override
        public void onPayload(String result, long id, ErrorInfo error) {
            log.d("onPayload() payload:" + result);
        }

        @Override
        public void onPackByID(String mPackDetail, final long id, ErrorInfo error) {
        }

        @Override
        public void onCategories(String categories, ErrorInfo error) {
            log.d("onCategories() categories:" + categories);
        }

        @Override
        public void onBundlesForCategory(String result, long catId,
                int totalNumOfbundle, ErrorInfo error) {
            log.d("onBundlesForCategory() catId:" + catId + " bundles:"
                    + result);
        }

        @Override
        public void onTandCs(String tandCs, final long packId, ErrorInfo error) {
            log.d("onTandCs() id:" + packId);
        }

        @Override
        public void onMtsPackSearch(String result, ErrorInfo error) {
            log.d("onMtsPackSearch():" + result);
            // On error, the empty string is sent as the result, and IncomingHandler shows the
            // not-found text without parsing it.
            if (error != null) {
                log.d("onMtsPackSearch() getError:"
                        + MtsDataServerManager.getErrorMessage(error.getErrorCode()));
                sendMessage(WHAT_SEARCH_ERROR, "");
                MtsSearchActivity.this.unRegisterCallback(this);
            } else {
                // RemoteException is already handled inside sendMessage, so this catch covers
                // other runtime failures while sending.
                try {
                    sendMessage(WHAT_SEARCH_SUCCESS, result);
                } catch (Exception e) {
                    log.w("onMtsSearch() with result", e);
                }
                MtsSearchActivity.this.unRegisterCallback(this);
            }
        }

        private void sendMessage(int what, String result) {

            // The message comes from Android's shared pool; what selects the branch in
            // IncomingHandler.
            Message msg = Message.obtain();
            Bundle extras = new Bundle();
            extras.putString(SEARCH_RESULT, result);
            msg.setData(extras);
            msg.what = what;
            // Without a Messenger, the result is dropped and the screen keeps showing progress.
            if (null != mClientMessenger) {
                try {
                    log.v("Messenger#send instance["
                            + mClientMessenger.toString() + "],what=["
                            + msg.what + "]", msg.getData());
                    mClientMessenger.send(msg);
                } catch (RemoteException e) {
                    log.w("onPostExecute error", e);
                }
            }
        }

    }

    /**
     * Parses the JSON with Gson into MtsPackListGson, turns each entry into a ServicePackMts with
     * MtsServicePackParser, and appends it to the current adapter. For example, 3 entries where
     * the second throws leave 2 packs listed and return 2.
     */
    private int makePacksList(String result) {

        Context context = getApplicationContext();
        Gson gson = new Gson();
        MtsPackListGson packList = gson.fromJson(result, MtsPackListGson.class);

        // The count covers only packs that parse, and the not-found and found messages follow
        // this count.
        int packSize = 0;

        // A pack that fails to parse is skipped. The remaining packs are still added.
        for (int i = 0; i < packList.getPackList().size(); i++) {
            try {
                ServicePackMts servicePack = MtsServicePackParser.parsePack(
                        packList.getPackList().elementAt(i), context);

                mListableListAdapter.add(servicePack);
                packSize++;
            } catch (Exception e) {
                log.w("Make Pack List", e);
            }
        }
        // The list is refreshed once after the loop instead of once per added pack.
        mListableListAdapter.notifyDataSetChanged();

        return packSize;
    }
}
