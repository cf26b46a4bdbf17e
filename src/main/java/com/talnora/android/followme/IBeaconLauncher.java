package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Target of the treasure-hunt notification posted while the app was in the background. It brings
 * the app forward and, while the beacon is still in range, opens the goal's surveys there.
 */
public class IBeaconLauncher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent launch = new Intent(this, ScreenRendererActivity.class);
		launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				@SuppressWarnings("unchecked")
				ArrayList<String> surveys = (ArrayList<String>) extras.getSerializable("surveys");
				String goalName = extras.getString("goalName");

				if (FMApplication.isInRegion(extras.getString("region"))) {
					launch.putStringArrayListExtra("surveys", surveys);
					launch.putStringArrayListExtra("hunts", extras.getStringArrayList("hunts"));
					launch.putExtra("goal", extras.getString("goal"));
					launch.putExtra("goalCode", extras.getString("goalCode"));
					launch.putExtra("huntSurvey", true);
				} else {
					Toast.makeText(this, SyncEngine.localizeString(this, "treasureHuntBeaconNoLongerVisible", "Please go back to " + goalName + " to complete the goal."), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				FMApplication.handleSilentException(e);
			}
		}

		startActivity(launch);
		finish();
	}
}
