/*
 * Represents one sponsor slot on a place map, a rectangle with an opacity, together with the
 * sponsor currently shown in it. prepareSponsors must run before the sponsor getters; it loads
 * every sponsor of the slot and picks one, rotating through them across calls with a counter kept
 * in shared preferences. The log methods record display and click statistics using the chosen
 * sponsor's name and links.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.net.Uri;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.UserDatabase;

import java.util.ArrayList;
import java.util.List;

public class PlaceWatermark {
    public String serverId;
    public float x;
    public float y;
    public float width;
    public float height;
    public float opacity;
    public String placeId;
    
    /**
     * Filled by prepareSponsors; null before it runs.
     */
    private List<PlaceSponsor>placeSponsorsList;
    String sponsorImageUrl;
    String sponsorName;
    Uri sponsorActionUrl;
    String sponsorExhibitorServerId;
    
    private class PlaceSponsor {
    	public String name;
    	public String imageUrl;
    	public String exhibitorServerId;
    	public Uri actionUrl;
    }
    
    /**
     * Uses x, y, width and height exactly as stored, with no offset or scale applied.
     */
    public RectF getDefaultRect() {
    	return new RectF(x, y, x + width, y + height);
    }
    
    public void prepareSponsors(Context ctx) {
    	placeSponsorsList = new ArrayList<PlaceSponsor>();
    	// Every sponsor of this place in this watermark's slot (its placeSponsorInfo serverId) is
    	// loaded. The sponsor getters return null until this runs and finds a row.
    	QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name, imageUrl, exhibitorId, actionUrl from placeSponsors WHERE placeId = ? AND placeSponsorInfoId = ?", new String[] {placeId, serverId});
    	while (c.moveToNext()) {
    		PlaceSponsor ps = new PlaceSponsor();
    		ps.name = c.getString(0);
    		if (!c.isNull(1)) {
    			ps.imageUrl = c.getString(1);
    		}
    		if (!c.isNull(2)) {
    			ps.exhibitorServerId = c.getString(2);
    		}
    		if (!c.isNull(3)) {
    			ps.actionUrl = Uri.parse(c.getString(3));
    		}
    		this.placeSponsorsList.add(ps);
    	}
    	
    	getSponsor(ctx); 
    }
    
    private static final String PREFS_PART = "PlaceWatermark:";
    /* select sponsor for displaying on map, rotating through them when there are several */
    private void getSponsor(Context ctx) {
       	
		// The preferences name is built from place and slot ids, so each slot keeps its own
		// rotation counter.
		String prefsString = PREFS_PART + "_" + placeId + "_" + serverId; 

    	if (placeSponsorsList != null && ! placeSponsorsList.isEmpty()) {
    		PlaceSponsor ps = null;

    		// A single sponsor is chosen directly and the preferences are never touched.
    		if (placeSponsorsList.size() == 1) {
    			ps = placeSponsorsList.get(0);
    		}  else {
        		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, prefsString, 0);
        		SharedPreferences.Editor editor = prefs.edit();
        		// Example with three sponsors: stored values 0, 1, 2 pick indices 0, 1, 2 and
        		// write 1, 2, 3; the next read of 3 is out of range and resets to 0. The reset
        		// also covers a list that has shrunk since the last run.
        		int sponsorIndex = prefs.getInt("pos", 0);
        		if (sponsorIndex >= placeSponsorsList.size()) {
        			sponsorIndex = 0;
        		}
        		// The next position is stored before returning, so the following call shows the
        		// next sponsor; commit writes synchronously.
        		editor.putInt("pos", sponsorIndex + 1);
        		editor.commit();
        		ps = placeSponsorsList.get(sponsorIndex);
    		}

    		if (ps != null) {
	    		sponsorImageUrl = ps.imageUrl;
	    		sponsorName = ps.name;
	    		sponsorActionUrl = ps.actionUrl;
	    		sponsorExhibitorServerId = ps.exhibitorServerId;
    		}
    	}
    }
    
    public String getImageURL() {
    	return sponsorImageUrl;
    }
    
    public String getExhibitorServerId() {
    	return sponsorExhibitorServerId;
    }
    
    public Uri getActionUrl() {
    	return sponsorActionUrl;
    }
    
    public String getSponsorName() {
    	return sponsorName;
    }
    
    public void logSponsorLogoDisplayedStat(Context ctx) {
		UserDatabase.logAction(ctx, "Place Sponsor Displayed", sponsorName);
    }
    
    public void logExhibitorClickStat(Context ctx) {
		UserDatabase.logAction(ctx, "Clicked On Place Sponsor", sponsorName, sponsorExhibitorServerId);
    }
    
    public void logActionUrlClickStat(Context ctx) {
		UserDatabase.logAction(ctx, "Clicked On Place Sponsor", sponsorName, sponsorActionUrl.toString());
    }
    
}
