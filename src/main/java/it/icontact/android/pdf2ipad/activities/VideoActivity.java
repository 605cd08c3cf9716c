/*
 * Shows a video in a VideoView, with its source chosen by P2IProp.isMonografia. Otherwise the file
 * is read from the applications path under the given content_id. For a monografia, getDataSource
 * extracts the entry from the APK expansion zip to a temporary file, and that file is played. The
 * playback position is saved to the instance state and restored from it. onDestroy deletes the
 * temporary copy.
 */
package it.icontact.android.pdf2ipad.activities;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.utils.Log;
import it.icontact.android.pdf2ipad.utils.P2IProp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a video either from the application's content path or, for a
 * monografia, from the expansion file.
 */
public class VideoActivity extends Activity {

	/* Video stuff */
	private VideoView videoView;
	private static final String TAG = "VideoActivity";

	/**
	 * Set only on the monografia branch, by getDataSource.
	 */
	private File tempVideo;

	private String tmpFileName = "mediaplayer";
	private String tmpFileExt = "dat";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		String uriVideo = "";
		String content_id = "";

		Bundle extras = getIntent().getExtras();
		// finish() does not leave onCreate: without the extras it returns at once.
		if (extras.containsKey("uriVideo") == true && extras.containsKey("content_id") == true) {
			uriVideo = extras.getString("uriVideo");
			content_id = extras.getString("content_id");
		} else {
			// missing param;
			finish();
			return;
		}

		videoView = (VideoView) findViewById(R.id.videoView);

		// Transparent
		getWindow().setFormat(PixelFormat.TRANSPARENT);

		// On this branch the path is joined from parts: applications path "/d", content_id "7" and
		// uriVideo "v.mp4" give "/d/7/v.mp4".
		if (P2IProp.getInstance().isMonografia() != true) {
			Uri video = Uri.parse(P2IProp.getInstance().getApplicationsPath() + "/" + content_id + "/" + uriVideo);
			videoView.setMediaController(new MediaController(this));

			videoView.setVideoURI(video);

			videoView.setVisibility(View.VISIBLE);
			videoView.requestFocus();

			videoView.start();

		} else {

			videoView.setMediaController(new MediaController(this));

			try {

				// getDataSource must finish copying before the path is handed over, because the
				// player reads the completed temp file.
				videoView.setVideoPath(getDataSource(uriVideo));

			} catch (Exception e) {
				Log.e(TAG, "Error play video ", e);
				// finish() does not return: nothing to play, so onCreate ends here.
				finish();
				return;
			}

			videoView.setVisibility(View.VISIBLE);
			videoView.requestFocus();

			videoView.start();

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// The copy is removed only when the activity is destroyed, unlike AudioActivity, which
			// deletes on stop.
			tempVideo.delete();
		} catch (Exception e) {
			Log.e(TAG, "Error deleting temp file: ", e);
		}
	}

	public void onBtnClose(View v) {
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the playback position.
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG, "Video on pos: " + videoView.getCurrentPosition());
		// The key "Position" must match the one read in onRestoreInstanceState; the value is in
		// milliseconds.
		savedInstanceState.putInt("Position", videoView.getCurrentPosition());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore the playback position.
		int myPosition = savedInstanceState.getInt("Position");
		Log.d(TAG, "Restore video from pos: " + myPosition);
		// Seeks to the saved millisecond offset, or to 0 if the key was not saved.
		videoView.seekTo(myPosition);
	}

	public String getDataSource(String videoName) throws IOException {

		// The app version is used as both the main and the patch version of the expansion file.
		ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this,
				P2IProp.getAppVersion(), P2IProp.getAppVersion());

		// The entry is extracted to a temporary file for the player.
		if (expansionFile == null) {
			throw new RuntimeException("expansionFile is null");
		}

		Log.d(TAG, "### videoName " + videoName);

		InputStream stream = expansionFile.getInputStream(videoName);

		if (stream == null) {
			throw new RuntimeException("stream is null");
		}
		// createTempFile uses the suffix exactly as given, so names end in "dat" with no dot.
		tempVideo = File.createTempFile(tmpFileName, tmpFileExt);
		tempVideo.deleteOnExit();
		String tmpPath = tempVideo.getAbsolutePath();
		FileOutputStream out = new FileOutputStream(tempVideo);
		// The entry is copied in 128-byte chunks until read returns -1 or 0.
		byte buf[] = new byte[128];
		try {
			do {
				int numread = stream.read(buf);
				if (numread <= 0)
					break;
				out.write(buf, 0, numread);
			} while (true);
		} finally {
			// Closes both streams even if the copy failed; an error while closing is logged only.
			try {
				stream.close();
				out.close();
			} catch (java.io.IOException ex) {
				Log.e(TAG, "error: " + ex.getMessage(), ex);
			}
		}
		return tmpPath;
	}
}
