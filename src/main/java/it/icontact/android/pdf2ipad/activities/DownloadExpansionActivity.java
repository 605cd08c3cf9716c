package it.icontact.android.pdf2ipad.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import it.icontact.android.pdf2ipad.BuildConfig;
import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.utils.Log;

/**
 * Download del file di espansione della monografia: lo store lo consegna solo dopo il controllo
 * della licenza. Mostra lo stato del download e il suo avanzamento.
 */
public class DownloadExpansionActivity extends Activity implements LicenseCheckerCallback {
	private static final String TAG = "DownloadExpansionActivity";
	private TextView statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_expansion);
		statusText = (TextView) findViewById(R.id.statusText);

		// Nothing downloaded yet: 0 of the file's size, no speed, time unknown
		long fileSize = Long.parseLong(getString(R.string.expansion_file_dimension));
		((TextView) findViewById(R.id.progressAsFraction)).setText(Formatter.formatFileSize(this, 0)
				+ " / " + Formatter.formatFileSize(this, fileSize));
		((TextView) findViewById(R.id.progressAsPercentage)).setText("0%");
		((TextView) findViewById(R.id.progressAverageSpeed)).setText(getString(R.string.kilobytes_per_second, "0"));
		((TextView) findViewById(R.id.progressTimeRemaining)).setText(getString(R.string.time_remaining, "--:--"));

		// The store gives the file's address only to a licensed copy
		statusText.setText(R.string.state_fetching_url);
		new LicenseChecker(this, BuildConfig.K_50).checkAccess(this);
	}

	@Override
	public void dontAllow(int reason) {
		Log.d(TAG, "Licence refused: " + reason);
		statusText.setText(R.string.state_failed_unlicensed);
		findViewById(R.id.downloaderDashboard).setVisibility(View.GONE);
	}
}
