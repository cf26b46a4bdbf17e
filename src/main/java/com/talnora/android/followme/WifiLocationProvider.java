/*
 * Estimates the device's map position from Wi-Fi scans. start() registers this receiver for
 * scan-result broadcasts and starts a scan. Each broadcast scores stored signal points from
 * placeWifiSignals by matching BSSID and exact signal level, then reports the best point's place
 * and map coordinates to the delegate, or zeros when nothing matches. While scanning stays true,
 * each result schedules the next scan two seconds later. start() must run before any broadcast
 * arrives, since it sets wifiManager.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiLocationProvider extends BroadcastReceiver {
	Context ctx;
	WifiManager.WifiLock wifiLock;
	WifiManager wifiManager;
	WifiLocationProviderDelegate delegate;
	boolean scanning;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		List<ScanResult> wifiReadings = wifiManager.getScanResults();

		boolean needNotify = true;
		//taking AppDatabase, not user
		if (wifiReadings != null) {
			
			HashMap<String, Float> possiblePoints = new HashMap<String, Float>();
			
			//iterate over new readings and collect possible matches
			for (ScanResult reading : wifiReadings) {
				// BSSIDs are lowercased before matching, and the level must equal the stored
				// reading exactly, compared as its decimal string.
				QueryResults possiblePointsCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, score FROM placeWifiSignals WHERE bssid = ? AND reading = ?", new String[]{reading.BSSID.toLowerCase(), Integer.toString(reading.level)});
				while (possiblePointsCursor.moveToNext()) {
					// Scores for the same point add up across readings. For example, a point
					// matched by two access points with scores 0.3 and 0.5 totals 0.8.
					Float score = possiblePoints.get(possiblePointsCursor.getString(0));
					if (score == null) {
						score = 0f;
					}
					score += possiblePointsCursor.getFloat(1);
					possiblePoints.put(possiblePointsCursor.getString(0), score);
				}
			}
			
			String id = null;
			Float maxScore = 0f; 
			// The comparison is strict, so on a tie the first point seen is kept, and a point
			// whose total is not above zero is never chosen.
			for (Object bssidIterator : possiblePoints.keySet().toArray()) {
				String iteratorBssid = (String)bssidIterator;
				//keep the point with the highest score so far
				Float iteratorMatch = possiblePoints.get(bssidIterator);
				if (maxScore < iteratorMatch) {
					id = iteratorBssid;
					maxScore = iteratorMatch;
				}
			}

			if (id != null) {
				QueryResults bestPointCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT placeId, mapX, mapY FROM placeWifiSignals WHERE serverId = ? LIMIT 1", new String[]{id});
				if (bestPointCursor.moveToFirst()) {
					// The reported score is the winning total divided by the number of readings,
					// times ten. For example, 0.8 over 4 readings gives 2.0.
					delegate.wifiLocationUpdated(bestPointCursor.getInt(0),bestPointCursor.getFloat(1),bestPointCursor.getFloat(2),(maxScore/wifiReadings.size())*10);
					needNotify = false;
				}
			}
		}

		// Zeros tell the delegate there is no fix, whether the scan was empty or no stored point
		// matched.
		if (needNotify) {
			delegate.wifiLocationUpdated(0,0f,0f,0f);
		}
		
		
		if (scanning) {
			//The scan results are delivered as broadcasts, so to start a new scan as soon as you get results, call startScan() from within your onReceive() callback for SCAN_RESULTS_AVAILABLE_ACTION.
			//wait a while before starting the next scan
			final Timer wifiTimer = new Timer();
			wifiTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					wifiTimer.cancel();
					if (scanning) {
						wifiManager.startScan();	
					}
				}
			}, 2000);
			
		}
	}

	public interface WifiLocationProviderDelegate {
		void wifiLocationUpdated(int placeId, float mapX, float mapY, float score);
	}
	
	public WifiLocationProvider(Context ctx, WifiLocationProviderDelegate delegate) {
		this.delegate = delegate;
		this.ctx = ctx;
	}
	

	public void start() {
		wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		this.ctx.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiManager.startScan();
		scanning = true;
	}
	
	public void stop() {
		// The guard keeps a second stop() from unregistering an already-unregistered receiver.
		if (scanning) {
			scanning = false;
			this.ctx.unregisterReceiver(this);
		}
	}
	
}
