/*
 * Shows the user's own profile QR code on a full-screen page with the window brightness raised.
 * openUserQrCode is the entry point. It requires a filled-out and published profile and a locally
 * cached copy of the QR image before it launches the fragment; otherwise it shows one of two
 * dialogs, which offer to open the profile or to sync. Once launched, the fragment saves the
 * window brightness in onActivityCreated and restores it in onDestroy. init then loads the image
 * through the shared Universal Image Loader singleton, using the local cached URI when one exists.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.talnora.android.followme.iabevents.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class QRCodeFragment extends TimedFragment {

    View    mParent;
    Button  mBackButton;
    ImageView mQrCode;

    /**
     * Holds the window's screenBrightness as captured in onActivityCreated so that onDestroy can
     * put it back; 50 is only the value before that capture.
     */
    float   originalBrightness = 50;
    
    public static void openUserQrCode(final Activity activity, final Fragment previousFragment) {
        if (MyProfileFragment.profileFilledOut(activity) && MyProfileFragment.isProfilePublished(activity)) {
        	String qrCodeUrl = SyncEngine.getProfileQRCodeUrl(activity);
        	Uri qrCodeUri = ImageCaching.localURLForURL(activity, qrCodeUrl, false);
        	// A null URI means no local copy of the QR image exists, so the fragment is not
        	// launched and the sync dialog is offered instead.
        	if (qrCodeUri != null ) {
        		QRCodeFragment userQrCodeFragment = new QRCodeFragment();

        		// The launch only happens when the activity implements FragmentLauncher; for any
        		// other activity nothing is shown at all.
        		if(userQrCodeFragment != null && activity!= null && activity instanceof FragmentLauncher) {
        			PanesURILauncher.launchFragment(activity, userQrCodeFragment, previousFragment);
        		}
        	} else {
                displayNoQrCodeDialog(activity, previousFragment);
        	}
        } else {
        	// Posting to the UI thread lets this branch show its dialog even when called from
        	// another thread; the displayNoQrCodeDialog branch builds its dialog on the calling
        	// thread.
        	activity.runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
		        	AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		   	     	alert.setTitle(SyncEngine.localizeString(activity, "showFriendQRProfileErrorTitle", "Error"));
		   	     	alert.setMessage(SyncEngine.localizeString(activity, "showFriendQRProfileErrorBody", "You must fill out and publish your profile to use this feature."));
		   	     	alert.setNeutralButton(SyncEngine.localizeString(activity, "My Profile", "My Profile", "Friends"), new DialogInterface.OnClickListener() {
		   	     		public void onClick(DialogInterface dialog, int whichButton) {
		   	     			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://profile"), previousFragment);
		   	     		}
		   	     	});
		   	     	// A null listener leaves the default behaviour, so OK simply closes the
		   	     	// dialog.
		   	     	alert.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), null);
		   	     	alert.create().show();
        		}
        	});
        }
    }

    public static void displayNoQrCodeDialog(final Activity activity, final Fragment previousFragment) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(SyncEngine.localizeString(activity, "qrFriendImageErrorTitle", "Error Retrieving QR Code"));
        alert.setMessage(SyncEngine.localizeString(activity, "qrFriendImageErrorBody", "Please connect to the internet to generate a QR code."));

        alert.setPositiveButton(SyncEngine.localizeString(activity, "Sync", "Sync"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://"+"sync"), previousFragment);
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel"), null);
        alert.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mParent        = inflater.inflate(R.layout.qrcode_display, container, false);
        mQrCode        = (ImageView)mParent.findViewById(R.id.qrcode);
        mBackButton    = (Button)mParent.findViewById(R.id.backBtn);
        return mParent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("showFriendQR");

        // Set brightness to high
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Saved before the override; a value of -1 (BRIGHTNESS_OVERRIDE_NONE) means the window
        // follows the system setting, and restoring it hands control back to the system.
        originalBrightness = lp.screenBrightness;
        lp.screenBrightness = 100.0f;
        getActivity().getWindow().setAttributes(lp);
        // init needs the views found in onCreateView, which has already run by this point in the
        // fragment lifecycle.
        init();
    }
    
    @Override
    public void onDestroy() {
        // Restore the original brightness
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Restored before super.onDestroy so the activity window stops using the raised value once
        // this page goes away.
        lp.screenBrightness = originalBrightness;
        getActivity().getWindow().setAttributes(lp);
    	super.onDestroy();
    }

    protected void init() {
        mBackButton.setText(SyncEngine.localizeString(getActivity(), "Back"));
        // The back button is drawn half transparent; a tap calls onBackPressed(false).
        mBackButton.setAlpha(0.5f);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed(false); 
            }
            
        });
        String qrUrl = SyncEngine.getProfileQRCodeUrl(getActivity());
        // Without a QR URL nothing is loaded and the help trigger below does not fire.
        if (qrUrl != null) {
        	Uri qrcode = ImageCaching.localURLForURL(getActivity(), qrUrl, false);
        	// With a cached copy the image loads from the local URI string; otherwise caching of
        	// the remote URL is requested and this display loads straight from the remote URL.
        	if(qrUrl != null && qrcode != null ) {
        		qrUrl = qrcode.toString();
        	} else {
        	    ImageCaching.cacheURL(getActivity(), qrUrl, null);
        	}
            ImageLoader imageLoader = ImageLoader.getInstance();
            // Re-initialises the process-wide loader each time init runs.
            imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
            // Memory and disc caching are off, so each display reloads the image; RGB_565 stores 2
            // bytes per pixel instead of 4 and drops alpha, which a QR code does not need.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisc(false)
            .considerExifParams(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
            imageLoader.displayImage(qrUrl, mQrCode, options);
            
        	// Fires only on the path where a QR URL was found.
        	helpManager.trigger("ch_tmpl_sessions_list");
        }
    }
}
