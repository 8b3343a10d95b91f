package com.quabera.sportwallpaper.util;

public class Utility {

    // first letter upper-cased; null and "" come back as they are
    public static String capitalize(String text){
        if (text == null || text.isEmpty())
        {
            return text;
        }
        // Only the first char changes; e.g. "goal kick" becomes "Goal kick".
        return Character.toUpperCase(text.charAt(0))+text.substring(1);
    }
}
