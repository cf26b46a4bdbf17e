package com.talnora.android.followme;

import android.content.Intent;

/**
 * The older single-screen social feed. It shows the show's social pages (Twitter, RSS, links,
 * pictures) like SocialFragment and takes the social request codes 1005-1009 from
 * FMPanesActivity, which finds it by the tag "SocialLegacyFragment".
 * Stand-in: Instagram posting (1005, 1006) needs an Instagram sign-in and does nothing.
 */
public class SocialLeagacyFragment extends SocialFragment {
	public static final String TAG = "SocialLegacyFragment";

	public SocialLeagacyFragment() {
		super();
		fragmentTag = TAG;
	}

	/**
	 * 1007-1009 (photos) are handled as in SocialFragment. 1005 and 1006 (Instagram) are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FMPanesActivity.RequestCodes.SOCIAL_INSTAGRAM_SELECT_PICTURE
				|| requestCode == FMPanesActivity.RequestCodes.SOCIAL_INSTAGRAM_TAKE_PICTURE) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
