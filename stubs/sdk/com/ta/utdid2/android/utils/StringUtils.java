// Stand-in for com.ta.utdid2's StringUtils (bundled with a vendor SDK): the one helper the app calls.
package com.ta.utdid2.android.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
