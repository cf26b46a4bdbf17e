package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.talnora.android.followme.iabevents.R;

import org.json.JSONObject;

/**
 * The app's start. It makes sure a show is installed (SyncEngine.ensureShowLoaded, off the UI
 * thread) and shows the sponsor launch graphic, then opens the show: the external login first
 * for a locked show that has not been unlocked, else the dashboard (ScreenRendererActivity).
 * Extras: "no_delay" shows no graphic, "unlocked" comes back from the login after it succeeded,
 * "shellRefresh" comes after another show was chosen.
 */
public class LaunchScreen extends Activity {

	/**
	 * Whether the show has the single sponsor image of its record (graphics.sponsor). With
	 * withSponsorSets false, a show that has several sponsor graphic sets counts as not having it.
	 */
	public static boolean hasLegacySponsorLaunch(Context ctx, boolean withSponsorSets) {
		if (!withSponsorSets && SponsorGraphics.hasMultipleSponsorLaunchGraphics(ctx)) {
			return false;
		}
		JSONObject graphics = SyncEngine.getShowRecord(ctx).optJSONObject("graphics");
		String sponsor = graphics != null ? graphics.optString("sponsor", "") : "";
		return sponsor.length() > 0 && !sponsor.equals("null");
	}

	private boolean noDelay;
	private boolean shellRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_screen);

		Bundle extras = getIntent().getExtras();
		noDelay = extras != null && extras.getBoolean("no_delay", false);
		shellRefresh = extras != null && extras.getBoolean("shellRefresh", false);
		boolean unlocked = extras != null && extras.getBoolean("unlocked", false);

		new LoadShowTask(unlocked).execute();
	}

	private class LoadShowTask extends AsyncTask<Void, Void, Bitmap> {
		private final Context ctx = getApplicationContext();
		private final boolean unlocked;
		private boolean ready = false;

		LoadShowTask(boolean unlocked) {
			this.unlocked = unlocked;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			ready = SyncEngine.ensureShowLoaded(ctx);
			if (!ready) {
				return null;
			}
			FMApplication.updateRollbarCustomData(ctx);
			if (unlocked) {
				ShellUtils.getSharedPreferences(ctx, "Prefs", MODE_PRIVATE).edit().putBoolean("unlocked", true).commit();
			}
			if (noDelay) {
				return null;
			}
			Bitmap graphic = null;
			try {
				SponsorGraphics.logAppOpen(ctx);
				if (shellRefresh) {
					// The sponsor sets held in memory belong to the show that was left.
					SponsorGraphics.reload(ctx, false, null);
				}
				if (SponsorGraphics.hasMultipleSponsorLaunchGraphics(ctx)) {
					if (SponsorGraphics.shouldShowGraphic(ctx)) {
						graphic = SponsorGraphics.loadNextSponsorBitmap(ctx);
					}
				} else if (hasLegacySponsorLaunch(ctx, true)) {
					graphic = SyncEngine.fullScreenImage(ctx, "sponsor", SyncEngine.getShowRecord(ctx).optJSONObject("graphics"), false);
				}
			} catch (Exception e) {
				FMApplication.handleSilentException(e);
			}
			return graphic;
		}

		@Override
		protected void onPostExecute(Bitmap graphic) {
			if (isFinishing()) {
				return;
			}
			if (!ready) {
				Utils.showConnectionError(LaunchScreen.this,
						SyncEngine.localizeString(LaunchScreen.this, "serverConnectionErrorTitle", "Unable to connect to server"),
						SyncEngine.localizeString(LaunchScreen.this, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."),
						true, false);
				return;
			}
			// Fetches the sponsor sets (and their images) for the resume splash and the next start.
			SponsorGraphics.reloadSync(LaunchScreen.this, true, null);

			long delay = 0;
			if (graphic != null) {
				((ImageView) findViewById(R.id.image)).setImageBitmap(graphic);
				delay = SplashScreenFragment.getSponsorResumeDuration(LaunchScreen.this);
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					openShow();
				}
			}, delay);
		}
	}

	private void openShow() {
		if (isFinishing()) {
			return;
		}
		FMShow show = ShellUtils.getShow(this, SyncEngine.abbreviation(this));
		boolean locked = show != null ? show.locked : ShellUtils.getAppPreferences(this, "Prefs", MODE_PRIVATE).getBoolean("locked", false);
		boolean unlocked = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getBoolean("unlocked", false);

		Intent i;
		if (locked && !unlocked) {
			i = new Intent(this, ExternalLoginActivity.class);
		} else {
			// The launch graphic was just shown, so the first resume shows no sponsor splash.
			ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).edit().putBoolean(SplashScreenFragment.SKIP, true).commit();
			i = new Intent(this, ScreenRendererActivity.class);
		}
		startActivity(i);
		finish();
	}
}
