/*
 * Loads booth exit points from the boothExitPoints table and attaches display data for each
 * point's booth, looked up in a second database. Both public methods select boothId, x and y in
 * that column order and pass each row to loadBoothExitPoint, which reads the columns by index. A
 * failed booth lookup is reported silently, and the point is still returned.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;
import java.util.List;

public class BoothExitPoint {
	public float x;
	public float y;
	public BoothWrapper boothWrapper;
	
	public static List<BoothExitPoint> getAllBoothExitPoints(Context ctx)
	{
		List<BoothExitPoint> boothExitPoints = new ArrayList<BoothExitPoint>();
		
		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothId, x, y FROM boothExitPoints", null);

		while (c.moveToNext())
		{
			BoothExitPoint bep = loadBoothExitPoint(ctx, c);
			
			boothExitPoints.add(bep);
		}

		return boothExitPoints;
	}
	
	private static BoothExitPoint loadBoothExitPoint(Context ctx, QueryResults c)
	{
		BoothExitPoint bep = new BoothExitPoint();
		
		// Columns 1 and 2 are x and y, following the SELECT order. Column 0, the boothId, is
		// matched below against the booth's serverId.
		bep.x = c.getFloat(1);
		bep.y = c.getFloat(2);

		//Query the appropriate booth.
		try{
			CoreAppsDatabase caDB = CoreAppsDatabase.getInstance(ctx);
			
			// Only rows whose type is null, 'booth' or 'room' and whose serverId equals this
			// point's boothId can match.
			List<Booth> booths = caDB.query(Booth.class, "(type is null or type = 'booth' or type = 'room') AND serverId = ?", 
					new String[]{c.getString(0)}, null, null, "1");
			
			// With no matching booth, boothWrapper stays null, so callers must check it before
			// use.
			if(booths.size() > 0){
				BoothWrapper b = new BoothWrapper();
				Booth booth = booths.get(0);
				
				b.serverId = booth.serverId;
				b.number = booth.number;
				b.backgroundColor = booth.backgroundColor;
				b.requiredCaption = booth.requiredCaption;
                
                try{
                    b.fullCaption = booth.fullCaption;
                }catch(SQLiteException exc){
                    exc.printStackTrace();
                }
				
				b.boundsX = booth.boundsX.floatValue();
				b.boundsY = booth.boundsY.floatValue();
				b.boundsWidth = booth.boundsWidth.floatValue();
				b.boundsHeight = booth.boundsHeight.floatValue();
				
				b.captionX = booth.captionX.floatValue();
				b.captionY = booth.captionY.floatValue();
				b.captionWidth = booth.captionWidth.floatValue();
				b.captionHeight = booth.captionHeight.floatValue();
				
				// Any nonzero stored value, such as 1 or 2, counts as rectangular.
				b.isRectangular = booth.isRectangular.intValue() != 0;
				
				b.image = booth.image;
				
                b.primaryExhibitorId = booth.exhibitorId;
				
				// A null type becomes an empty string, so type is never null once a wrapper is
				// built.
				if(booth.type != null){
					b.type = booth.type;
				}else{
					b.type = "";
				}
				
				bep.boothWrapper = b;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			FMApplication.handleSilentException(ex);
		}
		
		return bep;
	}
	
	public static List<BoothExitPoint> getBoothExitPointsMatching(Context ctx, String whereClause, String[] parameters)
	{
		List<BoothExitPoint> boothExitPoints = new ArrayList<BoothExitPoint>();
		
		// whereClause is added verbatim after WHERE, and parameters fill its ? placeholders in
		// order.
		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothId, x, y FROM boothExitPoints WHERE " + whereClause, parameters);

		while (c.moveToNext())
		{
			BoothExitPoint bep = loadBoothExitPoint(ctx, c);
			
			boothExitPoints.add(bep);
		}

		return boothExitPoints;
	}
}
