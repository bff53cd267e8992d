// Stand-in for SQLCipher for Android (net.sqlcipher): an open helper over the platform's
// SQLiteOpenHelper that takes the password and does not encrypt.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final Platform helper;

    /**
     * The factory argument is ignored here; SQLCipher's helper passes its cursor factory on to the
     * database it opens.
     */
    public SQLiteOpenHelper(Context context, String name, Object factory, int version) {
        helper = new Platform(context, name, version);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return new SQLiteDatabase(helper.getReadableDatabase());
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(helper.getWritableDatabase());
    }

    private class Platform extends android.database.sqlite.SQLiteOpenHelper {
        Platform(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
        }
    }
}
