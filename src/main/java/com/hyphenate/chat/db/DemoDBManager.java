package com.hyphenate.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.Hashtable;
import java.util.Map;

/**
 * The stored contacts: one row per user name holding the profile as JSON.
 */
public class DemoDBManager extends SQLiteOpenHelper {
    private static DemoDBManager instance;

    private DemoDBManager(Context context) {
        super(context, "demo.db", null, 1);
    }

    public static void init(Context context) {
        instance = new DemoDBManager(context);
    }

    public static DemoDBManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contacts (username TEXT PRIMARY KEY, profile TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Map<String, EaseUser> getContactList() {
        Map<String, EaseUser> users = new Hashtable<String, EaseUser>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT profile FROM contacts", null);
        while (cursor.moveToNext()) {
            EaseUser user = JSON.parseObject(cursor.getString(0), EaseUser.class);
            users.put(user.getUsername(), user);
        }
        cursor.close();
        return users;
    }

    public void saveContact(EaseUser user) {
        ContentValues values = new ContentValues();
        values.put("username", user.getUsername());
        values.put("profile", JSON.toJSONString(user));
        getWritableDatabase().replace("contacts", null, values);
    }
}
