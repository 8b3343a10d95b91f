package com.quabera.changerrandomlywallpaper.util;

public class Utility {

    /**
     * Upper-cases the first letter of the text; null and "" come back as they are.
     */
    public static String capitalize(
            final String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Only the first char changes: "red car" becomes "Red car".
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
