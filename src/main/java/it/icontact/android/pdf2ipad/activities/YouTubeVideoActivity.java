/*
 * Plays a YouTube video whose link arrives in the intent as "uriVideo". onCreate cuts the link
 * down to its last path segment, without any query, and initialises the player view with the API
 * key from resources. The player then calls back into this activity. On success the video ID is
 * loaded. On failure the view is hidden and a dialog offers to open the YouTube app's store page,
 * and either button closes the activity.
 */
package it.icontact.android.pdf2ipad.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.utils.Log;

/**
 * An activity that plays a youtube videos specified by providing its ID
 */
public class YouTubeVideoActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener{
 
	/* Video stuff */
    private YouTubePlayerView videoView;
    private static final String TAG = "YouTubeVideoActivity";
    /**
     * Holds the full link at first, then only the video ID after onCreate trims it.
     */
    private String url;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_you_tube_video);

        
        //get params
		Bundle extras = getIntent().getExtras();
		// finish() does not stop onCreate: without the link it returns at once.
		if (extras.containsKey("uriVideo") == true ) {
			url = extras.getString("uriVideo");
		} else {
			// missing param;
			finish();
			return;
		}
        
        Log.d(TAG, "Play Video: " + url);
        
        /* get base name: url.xx/[content_id] vs url.xx/[content_id]?mysimplestringarg */
		if (url.contains("?")) {
			// "a/b/abc?t=5" becomes "abc". Without a "?", "a/b/abc" also becomes "abc", and a
			// string with no "/" is kept whole because lastIndexOf returns -1 and the start index
			// becomes 0.
			url = url.substring(url.lastIndexOf("/") + 1, url.indexOf("?"));
		} else {
			url = url.substring(url.lastIndexOf("/") + 1, url.length());
		}
        
        videoView = (YouTubePlayerView)findViewById(R.id.youtube_videoView);
        videoView.requestFocus();
        // Initialisation completes later and calls either onInitializationSuccess or
        // onInitializationFailure on this activity.
        videoView.initialize(getResources().getString(R.string.youtube_api_key), this);
       
    }
    
    
    public void onInitializationFailure(YouTubePlayer.Provider provider,
            YouTubeInitializationResult errorReason) {     
    	
    	videoView.setVisibility(View.INVISIBLE);
    	
    	String messaggio = "";
    	
    	// A missing YouTube service gets a localised install prompt; any other reason is shown as
    	// its enum text.
    	if (errorReason.equals(YouTubeInitializationResult.SERVICE_MISSING) == true) {
    		messaggio = getResources().getString(R.string.string_you_tube_install);
    	} else {
    		messaggio = errorReason.toString();
    	}
    	
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// The title is a fixed literal and is not taken from resources.
		alertDialogBuilder.setTitle("Avviso");

		// set dialog message
		alertDialogBuilder
				.setMessage(messaggio)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.string_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, open the store page
						// and close current activity
						final String appName = getResources().getString(R.string.url_youtube_app);
						// The store app link is tried first; if no activity can handle it, the web
						// version of the store page opens instead.
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
						}
						
						// Closes the player screen after the store page has been launched.
						YouTubeVideoActivity.this.finish();
						
					}
				});

		// set negative button: exit
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.string_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// if this button is clicked, close
				// current activity
				dialog.dismiss();
				// Closes the activity without opening the store.
				YouTubeVideoActivity.this.finish();

			}
		});
		
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
    	
        
    }
    
    
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
            boolean wasRestored) {
        // Receives the bare ID set in onCreate; loadVideo starts playback as soon as the video
        // loads.
        player.loadVideo(url);
    }    
    
    
    public void onBtnClose(View v) {
    	finish();
    }
 
}
