/*
 * Static helpers that parse AEM date strings into Date values and flatten a list of mixed values
 * and collections into strings; the class cannot be instantiated.
 */
package com.ixsadex.connector.plugins.aem.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AEMUtils {
    /**
     * Z accepts only a numeric offset such as +0100, which is why the GMT prefix is stripped
     * before parsing.
     */
    private static final String DATE_FORMAT = "EEE MMM dd yyyy HH:mm:ss Z";
    private AEMUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static Date stringDateToDate(String sdate) {
        // AEM writes the day and month names in English, whatever the crawler's locale.
        var sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        ParsePosition pp = new ParsePosition(0);
        var date = sdf.parse(sdate.replace("GMT", ""), pp);
        // Text the pattern cannot parse yields the current time instead of null; sdate itself must
        // not be null.
        return (date == null) ? new Date() : date;
    }

    public static Collection<String> toStringCollection(List<Object> objects) {
        var list = new ArrayList<String>();
        for (var it : objects) {
            if (it != null) {
                // Only one level is flattened, each element by its toString, so nested elements
                // must be non-null, while null top-level entries are skipped.
                if (it instanceof Collection) {
                    Collection<String> collection = (Collection) it;
                    for (Object o : collection) {
                        list.add(o.toString());
                    }
                } else {
                    list.add(it.toString());
                }
            }
        }
        return list;
    }

}
