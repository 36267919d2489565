/*
 * Handles a link whose query string carries a token: a background thread sends that token with the
 * value of Util.getMdn and the device ID to the configured portal URL, and on a response body
 * loads the returned developer permissions. The outcome is shown through managed dialogs, id 1 for
 * success, which opens DeveloperLanding, and id 2 for failure, which offers to retry the same
 * request or closes the activity.
 */
package com.evdaro.w.installer.dev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DevModeHandlerActivity extends Activity {

	String secureToken;
	private Logger log = Logger.getLogger(DevModeHandlerActivity.class);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dev_mode_enabler);

		// The whole query part of the launching URI is taken as the token.
		secureToken = this.getIntent().getData().getQuery();

		startProcessing();
	}

	public void startProcessing() {

		// Indeterminate progress dialog shown while the request runs; the worker thread dismisses
		// it.
		final ProgressDialog dialog = ProgressDialog.show(DevModeHandlerActivity.this, this.getString(R.string.developer_tools), this.getString(R.string.account_verification), true);

		final DeveloperPermissions dp = new DeveloperPermissions(this);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// "phone" is the telephony service name; getDeviceId may return null, which is
				// then sent as the text "null".
				TelephonyManager mTelephonyManager = (TelephonyManager) getApplication().getSystemService("phone");
				String meid = mTelephonyManager.getDeviceId();

				// The URL is the configured prefix followed by three comma-separated fields in
				// this order: MDN, token, device ID, e.g. prefix + "m,t,d".
				String serverResponse = connect(getString(R.string.dev_portal_url) + Util.getMdn() + "," + secureToken + "," + (meid == null ? "null" : meid));
				
				dialog.dismiss();
				
				// A null response means a non-200 status, a missing entity or an exception inside
				// connect.
				if(serverResponse != null)
				{
					// Permissions are loaded before the success dialog builds its message from a
					// new DeveloperPermissions.
					dp.loadFromJSON(serverResponse, true);
					// Dialogs are shown from the UI thread, so both outcomes post back to it.
					DevModeHandlerActivity.this.runOnUiThread(new Runnable(){

						@Override
						public void run() {
						    DevModeHandlerActivity.this.showDialog(1);							
						}					
					});
				}
				else
				{
					DevModeHandlerActivity.this.runOnUiThread(new Runnable(){

						@Override
						public void run() {
						    DevModeHandlerActivity.this.showDialog(2);							
						}					
					});
				}
			}
		}).start();
	}

	/**
	 * Returns the response body for status 200 with a newline after each line, e.g. lines "a" and
	 * "b" give "a\nb\n"; any other status, a missing entity or any exception yields null after
	 * logging.
	 */
	public String connect(String querry)
	{	
		//Create the HTTP client
		HttpClient httpclient = new DefaultHttpClient();
		//Prepare a request object
		HttpGet httpget = new HttpGet(querry);
		String toReturn = null;
		InputStream is = null;
		
		try
		{
			//Execute the request
			HttpResponse response;
			response = httpclient.execute(httpget);
			//Get hold of the response entity
			int responseStatus = response.getStatusLine().getStatusCode();
			if(responseStatus == 200)
			{
				HttpEntity entity = response.getEntity();
				
				if (entity != null) 
				{
					is = entity.getContent();
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) 
					{
						sb.append(line + "\n");
					}
					toReturn = sb.toString();
				}
			}
			else
			{
				//response bad
				log.e("responseStatus " + response.getStatusLine().toString());
			} 
		} catch (ClientProtocolException e) {
			log.e("CleintProtocolException "  + e.toString());
		} catch (IOException e) {
			log.e("IOException "  + e.toString());
		} catch (Exception e) {
			log.e("Exception "  + e.toString());
		} finally {
			// The stream is closed if opened and the client's connection manager is shut down on
			// every path, since each call creates its own client.
			try {if (is != null) is.close();} catch (IOException e) {}
			httpclient.getConnectionManager().shutdown();
		}
		
		return toReturn;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dl = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.developer_tools));

		// Ids match those passed to showDialog in startProcessing.
		switch (id) {
		case 1: {
			DeveloperPermissions dp = new DeveloperPermissions(this);
			
			builder.setMessage("Your developer status has been updated!\n\n" + dp.toUserFriendlyMsg())
			.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The landing screen is started with NEW_TASK; this activity is not finished
					// here.
					Intent intent = new Intent(DevModeHandlerActivity.this, DeveloperLanding.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					DevModeHandlerActivity.this.startActivity(intent);
				}
			});			
			dl = builder.create();
			break;
		}
		case 2: {
			builder.setMessage("Failed to update developer status!")
			.setCancelable(false);
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Retry reruns the full request, showing a new progress dialog.
					DevModeHandlerActivity.this.startProcessing();
				}
			});	
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DevModeHandlerActivity.this.finish();
				}
			});	
			dl = builder.create();
			break;
		}
		}
		// Any other id returns null.
		return dl;
	}
}
