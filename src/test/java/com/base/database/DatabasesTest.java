/*
 * Checks that Databases keeps an opened SQLite database under a string key, that a second put
 * under the same key leaves the first in place, and that an unknown key gives null.
 */
package com.base.database;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {

    @Test
    public void opened_database_comes_back_by_key_and_the_first_put_stays() {
        // create(null) opens in-memory databases, so nothing is written to disk.
        SQLiteDatabase first = SQLiteDatabase.create(null);
        SQLiteDatabase second = SQLiteDatabase.create(null);
        first.execSQL("CREATE TABLE t (v TEXT)");

        Databases.put("game", first);
        // Has no effect, because the key already holds first.
        Databases.put("game", second);

        assertSame(first, Databases.get("game"));
        Databases.get("game").execSQL("INSERT INTO t VALUES ('x')");
        assertNull(Databases.get("unknown"));
    }
}
