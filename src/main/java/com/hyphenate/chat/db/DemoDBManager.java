/*
 * SQLite helper with one contacts table per logged-in IM user; each row holds a user name and the
 * EaseUser as fastjson JSON. init keeps the application context. getInstance then opens the file
 * named after the current user, or switches to it. DemoHelper loads the whole table into its
 * contact map and saves single rows as contacts are added.
 */
package com.hyphenate.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.Hashtable;
import java.util.Map;

/**
 * The stored contacts of the logged-in IM user: one row per user name holding the profile as JSON.
 */
public class DemoDBManager extends SQLiteOpenHelper {
    private static Context appContext;
    private static DemoDBManager instance;

    private DemoDBManager(Context context, String name) {
        super(context, name, null, 1);
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The database named after the logged-in IM user (demo.db while no one is logged in). */
    public static synchronized DemoDBManager getInstance() {
        String user = EMClient.getInstance().getCurrentUser();
        String name = user == null ? "demo.db" : user + "_demo.db";
        // Example: for user alice the file is alice_demo.db, so an open demo.db helper is closed
        // and replaced.
        if (instance == null || !name.equals(instance.getDatabaseName())) {
            if (instance != null) {
                instance.close();
            }
            // appContext is null unless init ran first.
            instance = new DemoDBManager(appContext, name);
        }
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
            // Keys come from the parsed JSON, not the username column; Hashtable throws on a null
            // key.
            users.put(user.getUsername(), user);
        }
        cursor.close();
        return users;
    }

    public void saveContact(EaseUser user) {
        ContentValues values = new ContentValues();
        values.put("username", user.getUsername());
        values.put("profile", JSON.toJSONString(user));
        // replace overwrites any row with the same primary key, so saving a contact twice keeps
        // one row.
        getWritableDatabase().replace("contacts", null, values);
    }
}
