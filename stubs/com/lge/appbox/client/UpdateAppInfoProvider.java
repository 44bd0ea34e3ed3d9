/*
 * Each onCreate opens a new database, so building the provider again empties it; queries ignore
 * the Uri, while update and delete change nothing and return 0.
 */
package com.lge.appbox.client;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for App Manager's content provider (authority com.lge.appbox.contentprovider), which
 * these machines can't have. It keeps the table update_app_info, with the columns that
 * HomeSelector asks for, in an in-memory SQLite database.
 */
public class UpdateAppInfoProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE update_app_info (_id INTEGER PRIMARY KEY, package_name TEXT,"
                + " app_version_code INTEGER, app_type TEXT, has_dep_apps INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query("update_app_info", projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("update_app_info", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
