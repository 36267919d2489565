/*
 * Runs a full-text search for service packs and lists the matches. The query comes from the
 * SearchManager.QUERY extra of an ACTION_SEARCH intent, or from the query parameter of an
 * ACTION_VIEW data URI. search records the query as a recent suggestion and runs
 * PsiContentManager.searchPacks on a plain thread, limited to 20 results. It posts the outcome
 * back through mHandler, where mSearchId lets only the newest search update the screen.
 * loadComplete then fills the list, and retryLastAction repeats the stored query.
 */
package com.evdaro.w.installer.psi;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdaro.w.installer.R;
import com.evdaro.w.installer.util.Util;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity {

    public static final String EXTRA_TITLE = "title";

    String mQuery;

    /**
     * Created together with the activity on the main thread, so runnables posted to it may update
     * views.
     */
    Handler mHandler = new Handler();

    ArrayList<ServicePack> mServicePacks = new ArrayList<ServicePack>();

    TextView mTitle;
    TextView mSearchDesc;

    ServicePackListAdapter mServicePackListAdapter = null;

    /**
     * Counts searches started; a result is applied only if its captured id still equals this
     * value.
     */
    int mSearchId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.psi_pack_search);
        mTitle = (TextView) findViewById(R.id.title);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mSearchDesc = (TextView) findViewById(R.id.search_desc);

        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSearch(null, true, Bundle.EMPTY, false);
            }
        });

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // handleIntent reads the action and query through getIntent(), so the new intent must be
        // stored first or the old query would be searched again.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Doing Full Text Search.
     * 
     * @param intent
     */
    public void handleIntent(Intent intent) {

        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title == null) {
            title = getString(R.string.title_landing);
        }
        mTitle.setText(title);

        mProgress.setVisibility(View.VISIBLE);
        mProgress.setIndeterminate(true);

        // Only these two actions start a search; any other action leaves the spinner running and
        // the list unchanged.
        String action = getIntent().getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            mTitle.setText(R.string.searching);
            mSearchDesc.setText("");
            mQuery = getIntent().getStringExtra(SearchManager.QUERY);
            if (mQuery != null) {
                search(mQuery);
            }
        }
        else if (Intent.ACTION_VIEW.equals(action)) {

            // pass query
            Uri uri = getIntent().getData();

            if (uri != null) {
                mQuery = uri.getQueryParameter(SearchManager.QUERY);
                if (mQuery != null) {
                    mTitle.setText(R.string.searching);
                    mSearchDesc.setText("");
                    search(mQuery);
                }
            }
        }

    }

    void search(final String key) {

        // The query is recorded for suggestions before the connectivity check, so it is kept even
        // when the search cannot run.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                "com.evdaro.w.installer.SuggestProvider", 1);
        suggestions.saveRecentQuery(key, null);

        if (sIgnoreNoMobileData || Util.isAnyPsiDataConnectionAvailable(getApplicationContext())) {
            // An empty adapter clears the previous results while the new search runs.
            mServicePackListAdapter = new ServicePackListAdapter(this, new ArrayList<Listable>(), null);
            ListView lv = (ListView) findViewById(R.id.list);
            lv.setAdapter(mServicePackListAdapter);

            // Example: searches 1 and 2 start quickly one after the other. If search 1 finishes
            // last, 1 != 2, so its results are discarded.
            final int searchId = ++mSearchId;
            Thread t = new Thread() {

                @Override
                public void run() {
                    final ArrayList<ServicePack> packs = PsiContentManager.searchPacks(key, 20);

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (!isFinishing() && searchId == mSearchId) {
                                mServicePacks = packs;
                                // A null result counts as failure and shows dialog 100. An empty
                                // list counts as success, with a toast and the not-found text.
                                if (mServicePacks != null) {
                                    mTitle.setText(R.string.search_result);

                                    if (mServicePacks.size() == 0) {
                                        Toast.makeText(SearchActivity.this, R.string.search_no_match, Toast.LENGTH_LONG)
                                                .show();
                                    }

                                    loadComplete();
                                }
                                else {
                                    showDialog(100);
                                }
                            }
                        }
                    });
                }
            };
            t.start();
        }
        else {
            // Posted so the dialog appears after the current callback returns, and only if the
            // activity is not finishing.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (!isFinishing()) {
                        showDialog(101);
                    }
                }
            });
        }
    }

    public void loadComplete() {
        if (mServicePacks.isEmpty()) {
            // The query is inserted into the found or not-found message, so a null mQuery would
            // appear in the text as written by String.format.
            mSearchDesc.setText(String.format(getString(R.string.search_notfound_msg), mQuery));
        }
        else {
            mSearchDesc.setText(String.format(getString(R.string.search_found_msg), mQuery));
        }

        ListView lv = (ListView) findViewById(R.id.list);
        ArrayList<Listable> objects = new ArrayList<Listable>();
        objects.addAll(mServicePacks);

        mServicePackListAdapter = new ServicePackListAdapter(this, objects, null);
        lv.setAdapter(mServicePackListAdapter);
        // A fresh adapter and listener are attached each time, replacing the placeholder adapter
        // set up in search.
        lv.setOnItemClickListener(new PackOnItemClickListener(SearchActivity.class));
        mProgress.setVisibility(View.GONE);
    }

    @Override
    protected void retryLastAction() {
        // Repeats the last query, including after the no-connection dialog.
        search(mQuery);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
