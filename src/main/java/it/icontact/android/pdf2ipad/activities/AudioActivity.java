/*
 * Plays one audio entry from the APK expansion zip in a MediaPlayer, driven by an on-screen
 * MediaController. onCreate reads the entry name from the intent, then getDataSource copies that
 * entry to a temporary file and returns its path for the player. The controller is handed this
 * activity as its MediaPlayerControl, and each control method forwards to the player. onStop
 * deletes the temporary copy and onDestroy releases the player, so the extracted file lasts only
 * while the screen is in use.
 */
package it.icontact.android.pdf2ipad.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;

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
 * Plays an audio entry from the expansion file.
 */
public class AudioActivity extends Activity implements MediaController.MediaPlayerControl {

	private static final String TAG = "AudioActivity";

	/**
	 * Set only by getDataSource; also marked deleteOnExit as a second cleanup path.
	 */
	private File tempAudio;
	
	private String TMP_FILE_NAME = "mediaplayer";
	private String TMP_FILE_EXT = "dat";
	
	MediaPlayer mp;
	MediaController mc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio);

		String uriAudio = "";
		String content_id = "";

		Bundle extras = getIntent().getExtras();
		// finish() does not leave onCreate: without the extras it returns at once.
		if (extras.containsKey("uriAudio") == true && extras.containsKey("content_id") == true) {
			uriAudio = extras.getString("uriAudio");
			content_id = extras.getString("content_id");
		} else {
			// missing param;
			finish();
			return;
		}

		mp = new MediaPlayer();
		mc = new MediaController(this);
		mc.setAnchorView(findViewById(R.id.media_controller));
		// The controller calls back into this activity's MediaPlayerControl methods below, which
		// forward to mp.
		mc.setMediaPlayer(this);

		// Any failure here, such as a missing expansion file or entry, a copy error or a prepare
		// error, is only logged, so the screen stays open with no sound.
		try {

			mp.setDataSource(getDataSource(uriAudio));
			// prepare is synchronous: it returns once the temp file is ready to play, so start can
			// follow at once.
			mp.prepare();
			mp.start();
			mc.show();
		
		} catch (Exception e) {
			Log.e(TAG, "Excpetion play audio", e);
		}

	}

	@Override
	public void onStop() {
		super.onStop();

		try {
			tempAudio.delete();
		} catch (Exception e) {
			Log.e(TAG, "Error deleting temp file: ", e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the player stops and frees its resources with the screen
		if (mp != null) {
			mp.release();
		}
	}

	public void onBtnClose(View v) {
		finish();
	}

	public String getDataSource(String audioName) throws IOException {
		
		// Passes the app version as both the main and the patch version, so both expansion files
		// are looked up under the same number.
		ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, P2IProp.getAppVersion(),
				P2IProp.getAppVersion());

		if (expansionFile == null) {
			throw new RuntimeException("expansionFile is null");
		}

		Log.d(TAG, "### audioName " + audioName);

		InputStream stream = expansionFile.getInputStream(audioName);

		if (stream == null) {
			throw new RuntimeException("stream is null");
		}
		// createTempFile uses the suffix exactly as given, so names end in "dat" with no dot.
		tempAudio = File.createTempFile(TMP_FILE_NAME, TMP_FILE_EXT);
		tempAudio.deleteOnExit();
		String tmpPath = tempAudio.getAbsolutePath();
		FileOutputStream out = new FileOutputStream(tempAudio);
		// The entry is copied in 128-byte chunks. A 1000-byte entry takes seven full reads and one
		// read of 104 bytes, then read returns -1 and the loop stops.
		byte buf[] = new byte[128];
		try {
			do {
				int numread = stream.read(buf);
				if (numread <= 0)
					break;
				out.write(buf, 0, numread);
			} while (true);
		} finally {
			// Runs even if the copy throws, so both streams are closed; an error while closing is
			// logged, not rethrown.
			try {
				stream.close();
				out.close();
			} catch (java.io.IOException ex) {
				Log.e(TAG, "error: " + ex.getMessage(), ex);
			}
		}
		return tmpPath;
	}
	 
	// CONTROLS THE MEDIA PLAYER
	@Override
	public void start() {
	mp.start();
	}
	 
	@Override
	public void pause() {
	mp.pause();
	}
	 
	@Override
	public int getDuration() {
	return mp.getDuration();
	}
	 
	@Override
	public int getCurrentPosition() {
	return mp.getCurrentPosition();
	}
	 
	@Override
	public void seekTo(int i) {
	mp.seekTo(i);
	}
	 
	@Override
	public boolean isPlaying() {
	return mp.isPlaying();
	}
	 
	@Override
	public int getBufferPercentage() {
	// Always reports 0, since playback reads from a local file.
	return 0;
	}
	 
	@Override
	public boolean canPause() {
	return true;
	}
	 
	@Override
	public boolean canSeekBackward() {
	return true;
	}
	 
	@Override
	public boolean canSeekForward() {
	return true;
	}
	 
	@Override
	public int getAudioSessionId() {
	// Returns 0 rather than asking mp for its session id.
	return 0;
	}
	}
