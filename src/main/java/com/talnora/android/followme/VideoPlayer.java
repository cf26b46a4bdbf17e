/*
 * Plays the video named by the launching intent, either inside this activity or through another
 * app. A "videoExternalId" extra becomes a vnd.youtube Uri handed to viewExternally, and a missing
 * data Uri just finishes. Any other Uri plays full screen in a VideoView with a MediaController.
 * Completion finishes the activity, and a playback error sends the same Uri to viewExternally,
 * which finishes after trying ACTION_VIEW.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Stand-in: video renderer. A file or stream Uri plays full screen in a VideoView; when the
 * device cannot play it, or for a YouTube id ("videoExternalId"), the video is handed to another
 * app through ACTION_VIEW.
 */
public class VideoPlayer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String externalId = getIntent().getStringExtra("videoExternalId");
		final Uri uri = getIntent().getData();
		if (externalId != null) {
			viewExternally(Uri.parse("vnd.youtube:" + externalId));
			return;
		}
		if (uri == null) {
			finish();
			return;
		}

		// Window features must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				viewExternally(uri);
				// Returning true marks the error as handled, so VideoView shows no error dialog
				// and does not call the completion listener.
				return true;
			}
		});
		videoView.setVideoURI(uri);
		videoView.start();
	}

	private void viewExternally(Uri uri) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(uri, "file".equals(uri.getScheme()) ? "video/*" : null);
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, SyncEngine.localizeString(this, "installVideoPlayer", "Please make sure you have installed an application to play videos."), Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
