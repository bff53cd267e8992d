// Stand-in for SQLCipher for Android (net.sqlcipher): its AAR's native libraries load only on
// Android devices. This replacement hands every call on to android.database.sqlite.
package net.sqlcipher;

/** The cursor type SQLCipher hands out: a plain Android cursor. */
public interface Cursor extends android.database.Cursor {
}
