// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: only the result
// this device gives (no YouTube app installed).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SERVICE_MISSING
}
