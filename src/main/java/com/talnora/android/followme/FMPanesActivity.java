/*
 * Hosts the app's pane-based screens and serves as a hub for them. Its static helpers send local
 * broadcasts under the action constants, which lets fragments that listen for those actions
 * refresh. Activity results are routed to fragments by request-code range. On pane tablets, menu
 * selection and menu preparation are passed to the relevant fragment before the base class handles
 * them. Picture picking and capture share one ImageChooserManager whose chooser type, listener and
 * file path live in fields. selectPicture or takePicture must run first, because onActivityResult
 * rebuilds a null manager from those fields. After any result, the active fragment refreshes its
 * text and icon.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.mapsaurus.paneslayout.PanesActivity;

public class FMPanesActivity extends PanesActivity implements ScreenRendererFragment.RefreshDashboardListener,
		SurveyFragment.SurveyParentActivity {
	
    /**
     * These codes are matched by range in onActivityResult: 1001-1004 go to the fragment tagged
     * "MyProfileFragment", 1005-1009 go to the social fragments, and 1101-1103 go to
     * "photosGridViewFragment". Codes 1010, 1011, 2 and 3 fall outside every range, so they reach
     * the active fragment instead.
     */
    public static class RequestCodes {
        public static final int PICTURE                 = 1001;
        public static final int PICK_CONTACT            = 1002;
        public static final int FACEBOOK_PROFILE_IMPORT = 1003;
        public static final int LINKEDIN_PROFILE_IMPORT = 1004;
        
        public static final int SOCIAL_INSTAGRAM_SELECT_PICTURE = 1005;
        public static final int SOCIAL_INSTAGRAM_TAKE_PICTURE = 1006;
        public static final int SOCIAL_PHOTOS_SELECT_PICTURE = 1007;
        public static final int SOCIAL_PHOTOS_TAKE_PICTURE = 1008;
        public static final int SOCIAL_PHOTO_UPLOAD = 1009;
        
        protected static final int MY_PROFILE_IMPORT_CONTACT = 2;
        protected static final int MY_PROFILE_CHOOSE_PROFILE_PHOTO = 3;
        
        public static final int GLOBAL_ACTIVITY_SELECT_PICTURE = 1010;
        public static final int GLOBAL_ACTIVITY_TAKE_PICTURE = 1011;
        
        public static final int PHOTOS_CHOOSE_PICTURE = 1101;
        public static final int PHOTOS_UPLOAD_PICTURE = 1102;
        public static final int PHOTOS_TAKE_PICTURE = 1103;
    }
    
	/**
	 * Chooser state shared by getPicture, reinitializeImageChooser and onActivityResult.
	 * chooserType is 291 or 294 once a picture request starts, and filePath holds whatever
	 * choose() returned.
	 */
	private ImageChooserManager imageChooserManager;
	private int chooserType;
	private String filePath;
	private ImageChooserListener imageChooserListener;
	
    /**
     * Action strings for the LocalBroadcastManager broadcasts sent below. A receiver must filter
     * on exactly these strings to get the broadcast.
     */
    public static final String OUT_OF_SPACE = "outOfSpace";
    public static final String EXHIBITOR_UPDATED = "exhibitorUpdated";
    public static final String EVENT_UPDATED = "eventUpdated";
    public static final String EVENT_FILTER_UPDATED = "eventFilterUpdated";
    public static final String ABSTRACT_UPDATED = "abstractUpdated";
    public static final String PERSON_UPDATED = "personUpdated";
    public static final String FRIEND_UPDATED = "friendUpdated";
    public static final String PRODUCT_UPDATED = "productUpdated";
    public static final String MAP_IMAGE_UPDATED = "mapImageUpdated";
    public static final String EVENTS_DATE_SELECTION_CHANGED = "eventsDateSelectionChanged";
    public static final String NOTE_UPDATED = "noteUpdated";
    	
    public static void onExhibitorUpdatedUpdated(Context context) {
    	Intent intent = new Intent(EXHIBITOR_UPDATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    public static void onEventBookmarkToggled(Context context, String serverId){
    	Intent intent = new Intent(EVENT_UPDATED);
	    // The id travels under the "eventId" extra. Each helper uses its own key, such as
	    // "abstractId", "personId" or "placeId", so receivers must read the matching one.
	    intent.putExtra("eventId", serverId);
	    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void onEventFiltersUpdated(Context context, String type){
    	Intent intent = new Intent(EVENT_FILTER_UPDATED);
	    // A null type attaches no "type" extra at all, rather than attaching one with a null
	    // value.
	    if (type != null) {
            intent.putExtra("type", type);
        }
	    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void onAbstractBookmarkToggled(Context context, String serverId, String fragment){
    	Intent intent = new Intent(ABSTRACT_UPDATED);
        intent.putExtra("abstractId", serverId);
        // The "fragment" extra is likewise added only when non-null.
        if (fragment != null) {
            intent.putExtra("fragment", fragment);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    public static void onPersonBookmarkToggled(Context context, String serverId){
    	Intent intent = new Intent(PERSON_UPDATED);
        intent.putExtra("personId", serverId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void onFriendRemoved(Context context, String serverId){
    	Intent intent = new Intent(FRIEND_UPDATED);
        intent.putExtra("friendId", serverId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void onOutOfSpace(Context context){
        Intent intent = new Intent(OUT_OF_SPACE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void onProductUpdated(Context context, String serverId){
        Intent intent = new Intent(PRODUCT_UPDATED);
        intent.putExtra("productId", serverId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void onMapImageUpdated(Context context, String mapImageId) {
        Intent intent = new Intent(MAP_IMAGE_UPDATED);
        intent.putExtra("placeId", mapImageId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void onEventDateSelectionChanged(Context context, int index) {
        Intent intent = new Intent(EVENTS_DATE_SELECTION_CHANGED);
        // The index is sent as an int extra, so a receiver reading it needs an int default.
        intent.putExtra("dateSelectionIndex", index);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    public static void onNoteUpdated(Context context, int noteId) {
    	Intent intent = new Intent(NOTE_UPDATED);
    	intent.putExtra("id", noteId);
    	LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		boolean handled;
		// Home navigation goes straight to the base class. On pane tablets, items titled exactly
		// "Sync_", "Search_" or "Settings_" are first handed to the ScreenRendererFragment, and
		// the base class then handles them as well.
		if(item.getItemId() == android.R.id.home) {
			handled = super.onOptionsItemSelected(item);
		} else {
			if (Utils.isPanesTablet(this)) {
				String title = item.getTitle().toString();
				if(title != null && (title.equals("Sync_") || title.equals("Search_") || title.equals("Settings_"))){
					// Pending transactions are flushed so that a ScreenRendererFragment committed
					// just before this call can be found by its tag.
					getSupportFragmentManager().executePendingTransactions();
					Fragment scrFrag = getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment");
					if (scrFrag != null && scrFrag.isAdded()) {
						scrFrag.onOptionsItemSelected(item);
					}
				}
			}
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// On pane tablets, the fragment registered under the active fragment tag may change the
		// menu before the base class prepares it.
		if(Utils.isPanesTablet(this)) {
			String activeFragmentTag = getActiveFragmentTag();
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(activeFragmentTag);
			if (fragment != null && fragment.isAdded()) {
				fragment.onPrepareOptionsMenu(menu);
			}
		}
        return super.onPrepareOptionsMenu(menu);
	}


	
	@Override
	public void refreshDashboard(TimedFragment originatingFragment) {
		// Only the ScreenRendererFragment tagged for the dashboard is reloaded, and
		// originatingFragment does not affect which one.
		String tag = "ScreenRendererFragment_dashboard";
		ScreenRendererFragment scr = (ScreenRendererFragment) getSupportFragmentManager().findFragmentByTag(tag);
		if(scr != null && scr.isAdded()){
			scr.reload(false);
		}
	}

	@Override
	public boolean serverHasUpdates() {
		boolean serverHasUpdates = false;
		// Returns the static ScreenRendererFragment.serverHasUpdates flag only when the menu pane
		// holds an added ScreenRendererFragment; otherwise it returns false.
		Fragment fragment = mDelegate.getMenuFragment();
		if (fragment != null && fragment instanceof ScreenRendererFragment && fragment.isAdded()) {
			serverHasUpdates = ScreenRendererFragment.serverHasUpdates;
		}
		return serverHasUpdates;
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// For example, requestCode 1003 goes to MyProfileFragment. If that fragment is missing or
		// not added, the result is dropped here and is not offered to the active fragment.
		if(requestCode >= 1001 && requestCode <= 1004) { // 1001-1004 Used by MyProfileFragment
			MyProfileFragment fragment =  (MyProfileFragment) getSupportFragmentManager().findFragmentByTag("MyProfileFragment");
			if(fragment != null && fragment.isAdded()) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		} else if(requestCode >= 1005 && requestCode <= 1009){  //1005-1009 Used by legacy social
			// The legacy social fragment takes precedence. "SocialFragment" is tried only when the
			// legacy one is absent or not added.
			SocialLeagacyFragment fragment = (SocialLeagacyFragment) getSupportFragmentManager().findFragmentByTag("SocialLegacyFragment");
			if(fragment != null && fragment.isAdded()) {
				fragment.onActivityResult(requestCode, resultCode, data);
			} else {
				SocialFragment frag = (SocialFragment) getSupportFragmentManager().findFragmentByTag("SocialFragment");
				if(frag != null && frag.isAdded()) {
					frag.onActivityResult(requestCode, resultCode, data);
				}
			}
		} else if(requestCode >= 1101 && requestCode <= 1103){ // 1101-1103 Used by PhotosGridViewFragment
			PhotosGridViewFragment fragment = (PhotosGridViewFragment) getSupportFragmentManager().findFragmentByTag("photosGridViewFragment");
			if(fragment != null && fragment.isAdded()) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == 291 || requestCode == 294) { // image chooser pick / capture
			if (resultCode == Activity.RESULT_OK) {
				if (imageChooserManager == null) {
					reinitializeImageChooser();
				}
				imageChooserManager.submit(requestCode, data);
			} else if(resultCode != Activity.RESULT_CANCELED) {
				Toast.makeText(this, SyncEngine.localizeString(this, "Error Choosing Image"), Toast.LENGTH_SHORT).show();
			}
		} else {
			// Give the active fragment a chance to process any other request code
			TimedFragment fragment = (TimedFragment) getActiveFragment();
			if(fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
		
		// Always update the active fragment
		TimedFragment fragment = (TimedFragment) getActiveFragment();
		if(fragment != null) {
		 	fragment.updateText();
		 	fragment.updateIcon();
		 }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onSearchRequested() {
		// The search screen is added as a new pane next to the active fragment, and returning true
		// reports the request as handled.
		addFragment(getActiveFragment(), new UniversalSearchFragment());
		return true;
	}
	
	@Override
	public void selectPicture(ImageChooserListener listener) {
		// Stores the listener and the pick type, which getPicture uses now and
		// reinitializeImageChooser may use later.
		this.imageChooserListener = listener;
		chooserType = 291; // pick picture
		getPicture();
	}
	
	@Override
	public void takePicture(ImageChooserListener listener) {
		// Same as selectPicture but with the capture type 294, so results come back under request
		// code 294.
		this.imageChooserListener = listener;
		chooserType = 294; // capture picture
		getPicture();
	}
	
	private void getPicture() {
		// A new manager is built for every request, replacing any earlier manager and its listener
		// binding.
		imageChooserManager = new ImageChooserManager(this, chooserType, SyncEngine.abbreviation(this), true);
		imageChooserManager.setImageChooserListener(imageChooserListener);
		try {
			disableSplashScreen();
			// The returned path is kept for reinitializeImageChooser. A failure is printed and
			// shown to the user, and the listener gets no callback.
			filePath = imageChooserManager.choose();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, SyncEngine.localizeString(this, "Error Choosing Image"), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds a manager with the same arguments as getPicture, then restores it from the saved
	 * filePath before onActivityResult submits the result to it.
	 */
	private void reinitializeImageChooser() {
		imageChooserManager = new ImageChooserManager(this, chooserType, SyncEngine.abbreviation(this), true);
		imageChooserManager.setImageChooserListener(imageChooserListener);
		imageChooserManager.reinitialize(filePath);
	}
}
