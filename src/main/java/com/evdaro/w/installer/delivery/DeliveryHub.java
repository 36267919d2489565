/*
 * Receives a delivery request, either as a parcelled DeliveryRequest extra or as a URI whose query
 * string is a request ID, and carries it out on a background thread. The request first passes a
 * PIN gate, then is routed by its type: an RSS catalog is fetched and parsed and handed to a
 * viewer, or a pack download is handed to DownloadService after optional terms, or the request
 * itself is first fetched from a delivery server. Each step reports its outcome through
 * statusUpdate, which sets mStatus and mStatusExtra and writes a DeliveryStatus record once a
 * request ID is known. When the thread ends, mUpdateResults runs on the UI thread and uses mStatus
 * and the static retry counter to choose the credential or PIN form or a dialog. The Go button and
 * the retry dialog start processing again.
 */
package com.evdaro.w.installer.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.DeliveryState;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.service.DownloadService;
import com.evdaro.w.installer.util.HttpUtil;
import com.evdaro.w.installer.util.Util;

import java.io.IOException;
import java.io.InputStream;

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

/**
 * DeliveryHub is the gateway and main controller for incoming
 * delivery requests.
 *
 */
public class DeliveryHub extends Activity {

    /* ======================================================================
     * Constants and private members
     * ======================================================================
     */
    /** Dialog ids */
    private final static int DIALOG_SHOW_LOCAL_ERR_MSG = 1;
    /**
     * Dialog ids passed to showDialog by mUpdateResults and built in onCreateDialog.
     */
    private final static int DIALOG_GENERIC_ERROR        = 2;
    private final static int DIALOG_RETRY_QUESTION       = 3;
    private final static int DIALOG_AUTH_FAIL            = 4;
    private final static int DIALOG_AUTH_FAIL_MAX        = 5;
    /** Maximum number of retry attempts */
    private final static int MAX_RETRY_ATTEMPTS          = 3;
    /**
     * Static, so it is shared by every instance of this activity. It is reset in onCreate, stepped
     * by isRetryAllowed within 0..3, and read by mUpdateResults to choose between the form, the
     * retry dialog and the final failure dialog.
     */
    static int sRetryAttempts = 0;
    public static final int STATUS_ERROR_FUNCTIONALITY_NOT_COMPLETED = -8;
    /** Request code for the terms and conditions screen */
    static final int REQUEST_SHOW_TERMS_AND_CONDITIONS = 226;
    
    
    
    private Logger log = Logger.getLogger(DeliveryHub.class);
    /**
     * Set from the parcelled deliveryID or from the URI query. statusUpdate writes records only
     * while this is non-null.
     */
    private String mRequestID = null;
    private Uri incomingUri = null;
    /** Handler for background threads */
    final Handler mHandler = new Handler();
    /** progress bar for threaded work */
    private ProgressDialog	sProgress = null;
    /** Catalog parsed from the RSS feed */
    private Catalog mCatalog;
    /** Simple container for request data pushed to delivery hub */
    private DeliveryRequest mDeliveryReq;    
    /**
     * NEW_RECORD doubles as the success state, so mUpdateResults only dismisses the progress
     * dialog when processing leaves it unchanged.
     */
    private DeliveryState mStatus = DeliveryState.NEW_RECORD;
    /**
     * Becomes true only when the typed PIN matches. It is never reset, so a later intent handled
     * by the same instance skips the PIN gate.
     */
    private boolean sPinCleared = false;
    /**
     * Extra text from the latest statusUpdate. It is reused when a failure record is closed later,
     * from the retry dialog or after a failed server call.
     */
    String mStatusExtra = "";
    String mLocalErrorMsg = "";
    /** Views */
    EditText mPwd;   
    Button mBtnGo;
    
    /* ======================================================================
     * Activity override methods
     * ======================================================================
     */     
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on creation and not in onNewIntent, so a reused instance keeps the count from
        // its earlier attempts.
        sRetryAttempts = 0;
        setContentView(R.layout.delivery_hub);
        // set Toggle button
        mPwd = (EditText) findViewById(R.id.auth_password);
        final CheckBox cb = (CheckBox) findViewById(R.id.show_password); 
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Swapping the input type between the visible-password and password variations
                // shows or masks the same text without clearing it.
                if(isChecked){ mPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); } // visible password text
                else{
                    mPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // hidden password text
                } 
            }
        });
        handleNewIntent(getIntent());       
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // A running instance reruns the whole handling with the new intent. Fields from the
        // earlier request stay in place until they are overwritten.
        handleNewIntent(intent);
    }
    
    /**
     * This could be a newly started DeliveryHub or a previously running one with a new intent.
     */
    protected void handleNewIntent(Intent intent) {    
    	incomingUri = intent.getData();  // may be null    	  
    	// Note ERR: Will cause an exception if 'extras' not found in the supplied intent!
    	try {
	         // getExtras() returns null when the intent has no extras, and the resulting exception
	         // is caught below. In that case mDeliveryReq keeps whatever value it already had.
	         mDeliveryReq = (DeliveryRequest) intent.getExtras().getParcelable(DeliveryRequest.class.getName());
	         if (mDeliveryReq != null  &&  mDeliveryReq.deliveryID != null) { 
	           mRequestID = mDeliveryReq.deliveryID;
	           // A NEW_RECORD is written only when the request carries an ID, because statusUpdate
	           // needs mRequestID to write anything.
	           statusUpdate(DeliveryState.NEW_RECORD, null, false);
        	}
    	}
        catch(Exception e) {
            log.e("DeliveryHub Exception getParcelable " + e.toString());
        }
        // Runs even when no request was extracted. processRequest then falls back to incomingUri,
        // or finishes when neither input exists.
        startProcessing();
    }
    
    /* ======================================================================
     * Other methods
     * ======================================================================
     */    
	private void statusUpdate(DeliveryState statusIn, String extra, boolean closeTransaction){
    	// mStatus is always updated, even with no request ID, so that mUpdateResults can still
    	// react to the outcome.
    	mStatus = statusIn;
    	mStatusExtra = extra;
    	if(mRequestID != null) {
    		// Retry paths pass false and final outcomes pass true. The flag goes through unchanged
    		// with the status and its extra.
    		DeliveryStatus.updateRecord(this,  mRequestID, statusIn, extra, closeTransaction);	
    	}
    }
    /** Creates heavy-lifting thread, starting it also. Posts to result handler on finish. */
    private void startProcessing(){
    	// Each call starts a separate thread that runs all of the processing off the UI thread.
    	Thread thread = new Thread (new Runnable(){
			@Override
			public void run() {
	   	        // showProgress posts to the main queue before mHandler.post does. Both runnables
	   	        // land on the same looper in that order, so sProgress is assigned before
	   	        // mUpdateResults reads it.
	   	        showProgress();			
				processRequest();
				// mHandler was built while the activity was being constructed on the main thread,
				// so mUpdateResults runs there. It runs after every path, including those that
				// have already called finish().
				mHandler.post(mUpdateResults);
			}
    	});
    	thread.start();
    }
    /** Process request either at startup or after user interaction */
    private void processRequest(){
        // Order of precedence: a parcelled request first, then a delivery-code URI, and otherwise
        // the activity ends.
        if(mDeliveryReq != null){
        	// While the request carries a PIN that has not been matched, no delivery work runs.
        	// Each pass only records FAIL_AUTH_PIN and uses up one retry.
        	if(mDeliveryReq.authenticationCredentialsPin !=null && sPinCleared == false){
        		// PIN has to be entered first
        		if(isRetryAllowed()){
        			statusUpdate(DeliveryState.FAIL_AUTH_PIN, "", false);
        		}else{
        			statusUpdate(DeliveryState.FAIL_AUTH_PIN, null, true);
        		}
        	}else{
        		// Dispatches on deliveryType. A type that matches none of these branches leaves
        		// mStatus as it was, which mUpdateResults treats as success.
        		if(mDeliveryReq.deliveryType == DeliveryRequest.DELIVERY_TYPE_CATALOG_RSS){ // RSS
        			processRequestRSS();
        		}else if(mDeliveryReq.deliveryType == DeliveryRequest.DELIVERY_TYPE_PACK_URL){ // download
        			processPackDownload();
        		}else if(mDeliveryReq.deliveryType == DeliveryRequest.DELIVERY_TYPE_CATALOG_JSON){ // JSON
        			processRequestJSON();
        		}else if(mDeliveryReq.deliveryType == DeliveryRequest.DELIVERY_TYPE_MANUAL){ // manual
        			// Manual and maintenance types end at once, as closed records.
        			statusUpdate(DeliveryState.ERROR_FUNCTIONALITY_NOT_COMPLETED, "Manual delivery not completed", true);
        		}else if(mDeliveryReq.deliveryType == DeliveryRequest.DELIVERY_TYPE_MAINTENANCE){ // maintenance
        			statusUpdate(DeliveryState.ERROR_FUNCTIONALITY_NOT_COMPLETED, "Maintenance delivery not compelted", true);
        		}
        	}        
        }else if(incomingUri != null){
        	processRequestDeliveryCode();
        }else{
            log.w("DeliveryHub.processRequest STARTED WITHOUT ANY INPUTS, HOW DID THIS HAPPEN?");
            finish();
        }
    }
    
    /**
     *  Decides whether terms and conditions have to be shown before the pack download.
     */
    private void processPackDownload(){
    	// open the pack downloader
    	if(mDeliveryReq.handsFree == 0){
        	//open the Terms and Conditions       
            showTandC();

    	}else{    		
            downloadDeliveryRequestPack();    		
    	}

    }
    /** Starts pack download service */
    private void downloadDeliveryRequestPack() {
        // Pass incoming deliveryData to DownloadService
        Intent iDwnSrv = new Intent("com.evdaro.action.DOWNLOAD_FROM_DELIVERY_REQUEST");
        // The explicit class picks the service, so the action string only labels the intent. The
        // whole request is passed as a parcelable, and the hub closes while the service downloads.
        iDwnSrv.setClass(this, DownloadService.class);
        iDwnSrv.putExtra(DeliveryRequest.class.getName(), mDeliveryReq);
        startService(iDwnSrv);             
        finish();
    }
    
    /* ======================================================================
     * Terms and Conditions Methods
     * ======================================================================
     */  
    private void showTandC() {
		Intent i = new Intent(this, TermsAndConditions.class);
		// The terms text goes under the "terms" key. The user's answer comes back through
		// onActivityResult.
		i.putExtra("terms", mDeliveryReq.packTerm);
		startActivityForResult(i, REQUEST_SHOW_TERMS_AND_CONDITIONS);
	}    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including the back key, is handled as a refusal of the
        // terms.
        if (Activity.RESULT_OK == resultCode) {
            switch(requestCode){
                case REQUEST_SHOW_TERMS_AND_CONDITIONS:
                	downloadDeliveryRequestPack();
                    break;
            }
        } else {  // Cancelled
            switch (requestCode) {
                case REQUEST_SHOW_TERMS_AND_CONDITIONS:
                	// Records CANCEL_TC with the pack name and closes the record before leaving.
                	DeliveryStatus.updateRecord(this, mDeliveryReq.deliveryID , DeliveryState.CANCEL_TC, mDeliveryReq.packName, null, null, null, null, true);                   
                    finish();
                    break;            
            }
        }
    }
    
    /* ======================================================================
     * RSS request to parse directly
     * ======================================================================
     */   
    private void processRequestRSS(){    	
    	// Without a feed URL the request ends at once as ERROR_UNKNOWN.
    	if(mDeliveryReq.url != null){
    		if (Util.isAnyDataNetworkAvailable(this)) {
				InputStream stream = null;
				try {
			    	// The request's stored user name and password are sent. After a credential
			    	// failure, the form in setupAuthUI fills them in before the next pass.
			    	stream = HttpUtil.openUrlWithAuthReponse(mDeliveryReq.url, true, false, true, mDeliveryReq.authenticationCredentialsUser, mDeliveryReq.authenticationCredentialsPassword);
				        		
			        // Namespace awareness is needed because the card fields below are looked up in
			        // the sop-1.0 namespace.
			        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		            dbf.setNamespaceAware(true);
		            // keep external entities of the remote document from being resolved
		            try {
		            	// Stops the parser from resolving external entities declared in the remote
		            	// feed. A parser that rejects a feature raises
		            	// ParserConfigurationException, which is ignored so that parsing still
		            	// goes ahead.
		            	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		            	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		            } catch (ParserConfigurationException ignored) {
		            	// feature not supported by this parser
		            }
		            dbf.setExpandEntityReferences(false);
		            DocumentBuilder db = dbf.newDocumentBuilder();
			        Document doc = db.parse(stream);
			        // Only the first channel element is read. A feed without one ends as
			        // FAIL_CATALOG_PARSE.
			        NodeList nl = doc.getElementsByTagName("channel");
			        if(nl.getLength()!= 0){
			        	Element elem = (Element) nl.item(0);
			        	mCatalog = new Catalog();
			        	mCatalog.title = Util.getChildElementValue(elem, null, "title");
			        	mCatalog.description = Util.getChildElementValue(elem, null, "description");
			        			        	
			        	nl = elem.getElementsByTagName("item");
			        	mCatalog.cards.clear();			        			        	
			        	for(int i=0; i < nl.getLength(); i++){
			        		CatalogCard card = new CatalogCard();
			        		elem = (Element) nl.item(i);	
			        		// The namespaced id is preferred, and the RSS guid is used when it is
			        		// absent.
			        		card.id = Util.getChildElementValue(elem, "http://developer.evdaro.com/dtds/sop-1.0.dtd", "id");
			        		if(card.id == null){
			        			card.id=Util.getChildElementValue(elem, null, "guid");
			        		}
			        		
			        		// Every item must be approved. The first unapproved id ends the whole
			        		// catalog as FAIL_UNAPPROVED_PACK_RSS, and no viewer opens. The
			        		// finally block still closes the stream after the return.
			        		if(mDeliveryReq.isApprovedID(card.id)){		        		
			        			card.title = Util.getChildElementValue(elem, null, "title");
			        			card.date = Util.getChildElementValue(elem, null, "pubDate");
			        			card.description = Util.getChildElementValue(elem, null, "description");        		
			        			card.iconUrl = Util.getChildElementAttrs(elem, "http://developer.evdaro.com/dtds/sop-1.0.dtd", "icon", "url");
			        			card.link = Util.getChildElementValue(elem, null, "link");
			        			card.version = Util.getChildElementAttrs(elem, "http://developer.evdaro.com/dtds/sop-1.0.dtd", "version", "name");
			        			try{
			        				// A missing attribute yields null, and parseInt(null) also
			        				// throws NumberFormatException, so versionCode keeps its
			        				// default.
			        				card.versionCode = Integer.parseInt(Util.getChildElementAttrs(elem, "http://developer.evdaro.com/dtds/sop-1.0.dtd", "version", "code"));
			        			}catch(NumberFormatException e){
			        				log.w("version code is not a number");
			        			}
			        			card.terms = Util.getChildElementValue(elem, null, "terms");
			        			mCatalog.cards.add(card);
			        		}else{
			        			statusUpdate(DeliveryState.FAIL_UNAPPROVED_PACK_RSS, card.id, true); 
			        			return;
			        		}        		
			        	}

			        	Intent i = new Intent();
			        	// Exactly one card opens the card viewer directly. Zero cards, or two or
			        	// more, open the catalog viewer.
			        	if(mCatalog.cards.size()==1){
			        		i.setClass(this, CatalogCardViewer.class);
			        		i.putExtra(CatalogCard.class.getName(), (Parcelable) mCatalog.cards.get(0));
			        		i.putExtra(DeliveryRequest.class.getName(), mDeliveryReq);
			        	}else{
			        		i.setClass(this, CatalogViewer.class);
			        		i.putExtra(Catalog.class.getName(), mCatalog);
			        		i.putExtra(DeliveryRequest.class.getName(), mDeliveryReq);
			        	}
			        	startActivity(i);
			        	// mStatus is still NEW_RECORD here, so mUpdateResults only dismisses the
			        	// progress dialog.
			        	finish();
			        }else{
			        	log.e("Expected rss 2.0 'channel' tag");
			        	statusUpdate(DeliveryState.FAIL_CATALOG_PARSE, "Expected rss 2.0 channel tag", true); 
			        }
				} catch (AuthenticationException e) {
					// Example: on the first credential failure the counter goes from 0 to 1 and
					// the record stays open, so mUpdateResults shows the credential form.
					if(isRetryAllowed()){
	        			statusUpdate(DeliveryState.FAIL_AUTH, null, false);
					}else{
						statusUpdate(DeliveryState.FAIL_AUTH, null, true);
					}  					
				} catch (HttpException e) {
					if(isRetryAllowed()){
						// Connection failures follow the same retry rule, with the exception text
						// kept as the extra.
						statusUpdate(DeliveryState.FAIL_CATALOG_SERVER_CONN_FAILED, e.toString(), false);
					}else{
						statusUpdate(DeliveryState.FAIL_CATALOG_SERVER_CONN_FAILED, e.toString(), true);
					}		    				
					e.printStackTrace();
				} catch (ParserConfigurationException e) {							
					// Parser setup, XML and I/O failures end the request at once, with no retry
					// offered.
					statusUpdate(DeliveryState.FAIL_CATALOG_PARSE, e.toString(), true);
					e.printStackTrace();
				} catch (SAXException e) {							
					statusUpdate(DeliveryState.FAIL_CATALOG_PARSE, e.toString(), true);
					e.printStackTrace();
				} catch (IOException e) {							
					statusUpdate(DeliveryState.FAIL_CATALOG_PARSE, e.toString(), true);
					e.printStackTrace();
				} finally {
					// Closing in finally covers every path: success, the unapproved-item return
					// and every caught exception.
					if(stream != null){
						try {
							stream.close();
						} catch (IOException ignored) {
							// nothing more to do
						}
					}
				}    			    			    		
    		}else{
    			// No data network follows the same retry rule as an authentication failure.
    			if(isRetryAllowed()){
        			statusUpdate(DeliveryState.FAIL_NETWORK_UNAVAILALBLE, null, false);
    			}else{
    				statusUpdate(DeliveryState.FAIL_NETWORK_UNAVAILALBLE, null, true);
    			}    			
    		}
    	}else{    		
    		statusUpdate(DeliveryState.ERROR_UNKNOWN, "RSS url not found", true);
    	}
    }
    
    /* ======================================================================
     * SOPP request with JSON encoding
     * ======================================================================
     */
    private void processRequestJSON(){    	
    	
    }
    
    /* ======================================================================
     * SOPP request via delivery request code
     * ======================================================================
     */
    
    private void processRequestDeliveryCode() {
        if(incomingUri != null){
        	// the query string is the request ID
            mRequestID =  incomingUri.getQuery();
            if(mRequestID != null){
            	// start new record
    			statusUpdate(DeliveryState.NEW_RECORD, null, false);
            	// Fetch delivery data
            	if (Util.isAnyDataNetworkAvailable(this)){
            		String jsonResponse = null;
            		try{
    	        		// Create the request url
    	        		String url = getString(R.string.delivery_url_wsed);    	        			
    	        		// Create our request
    	        		JSONObject json = new JSONObject();
    	        		// The body has two keys: "m" carries Util.getMdn() and "r" carries the
    	        		// request ID.
    	        		json.put("m", Util.getMdn());
    	        		json.put("r", mRequestID);    		
    	        		// Post the request and get the response
    		            jsonResponse = HttpUtil.executeHttpPostWithHeaders(url, json.toString(),	getString(R.string.delivery_url_wsed_content_type), true, false, true);   					
    				} catch (Exception e) {
    					e.printStackTrace();
    					// Any exception leaves jsonResponse null. The record stays open here and
    					// is closed just below with this same extra.
    					statusUpdate(DeliveryState.FAIL_DELIVERY_SERVER_CONN_FAILED, e.toString(), false);    					 					
    				} 
            		if(jsonResponse == null){
		    			// When no exception occurred, mStatusExtra still holds the null set by
		    			// NEW_RECORD, so that null is what closes the record.
		    			statusUpdate(DeliveryState.FAIL_DELIVERY_SERVER_CONN_FAILED, mStatusExtra, true);
        			}else{
    	            	// The reply becomes the new request. responseValid and errorMessage
    	            	// separate a malformed reply from an error reported by the server.
    	            	mDeliveryReq = new DeliveryRequest(jsonResponse);
    	            	if(mDeliveryReq.responseValid){
    	            		if(mDeliveryReq.errorMessage != null){
    	            			// mUpdateResults shows this server message to the user.
    	            			statusUpdate(DeliveryState.FAIL_ERROR_FROM_DELIVERY_SERVER, mDeliveryReq.errorMessage, true);
    	            		}else{
    	            			// Re-enters on the same thread with mDeliveryReq now set. The
    	            			// request therefore goes through the PIN gate and the type
    	            			// dispatch, and incomingUri is no longer consulted.
    	            			processRequest();
    	            		}
    	            	}else{
    	            		statusUpdate(DeliveryState.ERROR_UNKNOWN, "invalid delivery server response", true);
    	            	}
        			}            		    					            		    				            		
    			}else{    				
    				if(isRetryAllowed()){
    					statusUpdate(DeliveryState.FAIL_NETWORK_UNAVAILALBLE, null, false);
    				}else{
    					statusUpdate(DeliveryState.FAIL_NETWORK_UNAVAILALBLE, null, true);
    				}
    			}
            }else{
                statusUpdate(DeliveryState.ERROR_UNKNOWN, "no deliveryID found", true);
            }
        } else {
	        statusUpdate(DeliveryState.ERROR_UNKNOWN, "incomingURI null", true);
        }
    }
    
    /* ======================================================================
     * UI Interaction
     * ======================================================================
     */
    public void showProgress() {
        runOnUiThread(new Runnable() {
            public void run() {	     
                // The last argument makes the dialog cancelable. If the user dismisses it,
                // mUpdateResults finds it not showing and reports nothing.
                sProgress = ProgressDialog.show(DeliveryHub.this, getString(R.string.please_wait), getString(R.string.delivery_wait), false, true);		   
            }
        });	    
    }
    
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	// Guards against the progress dialog never having been created, in which case there is
        	// nothing to dismiss or report.
        	if(sProgress == null){
        		return;
        	}
	    	if(sProgress.isShowing()){
	    		// A finishing activity, for example after handing off to a viewer or the download
	    		// service, gets no result dialog.
	    		if(isFinishing()){
	    			return;
	    		}
	    		// Updates go here	    		
	    		sProgress.dismiss();
	    		if (mStatus.equals(DeliveryState.NEW_RECORD)){ // success
				}else if (mStatus.equals(DeliveryState.FAIL_AUTH) && sRetryAttempts <= MAX_RETRY_ATTEMPTS){ 
					if(sRetryAttempts == 1){
			        	setupAuthUI();
					}else if(sRetryAttempts == 0){
						showDialog(DIALOG_AUTH_FAIL_MAX);
					}else{
						showDialog(DIALOG_AUTH_FAIL);
					}
				//PIN checking
				}else if (mStatus.equals(DeliveryState.FAIL_AUTH_PIN) && sRetryAttempts <= MAX_RETRY_ATTEMPTS){
					if(sRetryAttempts == 1){
			        	setupPinUI();
					}else if(sRetryAttempts == 0){
						showDialog(DIALOG_AUTH_FAIL_MAX);
					}else{
						showDialog(DIALOG_AUTH_FAIL);
					}
				}else if (mStatus.equals(DeliveryState.FAIL_ERROR_FROM_DELIVERY_SERVER)){
					// The message comes from the server reply parsed in
					// processRequestDeliveryCode.
					mLocalErrorMsg  = mDeliveryReq.errorMessage;
					showDialog(DIALOG_SHOW_LOCAL_ERR_MSG);
				}else if (mStatus.equals(DeliveryState.FAIL_UNAPPROVED_PACK_RSS)){
					mLocalErrorMsg  = getString(R.string.delivery_err_msg_unaproved_pack);
					showDialog(DIALOG_SHOW_LOCAL_ERR_MSG);
				} else if (sRetryAttempts > 0 && sRetryAttempts <= MAX_RETRY_ATTEMPTS){
					showDialog(DIALOG_RETRY_QUESTION);
				} else { 
					showDialog(DIALOG_GENERIC_ERROR);
				}
	    	}
	    }
    };


    /**
     * Authentication fail and related UI code
     */
    private void setupAuthUI() {
        // Populate custom auth text if present
        if(mDeliveryReq.hasAuthenticationHelp()){
	        // Custom instructions and field hints are applied only when the request supplies help
	        // text. Otherwise the layout's own text stays.
	        if(mDeliveryReq.hasAuthenticationInstructions()){
	        	setTextViewText(R.id.auth_instructions, mDeliveryReq.authenticationInstructions);
	        }
	        if(mDeliveryReq.hasAuthenticationLabelUser()){
	        	setTextHint(R.id.auth_username, mDeliveryReq.authenticationLabelUser);
	        }
	        if(mDeliveryReq.hasAuthenticationLabelPassword()){
	        	setTextHint(R.id.auth_password, mDeliveryReq.authenticationLabelPassword);
	        }
        }
        // These views are made visible only here, so the form appears after the first credential
        // failure.
        setViewVisible(R.id.auth_title);
        setViewVisible(R.id.auth_instructions);
        setViewVisible(R.id.auth_username);
        setViewVisible(R.id.auth_password);
        setViewVisible(R.id.show_password);
        setViewVisible(R.id.button_bar);
        mBtnGo = (Button) findViewById(R.id.auth_go);
        mBtnGo.setOnClickListener(new View.OnClickListener() {            
            public void onClick(View v) {
            	// GO button click
            	// capture user name 
            	EditText authName = (EditText) findViewById(R.id.auth_username);
            	// Trimmed values are written back into the request, and processRequestRSS sends
            	// them on the next pass.
            	mDeliveryReq.authenticationCredentialsUser = authName.getText().toString().trim();
            	// capture password
            	EditText authPass = (EditText) findViewById(R.id.auth_password);
            	mDeliveryReq.authenticationCredentialsPassword = authPass.getText().toString().trim();
                // restart download with credentials
        		startProcessing();  
            }
        });
    }
    
    /**
     * PIN entry UI code
     */
    private void setupPinUI() {
        // Populate custom auth text if present
	    if(mDeliveryReq.hasAuthenticationInstructions()){
	        	// The username field is hidden below because only one value is asked for here.
	        	setTextViewText(R.id.auth_instructions, mDeliveryReq.authenticationInstructions);
	        }
	        if(mDeliveryReq.hasAuthenticationLabelPassword()){
	        	setTextHint(R.id.auth_password, mDeliveryReq.authenticationLabelPassword);
	        }else{
	        	// Falls back to a fixed hint when the request gives no password label.
	        	setTextHint(R.id.auth_password, "PIN:");
	        }
	        setViewVisible(R.id.auth_title);
	        setViewVisible(R.id.auth_instructions);
	        findViewById(R.id.auth_username).setVisibility(View.GONE);
	        setViewVisible(R.id.auth_password);
	        setViewVisible(R.id.show_password);
	        setViewVisible(R.id.auth_go);
	      
	        mBtnGo = (Button) findViewById(R.id.auth_go);
	        mBtnGo.setOnClickListener(new View.OnClickListener() {            
	            public void onClick(View v) {
	            	// capture password
	            	EditText authPass = (EditText) findViewById(R.id.auth_password);
	            	
	            	// An exact match of the trimmed input clears the PIN gate. The PIN is non-null
	            	// here because FAIL_AUTH_PIN is set only when it is present. A mismatch still
	            	// restarts processing, which fails the gate again and uses up a retry.
	            	if(mDeliveryReq.authenticationCredentialsPin.compareTo(authPass.getText().toString().trim())==0){
	            		sPinCleared = true;
	            	}
	            	// restart download 
	        		startProcessing();  
	            }
	        });
	     
    }
    
    /**
     * Convenience method for setting text of a view
     */
    private void setTextViewText(int id, String valIn){
    	((TextView) findViewById(id)).setText(valIn);
    }

    /**
     * Sets the hint shown in the empty field, not the field's text.
     */
    private void setTextHint(int id, String valIn){
    	((TextView) findViewById(id)).setHint(valIn);
    }
    /**
     * Convenience method for setting a view's visibility to true
     */
    private void setViewVisible(int id){
    	findViewById(id).setVisibility(View.VISIBLE);
    }


    /*
     * (non-Javadoc) @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity-managed dialogs are built once per id and then reused. The message, including
        // mLocalErrorMsg, is therefore fixed when that id is first shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so only its buttons close it.
        builder.setCancelable(false);
        builder.setTitle(R.string.error);
        // By default the OK button ends the activity. The retry and auth-fail cases replace it.
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        switch (id) {
        case DIALOG_SHOW_LOCAL_ERR_MSG:
           builder.setMessage(mLocalErrorMsg);
            break;
        case DIALOG_GENERIC_ERROR:
            builder.setMessage(getString(R.string.delivery_generic_error_message));
            break;
         case DIALOG_RETRY_QUESTION:
        	 builder.setMessage(getString(R.string.delivery_generic_error_message));
        	 // Retry starts a new background pass with the same request and counter.
        	 builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {					
				 public void onClick(DialogInterface dialog, int id) {
					 // retry processing
					 startProcessing();
				 }
			});	
			builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {					
				 public void onClick(DialogInterface dialog, int id) {
					 // Declining the retry closes the record with the last status and extra before
					 // leaving.
					 statusUpdate( mStatus, mStatusExtra, true);						 
					 finish();
				 }
			});     
			builder.create();
			break;
         case DIALOG_AUTH_FAIL:
        	 builder.setMessage(getString(R.string.delivery_auth_fail_msg));
         	 // OK only dismisses the dialog, leaving the user on the visible credential or PIN
         	 // form to try again.
         	 builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {					
				 public void onClick(DialogInterface dialog, int id) {
					 //do nothing, go back to previous window
				 }
			});
         	 break;
         case DIALOG_AUTH_FAIL_MAX:
        	 // Keeps the default OK button, which ends the activity.
        	 builder.setMessage(getString(R.string.delivery_auth_fail_max_msg));
        	 break;
        default:
            // Returning null for an unknown id means no dialog is shown.
            return null;
        }
        return builder.create();
    }
    
    /**
     * Increments retry counter and returns true if under max value, otherwise resets the counter
     */
    private boolean isRetryAllowed() { 
    	// Trace: 0→1, 1→2 and 2→3 return true. At 3 the counter resets to 0 and false is returned,
    	// so the next failure starts a new cycle.
    	boolean ret = false;
    	if(sRetryAttempts < MAX_RETRY_ATTEMPTS){
    		sRetryAttempts++;
    		ret = true;
    	}else{
    		sRetryAttempts =0;
    	}
    	return ret;
    }
    

}
