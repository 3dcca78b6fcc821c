/*
 * Stores the app's preferences as key/value text rows in a SQLite database, plus a separate table
 * that holds the list of supported file hosts. Typed getters and setters turn booleans and longs
 * into strings and go through get and put. When a key is missing, the getter returns its own
 * default. get, put and remove are synchronized, and each one opens the database and closes it
 * again in a finally block. Callers therefore keep no connection between calls. The file-host list
 * is read and replaced as a whole, never edited row by row.
 */
package org.lorbevik.android.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.lorbevik.android.R;

@SuppressWarnings("deprecation")
public class Settings extends SQLiteOpenHelper {
    /**
     * These strings are stored in the key column. KEY_LATEST is only a prefix: setLatest and
     * getLatest append the caller's key to it, so "latest.topic." plus "42" gives one row per
     * topic key.
     */
    private static final String KEY_DOWNLOAD_LOCATION = "downloads.location";
    private static final String KEY_USE_INTERNAL_BROWSER = "use.internal.browser";
    private static final String KEY_DEFAULT_BROWSER = "default.browser";
    private static final String KEY_DEFAULT_BROWSER_TITLE = "default.browser.title";
    private static final String KEY_MANUALLY_UNMARK_ITEM = "manuall.unmark.items";
    private static final String KEY_LATEST = "latest.topic.";
    private static final String KEY_UNPACK_ZIPS = "unpack.zips";
    private static final String KEY_AUTO_UPDATE = "auto.update.check";
    private static final String KEY_LAST_HOST_UPDATE = "last.host.update";
    /**
     * getDefaultBrowser returns this public marker when no browser is stored, so callers can
     * compare against it to detect the fallback.
     */
    public static final String VALUE_SYSTEM_DEFAULT = "system.default";
    private static final String DB_NAME = "lorbevik_settings";
    private static final String TABLE_SETTINGS = "settings";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    /**
     * The version handed to SQLiteOpenHelper. Raising it makes existing installs run onUpgrade
     * with the new number.
     */
    private static final int CURRENT_VERSION = 3;
    private final Context context;
    
    public Settings(Context context) {
        super(context, DB_NAME, null, CURRENT_VERSION);
        this.context = context;
    }
    
    /**
     * Runs only on a fresh install and builds both tables. An upgrade reaches the file-host table
     * through onUpgrade instead.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table "+TABLE_SETTINGS+"("+
                "_id integer primary key not null, "+
                KEY+" varchar(64) not null, "+
                VALUE+" varchar(64) not null"+
                ");");
        createFileHostsTable(db);
    }
    
    /**
     * Branches on the target version. Moving to 3 adds the file-host table and leaves the settings
     * table, and its stored values, as they are.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (newVersion) {
            case 3:
                createFileHostsTable(db);
                break;
        }
    }

    /**
     * Shared by onCreate and onUpgrade so both paths produce the same file-host schema.
     * TABLE_FILEHOSTS and URL are static constants declared lower in the class.
     */
    private void createFileHostsTable(SQLiteDatabase db) {
        db.execSQL("create table "+TABLE_FILEHOSTS+" ("+
                "_id integer primary key not null, "+
                URL+" varchar(32) not null);");
    }

    /**
     * With no stored row the result is false, so unpacking stays off until it is set.
     */
    public boolean isUnpackZipAutomatically() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            String v = get(KEY_UNPACK_ZIPS);
            if (v == null) {
                return false;
            } else {
                return Boolean.parseBoolean(v);
            }
        } finally {
            db.close();
        } 
    }
    
    public void setUnpackZipAutomatically(boolean b) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            put(KEY_UNPACK_ZIPS, String.valueOf(b));
        } finally {
            db.close();
        } 
    }
    
    /**
     * A missing row counts as true, so update checks stay on until the user turns them off.
     */
    public boolean isCheckUpdates() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            String v = get(KEY_AUTO_UPDATE);
            if (v == null) {
                return true; // default value
            } else {
                return Boolean.parseBoolean(v);
            }
        } finally {
            db.close();
        } 
    }
    
    public void setCheckUpdates(boolean set) {
        SQLiteDatabase db = getWritableDatabase();
        try {
           put(KEY_AUTO_UPDATE, String.valueOf(set));
        } finally {
            db.close();
        } 
    }

    /**
     * Only moves the stored time forward. If 1000 is stored, 900 is ignored and 1200 is saved.
     * With nothing stored, getLatest returns -1, so any value of 0 or more is saved. -1 itself is
     * never written.
     */
    public void setLatest(String key, long lastTopicPostTime) {
        long old = getLatest(key);
        if (lastTopicPostTime != -1 && lastTopicPostTime > old) {
            put(KEY_LATEST+key, String.valueOf(lastTopicPostTime));
        }
    }

    /**
     * Both a missing row and an unparsable value give -1, the same "no time" marker that setLatest
     * refuses to store.
     */
    public long getLatest(String key) {
        String s = get(KEY_LATEST+key);
        if (s != null) {
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException nfe) {
            }
        } 
        return -1;
    }

    public void setUseInternalBrowser(boolean useInternalBrowser) {
        put(KEY_USE_INTERNAL_BROWSER, String.valueOf(useInternalBrowser));
    }
    
    public boolean isUseInternalBrowser() {
        String use = get(KEY_USE_INTERNAL_BROWSER);
        if (use != null) {
            return Boolean.parseBoolean(use);
        }
        return false;
    }

    public String getDefaultBrowser() {
        String v = get(KEY_DEFAULT_BROWSER);
        if (v == null) {
            v = VALUE_SYSTEM_DEFAULT;
        }
        return v;
    }
    
    public void setDefaultBrowser(String defaultBrowser) {
        put(KEY_DEFAULT_BROWSER, defaultBrowser);
    }
    
    /**
     * Falls back to the localized system_default string. This is the only place the stored Context
     * is used.
     */
    public String getDefaultBrowserName() {
        String v = get(KEY_DEFAULT_BROWSER_TITLE);
        if (v == null) {
            v = context.getResources().getString(R.string.system_default);
        }
        return v;
    }
    
    public void setDefaultBrowserName(String defaultBrowserName) {
        put(KEY_DEFAULT_BROWSER_TITLE, defaultBrowserName);
    }
    
    /**
     * Writes the package and the title with two separate put calls. Each call opens and closes the
     * database on its own.
     */
    public void setDefaultBrowser(String pkg, String name) {
        put(KEY_DEFAULT_BROWSER, pkg);
        put(KEY_DEFAULT_BROWSER_TITLE, name);
    }
    
    public boolean isManuallyUnmarkItems() {
        String v = get(KEY_MANUALLY_UNMARK_ITEM);
        if (v != null) {
            return Boolean.parseBoolean(v);
        }
        return false;
    }
    
    public void setManuallyUnmarkItems(boolean set) {
        put(KEY_MANUALLY_UNMARK_ITEM, String.valueOf(set));
    }

    /**
     * Returns -1 when no check has ever been recorded. Unlike getLatest, there is no catch here,
     * so a non-numeric stored value throws NumberFormatException to the caller.
     */
    public long getFileHostLastChecked() {
        String v = get(KEY_LAST_HOST_UPDATE);
        if (v != null) {
           return Long.parseLong(v);
        }
        return -1;
    }

    public void setFileHostLastChecked(long date) {
        put(KEY_LAST_HOST_UPDATE, String.valueOf(date));
    }

    private static final String TABLE_FILEHOSTS = "filehosts";
    private static final String URL = "url";
    
    /**
     * Returns every url row in the order the query yields them, or an empty array when the cursor
     * is null or the table is empty. The cursor is closed before the database.
     */
    public synchronized String[] getSupportedFileHosts() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.query(TABLE_FILEHOSTS, new String[] { URL }, null, null, null, null, null);
            if (cursor == null) {
                return new String[0];
            }
            try {
                List<String> hosts = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    hosts.add(cursor.getString(0));
                }
                return hosts.toArray(new String[hosts.size()]);
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }
    
    
    /**
     * Replaces the whole list: all rows are deleted, then each host is inserted. Calling with no
     * arguments leaves the table empty.
     */
    public synchronized void setSupportedFileHosts(String...hosts) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(TABLE_FILEHOSTS, null, null);
            for (String h : hosts) {
                ContentValues values = new ContentValues();
                values.put(URL, h);
                db.insert(TABLE_FILEHOSTS, null, values);
            }
        } finally {
            db.close();
        }
    }
    
    /**
     * Falls back to the absolute path of Constants.LORBEVIK_DIR when no location has been set.
     */
    public synchronized String getDownloadsLocation() {
        String location = get(KEY_DOWNLOAD_LOCATION);
        if (location == null) {
            location = Constants.LORBEVIK_DIR.getAbsolutePath();
        }
        return location;
    }
    
    public synchronized void setDownloadsLocation(String location) {
        put(KEY_DOWNLOAD_LOCATION, location);
    }
    
    /**
     * Returns the value of the first row whose key matches, or null. String.valueOf turns a null
     * key into the literal text "null". The return inside the try still runs both finally blocks,
     * closing the cursor and then the database.
     */
    public synchronized String get(String key) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.query(TABLE_SETTINGS, new String[]{ VALUE }, KEY+"=?", new String[]{ String.valueOf(key) }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        return cursor.getString(0);
                    }  
                } finally {
                    cursor.close();
                }
            } 
        } finally {
            db.close();
        }
        
        return null;
    }
    
    /**
     * Works on the handle put has already opened and does not close it, so put can still update or
     * insert afterwards.
     */
    private synchronized boolean hasData(SQLiteDatabase db, String key) {
        Cursor cursor = db.query(TABLE_SETTINGS, new String[]{ VALUE }, KEY+"=?", new String[]{ String.valueOf(key) }, null, null, null);
        if (cursor != null) {
                try {
                    return cursor.moveToNext();  
                } finally {
                    cursor.close();
                }
        }
        return false;
    }
    
    /**
     * An upsert: it updates the existing row for the key, otherwise inserts one. As long as every
     * write goes through here, each key has one row.
     */
    public synchronized void put(String key, String value) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY, key);
            values.put(VALUE, value);
            if (hasData(db, key)) {
                db.update(TABLE_SETTINGS, values, KEY+"=?", new String[]{ String.valueOf(key) });
            } else {
                db.insert(TABLE_SETTINGS, null, values);
            }
        } finally {
            db.close();
        }
    }
    
    /**
     * Deletes every row with the key. Afterwards get returns null, so the typed getters go back to
     * their defaults.
     */
    public synchronized void remove(String key) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(TABLE_SETTINGS, KEY+"=?", new String[]{ String.valueOf(key) });
        } finally {
            db.close();
        }
    }

}
