/*
 * Looks up the display name the system contacts hold for a phone number, taking the first match.
 */
package com.tormeria.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.tormeria.BaseApplication;

public class ContactUtil {

    /**
     * The contact's display name for the number, or null when there is none.
     */
    public static String getContactNameByNumber(String number) {
        // The number is encoded before it is appended as a path segment, so characters such as +
        // or # don't break the URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = BaseApplication.appContext.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (SecurityException e) {
            // Without contacts permission the query throws, and the method returns null just as it
            // does for an unknown number.
            Log.w("no contacts permission");
        }
        return null;
    }
}
