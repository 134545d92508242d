/*
 * Returns true when every element of subset is in superset; an empty subset gives true.
 */
package com.ixlatia.facebook;

import java.util.Collection;

public class Util {
    public static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
}
