package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decides whether the app can reach its server: an active network (ConnectivityManager) and an
 * answer "pong" from {base}/ping. A network that is up but does not answer the probe counts as a
 * captive portal. Called off the main thread, the check runs synchronously and the callback has run
 * when isConnected returns; called on the main thread, the check runs in the background and the
 * callback comes on the main thread.
 */
public class ConnectivityCheck {

	public interface ConnectivityDeterminedListener {
		/**
		 * Called only when the server can be reached. Otherwise the check shows the "connection
		 * required" dialog itself.
		 */
		void onConnectionEstablished();
	}

	public interface ConnectivityDeterminedListener2 {
		void onConnectionDetermined(boolean connected, boolean captivePortal);
	}

	private static final int PROBE_TIMEOUT = 5000;

	public static void isConnected(final Context ctx, final ConnectivityDeterminedListener listener) {
		run(ctx, new Result() {
			public void done(boolean connected, boolean captivePortal) {
				if (connected && !captivePortal) {
					if (listener != null) {
						listener.onConnectionEstablished();
					}
				} else {
					showConnectivityRequiredDialog(ctx);
				}
			}
		});
	}

	public static void isConnected(final Context ctx, final ConnectivityDeterminedListener2 listener) {
		run(ctx, new Result() {
			public void done(boolean connected, boolean captivePortal) {
				if (listener != null) {
					listener.onConnectionDetermined(connected, captivePortal);
				}
			}
		});
	}

	public static void showConnectivityRequiredDialog(final Context ctx) {
		runOnMainThread(new Runnable() {
			public void run() {
				String title = SyncEngine.localizeString(ctx, "connectionRequiredTitle", "Connection Required");
				String message = SyncEngine.localizeString(ctx, "connectionRequiredMessage", "This feature requires an internet connection. Please check your connection and try again.");
				if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
					new AlertDialog.Builder(ctx)
							.setTitle(title)
							.setMessage(message)
							.setNeutralButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
				} else if (ctx != null) {
					Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private interface Result {
		void done(boolean connected, boolean captivePortal);
	}

	private static void run(final Context ctx, final Result result) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			boolean connected = isNetworkConnected(ctx);
			result.done(connected, connected && !probeServer(ctx));
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				final boolean connected = isNetworkConnected(ctx);
				final boolean captivePortal = connected && !probeServer(ctx);
				runOnMainThread(new Runnable() {
					public void run() {
						result.done(connected, captivePortal);
					}
				});
			}
		}).start();
	}

	private static boolean isNetworkConnected(Context ctx) {
		try {
			ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo i = conMgr.getActiveNetworkInfo();
			return (i != null && i.isConnected() && i.isAvailable());
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
			return false;
		}
	}

	/**
	 * True when {base}/ping answers 200 with "pong". No base URL means no server.
	 */
	private static boolean probeServer(Context ctx) {
		String base = SyncEngine.getServerUrl(ctx);
		if (base == null) {
			return false;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(base + "/ping").openConnection();
			connection.setConnectTimeout(PROBE_TIMEOUT);
			connection.setReadTimeout(PROBE_TIMEOUT);
			connection.setUseCaches(false);
			if (connection.getResponseCode() != 200) {
				return false;
			}
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[16];
			int len = in.read(buffer);
			in.close();
			return len > 0 && new String(buffer, 0, len, "UTF-8").trim().startsWith("pong");
		} catch (Exception e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void runOnMainThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
