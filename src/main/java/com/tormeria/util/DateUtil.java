/*
 * Formats a date by pattern with a new Chinese-locale SimpleDateFormat on each call.
 */
package com.tormeria.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String date2Str(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
