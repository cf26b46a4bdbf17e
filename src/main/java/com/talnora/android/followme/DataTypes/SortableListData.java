/*
 * Base for list rows sorted by section letter, then by collation of sortText, then by name.
 * Section headers come from the first character of sortText. compareTo caches collation keys on
 * both objects the first time they are compared, so it changes the other object too.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.ListUtils;

import java.text.CollationKey;
import java.text.Collator;

public abstract class SortableListData implements Comparable<SortableListData> {

    public String name;
    public String sortText;
    public CollationKey key;
    public CollationKey sectionKey;

    /**
     * Taken from ListUtils once per instance and used for every section and sort key comparison.
     */
    protected final Collator collator = ListUtils.getCollator();

    private Context ctx;

    public SortableListData(Context context) {
        ctx = context;
    }

    /**
     * Gives the upper-cased first letter for an ASCII letter start and "#" otherwise, for example
     * "apple" gives "A" and "9 Lives" gives "#"; a null or empty sortText gives "".
     */
    public String getSection() {
        String section = "";
        if (sortText != null && sortText.length() > 0) {
            char ch = sortText.charAt(0);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
            	section = sortText.substring(0, 1).toUpperCase();
            } else {
                section = "#";
            }
        }
        return section;
    }

    @SuppressWarnings("ConstantConditions")
	@Override
    public int compareTo(SortableListData another) {
        if (sectionKey == null) {
            sectionKey = collator.getCollationKey(getSection());
        }
        if (another.sectionKey == null) {
            another.sectionKey = collator.getCollationKey(another.getSection());
        }
        if (sectionKey.compareTo(another.sectionKey) != 0) {
            return collator.compare(getSection(), another.getSection());
        } else {
            if (key == null) {
                key = collator.getCollationKey(sortText);
            }
            if (another.key == null) {
                another.key = collator.getCollationKey(another.sortText);
            }
            if (key == null || another.key == null || key.equals(another.key)) {
                if (name != null && another.name != null) {
                    return name.compareTo(another.name);
                }
                if (name == null && another.name != null) {
                    return -1;
                }
                if (another.name == null && name != null) {
                    return 1;
                }
            } else {
                return  key.compareTo(another.key);
            }
        }
        return 0;
    }

}
