// Stand-in for SQLCipher for Android (net.sqlcipher): the exception its calls throw.
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String message) {
        super(message);
    }
}
