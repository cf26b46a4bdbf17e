package com.talnora.android.followme;

/**
 * Natural ordering for names and booth numbers: runs of digits compare by value, so "A9" comes
 * before "A10" and "2" before "10". Letters compare without regard to case, and null sorts first.
 */
public class HumanComparer {

	public static int compareStringTo(String a, String b) {
		if (a == null || b == null) {
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		}

		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			char ca = a.charAt(i);
			char cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				int startA = i, startB = j;
				while (i < a.length() && Character.isDigit(a.charAt(i))) i++;
				while (j < b.length() && Character.isDigit(b.charAt(j))) j++;
				String numA = stripLeadingZeros(a.substring(startA, i));
				String numB = stripLeadingZeros(b.substring(startB, j));
				if (numA.length() != numB.length()) {
					return numA.length() - numB.length();
				}
				int result = numA.compareTo(numB);
				if (result != 0) {
					return result;
				}
			} else {
				int result = Character.toLowerCase(ca) - Character.toLowerCase(cb);
				if (result != 0) {
					return result;
				}
				i++;
				j++;
			}
		}
		return (a.length() - i) - (b.length() - j);
	}

	private static String stripLeadingZeros(String digits) {
		int k = 0;
		while (k < digits.length() - 1 && digits.charAt(k) == '0') k++;
		return digits.substring(k);
	}
}
