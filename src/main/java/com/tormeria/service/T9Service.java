/*
 * Loads the name and number of each phone entry in the system contacts, sorted by display name,
 * for the dialer's T9 search. getContactList stays empty until queryContact runs, and each
 * queryContact call replaces the whole list.
 */
package com.tormeria.service;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.tormeria.BaseApplication;
import com.tormeria.data.bean.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取通讯录，供拨号盘T9搜索
 */
public class T9Service {
    private static T9Service instance;
    private List<ContactInfo> contactList = new ArrayList<>();

    public static T9Service getInstance() {
        if (instance == null) {
            instance = new T9Service();
        }
        return instance;
    }

    public List<ContactInfo> getContactList() {
        return contactList;
    }

    /**
     * 从系统通讯录读取姓名和号码
     */
    public void queryContact() {
        // A contact with several numbers gives one entry per number. The list is built separately
        // and swapped in at the end, so readers keep the old list until the new one is complete.
        List<ContactInfo> list = new ArrayList<>();
        Cursor cursor = BaseApplication.appContext.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
        // A null cursor leaves the new list empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(new ContactInfo(cursor.getString(0), cursor.getString(1)));
            }
            cursor.close();
        }
        contactList = list;
    }
}
