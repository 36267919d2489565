package com.evdaro.w.installer.delivery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.DeliveryState;
import com.evdaro.w.installer.PackInfo;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.psi.BaseActivity;
import com.evdaro.w.installer.psi.Listable;
import com.evdaro.w.installer.psi.PackOnItemClickListener;
import com.evdaro.w.installer.psi.PsiContentManager;
import com.evdaro.w.installer.psi.ServicePack;
import com.evdaro.w.installer.psi.ServicePackListAdapter;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.util.HttpUtil;
import com.evdaro.w.installer.util.UrlImageViewHelper;
import com.evdaro.w.installer.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpException;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SearchActivity extends BaseActivity {
	private static Logger log = Logger.getLogger(SearchActivity.class);
	
	/*----------------------------------------------------------------------------------------------
	| Retry management
	+---------------------------------------------------------------------------------------------*/
		private static final int MAX_RETRY_ATTEMPTS = 3;
	/**
	 * Static, so the count is shared by every instance of the activity; resetFields and
	 * createDeliveryHub set it back to 0. isRetryAllowed moves it 0, 1, 2, 3 and then back to 0,
	 * and mUpdateResults reads 1 after a failure as the first failure and 0 as retries used up.
	 */
	static int sRetryAttempts = 0;

	/*----------------------------------------------------------------------------------------------
	| Error handling
	+---------------------------------------------------------------------------------------------*/
		public static final int STATUS_ERROR_FUNCTIONALITY_NOT_COMPLETED = -8;
	
	/**
	 * Dialog ids handled by onCreateDialog; the other ids this class passes to showDialog (100,
	 * 103, 104 and 105) fall through to the superclass.
	 */
	private static final int DIALOG_SHOW_LOCAL_ERR_MSG = 1;
	private static final int DIALOG_GENERIC_ERROR = 2;
	private static final int DIALOG_RETRY_QUESTION = 3;
	private static final int DIALOG_AUTH_FAIL  = 4;
	private static final int DIALOG_AUTH_FAIL_MAX  = 5;
	private static final int DIALOG_HTTP_FAIL  = 6;
	
	/*----------------------------------------------------*/

	/** PackInfo for packs currently installed on device, keyed by PSI id or pack id.*/
	Map<String, PackInfo> mInstalledPacks = new HashMap<String, PackInfo>();
	/**
	 * Written by the keyword task with the result of Util.internetConnectionPresent; a true value
	 * is what lets the query be sent, and being static it is seen by every instance.
	 */
	public static boolean isNetError = false;
 
	
	
	/**
	 * Key of a boolean in the search APP_DATA bundle; when the key or the whole bundle is absent,
	 * the pack search fallback is on.
	 */
	public static final String EXTRA_SEARCHPSI = "SearchPSI"; 
	
	TextView mTitle, mSearchDesc;
	
    CatalogListAdapter mAdapter;
    ListView mListView;
	private TextView mFeedTitle;
    private TextView mDescription;
	private Bitmap mDefaultIcon;
    
    /**
     * Last query taken from the intent; retryLastAction and the result description in
     * searchLoadComplete reuse it.
     */
    String mQuery;
    
    /**
     * Created while the activity is constructed on the UI thread, so pack search results posted to
     * it run on that thread and may touch views.
     */
    Handler mSearchHandler = new Handler();
    ServicePackListAdapter mServicePackListAdapter = null;
    
    boolean mSearchPSI;
    ArrayList<ServicePack> mServicePacks = new ArrayList<ServicePack>();
    /**
     * Generation counter: each pack search takes the next value, and its result is dropped if a
     * later search has moved the counter on.
     */
    int mSearchId;
    
    public static final String EXTRA_TITLE = "title";
    
	/*----------------------------------------------------------------------------------------------
	| Protected internal members
	+---------------------------------------------------------------------------------------------*/
		private Object mSyncUpdateLock = new Object();
		private PackInfo mInstalledPack;
		/**
		 * Also bound to the UI thread; startProcessing posts mUpdateResults through it so the
		 * dialog choice runs where views can be changed.
		 */
		final Handler mHandler = new Handler();
		Button mBtnGo;
		/*----------------------------------------------------*/
		EditText mPwd;
		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views must be bound before handleSearchIntent, which writes to mTitle, mProgress and
		// mSearchDesc.
		initSearchView();
	
		handleSearchIntent();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent comes first so handleSearchIntent and later getIntent calls read the new
		// search rather than the starting one; the layout is rebuilt because a delivery hub or
		// catalog view may have replaced it.
		setIntent(intent);
		initSearchView();
		
		handleSearchIntent();
	}
	
	private void initSearchView() {
		// Every layout swap in this class reloads the view fields, since old references would
		// point at views no longer on screen.
		setContentView(R.layout.psi_pack_search);
		
		mTitle = (TextView) findViewById(R.id.title);
		mProgress = (ProgressBar)findViewById(R.id.progress);		

		mSearchDesc = (TextView)findViewById(R.id.search_desc);
		
		initSearchButton();
		
		// Clears delivery state left by an earlier search, so a new query starts from NEW_RECORD
		// with no request, catalog, credentials view or retry count.
		resetFields();
		
	}
	
	private void resetFields() {
		mDeliveryReq = null;
		mRequestID = null;
	    incomingUri = null;
		mCatalog = null;
		mStatus = DeliveryState.NEW_RECORD;
		mStatusExtra = "";
		sRetryAttempts = 0;
		sPinCleared = false;
		mBtnGo = null;
		mLocalErrorMsg = "";
		mPwd = null;
		mFeedTitle = null;
		mDescription = null;
		mDefaultIcon = null;
		mInstalledPack = null;
		// Nulling the list and adapter makes updateListView bind a fresh adapter to the list of
		// the next catalog layout shown.
		mListView = null;
		mAdapter = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // Rebuilt on every resume so the installed note in catalog rows reflects packs installed
        // or removed while the activity was hidden.
        mInstalledPack = PackInfo.getActivePackInfo(this);
		ArrayList<PackInfo> p = PackInfo.loadAllPackDetails(this);
		mInstalledPacks.clear();
		for(PackInfo pi: p) {
			// Keyed by psiId when it is non-null and non-empty, else by id; when two packs share a
			// key, the one later in the list wins.
			mInstalledPacks.put(pi.psiId != null && pi.psiId.length() != 0 ? pi.psiId : pi.id, pi);
		}
		
	}
	
	
	static final int REQUEST_SHOW_TERMS_AND_CONDITIONS = 226;
	
	public void handleSearchIntent() {

		String title = getIntent().getStringExtra(EXTRA_TITLE);
 		// Falls back to the landing title when the starting intent gave none.
 		if (title == null) title = getString(R.string.title_landing);
		mTitle.setText(title);
		
		// APP_DATA is the bundle handed to startSearch; without it the pack search fallback stays
		// enabled.
		mAppData = getIntent().getBundleExtra(SearchManager.APP_DATA);
		if (mAppData == null) {
			mSearchPSI = true;
		}else{
			mSearchPSI = mAppData.getBoolean(EXTRA_SEARCHPSI, true);
		}
		
		mProgress.setVisibility(View.VISIBLE);

		mProgress.setIndeterminate(true);

		final String action = getIntent().getAction();
		// A search intent carries the query as an extra, while a view intent carries it as a query
		// parameter of its data URI. With no query, no search runs and the progress bar, already
		// shown, keeps spinning.
		if (Intent.ACTION_SEARCH.equals(action)) {
			mTitle.setText(R.string.searching);
			mSearchDesc.setText("");
			mQuery = getIntent().getStringExtra(SearchManager.QUERY);
			if (mQuery != null) {
				search(mQuery);
			}
		} else if (Intent.ACTION_VIEW.equals(action)) {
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
	
	@Override
	public boolean onSearchRequested() {
		// Passing mAppData keeps the SearchPSI flag on the next search intent, where
		// handleSearchIntent reads it back.
		startSearch(null, true, mAppData, false);
		return true;
	}
	
	/*--------------------------------------------*/
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Returning false keeps the menu from showing, so its items (Wi-Fi settings, zone app,
		// customer care) are offered only while no data network is available.
		inflater.inflate(R.menu.non_sprint_user, menu);
		if (!Util.isAnyDataNetworkAvailable(this))
			return true;
		else
			return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rechecked before each display, so the menu appears or disappears as connectivity
		// changes.
		if (!Util.isAnyDataNetworkAvailable(this))
			return true;
		else
			return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			case R.id.wifi_settings:
				// Caught so a device that cannot open the settings screen logs an error instead of
				// crashing.
				try {
					i = new Intent(Settings.ACTION_WIFI_SETTINGS);
					startActivity(i);
				}
				catch (RuntimeException ignore)
				{
					log.e("Error opening Wi-Fi settings");
				}
				break;
				
			case R.id.sprint_zone:
				Util.launchZoneApp(SearchActivity.this);
				break;
			
			case R.id.customer_care:
				try {
					// Opens the dialer prefilled with the care number from resources; the call
					// itself is left to the user.
					i = new Intent(Intent.ACTION_DIAL, 
							Uri.parse("tel:" + String.format(getString(R.string.default_care_number))));
					startActivity(i);
				}
				catch (RuntimeException ignore)
				{
					log.e("Error opening Dialer");
				}
				break;
		}
		// Reports every item as handled, including ids the switch does not list.
		return true;
	}
	
	// PSI
	
	void search(String key){
		
		// Stores the query with the suggestion provider so it shows among recent suggestions; mode
		// 1 must match how that provider was set up.
		SearchRecentSuggestions sugg = new SearchRecentSuggestions(this, "com.evdaro.w.installer.SuggestProvider", 1);
		sugg.saveRecentQuery(key, null);
		
		// An empty adapter clears rows from a previous search while the keyword query runs.
		mServicePackListAdapter = new ServicePackListAdapter(this, new ArrayList<Listable>(), null);
		
	    final ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(mServicePackListAdapter);
		
		searchKeyword(key);
	}
	
	private void searchPSI(final String key){
		// Pre-increment gives each call a fresh id; for example the third search gets 3, and any
		// reply still carrying 2 is treated as superseded.
		final int searchId = ++mSearchId;
		Thread t = new Thread(){
			@Override
			public void run() {
				// Network work happens on this thread; the result is handed to the UI thread
				// through mSearchHandler.
				final ArrayList<ServicePack> packs = PsiContentManager.searchPacks(key, 20);
				
				mSearchHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// Drops the result if the activity is closing or a newer search has
						// started, so an older reply cannot overwrite newer rows.
						if (isFinishing() || searchId != mSearchId)
							return;
						mServicePacks = packs;
						
						// A null list is treated as a failed search and shown with dialog 100,
						// while an empty list is a successful search with no matches.
						if (mServicePacks != null){
							mTitle.setText(R.string.search_result);
							
							if (mServicePacks.size() == 0) {
								Toast.makeText(SearchActivity.this, R.string.search_no_match,
										Toast.LENGTH_LONG).show();
							}
							
							searchLoadComplete();
						}else{
							resetActionBar();
							showDialog(100);
						}
					}
				});
			}
		};
		t.start();
	}
	
	
	private void searchKeyword(final String searchValue) {
		// Checked before starting the task so an offline device gets dialog 103 at once.
		if (Util.isAnyDataNetworkAvailable(this)) {

			AsyncTask<Void, Void, String> skwd = new AsyncTask<Void, Void, String>() {
				// Set only when a request was actually sent; onPostExecute ignores the result
				// otherwise, because the offline branch has already shown dialog 104.
				private boolean queried = false;
				String jsonResponse = null;

				@Override
				protected String doInBackground(Void... params) {
					
					isNetError = Util.internetConnectionPresent(getApplicationContext());
					log.i("isNetError" + isNetError);
					if (isNetError) {
						// Builds the keyword URL from the resource template with the encoded
						// query, the MDN and the number 1; encoding keeps spaces and symbols in
						// the query from breaking the URL.
						String s = String.format(getString(R.string.delivery_url_keyword),
								Uri.encode(searchValue),
								Util.getMdn(),
								Integer.valueOf(1));
						try {
							// Any exception leaves jsonResponse null, which onPostExecute turns
							// into dialog 105.
							jsonResponse = HttpUtil.executeApiGet(s, null,false);
						} catch (Exception e) {
							log.w("Received an error searching for a Keyword",e);
						}
						log.v("Returning JSON: " + jsonResponse);
						queried = true;
					} else {
						// Dialogs must be shown on the UI thread, so this branch posts back
						// instead of touching views from doInBackground.
						runOnUiThread(new Runnable() {
							public void run() {
								if(isFinishing())
									return;
								resetActionBar();
								showDialog(104);
							}
						});

					}
					return jsonResponse;
				}

				// onPostExecute displays the results of the AsyncTask.
				@Override
				protected void onPostExecute(String jsonResponse) {
					if(queried) {
						super.onPostExecute(jsonResponse);
						if (isFinishing())
							return;
						if (jsonResponse == null) {
							resetActionBar();
							showDialog(105);
						} else {
							// The keyword reply decides the flow: an error message means no
							// delivery matched, so the pack search runs when allowed; no error
							// means the reply is a delivery request and the screen becomes the
							// delivery hub.
							mDeliveryReq = new DeliveryRequest(jsonResponse);
							if (mDeliveryReq.responseValid) {
								if (mDeliveryReq.errorMessage != null) {
									if (mSearchPSI){
										searchPSI(searchValue);
									}else{
										// With the fallback off, the list is rebuilt from
										// mServicePacks as it stands, which is empty unless an
										// earlier pack search filled it.
										searchLoadComplete();
										resetActionBar();
									}
								} else {
									// Order matters: createDeliveryHub swaps in the hub layout and
									// resets the retry count before handleDeliveryHub starts
									// processing against it.
									createDeliveryHub();
									handleDeliveryHub();
								}
							} else {
								resetActionBar();
								showDialog(105);
							}
						}
					}
				}
			};
			skwd.execute();

		} else {
			resetActionBar();
			showDialog(103);
		}
	}
	
	/**
	 * Stops the spinner and restores the plain search label after a failure or a finished search.
	 */
	private void resetActionBar(){
		mTitle.setText(R.string.search_label);
		mProgress.setVisibility(View.GONE);
		
	}
	
	/**
	 * Runs on the UI thread; the description names the query, and the list is rebuilt from a copy
	 * of mServicePacks typed as Listable, since the adapter takes Listable items.
	 */
	public void searchLoadComplete() {
		if (mServicePacks.isEmpty()){
			mSearchDesc.setText(String.format(getString(R.string.search_notfound_msg),
					mQuery));
		}else{
			mSearchDesc.setText(String.format(getString(R.string.search_found_msg),
				mQuery));
		}
		final ListView lv = (ListView) findViewById(R.id.list);
		ArrayList<Listable> a = new ArrayList<Listable>();
		a.addAll(mServicePacks);

		mServicePackListAdapter = new ServicePackListAdapter(this, a, null);
		lv.setAdapter(mServicePackListAdapter);

		lv.setOnItemClickListener(new PackOnItemClickListener(
				SearchActivity.class));
		
		mProgress.setVisibility(View.GONE);
	}
	
	@Override
	protected void retryLastAction() {
		// Retrying repeats the whole search from the keyword query onward.
		search(mQuery);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void initSearchButton(){
		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the system search box with mAppData so the SearchPSI flag carries into the
				// next query.
				startSearch(null, true, mAppData, false);
			}
		});
		
	}
	// delivery hub 
	
	protected void createDeliveryHub() {
		// A new hub starts its failure count from zero, so retries are counted per delivery.
		sRetryAttempts = 0;
		setContentView(R.layout.delivery_hub);
		mTitle = (TextView) findViewById(R.id.title);
		mProgress = (ProgressBar)findViewById(R.id.progress);		

		mSearchDesc = (TextView)findViewById(R.id.search_desc);

		mProgress.setVisibility(View.VISIBLE);
		mProgress.setIndeterminate(true);
		mTitle.setText(R.string.searching);
		 
		initSearchButton();
		
		// The show-password box switches this field between masked and plain single-line text; the
		// PIN form reuses the same field.
		mPwd = (EditText) findViewById(R.id.auth_password);
		CheckBox cb = (CheckBox) findViewById(R.id.show_password);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					mPwd.setTransformationMethod(new SingleLineTransformationMethod());
				}else{
					mPwd.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});
	}

	protected void handleDeliveryHub() {
		// The data URI is kept for processRequest, which uses it to fetch a request only when
		// mDeliveryReq is null.
		incomingUri = getIntent().getData();
		try {
			if( mDeliveryReq != null &&
					mDeliveryReq.deliveryID != null){
				mRequestID = mDeliveryReq.deliveryID;
				// Records NEW_RECORD against the request id first, so later status updates in
				// processing follow it.
				statusUpdate(DeliveryState.NEW_RECORD,null, false);
			}
		}catch (Exception e) {
			log.e("DeliveryHub Exception getParcelable "+e.toString());
		}
		// Processing runs even when recording failed, since the catch only logs.
		startProcessing();
	}
	
	private Uri incomingUri = null;
	private String mRequestID = null;
	private DeliveryRequest mDeliveryReq;
	private DeliveryState mStatus = DeliveryState.NEW_RECORD;
	String mStatusExtra = "";
	private boolean sPinCleared = false;
	String mLocalErrorMsg = "";
	
	// Runs on the UI thread after processing; shows the UI or dialog matching the resulting state
	final Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			// Acts only while the spinner is still showing and the activity is not closing; the
			// spinner is hidden here, so one run of processing is handled once.
			if (mProgress.getVisibility() != View.GONE && !isFinishing()) {
				mProgress.setVisibility(View.GONE);
				// Only failure states reach the dialogs. The code range check, grouped by &&
				// before ||, covers every state whose code lies from FAIL_UNAPPROVED_PACK_RSS to
				// FAIL_ERROR_FROM_DELIVERY_SERVER inclusive; any other state just hides the
				// spinner.
				if (mStatus.equals(DeliveryState.FAIL_INSUFFICIENT_MEMORY)
						|| mStatus.equals(DeliveryState.FAIL_LOSS_DATA)
						|| mStatus.equals(DeliveryState.FAIL_UNAUTHERIZED)
						|| mStatus.equals(DeliveryState.FAIL_DOWNLOAD)
						|| mStatus.equals(DeliveryState.FAIL_INSTALL)
						|| mStatus.getCode() >= DeliveryState.FAIL_UNAPPROVED_PACK_RSS.getCode()
						&& mStatus.getCode() <= DeliveryState.FAIL_ERROR_FROM_DELIVERY_SERVER.getCode()
						|| mStatus.equals(DeliveryState.FAIL_AUTH_PIN)
						|| mStatus.equals(DeliveryState.ERROR_UNKNOWN)) {
					// sRetryAttempts already includes the failure just counted by isRetryAllowed:
					// 1 is the first failure, so the form is shown; 0 means the counter wrapped
					// after the third retry, so retries are over; 2 or 3 show the auth-fail
					// notice. Example: a third failed login leaves the count at 3 and shows
					// DIALOG_AUTH_FAIL.
					if (mStatus.equals(DeliveryState.FAIL_AUTH) && sRetryAttempts <= MAX_RETRY_ATTEMPTS) {
						if (sRetryAttempts == 1) {
							setupAuthUI();
						} else if (sRetryAttempts == 0) {
							showDialog(DIALOG_AUTH_FAIL_MAX);
						} else {
							showDialog(DIALOG_AUTH_FAIL);
						}
					} else if (mStatus.equals(DeliveryState.FAIL_AUTH_PIN) && sRetryAttempts <= MAX_RETRY_ATTEMPTS) {
						if (sRetryAttempts == 1) {
							setupPinUI();
						} else if (sRetryAttempts == 0) {
							showDialog(DIALOG_AUTH_FAIL_MAX);
						} else {
							showDialog(DIALOG_AUTH_FAIL);
						}
					} else if (mStatus.equals(DeliveryState.FAIL_ERROR_FROM_DELIVERY_SERVER)) {
						// The server's own message is shown as it came in the request.
						mLocalErrorMsg = mDeliveryReq.errorMessage;
						showDialog(DIALOG_SHOW_LOCAL_ERR_MSG);
					} else if (mStatus.equals(DeliveryState.FAIL_UNAPPROVED_PACK_RSS)) {
						mLocalErrorMsg = getString(R.string.delivery_err_msg_unaproved_pack);
						showDialog(DIALOG_SHOW_LOCAL_ERR_MSG);
					} else if (mStatus.equals(DeliveryState.FAIL_CATALOG_SERVER_CONN_FAILED)) {
						showDialog(DIALOG_HTTP_FAIL);
					} else if (sRetryAttempts > 0 && sRetryAttempts <= MAX_RETRY_ATTEMPTS) {
						showDialog(DIALOG_RETRY_QUESTION);
					} else {
						showDialog(DIALOG_GENERIC_ERROR);
					}
				}
			}
		}
	};
	
	private void statusUpdate(
			DeliveryState statusIn,
			String extra,
			boolean closeTransaction)
	{
		// mStatus and mStatusExtra are read by mUpdateResults and the retry dialog, so they are
		// set even when no record exists yet.
		mStatus = statusIn;
		mStatusExtra = extra;
		
		// Without a request id there is no record to update, so only the in-memory state changes.
		if(mRequestID != null)
			DeliveryStatus.updateRecord(this, mRequestID, statusIn, extra, closeTransaction);
	}
		
	/*---------------------------------------------------*/

	// Start Processing of intent data
	private void startProcessing() {
		// Network and parsing run on this thread; mUpdateResults is posted only after
		// processRequest returns, so it sees the final mStatus.
		Thread processingThread = new Thread(new Runnable() {
			public void run() {
				processRequest();
				mHandler.post(mUpdateResults);
			}
		});
		processingThread.start();
	
	}
	
	private void processRequest() {
		if(mDeliveryReq != null)
		{
			// The PIN gate comes before any delivery type: a request with a PIN stays at
			// FAIL_AUTH_PIN until the PIN form sets sPinCleared. The transaction is closed only
			// once retries are used up.
			if( mDeliveryReq.authenticationCredentialsPin != null &&
					!sPinCleared)
			{
				boolean fRetryEnable = isRetryAllowed();
				if(fRetryEnable)
					statusUpdate(DeliveryState.FAIL_AUTH_PIN,"", false);
				else
					statusUpdate(DeliveryState.FAIL_AUTH_PIN, null,true);
			}
			else if(mDeliveryReq.deliveryType == DeliveryRequest.DELIVERY_TYPE_CATALOG_RSS){
				processRequestRSS();
			}
			else if(mDeliveryReq.deliveryType == DeliveryRequest.DELIVERY_TYPE_PACK_URL){
				processPackDownload();
			}
			else if(mDeliveryReq.deliveryType == DeliveryRequest.DELIVERY_TYPE_CATALOG_JSON){
				processRequestJSON();
			}
			else if(mDeliveryReq.deliveryType == DeliveryRequest.DELIVERY_TYPE_MANUAL){
				// Manual and maintenance deliveries are recorded as not completed and their
				// transaction closed.
				statusUpdate(	DeliveryState.ERROR_FUNCTIONALITY_NOT_COMPLETED,
								"Manual delivery not completed",
								true);
			}
			else if(mDeliveryReq.deliveryType == DeliveryRequest.DELIVERY_TYPE_MAINTENANCE){
				statusUpdate(	DeliveryState.ERROR_FUNCTIONALITY_NOT_COMPLETED,
								"Maintenance delivery not compelted",
								true);
					
			}
		} 
		else if( incomingUri != null){
			// With no parsed request, the delivery code in the data URI is sent to the server,
			// which returns a request and calls back into processRequest.
			processRequestDeliveryCode();
		}
		else {
			log.w("DeliveryHub.processRequest STARTED WITHOUT ANY INPUTS, HOW DID THIS HAPPEN?");
			// With neither a request nor a URI there is nothing to process, so the screen closes.
			finish();
		}
	}
	
	private void processPackDownload() {
		// handsFree 0 means the user must accept the pack terms first; any other value downloads
		// right away.
		if(mDeliveryReq.handsFree == 0){
			showTandC();
		}else{
			downloadDeliveryRequestPack();
		}
	}
	
	private void downloadDeliveryRequestPack(){
		Intent iDwnSrv = new Intent("com.evdaro.action.DOWNLOAD_FROM_DELIVERY_REQUEST");
		iDwnSrv.setClass(this, DownloadService.class);
		// DownloadService receives the whole request as an extra and does the download, so the
		// activity finishes right after starting it.
		iDwnSrv.putExtra(DeliveryRequest.class.getName(), mDeliveryReq);
	
		startService(iDwnSrv);
		finish();
	}
	
	private void showTandC() {
    	// The answer returns to onActivityResult under REQUEST_SHOW_TERMS_AND_CONDITIONS.
    	Intent i = new Intent(this,TermsAndConditions.class);
    	i.putExtra("terms", mDeliveryReq.packTerm);
    	startActivityForResult(i, REQUEST_SHOW_TERMS_AND_CONDITIONS);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, including pressing back, counts as declining: the
		// record is closed as CANCEL_TC with the pack name and the screen closes.
		if(RESULT_OK == resultCode) {
			switch (requestCode) {
			case REQUEST_SHOW_TERMS_AND_CONDITIONS:
				downloadDeliveryRequestPack();
				break;
			}
		} else {
			switch (requestCode) {
			case REQUEST_SHOW_TERMS_AND_CONDITIONS:
				DeliveryStatus.updateRecord(this, mDeliveryReq.deliveryID,
						DeliveryState.CANCEL_TC, mDeliveryReq.packName, null,
						null, null, null, true);
				finish();
				break;
			}
		}
	}
	
	
	private Catalog mCatalog;
	private void processRequestRSS() {
	    final String NS = "http://developer.evdaro.com/dtds/sop-1.0.dtd";

	    log.d("Entered processRequestRSS()");
		// A missing URL is recorded as ERROR_UNKNOWN and closes the transaction.
		if(mDeliveryReq.url != null)
		{
			log.v("Have a URL: " + mDeliveryReq.url);
			if(Util.isAnyDataNetworkAvailable(this))
			{
				InputStream stream = null;
			   try{
				   // Sends the credentials held in the request, which the login form fills before
				   // a retry; a rejected login surfaces as AuthenticationException below.
				   stream = HttpUtil.openUrlWithAuthReponse(
						   mDeliveryReq.url,true,false,true,
						   mDeliveryReq.authenticationCredentialsUser,
						   mDeliveryReq.authenticationCredentialsPassword);
				   
                	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                	// Namespace awareness is needed to read the NS-qualified id, icon and version
                	// elements.
                	factory.setNamespaceAware(true);
                	// do not resolve external entities of the downloaded feed
                	try {
                		// If the parser rejects these features, parsing still proceeds, with a
                		// warning logged.
                		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                	} catch (ParserConfigurationException unsupported) {
                		log.w("XML parser does not support disabling external entities");
                	}
                	DocumentBuilder builder;
                	builder = factory.newDocumentBuilder();
                	Document document = builder.parse(stream);
                	
                	Element channel;
                	NodeList nodes = document.getElementsByTagName("channel");

                	// Only the first channel is read; a document without one is recorded as a
                	// parse failure.
                	if (nodes.getLength() != 0) {
                		channel = (Element) nodes.item(0);
                		mCatalog = new Catalog();
                		mCatalog.title = Util.getChildElementValue(channel, null, "title");
                		mCatalog.description = Util.getChildElementValue(channel, null, "description");
                		
                    	nodes = channel.getElementsByTagName("item");

                    	mCatalog.cards.clear();
                    	for (int i = 0; i < nodes.getLength(); i++) {
                    		CatalogCard card = new CatalogCard();
                    		
                    		Element item = (Element)nodes.item(i);
                    		
                    		// The id comes from the namespaced id element, falling back to the RSS
                    		// guid.
                    		card.id = Util.getChildElementValue(item, NS, "id");
                    		if (card.id == null)	card.id = Util.getChildElementValue(item, null, "guid");
                    		
                    		// One unapproved id rejects the whole catalog: the state records that
                    		// id and processing stops, so no viewer is shown.
                    		if( !mDeliveryReq.isApprovedID(card.id)){
                    			statusUpdate(DeliveryState.FAIL_UNAPPROVED_PACK_RSS,card.id,true);
                    			return;
                    		}
                    		card.title = Util.getChildElementValue(item, null, "title");
                    		card.date = Util.getChildElementValue(item, null, "pubDate");
                    		card.description = Util.getChildElementValue(item, null, "description");
                    		card.iconUrl = Util.getChildElementAttrs(item, NS, "icon", "url");
                    		card.link = Util.getChildElementValue(item, null, "link");
                    		card.version = Util.getChildElementAttrs(item, NS, "version", "name");
                    		
                    		try{
                        		// A missing or non-numeric code makes parseInt throw
                        		// NumberFormatException, which it also throws for null, leaving
                        		// versionCode unchanged.
                        		card.versionCode = Integer.parseInt(Util.getChildElementAttrs(item, NS, "version", "code"));
                    		} catch (NumberFormatException ne) {
                    			log.w("version code is not a number");
                    		}

                    		card.terms = Util.getChildElementValue(item, null, "terms");
                            mCatalog.cards.add(card);
                    	}
                    	// done successfully
                    	runOnUiThread(createCatalogViewer);
                    } else {
                    	log.e("Expected rss 2.0 'channel' tag");
            			statusUpdate(DeliveryState.FAIL_CATALOG_PARSE,"Expected rss 2.0 channel tag", true);
                	}                	
			   }catch (AuthenticationException ae) {
				   log.e("AuthenticationException in processRequestRSS",ae);
				   // Login failures count toward retries; while retries remain the transaction
				   // stays open so the form can send new credentials.
				   boolean fRetryEnable = isRetryAllowed();
					if(fRetryEnable)
						statusUpdate(DeliveryState.FAIL_AUTH,null, false);
					else
						statusUpdate(DeliveryState.FAIL_AUTH,null, true);
							   
			   }catch (HttpException he) {
					// Connection failures count toward retries too; mUpdateResults shows
					// DIALOG_HTTP_FAIL for this state.
					if(isRetryAllowed())
						statusUpdate(DeliveryState.FAIL_CATALOG_SERVER_CONN_FAILED,he.toString(),false);
					else
						statusUpdate(DeliveryState.FAIL_CATALOG_SERVER_CONN_FAILED,he.toString(),true);
				   
				   log.e("HttpException in processRequestRSS",he);
				   
               } catch (ParserConfigurationException pce) {
         			statusUpdate(DeliveryState.FAIL_CATALOG_PARSE,pce.toString(), true);
   				   log.e("ParserConfigurationException in processRequestRSS",pce);

               } catch (SAXException saxe) {
         			statusUpdate(DeliveryState.FAIL_CATALOG_PARSE,saxe.toString(), true);
   				   log.e("SAXException in processRequestRSS",saxe);

               } catch (IOException ioe) {
         			statusUpdate(DeliveryState.FAIL_CATALOG_PARSE,ioe.toString(), true);
   				   log.e("IOException in processRequestRSS",ioe);
               } catch (Exception e) {
            		// Anything else is recorded as FAIL_ERROR_FROM_DELIVERY_SERVER, whose dialog
            		// shows mDeliveryReq.errorMessage rather than this exception text.
            		statusUpdate(DeliveryState.FAIL_ERROR_FROM_DELIVERY_SERVER,e.toString(), true);
				   log.e("Exception in processRequestRSS",e);
               } finally {
            		// Closed in every outcome, including the early return for an unapproved id.
            		if (stream != null) {
            			try {
            				stream.close();
            			} catch (IOException ignore) {
            			}
            		}
               }
			}
			else // not connected to network
			{
				// Being offline counts as a retryable failure while retries remain.
				boolean fRetryEnable = isRetryAllowed();
				if(fRetryEnable)
					statusUpdate(DeliveryState.FAIL_NETWORK_UNAVAILALBLE,null, false);
				else
					statusUpdate(DeliveryState.FAIL_NETWORK_UNAVAILALBLE,null, true);
			}
		}
		else // no URL found
		{
			statusUpdate(DeliveryState.ERROR_UNKNOWN,"RSS url not found", true);
		}
	}
	
	Runnable createCatalogViewer = new Runnable() {
				
		@Override
		public void run() {

			// Runs on the UI thread through runOnUiThread; the layout swap means mTitle and
			// mProgress are reloaded, and the default icon is decoded once for all rows.
			setContentView(R.layout.delivery_catalog_viewer);
			mTitle = (TextView)findViewById(R.id.title);
			mTitle.setText(R.string.search_result);
			
			mFeedTitle = (TextView)findViewById(R.id.feed_title);
			mDescription = (TextView)findViewById(R.id.description);
			mDefaultIcon = BitmapFactory.decodeResource(
			getResources(), R.drawable.ic_default);
			mProgress = (ProgressBar)findViewById(R.id.progress);
			
			initSearchButton();
			
			handleCatalogViewer();
		}
	};
	
	private void processRequestJSON() {
		//TODO JSON processing 
	}
	
	// Json activated by delivery code passed as query parameter
	private void processRequestDeliveryCode() {
		if ( incomingUri != null){
			// The whole query string of the URI is used as the request id; for example a URI
			// ending in ?abc123 yields abc123.
			mRequestID = incomingUri.getQuery();
			if(mRequestID != null){
				statusUpdate(DeliveryState.NEW_RECORD,null, false);
				if(Util.isAnyDataNetworkAvailable(this)){
					String jsonResponse = null;
					try {
						String url = getString(R.string.delivery_url_wsed);
	
						JSONObject json = new JSONObject();
						// The body is a JSON object with the MDN under m and the request id under
						// r, posted with the content type from resources.
						json.put("m", Util.getMdn());
						json.put("r", mRequestID);
											
						jsonResponse = HttpUtil.executeHttpPostWithHeaders(url, 
								json.toString(), 
								getString(R.string.delivery_url_wsed_content_type),
								true, false, true);
					} catch (Exception e) {
						log.e("Error in processRequestDeliveryCode",e);
						statusUpdate(DeliveryState.FAIL_DELIVERY_SERVER_CONN_FAILED,e.toString(), true);
					}
					if(jsonResponse == null){
						statusUpdate(DeliveryState.FAIL_DELIVERY_SERVER_CONN_FAILED,null, true);
					} else {
						// A valid reply without an error message is handled like any other request
						// by calling processRequest again, now that mDeliveryReq is set; an
						// invalid reply leaves the state at NEW_RECORD.
						mDeliveryReq = new DeliveryRequest(jsonResponse);
						if(mDeliveryReq.responseValid){
							if(mDeliveryReq.errorMessage != null){
								statusUpdate(DeliveryState.FAIL_ERROR_FROM_DELIVERY_SERVER,mDeliveryReq.errorMessage, true);
							}
							else{
								processRequest();
							}
						}
					}
					
				}
				else
				{
					boolean fRetryEnable = isRetryAllowed();
					if(fRetryEnable)
						statusUpdate(DeliveryState.FAIL_NETWORK_UNAVAILALBLE,null, false);
					else
						statusUpdate(DeliveryState.FAIL_NETWORK_UNAVAILALBLE,null, true);
				}
			}
			else // Request ID not found
			{
				statusUpdate(DeliveryState.ERROR_UNKNOWN,"no deliveryID found", true);
			}
			
		}
		else // no incoming URI
		{
			statusUpdate(DeliveryState.ERROR_UNKNOWN,"incomingURI null", true);
		}
	}
	
	
	// User interface
 
    /*--------------------------------------------------*/
	/*--------------------------------------------------*/
	/*--------------------------------------------------*/
	

	private void setupAuthUI(){
		// Instructions and field hints from the request replace the layout defaults only when the
		// request supplies them.
		if (mDeliveryReq.hasAuthenticationHelp())
		{
    		if (mDeliveryReq.hasAuthenticationInstructions())
    		{
    			setTextViewText(R.id.auth_instructions,mDeliveryReq.authenticationInstructions);
    		}
    		if (mDeliveryReq.hasAuthenticationLabelUser())
    		{
    			setTextHint(R.id.auth_username,mDeliveryReq.authenticationLabelUser);
    		}    		
    		if (mDeliveryReq.hasAuthenticationLabelPassword())
    		{
    			setTextHint(R.id.auth_password,mDeliveryReq.authenticationLabelPassword);
    		}
    	}
		// Reveals the login widgets; ids missing from the current layout are skipped by
		// setViewVisible.
		setViewVisible(R.id.auth_title);
		setViewVisible(R.id.auth_instructions);
		setViewVisible(R.id.auth_username);
		setViewVisible(R.id.auth_password);
		setViewVisible(R.id.show_password);
		setViewVisible(R.id.button_bar);
		
		mBtnGo = (Button)findViewById(R.id.auth_go);
		mBtnGo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText usernameField = (EditText)findViewById(R.id.auth_username);
				// Trimmed credentials are written into the request, where processRequestRSS reads
				// them when processing runs again.
				mDeliveryReq.authenticationCredentialsUser = usernameField.getText().toString().trim();
				
				EditText passwordField = (EditText)findViewById(R.id.auth_password);
				mDeliveryReq.authenticationCredentialsPassword = passwordField.getText().toString().trim();
				
				startProcessing();
			}
		});
	}
	/**
	 * Same form as the login, but with the username hidden and a default hint of PIN: when the
	 * request gives no label.
	 */
	private void setupPinUI(){
		if (mDeliveryReq.hasAuthenticationInstructions())
		{
			setTextViewText(R.id.auth_instructions,mDeliveryReq.authenticationInstructions);
		}
		if (mDeliveryReq.hasAuthenticationLabelPassword()){
			setTextHint(R.id.auth_password,mDeliveryReq.authenticationLabelPassword);
		}else{
			setTextHint(R.id.auth_password,"PIN:");
		}		
		
		setViewVisible(R.id.auth_title);
		setViewVisible(R.id.auth_instructions);
		findViewById(R.id.auth_username).setVisibility(View.GONE);
		setViewVisible(R.id.auth_password);
		setViewVisible(R.id.show_password);
		setViewVisible(R.id.auth_go);
		
		mBtnGo = (Button)findViewById(R.id.auth_go);
		mBtnGo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText pinField = (EditText)findViewById(R.id.auth_password);
				// A matching PIN opens the gate in processRequest; a wrong one reruns processing
				// still gated, which counts another failed attempt.
				if(mDeliveryReq.authenticationCredentialsPin.compareTo(
						pinField.getText().toString().trim()) == 0 ){
					sPinCleared = true;
				}
				
				startProcessing();
			}
		});
	}
	/**
	 * These helpers skip ids missing from the current layout instead of throwing.
	 */
	private void setTextViewText(int id,String valIn){
		TextView v = (TextView)findViewById(id);
		if (v != null) v.setText(valIn);
	}
	private void setTextHint(int id,String valIn){
		TextView v = (TextView)findViewById(id);
		if (v != null) v.setHint(valIn);	
	}
	private void setViewVisible(int id){
		View v = findViewById(id);
		if (v != null) v.setVisibility(View.VISIBLE);	
	}

	@Override
	protected Dialog onCreateDialog(int id){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must pick a button; the default OK button closes the
		// activity.
		builder.setCancelable(false);
		builder.setTitle(R.string.error);
		builder.setNegativeButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		
		switch(id){
		case DIALOG_SHOW_LOCAL_ERR_MSG:
			builder.setMessage(mLocalErrorMsg);
			break;
		case DIALOG_GENERIC_ERROR:
			builder.setMessage(getString(R.string.delivery_generic_error_message));
			break;
		case DIALOG_RETRY_QUESTION:
			builder.setMessage(getString(R.string.delivery_generic_error_message));
			
			builder.setPositiveButton(R.string.retry,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Retry reruns onNewIntent with the current intent, which rebuilds the search
					// screen and repeats the search; resetFields sets the retry count back to 0 on
					// the way.
					onNewIntent(getIntent());
				}
			});
			builder.setNegativeButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Declining a retry closes the transaction with the last recorded status
					// before leaving.
					statusUpdate(mStatus,mStatusExtra,true);
					finish();
				}
			});			
			AlertDialog alert = builder.create();
			break;
		case DIALOG_AUTH_FAIL:
			builder.setMessage(getString(R.string.delivery_auth_fail_msg));
			// Replaces the closing OK with one that only dismisses, so the form stays on screen
			// for another attempt.
			builder.setNegativeButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			break;
		case DIALOG_AUTH_FAIL_MAX:
			builder.setMessage(getString(R.string.delivery_auth_fail_max_msg));
			break;
		case DIALOG_HTTP_FAIL:
			builder.setMessage(getString(R.string.delivery_http_fail));
			// Likewise only dismisses, leaving the hub screen open.
			builder.setNegativeButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			break;
		default:
			// Ids not listed here, such as 100 and 103 to 105, are left to the superclass.
			return super.onCreateDialog(id);
		}
		return builder.create();
	}
	
	/**
	 * Counts one failure and says whether another try is allowed. Example with the maximum of 3:
	 * starting from 0, calls return true, true, true (count 1, 2, 3), then false with the count
	 * reset to 0, so the fourth failure closes the transaction.
	 */
	private boolean isRetryAllowed(){
		boolean fRetryEnable = false;
		if(sRetryAttempts < MAX_RETRY_ATTEMPTS){
			sRetryAttempts++;
			fRetryEnable = true;
		} else {
			sRetryAttempts = 0;
		}
		return fRetryEnable;
	}
	
	/*--------------------------------------------------*/
	Bundle mAppData;
	
	private void handleCatalogViewer() {
		if(mDeliveryReq != null){
			// Records that the user reached the catalog view when the catalog came from a delivery
			// request.
			statusUpdate(DeliveryState.REACHED_CATALOG_VIEW,null, false);
		}
		loadCatalogContent();
	}
	
	/**
	 * Shows the loaded Catalog's title, description and cards.
	 */
	private void loadCatalogContent() {
		// The spinner is hidden only when a catalog exists; with none it keeps spinning.
		mProgress.setVisibility(View.VISIBLE);
		// Holds mSyncUpdateLock while the views are filled from mCatalog, so other code taking the
		// same lock waits.
		synchronized(mSyncUpdateLock)
		{
			if(mCatalog != null)
			{
				mFeedTitle.setText(mCatalog.title);
				mDescription.setText(mCatalog.description);
				updateListView();
				mProgress.setVisibility(View.INVISIBLE);
			}
		}
	}
		
	/**
	 * Update the ListView (creating it if necessary) with the current Catalog.
	 */
	private void updateListView() {
		// The adapter is bound once per list view; later calls only refresh rows, since the
		// adapter reads mCatalog directly.
		if (mListView == null) {
			mListView = (ListView)findViewById(R.id.list);
			mAdapter = new CatalogListAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(mClickListener);			
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * List Adapter showing the catalog cards.
	 */
	class CatalogListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mCatalog.cards == null ? 0 : mCatalog.cards.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as given, so every field below is set again for each
			// position, including the note's visibility.
			if (convertView == null) {
				convertView = LayoutInflater.from(SearchActivity.this).inflate(R.layout.landing_item, null);
			}

			ImageView mIcon = (ImageView) convertView.findViewById(R.id.icon);
			TextView mTitle = (TextView) convertView.findViewById(R.id.title);
			TextView mSecondTitle = (TextView) convertView.findViewById(R.id.secondary_title);
			TextView mNote = (TextView) convertView.findViewById(R.id.note);

			CatalogCard cc = mCatalog.cards.get(position);
			mTitle.setText(cc.title);
			mSecondTitle.setText(cc.version);
			String note = "";
			if (cc.id != null) {
				PackInfo matchedPack;
				// The active pack is checked first by its id; otherwise the card id is looked up
				// in the map built in onResume, whose keys are psiId or id. A card with no id
				// never gets the note.
				if (mInstalledPack != null && cc.id.equals(mInstalledPack.id))
					matchedPack = mInstalledPack;
				else
					matchedPack = mInstalledPacks.get(cc.id);
				
				if (matchedPack != null)
					note = convertView.getContext().getString(R.string.installed_pack);
			}
				
			mNote.setText(note);
			if (note.length() > 0)
				mNote.setVisibility(View.VISIBLE);
			else
				mNote.setVisibility(View.GONE);
			
			// Passes the icon URL together with the default bitmap decoded in createCatalogViewer.
			UrlImageViewHelper.setUrlDrawable(mIcon, cc.iconUrl, mDefaultIcon);
			return convertView;
		}
	}

	AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// The position indexes mCatalog.cards directly, as getView does; the viewer gets the
			// card and the delivery request so it can act on the pack.
			CatalogCard card = mCatalog.cards.get(position);

			Intent i = new Intent(getApplicationContext(),CatalogCardViewer.class);
			i.putExtra(CatalogCard.class.getName(), (Parcelable) card);
			i.putExtra(DeliveryRequest.class.getName(), mDeliveryReq);
			startActivity(i);
		}
	};
	

}
