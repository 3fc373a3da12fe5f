/*
 * Shows a bundled HTML page in a WebView: the fare guide, unless the launching intent's "Website"
 * extra is true. The page starts at 60% scale with built-in zoom controls.
 */
package com.dorleto.cabmaster;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class FareGuide extends Activity {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fare_guide);
		
		boolean website = false;
		
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null) {
			// An absent key reads as false.
			website = extras.getBoolean("Website");
			}
		
		WebView mWebView = (WebView) findViewById(R.id.fare_guide_view);
		
		
		if(!website){
			mWebView.loadUrl("file:///android_asset/fareGuide.html");
		}else{
			mWebView.loadUrl("file:///android_asset/website.html");
		}
		
		
		mWebView.setInitialScale(60);
		mWebView.getSettings().setBuiltInZoomControls(true);	
		
		
		}
}
