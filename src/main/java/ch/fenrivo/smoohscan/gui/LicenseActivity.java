/*
 * Shows the bundled licenses page from the app's assets in a WebView, under the licenses title.
 */
package ch.fenrivo.smoohscan.gui;

import android.os.Bundle;
import android.webkit.WebView;

import ch.fenrivo.smoohscan.R;

import com.android.actionbarcompat.ActionBarActivity;

public class LicenseActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		
		WebView webView = (WebView) this.findViewById(R.id.license_webview);
		setTitle(R.string.licenses_title);
		webView.loadUrl("file:///android_asset/licenses.html");
	}

}
