package cn.valmevex.mydoctor.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     * The items of a that are not in b, or null when there are none (nothing to do).
     * A null a gives null; a null b gives all of a.
     */
    public static List<String> minusList(List<String> a, List<String> b) {
        if (a == null) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        for (String s : a) {
            if (b == null || !b.contains(s)) {
                result.add(s);
            }
        }
        return result.isEmpty() ? null : result;
    }
}
