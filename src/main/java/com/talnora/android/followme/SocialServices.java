package com.talnora.android.followme;

/**
 * Social feed helpers. Only the item type is used: SocialTwitterFeed declares an array of it.
 */
public class SocialServices {

	public static class SocialItem {
	}
}
