package com.evdaro.w.installer.psi;

import android.content.res.Resources;
import android.net.Uri;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.PsiCode;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.util.Base64;
import com.evdaro.w.installer.util.HttpUtil;
import com.evdaro.w.installer.util.Util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * <p>This is the primary API for discovering and installing content on the device.
 * For instance, if a developer need to know what packs are available for this device:
 * 
 * <p>PackResults pr = PsiContentManager.discoverServicePacks(folderId, 0, 20);
 * 
 * <p>Or, if going to the search function:
 * 
 * <p>ArrayList<ServicePack> packs = searchPacks(key, 20)
 * 
 *
 */
public class PsiContentManager {
    // Logger instance for this class
	private static Logger log = Logger.getLogger(PsiContentManager.class);
    
    /**
     * Sent as the "id" parameter of the vault request.
     */
    public static final String VAULT_FOLDER_ID = "vault:/SprintID";
    /**
     * Passed to String.format with the keywords, but it holds no format specifier, so the path
     * never changes. The keywords travel only in the "key" parameter.
     */
    public static final String SEARCH_QUERY = "/drmweb/search";
    
    /**
     * <p>Set when the last browse request to the PSI server returned no
     * response. Other parts of the app may use this to show error messages.
     */
    public static Boolean serverError = false;
    
    /**
     * Only used internally to create {@link PackResults} instances.
     */
    private PsiContentManager() {};
    
    /**
     * <p>Calls out to the PSI server and returns the folders and packs available for download
     * in the given folder.
     * 
     * <p>If there are more packs than there is room for on a single page, then use the 'start' and
     * 'maxResults' parameter to page through the results.
     * 
     * @param folderPath The folder id at which to search for available packs.
     * @param start The index of the first item to return.
     * @param maxResults The total number of items per page to return.
     * @return A list of available packs, or null if the server returned no response
     */
    public static PackResults discoverServicePacks(String folderPath, int start,
    					int maxResults) {
        ArrayList<Folder> folders = new ArrayList<Folder>();
        ArrayList<ServicePack> packs = new ArrayList<ServicePack>();
        ArrayList<ServicePack> featuredPacks = new ArrayList<ServicePack>();
        
        boolean success = true;

        // start is sent as "f" and maxResults as "s". For example, start 20 with maxResults 20
        // asks for the second page of 20.
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("id", folderPath);
        params.put("action", "browse");
        params.put("f", ""+start);
        params.put("s", ""+maxResults);
        String psiUrlBase = Util.getStoredContentBaseUrl(Util.getApplication()) + "/DRM";

        String response = "";
        // A null response sets serverError and returns null instead of a PackResults.
        try {
        	response = HttpUtil.executeApiGet(psiUrlBase, params, true);
        	
        	log.d("PSI response: " + response);
        	// serverError is reset before the null check, so a later good response clears an
        	// earlier error.
        	serverError = false;
        	log.d("serverError null: " + serverError);
			if (response==null){
				success = false;
				log.d("serverError null: " + serverError);
				serverError = true;
				return null;
			}
		}catch (HttpResponseException e) {
			//retry once
        	log.d("Error loading packs. Retrying", e);
        	log.e("Error loading packs. Retrying");
        	
        	// A single retry is made only after an HTTP error status.
        	try{
        		response = HttpUtil.executeApiGet(psiUrlBase, params, true);
        		
            	log.d("PSI response1: " + response);
            	serverError = false;
				if (response==null){
					log.d("serverError null: " + serverError);
					serverError = true;
					log.d("serverError null: " + serverError);
					return null;
				}
        	}catch (Exception ex) {
				// If the retry fails, success stays false, so parsing is skipped and the result
				// reports failure with empty lists.
				success = false;
	        	log.d("Error loading packs after retry", ex);
	        	log.e("Error loading packs after retry");				
			}
		}catch (Exception e) {
        	log.e("" +e);
		}

        if (success) {
            try {
                log.d("Success");
            	ServicePackParser.parse(response, folders, packs, featuredPacks, true);
            } catch (Exception e) {
                // The lists may already be partly filled by the time parsing fails.
                success = false;
                log.e("Error parsing response", e);
            }
        }
        
        // PackResults is an inner class, so it needs an enclosing instance. The private
        // constructor exists only to create one here.
        return (new PsiContentManager()).new PackResults(folders, packs, featuredPacks, success);
    }
    /**
     * <p>Calls out to the PSI server and returns the list of packs in the vault.
     * 
     * @return A list of vault packs, or null on failure
     */
    public static ArrayList<ServicePack> discoverVaultPacks() {
        // Returns null on a network failure, on a body that starts with "<error", or on a parse
        // failure.
        boolean success = true;
        String response = "";
        
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("id", VAULT_FOLDER_ID);
        params.put("action", "vault");
        String psiUrlBase = Util.getStoredContentBaseUrl(Util.getApplication()) + "/DRM";
        try {
        	response = HttpUtil.executeApiGet(psiUrlBase, params, true);

        	log.d("PSI response: " + response);
			if (response != null && response.startsWith("<error"))
				success = false;
		} catch (Exception e) {
			success = false;
        	log.d("Error loading packs", e);
        	log.e("Error loading packs");
		}

        if (success) {
            try {
                ArrayList<ServicePack> packs = new ArrayList<ServicePack>();
            	// Vault results fill only the pack list, so the folder and featured lists are
            	// passed as null.
            	ServicePackParser.parse(response, null, packs, null, false);
            	return packs;
            } catch (Exception e) {
            	log.e("Error parsing response", e);
            }
        }
        
        return null;
    }
    
    /**
     * Browses one fixed folder id and otherwise handles errors the same way as discoverVaultPacks.
     */
    public static ArrayList<ServicePack> discoverDefaultPack() {
        boolean success = true;
        String response = "";
        
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("id", "FLD116657");
        params.put("action", "browse");
        String psiUrlBase = Util.getStoredContentBaseUrl(Util.getApplication()) + "/DRM";
        try {
        	response = HttpUtil.executeApiGet(psiUrlBase, params, true);

        	log.d("PSI response: " + response);
			if (response != null && response.startsWith("<error"))
				success = false;
		} catch (Exception e) {
			success = false;
        	log.d("Error loading default pack", e);
        	log.e("Error loading default pack");
		}

        if (success) {
            try {
                ArrayList<ServicePack> packs = new ArrayList<ServicePack>();
            	ServicePackParser.parse(response, null, packs, null, false);
            	return packs;
            } catch (Exception e) {
            	log.e("Error parsing response", e);
            }
        }
        
        return null;
    }
    
    /**
     * <p>Searches the PSI server for packs matching the given keywords.
     * 
     * <p>{@code total} is the desired result count.
     * 
     * @param keywords the search keywords
     * @param total the desired result count
     * @return the matching packs, or null on failure
     */
    public static ArrayList<ServicePack> searchPacks(String keywords, int total) {
    	//NOTE: No paging parameters are needed.
    	boolean success = true;
    	String psiUrl = Util.getStoredContentBaseUrl(Util.getApplication()) + String.format(SEARCH_QUERY, keywords);
    	
    	Hashtable<String, String> params = new Hashtable<String, String>();
    	params.put("key", keywords);
    	params.put("tot", total+"");
    	params.put("clu", "w");
    	
    	String response = "";
    	try {
    		// Unlike browsing, search makes no retry.
    		response = HttpUtil.executeApiGet(psiUrl, params, true);
    		
    		log.d("PSI response: " + response);
    	} catch(Exception e) {
    		success = false;
    		log.d("Error loading packs", e);
    		log.e("Error loading packs");
    	}
    	
        if(success) {
            try {
            	return ServicePackParser.parseSearchResult(response);
            } catch(Exception e) {
            	log.e("Error parsing response", e);
            }
        }
    	
        return null;
    }
    
    /**
     * Sets pricing details and license ID.
     * @param sp
     */
    public static void loadDetails(ServicePack sp) throws Exception{
    	// The network result is cached under a URL built from the product id. The first failure of
    	// any kind leads to one more attempt in the catch block. If that attempt also fails, a
    	// localized message naming the pack is thrown.
    	String psiUrlBase = Util.getStoredContentBaseUrl(Util.getApplication()) + "/DRM";

    	Hashtable<String, String> params = new Hashtable<String, String>();
    	params.put("action", "pricequote");
    	params.put("product", sp.getId());
    	try {
			String url = psiUrlBase+"?action=pricequote&product="+sp.getId();
			String res = DocumentCache.getDocument(url);
			if(res == null) {
				res = HttpUtil.executeApiGet(psiUrlBase, params, true);
				// Error bodies are never cached, and they evict any earlier entry so the next
				// attempt goes back to the network.
				if(res!= null && !res.startsWith("<error"))
					DocumentCache.putDocument(url, res);
				else
					DocumentCache.removeDocument(url);
					
				log.d("PSI response: " + res);
			}
			
			if (res != null) {
				if(res.startsWith("<error")){
				        // Throwing here sends control to the retry path.
				        throw new Exception(res);
				 }      

				ServicePackParser.parseMore(sp, res);			
			}
		} catch (Exception e) {
			log.d("Retrying to retrieve packs");
			
			try {
				String url = psiUrlBase+"?action=pricequote&product="+sp.getId();
				String res = DocumentCache.getDocument(url);
				if(res == null) {
					res = HttpUtil.executeApiGet(psiUrlBase, params, true);
					if(res!= null && !res.startsWith("<error"))
						DocumentCache.putDocument(url, res);
					else
						DocumentCache.removeDocument(url);
						
					if (res != null) {
						if(res.startsWith("<error")){
						        throw new Exception(res);
						 }      

						ServicePackParser.parseMore(sp, res);
					}
				}
				
				ServicePackParser.parseMore(sp, res);
			}catch (Exception ex) {
        		log.w("loadDetails()", ex);
        		// Only the formatted message reaches the caller. The cause is logged, not chained.
        		throw new Exception(String.format(Util.getApplication().getString(
        				R.string.download_failed_getting_pack_details), sp.getTitle()));
			}
		}
        
        return;
    }
    
    /**
     * The metadata response is cached by URL. Any failure is rethrown unchecked.
     */
    public static void loadMetadata(ServicePack sp) {
    	Hashtable<String, String> params = new Hashtable<String, String>();
    	params.put("pk", sp.getId());
    	String psiUrl = Util.getStoredMetaBaseUrl(Util.getApplication()) + "/dme/getpackinfo";
    	try {
    		// Use a local cache of the XML documents to save time and unneeded network access
    		String url = psiUrl+"?pk="+sp.getId();
    		String response = DocumentCache.getDocument(url);
    		
    		if(response == null) {
    			response = HttpUtil.executeApiGet(psiUrl, params, true);
    		
        		log.d("loadMetadata(): PSI Response: "+response);
    			if(response != null && !response.startsWith("<error"))
    				DocumentCache.putDocument(url, response);
    		}
    		
    		ServicePackParser.parseMetaData(sp, response);
    	} catch (Exception e) {
    		throw new RuntimeException("Error when calling getpackinfo PSI API", e);
    	}

    	return;
    }
    
    
	
    
	/**
	 * Order matters here. The purchase needs a license id, so details are loaded first when it is
	 * missing. The purchase is made only if the pack is not yet purchased. The redirect call then
	 * supplies the download and notify URLs. Each call gets one retry, and a second failure throws
	 * a localized message.
	 */
	public static void prepareForDownload(ServicePack sp) throws Exception {
    	if (sp.getLicenseId() == null){
    		loadDetails(sp);
    	}
    	
    	String psiUrlBase = Util.getStoredContentBaseUrl(Util.getApplication()) + "/DRM";
    	Hashtable<String, String> params = new Hashtable<String, String>();

    	// Have we purchased this pack yet?
    	if(sp.getPurchasedFlag() == false) {
    		// No, purchase it at this point
    		
    		// First clear the params hashtable
    		params.clear();
    		params.put("action", "purchase");
    		params.put("product", sp.getId());
    		params.put("license", sp.getLicenseId());
    		
    		String response = "";
    		try {
    			response = HttpUtil.executeApiGet(psiUrlBase, params, true);
    			
    			log.d("Purchase API response: " + response);
    		} catch(Exception e) {
    			log.d("Exception calling PSI purchase API", e);
    			log.w("Exception calling PSI purchase API");
    			
    			try {
    				response = HttpUtil.executeApiGet(psiUrlBase, params, true);
    				
    				log.d("Purchase API response: " + response);
    			} catch(Exception ex) {
    				log.d("Exception retrying call to PSI purchase API", ex);
    				log.e("Exception retrying call to PSI purchase API");
    				throw new Exception(Util.getApplication().getString(R.string.digital_lounge_fail));
    			}
    		}

    		// A failed purchase throws with the raw response text as its message.
    		if(!isSuccessfulPurchaseResponse(response)) {
    			throw new Exception(response);
    		}
    	}
    	
    	// Get the URL from which to download the pack
    	psiUrlBase = Util.getStoredDownloadBaseUrl(Util.getApplication()) + "/redirect";
    	
		// First clear the params hashtable
		params.clear();
		// The parameters were cleared just above, so only the download id reaches the redirect
		// endpoint.
		params.put("download", sp.getId());
    	
		String response = "";
		try {
			response = HttpUtil.executeApiGet(psiUrlBase, params, true);
			
			log.d("Download API response: " + response);
		} catch(Exception e) {
			log.d("Exception calling PSI download API", e);
			log.w("Exception calling PSI download API");
			
			try {
				response = HttpUtil.executeApiGet(psiUrlBase, params, true);
				
				log.d("Download API response: " + response);
			} catch(Exception ex) {
				log.d("Exception calling PSI download API", ex);
				log.e("Exception calling PSI download API");
				throw new Exception(Util.getApplication().getString(R.string.digital_lounge_fail));
			}
		}

		// The response is split on whitespace, and each value is the token after its label. For
		// "Content-URL: X Content-Install-Notify: Y", the download URL becomes X and the notify
		// URL becomes Y. A label that is absent leaves its field unchanged.
		if(response == null) {
			throw new Exception(Util.getApplication().getString(R.string.digital_lounge_fail));
		}
		StringTokenizer st = new StringTokenizer(response);
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			if(token.equals("Content-URL:")) {
				sp.setDownloadUrl(st.nextToken());
			}
			if(token.equals("Content-Install-Notify:")) {
				sp.setNotifyUrl(st.nextToken());
			}
		}
		return;
    }
	
    /**
     * Only a first token of exactly "700" counts as success. "700 OK" passes, while "7000" or an
     * empty body fails.
     */
    private static boolean isSuccessfulPurchaseResponse(String response) {
    	StringTokenizer st = new StringTokenizer(response);
    	if(st.hasMoreTokens()) {
    		if(st.nextToken().equals("700")) {
    			return true;
    		}
    		else {
    			return false;
    		}
    	}
    	else {
    		return false;
    	}
    }
	
	/**
	 * Runs on its own thread and returns at once. Failures are only logged and never reach the
	 * caller.
	 */
	public static void notify90X(final ServicePack sp, final PsiCode code) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Run in background
				String messageBody = null;
				try {
					String psiUrl = sp.getNotifyUrl();
					// Any URL starting with "http" qualifies, which includes https.
					if(psiUrl != null && psiUrl.startsWith("http")) {
						HttpPost post = new HttpPost(psiUrl);
						DefaultHttpClient client = new DefaultHttpClient();
						HttpParams httpParams = client.getParams();
				        // Set timeout to 30 seconds
				        httpParams.setParameter("http.connection.timeout", Util.CONNECTION_TIMEOUT);
				        httpParams.setParameter("http.socket.timeout", Util.CONNECTION_READ_TIMEOUT);
						// The body is the code, a short text, CRLF and the pack title. A code not
						// listed leaves the body null, so nothing is posted.
						switch(code) {
						case SUCCESS:
							messageBody = PsiCode.SUCCESS.getCode()+" Success\r\n"+sp.getTitle();
							break;
						case INSUFFICIENT_MEMORY:
							messageBody = PsiCode.INSUFFICIENT_MEMORY.getCode()+" Insufficient Memory\r\n"+sp.getTitle();
							break;
						case USER_CANCELLED:
							messageBody = PsiCode.USER_CANCELLED.getCode()+" User Canceled\r\n"+sp.getTitle();
							break;
						case LOST_SERVICE:
							messageBody = PsiCode.LOST_SERVICE.getCode()+" Loss of Service\r\n"+sp.getTitle();
							break;
						case SERVER_ERROR:
							messageBody = PsiCode.SERVER_ERROR.getCode()+" Server Error\r\n"+sp.getTitle();
							break;
						case FORBIDDEN:
							messageBody = PsiCode.FORBIDDEN.getCode()+" Forbidden\r\n"+sp.getTitle();
							break;
						case JAR_SIZE_MISMATCH:
							messageBody = PsiCode.JAR_SIZE_MISMATCH.getCode()+" Download can not complete\r\n"+sp.getTitle();
							break;
						}
						
						if(messageBody == null) {
							log.w("Bad request code");
							return;
						}
						
						// Encode the body and set as post entity
						post.setEntity(new StringEntity(Uri.encode(messageBody)));
						
						// Get the URI to determine whether to use the proxy or not
						Uri uri = Uri.parse(psiUrl);
						
						// Adding the User-Agent Profile to the post requisition's header
        				String uaProfile = Util.getUaProfile();
        				post.addHeader("x-wap-profile", uaProfile);
        				
            			// Include Proxy-Auth header to support MaG
                    	if(Util.isUsingMag()
                  			  && "http".equals(uri.getScheme())) {
          				  // The proxy credential is added only with MaG over plain http. It is the
          				  // NAI with ":pcs" appended, Base64-encoded for the Basic scheme.
          				  String nai = Util.getNai()+":pcs";
        				  String encoded = Base64.encodeBytes(nai.getBytes());
        				  post.addHeader("Proxy-Authorization", "Basic "+encoded);
        				  
        				  // Get HttpHost object
       					HttpHost proxyHost = HttpUtil.getHttpHost();
			            
			            // This routes the post through the proxy host only in the MaG case.
			            post.getParams().setParameter("http.route.default-proxy",
										              proxyHost);
                    	}
						
            			// Finally send the post data
						try {
							HttpResponse res = client.execute(post);
							log.d(String.format("Posted %s; Server says: %s",
									Uri.encode(messageBody),
									res.getStatusLine()));
							if(res.getEntity() != null) {
								res.getEntity().consumeContent();
							}
						} finally {
							client.getConnectionManager().shutdown();
						}
					}
					else {
						log.w("Unable to notify with bad URL="+psiUrl);
					}
				} catch(Exception e) {
					log.d("Error posting code " + String.valueOf(code), e);
					log.e("Error posting code " + String.valueOf(code));
				}
			}
				
		}).start();
	}

   /**
    * A type of "pack" uses the stored meta base URL, and any other value uses the base_ria_url_new
    * resource. Responses are cached by URL, and failures are rethrown unchecked.
    */
   public static String loadTermsAndConditions (String id,String type) {
    	
    	Hashtable<String, String> params = new Hashtable<String, String>();
    	params.put("pk", id);
    	
    	String psiUrl= "";
    	if (type.equals("pack"))
    	{
    		psiUrl = Util.getStoredMetaBaseUrl(Util.getApplication()) + "/dme/getpacktc";

    	}
    	else
    	{
    		Resources res = Util.getApplication().getResources();

    		psiUrl = res.getString(R.string.base_ria_url_new) + "/dme/getpacktc";

    	}


    	try {    		
    		String url = psiUrl+"?pk="+id;
    		String response = DocumentCache.getDocument(url);
    		
    		if(response == null) {
    			response = HttpUtil.executeApiGet(psiUrl, params, true);
    		
			log.d("loadTermsAndConditions(): RIA response: "+response);
			if(response != null && !response.startsWith("<error"))
				DocumentCache.putDocument(url, response);
    		}
			
    		return ServicePackParser.parseTermsAndConditions(response);   		
    	} catch (Exception e) {
    		throw new RuntimeException("Error when calling getpacktc RIA API", e);
    	}
    }
    
    /**
     * When success is false, the lists may be empty or only partly filled.
     */
    public class PackResults {
    	ArrayList<Folder> folders;
    	ArrayList<ServicePack> packs;
    	ArrayList<ServicePack> featuredPacks;
    	boolean success;
    	
    	public PackResults(ArrayList<Folder> folders, ArrayList<ServicePack> packs,
    						ArrayList<ServicePack> featuredPacks, boolean success) {
    		this.folders = folders;
    		this.packs = packs;
    		this.featuredPacks = featuredPacks;
    		this.success = success;
    	}
    	
    	public ArrayList<Folder> getFolders() {
    		return folders;
    	}
    	
    	public ArrayList<ServicePack> getPacks() {
    		return packs;
    	}
    	
    	public ArrayList<ServicePack> getFeaturedPacks(){
    		return featuredPacks;
    	}
    	
    	public boolean isSuccess() {
    		return success;
    	}
    }
    
    /**
     * <p>Caches fetched XML documents by request URL to prevent extra
     * network operations when it's not necessary.
     */
	static class DocumentCache {
		/**
		 * Soft references let the garbage collector drop documents under memory pressure. The
		 * concurrent map allows access from several threads.
		 */
		private static ConcurrentHashMap<String, SoftReference<String>> sCache = 
				new ConcurrentHashMap<String, SoftReference<String>>();
		
		/**
		 * Returns null both for a missing entry and for one the collector has cleared, so callers
		 * treat both as a miss.
		 */
		public static String getDocument(String url) {
			SoftReference<String> sr = sCache.get(url);
			if(sr!= null)
				return sr.get();
			else
				return null;
		}
		
		public static void putDocument(String url, String document) {
			sCache.put(url, new SoftReference<String>(document));
		}
		
		public static void removeDocument(String url) {
			sCache.remove(url);
		}
	}
}
