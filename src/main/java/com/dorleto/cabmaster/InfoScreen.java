/*
 * Info screen whose six buttons start actions: placing a call, sharing text, choosing an email
 * topic, opening the website in a browser, showing the legal notices and opening FareGuide.
 * onCreate registers this activity as the click listener for every button, and onClick dispatches
 * on the clicked view's id.
 */
package com.dorleto.cabmaster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InfoScreen extends SherlockActivity implements View.OnClickListener {


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.action_bar_back, menu);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the inflated layout uses
		// it.
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infoscreen);

		TextView Version_Num = (TextView) findViewById(R.id.Version_Num_Text);
		// The version field is cleared and shows nothing.
		Version_Num.setText("");
		Button call_button = (Button) findViewById(R.id.CallUsButton);
		Button email_button = (Button) findViewById(R.id.EmailUsButton);
		Button price_guide_button = (Button) findViewById(R.id.PriceGuideButton);
		Button legal_button = (Button) findViewById(R.id.Info_Legal);
		Button tellAFriend_button = (Button) findViewById(R.id.TellAFriendButton);
		Button website_button = (Button) findViewById(R.id.WebsiteButton);

		Button[] buttons = {call_button, email_button, price_guide_button, legal_button, tellAFriend_button, website_button};

		setupButtons(buttons);
	}

	@Override
	public void onClick(View v) {
		int viewid = v.getId();
		if (viewid == R.id.CallUsButton){
			// ACTION_CALL places the call directly instead of opening the dialer, which requires
			// the CALL_PHONE permission.
			Intent callIntent = new Intent (Intent.ACTION_CALL);
			callIntent.setData(Uri.parse((String) getResources().getText(R.string.phone_call_uri)));
			startActivity(callIntent);
		} else if (viewid == R.id.TellAFriendButton){
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
			startActivity(Intent.createChooser(shareIntent, "Share..."));
		} else if (viewid == R.id.EmailUsButton){
			final List<Map<String, String>> emailMap = MyApp.getJSONMap(MyApp.EMAIL_JSON,false,false);
			// The list shows each entry's "email_subject" in the same order as emailMap, so the
			// tapped index selects the matching map entry below.
			ArrayList<String> emailList = MyApp.createStringList(emailMap,"email_subject");
			final String[] items = emailList.toArray(new String[emailList.size()]);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.Email_Us_Button_Text));
			builder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					String email = emailMap.get(item).get("email_address");
					String subject = emailMap.get(item).get("email_subject");
					Uri uri = Uri.parse("mailto:"+email+"?subject="+subject);
					// Spaces are encoded so that a multi-word subject survives in the mailto URI.
					// For example, "Lost property" becomes "Lost%20property".
					uri = Uri.parse(uri.toString().replace(" ", "%20"));
					emailIntent.setData(uri);
					
					InfoScreen.this.startActivity(Intent.createChooser(emailIntent, "Send email"));

				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (viewid == R.id.PriceGuideButton){

			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MyApp.getWEBSITE())));
		} else if (viewid == R.id.Info_Legal){
			// The license text comes from Google Play Services and is shown in a plain dialog with
			// no buttons.
			String LicenseInfo = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getApplicationContext());
			AlertDialog.Builder LicenseDialog = new AlertDialog.Builder(this);
			LicenseDialog.setTitle("Legal Notices");
			LicenseDialog.setMessage(LicenseInfo);
			LicenseDialog.show();
		} else if (viewid == R.id.WebsiteButton){
			Intent fareGuideIntent = new Intent (this, FareGuide.class);
			// The "Website" extra is set to true when FareGuide is started from this button.
			fareGuideIntent.putExtra("Website", true);
			startActivity(fareGuideIntent);
		}
	}

	public void backSelected(MenuItem menu){
		finish();
	}

	public void setupButtons(Button[] btns){

		for(Button b : btns){
			b.setOnClickListener(this);
		}

	}
}
