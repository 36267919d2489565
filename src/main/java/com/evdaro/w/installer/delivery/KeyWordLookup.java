/*
 * An activity whose screen has a search button that opens the in-app search dialog, plus an
 * options menu. The menu opens Wi-Fi settings, calls Util.launchZoneApp, or fills the dialer with
 * a care number. A static progress dialog, shared by all instances, is dismissed on pause if it is
 * showing.
 */
package com.evdaro.w.installer.delivery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.R;
import com.evdaro.w.installer.util.Util;

public class KeyWordLookup extends Activity
{
    private Logger log = Logger.getLogger(KeyWordLookup.class);
            
    private static final int TYPE_MANUAL_ENTER = 1;
    
    static boolean sSearchInProgress;
    static boolean sNoMatch;
    static int sErrorId;
    static int sType = TYPE_MANUAL_ENTER;
    static ProgressDialog sProgress = null;

    String mErrMsgToDisplay;

    EditText mSearchString;
    
    final Handler mHandler = new Handler();

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_install);

        final Activity activity = this;
        
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putBoolean("SearchPSI", false);
                // The arguments are: no initial query, select it, app data carrying
                // SearchPSI=false, and app-local rather than global search. The bundle reaches the
                // searchable activity as its app data.
                activity.startSearch(null, true, b, false);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // sProgress is static, so whichever instance showed it, it is dismissed and cleared here.
        // A dialog that exists but is not showing is left in place.
        if (sProgress != null && sProgress.isShowing() == true)
        {
            sProgress.dismiss();
            sProgress = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.non_sprint_user, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
        	case R.id.wifi_settings:
        	{    
        		// startActivity throws ActivityNotFoundException, a RuntimeException, when nothing
        		// handles the intent. Catching it only logs the error, so the menu keeps working.
        		try
        		{	
        			Intent wifiIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        	        startActivity(wifiIntent);
        		}
        		catch (RuntimeException re)
        		{	
        			log.e("Error opening Wi-Fi settings");
        		}	
                break;
        	}
        	case R.id.sprint_zone:	
        	{    
        		Util.launchZoneApp(this);
                break;
        	}	
        	case R.id.customer_care:	
        	{    
        		try
        		{
        			// ACTION_DIAL only fills in the number and does not place the call. The string
        			// passes through String.format with no arguments before the tel: prefix is
        			// added.
        			Intent phoneIntent  = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + String.format(getString(R.string.default_care_number))));
                	startActivity(phoneIntent);
        		}
        		catch (RuntimeException re)
        		{	
        			log.e("Error opening Dialer");
        		}	
                break;
        	}
        }

        // Returns true for every item, including ids not matched above, so no selection reaches
        // the superclass.
        return true;
    }
    
}
