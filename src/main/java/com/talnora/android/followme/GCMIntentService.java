package com.talnora.android.followme;

/**
 * Stand-in: push messages. No push service is connected, so no message is ever delivered:
 * updateAvailable stays false and the delegate is only kept.
 */
public class GCMIntentService {
	public static boolean updateAvailable = false;

	private static Delegate delegate;

	public interface Delegate {
		void pushMsgReceived();
	}

	public static void setDelegate(Delegate d) {
		delegate = d;
	}

	public static void removeDelegate() {
		delegate = null;
	}
}
