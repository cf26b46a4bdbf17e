package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mapsaurus.paneslayout.PanesActivity;

/**
 * Opens links for screens that are not in the pane host. In-app links go to PanesURILauncher when
 * the pane host is in front; otherwise the pane host is brought back (ScreenRendererActivity) and
 * opens the link itself. Other schemes go to the system.
 */
public class FMUriLauncher {

	public static void launchUri(Context ctx, Uri uri) {
		launchUri(ctx, uri, null);
	}

	public static void launchUri(Context ctx, Uri uri, String secondaryId) {
		if (uri == null || uri.getScheme() == null) {
			return;
		}
		String scheme = uri.getScheme();
		Activity current = FMApplication.getActivity();
		Intent intent;
		if (scheme.equals(SyncEngine.urlscheme(ctx)) || scheme.equals(SyncEngine.abbreviation(ctx))) {
			if (current instanceof PanesActivity) {
				PanesURILauncher.launchUri(current, uri, secondaryId, null);
				return;
			}
			intent = new Intent(ctx, ScreenRendererActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.putExtra("secondaryId", secondaryId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else if (scheme.equals("tel")) {
			intent = new Intent(Intent.ACTION_DIAL, uri);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			FMApplication.handleSilentException(e);
		}
	}
}
