package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.AlertConveniences;

/**
 * An alert from the shell's shellAlerts table. Shell and conference alerts share their read state
 * in userReadAlerts.
 */
public class ShellAlert extends Alert {

	@Override
	public void markAsRead(Context ctx) {
		AlertConveniences.markAlertRead(ctx, serverId);
	}
}
