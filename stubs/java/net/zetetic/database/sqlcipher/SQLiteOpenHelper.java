/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android), whose native library is
 * built for Android and cannot load on this JVM. It has only the members ArchivedInboxStore calls
 * and hands the work to Android's own SQLite. It does NOT encrypt: the passphrase is ignored.
 */
package net.zetetic.database.sqlcipher;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase writable;
    private SQLiteDatabase readable;

    public SQLiteOpenHelper(Context context, String name, byte[] password, Object cursorFactory, int version,
                            int minimumSupportedVersion, Object errorHandler, Object databaseHook,
                            boolean enableWriteAheadLogging) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
        helper.setWriteAheadLoggingEnabled(enableWriteAheadLogging);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase() {
        android.database.sqlite.SQLiteDatabase db = helper.getWritableDatabase();
        if (writable == null || writable.db != db) writable = new SQLiteDatabase(db);
        return writable;
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        android.database.sqlite.SQLiteDatabase db = helper.getReadableDatabase();
        if (readable == null || readable.db != db) readable = new SQLiteDatabase(db);
        return readable;
    }
}
