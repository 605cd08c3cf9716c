package it.icontact.android.pdf2ipad.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.utils.Log;

/**
 * Shows the web page of a link annotation. The extra uriWeb is the link without its scheme
 * (host, path and query), so it is opened as http.
 */
public class WebViewActivity extends Activity {

	private static final String TAG = "WebViewActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		String uriWeb = getIntent().getStringExtra("uriWeb");
		Log.d(TAG, "Open link: " + uriWeb);

		WebView webView = (WebView) findViewById(R.id.webView1);
		// i link della pagina restano nella WebView
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("http://" + uriWeb);
	}
}
