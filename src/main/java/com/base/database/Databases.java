/*
 * Static registry of SQLiteDatabase handles by key, shared across the process; put keeps the first
 * handle for a key and ignores later ones.
 */
package com.base.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class Databases {

    static Map<String, SQLiteDatabase> databases = new HashMap<>();

    public static void put(String key, SQLiteDatabase db) {
        if (!databases.containsKey(key)) {
            databases.put(key, db);
        }
    }

    public static SQLiteDatabase get(String key) {
        return databases.get(key);
    }
}
