/*
 * Renders a title and a body string resource as one HTML page in a WebView, styled with a Roboto
 * font loaded from the app's assets. Its close button counts clicks, and after bypassConfigCounter
 * clicks it opens ConfigurationActivity and hides itself.
 */
package jp.norvemex.mobileid.installer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import jp.norvemex.mobileid.installer.util.Util;

public class SplashScreen extends ChameleonActivity {

    private Button cancelButton;
    String packid, scheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mts_splashscreen);

        packid = getIntent().getStringExtra("UpdatePackId");
        scheme = getIntent().getStringExtra("scheme");

        cancelButton = (Button) findViewById(R.id.splash_button_close);
        cancelButton.setTypeface(Util.getDefaultTypeface());
        cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The counter is an instance field, so it starts again at 0 when the activity is
				// recreated. Reaching the threshold also resets it to 0 before the configuration
				// screen starts.
				clickCounter++;
				if(clickCounter >= bypassConfigCounter){
				    // Start config activity
					clickCounter = 0;
					Intent cfg = new Intent( Util.getApplication(), jp.norvemex.mobileid.updater.ConfigurationActivity.class );
					// FLAG_ACTIVITY_NO_HISTORY keeps the configuration screen off the back stack
					// once the user leaves it.
					cfg.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivityForResult(cfg, 1);
					cancelButton.setVisibility( View.GONE );
				}
			}
        	
        });
        
		String content = "";
		WebView mWebView = (WebView) findViewById(R.id.splash_web_content);
		
		content = getSplashPageContents(getString(R.string.title_slashscreen), getString(R.string.text_slashscreen));
		
		// The asset base URL lets the CSS's relative font path fonts/Roboto-Regular.ttf resolve to
		// that file in the app's assets.
		mWebView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
        Util.setActionBarTitleToDefaultTypeface(this);
    }



	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}



	/**
	 * Header and body are joined without escaping, so the string resources may carry their own
	 * HTML markup.
	 */
	private String getSplashPageContents(String header, String body) {
		String fontName = "'Roboto-Regular'";
		String fontPath = "'fonts/Roboto-Regular.ttf'";
		String content = "";
		content = "<html>".concat(setWebViewCSS(fontName, fontPath)).concat("<body>").concat(header);
		content = content.concat(body).concat("</body></html>");
		return content;
	}

	private String setWebViewCSS(String fontName, String fontPath) {
		String css = "<head><style type=\"text/css\">@font-face {font-family: "
				+ fontName
				+ ";src: url("
				+ fontPath
				+ ")}body {font-family: "
				+ fontName + ";}</style></head><body>";

		return css;
	}
	
    int clickCounter = 0;
    // The number of times it takes to invoke the config activity
    private final int bypassConfigCounter= 999999999;
    
    private final String ASSETS_PATH = "file:///android_asset/";
    
    private final String ROBOTO_REGULAR_PATH = "'fonts/Roboto-Regular.ttf'";
	private final String ROBOTO_REGULAR_NAME = "'Roboto-Regular'";
}
