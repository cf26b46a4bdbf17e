/*
 * Keeps every exhibitor and every room booth from the local database in memory, and filters and
 * ranks them against a lowercased search string for a list view. setup loads both caches once and
 * then calls rescore, which rebuilds currentResults from them. setSearchText lowercases the text
 * and reruns rescore, while getCount, getItem and getView read only currentResults, so the list
 * stays empty until a non-empty search text is set. Scores are written back into the cached maps
 * themselves, so each rescore overwrites the previous search's score entries. Exhibitor and room
 * rows share one map type and are told apart by an "exhibitor" or "room" key.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.evernote.androidsdk.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ExhibitorSearchListAdapter extends ArrayAdapter<HashMap<String,String>> {

    /**
     * Loaded once in setup; each map holds serverId, name, lowercased lname, score, baseScore,
     * booths and an empty exhibitor marker key.
     */
    private ArrayList<HashMap<String,String>> cachedExhibitors;
    /**
     * Room booths joined with their place; each map carries an empty room marker key, which the
     * sort uses to pick number as its tie-break.
     */
    private ArrayList<HashMap<String,String>> cachedRooms;
    /**
     * Rebuilt from scratch on each rescore; the adapter's count, items and views are drawn only
     * from this list.
     */
    private ArrayList<HashMap<String,String>> currentResults;
    /**
     * Kept lowercase so matching against lname and lowercased booth and room numbers ignores case.
     */
    private String searchText;
    private Context ctx;
    private LayoutInflater mInflater;
    private String disclosureIconPath;
    private ImageLoader imageLoader; 
    private DisplayImageOptions options;

    public ExhibitorSearchListAdapter(Context context, int textViewResourceId, ImageLoader imageLoader, String disclosureIconPath, DisplayImageOptions options) {
        super(context, textViewResourceId);
        this.imageLoader = imageLoader;
        this.disclosureIconPath = disclosureIconPath;
        this.options = options;
        // setup runs both database queries on the calling thread, so both caches are filled before
        // the constructor returns.
        setup(context);
    }
    
    public void setup(Context ctx) {
        this.ctx = ctx;
        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        //
        // Load Exhibs into memory
        //
        QueryResults exhibitors = FMDatabase.getDatabase(ctx).query("exhibitors", new String[] { "serverId as _id", "name", "boothNumbers", "score" }, null, null, null, null, "coalesce(sortText,upper(name))");
        
        this.cachedExhibitors = new ArrayList<HashMap<String,String>>();
        this.cachedRooms = new ArrayList<HashMap<String,String>>();
        this.currentResults = new ArrayList<HashMap<String,String>>();
        this.searchText = "";
        while (exhibitors.moveToNext()) {
            HashMap<String, String> exhibMap = new HashMap<String, String>();
            exhibMap.put("serverId", exhibitors.getString(0));
            exhibMap.put("name", exhibitors.getString(1));
            // Lowercased copy used for matching and for tie-breaking in the sort, so case is
            // folded once here instead of on each rescore.
            exhibMap.put("lname", exhibitors.getString(1).toLowerCase());
            exhibMap.put("score", Integer.toString(exhibitors.getInt(3)));
            // A NULL score column becomes 0, and a base score of 0 keeps the exhibitor out of
            // every result list because its rescored value stays 0.
            exhibMap.put("baseScore", Integer.toString(!exhibitors.isNull(3) ? exhibitors.getInt(3) : 0));
            exhibMap.put("booths", exhibitors.getString(2));

            // The empty value only marks the row type; getView and the sort test for the key, not
            // its content.
            exhibMap.put("exhibitor", "");
            this.cachedExhibitors.add(exhibMap);
        }
        
        //
        // Load Rooms into memory
        //
        
        QueryResults rooms = FMDatabase.getDatabase(ctx).rawQuery("SELECT booths.serverId, booths.number, booths.placeId, places.name FROM booths INNER JOIN places ON booths.placeId = places.serverId WHERE booths.type = 'room'", null);
        
        while (rooms.moveToNext()) {
            HashMap<String, String> roomMap = new HashMap<String, String>();
            roomMap.put("serverId", rooms.getString(0));
            roomMap.put("boothId", rooms.getString(0));
            roomMap.put("number", rooms.getString(1));
            roomMap.put("placeId", rooms.getString(2));
            roomMap.put("placeName", rooms.getString(3));
            roomMap.put("room", "");
            this.cachedRooms.add(roomMap);
        }
        
        
        // Runs with the empty search text set above, so currentResults starts empty.
        rescore();
    }
    
    public void setSearchText(String newSearchText) {
        // newSearchText must be non-null; it is lowercased once so rescore compares it against
        // lowercased fields.
        this.searchText = newSearchText.toLowerCase();
        rescore();
    }
    
    public void rescore() {
        this.currentResults = new ArrayList<HashMap<String,String>>();
        
        // An empty query clears the results and skips both logging and scoring.
        if (searchText == null || searchText.equals("")) {
            return;
        }
        
        // Each non-empty rescore is logged as a search action carrying the query text.
        UserDatabase.logAction(getContext(), "LocateMeSearch", searchText);

        
        for (HashMap<String,String> exhibitor: this.cachedExhibitors) {
            // A name prefix match gives 1 and a match elsewhere in the name 0.3; each
            // comma-separated booth starting with the query adds 1. With query "ab", name "abc
            // inc" and booths "AB1, 200", the multiplier is 1 + 1 = 2.
            float multiplier = 0;         
            int location = exhibitor.get("lname").indexOf(searchText);
            if (location == 0) {
                multiplier = 1;
            } else if (location != -1) {
                multiplier = 0.3f;
            }
            
            String boothString = exhibitor.get("booths");
            if (boothString != null && boothString.length() > 0) {
                String[] booths = boothString.split(",");
                for (String booth: booths) {
                    // Each booth is trimmed because the list may have spaces after its commas.
                    if (booth.trim().toLowerCase().indexOf(searchText) == 0) {
                        multiplier = multiplier + 1;
                    }
                }
            }
            
             if (multiplier > 0) {
                 exhibitor.remove("score");
                 // Starting from baseScore keeps scores from compounding across searches. Example:
                 // baseScore 5 with multiplier 0.3 gives 1.5, stored in place for the comparator
                 // to read.
                 float newScore = Float.valueOf(exhibitor.get("baseScore")) * multiplier;
                 if (newScore > 0) {                     
                     exhibitor.put("score", Float.toString(newScore));
                     this.currentResults.add(exhibitor);
                 }
             }
        }
        
        // Room matching is on unless the feature flag turns it off, and it searches only the room
        // number.
        if (SyncEngine.isFeatureEnabled(ctx, "locateMeRooms", true)) {
            for (HashMap<String,String> room: this.cachedRooms) {
                float multiplier = 0;
                String number = room.get("number").toLowerCase();
                
                int location = number.indexOf(searchText);
                if (location == 0) {
                    // A room's score is the multiplier itself, not scaled by a base score; with
                    // the default values 10 and 1, a prefix-matched room outranks an exhibitor
                    // whose base score times multiplier is below 10.
                    multiplier = SyncEngine.positiveFloatNamed(ctx, "roomScoreLeading", 10);
                } else if (location != -1) {
                    multiplier = SyncEngine.positiveFloatNamed(ctx, "roomScoreInner", 1);
                }
                
                 if (multiplier > 0) {
                     room.put("score", Float.toString(multiplier));
                     this.currentResults.add(room);
                 }
            }
        }
        
        // Orders by score descending; equal scores fall back to a case-insensitive comparison of
        // lname for exhibitors or number for rooms.
        Collections.sort(currentResults, new Comparator<HashMap<String,String>>() {
            public int compare(HashMap<String,String> ex1, HashMap<String,String> ex2) {
                float score1 = Float.valueOf(ex1.get("score"));
                float score2 = Float.valueOf(ex2.get("score"));
                if (score1 == score2) {
                    String compareStringA = "";
                    String compareStringB = "";
                    
                    if (ex1.containsKey("exhibitor")) {
                        compareStringA = ex1.get("lname");
                    } else if (ex1.containsKey("room")) {
                        compareStringA = ex1.get("number");
                    }
                    if (ex2.containsKey("exhibitor")) {
                        compareStringB = ex2.get("lname");
                    } else if (ex2.containsKey("room")) {
                        compareStringB = ex2.get("number");
                    }
                    
                    return compareStringA.compareToIgnoreCase(compareStringB);
                }
                // Returns 1 when score1 is smaller, so the larger score sorts first.
                return (score1 - score2 < 0) ? 1 : -1;
            }
        });

    }
    
    public int getCount() {
      return currentResults.size();
    }
    

    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewHolder holder;
        View listrow = convertView;
          // New rows look up their views once into a holder and load the disclosure icon once;
          // recycled rows reuse the holder from the tag and keep the icon already set.
          if (listrow == null) {
              holder = new ListViewHolder();

              listrow = (View)ListUtils.getSearchResultLayout(ctx);
              holder.listTitle = (TextView)listrow.findViewById(R.id.title);
              holder.listCaption = (TextView)listrow.findViewById(com.talnora.android.followme.iabevents.R.id.caption);
              holder.arrow = (ImageView)listrow.findViewById(com.talnora.android.followme.iabevents.R.id.arrow);
              
              imageLoader.displayImage(disclosureIconPath, holder.arrow, options);
          } else {
              holder = (ListViewHolder) listrow.getTag();
          }
       
          HashMap<String, String> currentResult = currentResults.get(position);
          String name;
          // Exhibitor maps hold an empty string under exhibitor, which is non-null, so only room
          // maps fall through to the room number.
          if (currentResult.get("exhibitor") != null) {
              name = currentResult.get("name");
          } else {
              name = currentResult.get("number");
          }
          
          holder.listTitle.setText(name);
          
          // If this is an exhibitor and the booth numbers exist
          if (currentResult.get("booths") != null && currentResult.get("booths").length() > 0) {
              holder.listCaption.setVisibility(View.VISIBLE);
              holder.listCaption.setText(SyncEngine.localizeString(ctx, "Booths") + ": " + currentResult.get("booths"));
              
              // If this room has a place attached
          } else if (currentResult.get("placeName") != null && currentResult.get("placeName").length() > 0) {
              holder.listCaption.setVisibility(View.VISIBLE);
              holder.listCaption.setText(currentResult.get("placeName"));
              
          } else {
              // Hidden explicitly because a recycled row may still show the previous item's
              // caption.
              holder.listCaption.setVisibility(View.GONE);
          }
          
          listrow.setTag(holder);
          return listrow;
    }

    public HashMap<String, String> getItem(int position) {
      return currentResults.get(position);
    }

    public long getItemId(int position) {
      // The position doubles as the id, so ids change whenever rescore reorders the results.
      return position;
    }
    
}
