/*
 * Builds a screen whose title and body are format strings filled in with the carrier name from
 * Util.getCarrier. It has two click handlers: one opens the system Wi-Fi settings and the other
 * opens the KeyWordLookup activity. All setup happens once in onCreate, and the screen keeps no
 * state of its own.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdaro.w.installer.delivery.KeyWordLookup;
import com.evdaro.w.installer.util.Util;

/**
 * Activity displayed to users who are on a Non-Data plan.
 *
 */
public class NonDataSubscriber extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.non_data_subscriber);
        
        TextView nonDataTitle = ((TextView)findViewById(R.id.non_data_title));
        // The title and body resources are used as format patterns with the carrier name as the
        // only argument, so each can hold at most one placeholder for it.
        nonDataTitle.setText(String.format(getString(R.string.non_data_title), Util.getCarrier()));
        
        TextView nonDataBody = ((TextView)findViewById(R.id.non_data_body));
        Button wifiBtn = ((Button)findViewById(R.id.wifi_settings));
        
        nonDataBody.setText(String.format(getString(R.string.non_data_body), Util.getCarrier()));
        
        wifiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));                
            }            
        });
        
        // more_info is looked up as a plain View, because only a click listener is attached to it.
        findViewById(R.id.more_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(NonDataSubscriber.this, KeyWordLookup.class);
				startActivity(i);
			}
        	
        });
    }
}
