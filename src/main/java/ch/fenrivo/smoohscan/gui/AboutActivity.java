/*
 * Shows the about screen with the app name and installed version, and routes taps on its entries
 * to a website, the license screen or a support mail chooser.
 */
package ch.fenrivo.smoohscan.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.fenrivo.smoohscan.R;

import com.android.actionbarcompat.ActionBarActivity;

public class AboutActivity extends ActionBarActivity {

	private ListView aboutList;
	private final int cVibratime = 200;
    private String TAG = "about";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

        // The text is the app name, a space, then versionName from the installed package info; if
        // the lookup fails, the view keeps its layout text and only an error is logged.
        TextView versionText = (TextView) findViewById(R.id.versionnr_id);
        try {
            String versionnr = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
            String version = getString(R.string.app_name) + " " + versionnr;
            versionText.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can not set versionnr");
        }
	}

	/**
	 * Dispatches on the tapped view's id; ids not listed are ignored.
	 */
	public void itemClicked(View v) {
		switch (v.getId()) {
		case R.id.about_developer_id:
			Uri uri = Uri.parse("http://www.scanapp.example");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
		case R.id.about_liz_id:
			startActivity(new Intent(this, LicenseActivity.class));
			break;
		case R.id.about_support_id:
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			// message/rfc822 limits the chooser to apps that handle mail messages.
			emailIntent.setType("message/rfc822");
			final String subject = getString(R.string.about_support_mail_subject);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@scanapp.example"});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// If no app can take the intent, the exception is swallowed and nothing is shown.
			try {
				startActivity(Intent.createChooser(emailIntent,
						getString(R.string.about_mail_with)));
			} catch (ActivityNotFoundException ex) {
			}
			break;
		default:
			break;
		}
	}

}
