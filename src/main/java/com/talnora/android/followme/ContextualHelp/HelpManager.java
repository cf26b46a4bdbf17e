package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;

import org.json.JSONObject;

/**
 * Shows the theme's help overlays (templates named like the trigger, e.g. ch_tmpl_session). A
 * trigger is shown once; forceTrigger shows it again. Skipping turns all further help off. Only
 * one overlay is shown at a time, and the callback of a trigger is called whether or not
 * anything was shown.
 */
public class HelpManager implements HelpFragment.Callback {

	public interface ContextualHelpCallback {
		void onContextualHelpComplete(String trigger);
	}

	private static final String PREFS_NAME = "ContextualHelp";
	private static final String DISABLED_KEY = "helpDisabled";
	private static final String TAG = "contextualHelp";

	private static HelpManager instance;

	private Activity activity;
	private HelpFragment current;
	private String currentTrigger;
	private ContextualHelpCallback currentCallback;

	public static synchronized HelpManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new HelpManager();
		}
		if (activity != null) {
			instance.activity = activity;
		}
		return instance;
	}

	public void trigger(String name) {
		trigger(name, null);
	}

	public void trigger(String name, ContextualHelpCallback callback) {
		show(name, callback, false);
	}

	public void forceTrigger(String name) {
		show(name, null, true);
	}

	/**
	 * True when help is on and the theme has a template for this trigger.
	 */
	public boolean triggerExists(String name) {
		return activity != null && !getPrefs().getBoolean(DISABLED_KEY, false) && hasTemplate(name);
	}

	private boolean hasTemplate(String name) {
		try {
			String data = SyncEngine.getThemeData(activity);
			if (data == null) {
				return false;
			}
			JSONObject templates = new JSONObject(data).optJSONObject("templates");
			return templates != null && templates.has(name);
		} catch (Exception e) {
			FMApplication.handleSilentException(e);
			return false;
		}
	}

	private void show(final String name, final ContextualHelpCallback callback, final boolean force) {
		final Activity host = activity;
		if (host == null || host.isFinishing()) {
			complete(name, callback);
			return;
		}
		host.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (current != null && (!current.isAdded() || current.getActivity() != host)) {
					// The last overlay went away without a close callback (e.g. back key), or
					// stays behind on another activity.
					finishCurrent();
				}
				boolean showing = current != null;
				// A forced trigger (a help button) shows even after "don't show tips".
				boolean hidden = getPrefs().getBoolean(name, false) || getPrefs().getBoolean(DISABLED_KEY, false);
				if (showing || (!force && hidden) || !hasTemplate(name)) {
					complete(name, callback);
					return;
				}
				try {
					HelpFragment fragment = new HelpFragment();
					Bundle args = new Bundle();
					args.putString("template", name);
					args.putBoolean("force", force);
					fragment.setArguments(args);
					fragment.setActivity(host);
					fragment.setCallback(HelpManager.this);
					current = fragment;
					currentTrigger = name;
					currentCallback = callback;
					getPrefs().edit().putBoolean(name, true).apply();
					fragment.show(host.getFragmentManager(), TAG);
				} catch (Exception e) {
					FMApplication.handleSilentException(e);
					finishCurrent();
					return;
				}
				try {
					// Makes the overlay count as added at once, so the check above sees it.
					host.getFragmentManager().executePendingTransactions();
				} catch (Exception e) {
					FMApplication.handleSilentException(e);
				}
			}
		});
	}

	@Override
	public void onHelpClose(boolean reopen) {
		finishCurrent();
	}

	@Override
	public void onHelpSkip() {
		getPrefs().edit().putBoolean(DISABLED_KEY, true).apply();
		finishCurrent();
	}

	private void finishCurrent() {
		String trigger = currentTrigger;
		ContextualHelpCallback callback = currentCallback;
		current = null;
		currentTrigger = null;
		currentCallback = null;
		if (trigger != null) {
			complete(trigger, callback);
		}
	}

	private void complete(String trigger, ContextualHelpCallback callback) {
		if (callback != null) {
			callback.onContextualHelpComplete(trigger);
		}
	}

	private SharedPreferences getPrefs() {
		return ShellUtils.getSharedPreferences(activity, PREFS_NAME, Context.MODE_PRIVATE);
	}
}
