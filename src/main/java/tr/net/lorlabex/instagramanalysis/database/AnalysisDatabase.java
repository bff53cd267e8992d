/*
 * Stores per-account analysis data in one SQLCipher-encrypted SQLite database, reached through a
 * single shared helper instance. Shared tables such as APPLICATION, TOTALS, USER_HISTORY,
 * PARAMETERS and BULK_OPERATIONS_LIST carry a USER_ID column. Follow-list, media and statistics
 * tables are created per account, with the account id appended to the table name. Users saved by
 * saveTmpUsers land in TMP tables, are copied into IN or CUR id tables and merged into
 * ALL_USER_LISTS; comparing IN with CUR then records gained and lost users in USER_HISTORY. Paged
 * reads, counts, bound-id lookups, bulk inserts and deletes share SQL-building helpers, so each
 * query's ? placeholders match buildLikeArgs.
 */
package tr.net.lorlabex.instagramanalysis.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import tr.net.lorlabex.instagramanalysis.entity.EngagementCounts;
import tr.net.lorlabex.instagramanalysis.entity.ListDifference;
import tr.net.lorlabex.instagramanalysis.entity.IntPair;
import tr.net.lorlabex.instagramanalysis.entity.StatsTriple;
import tr.net.lorlabex.instagramanalysis.entity.EngagementState;
import tr.net.lorlabex.instagramanalysis.entity.UserEngagement;
import tr.net.lorlabex.instagramanalysis.entity.UserEntry;
import tr.net.lorlabex.instagramanalysis.entity.MediaDetail;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserV3;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserWrapper;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.util.ServerConfig;

/**
 * Extends the SQLCipher variant of SQLiteOpenHelper, so every open needs the password held in
 * ServerConfig. The version passed to super decides whether onCreate or onUpgrade runs the first
 * time a handle is opened.
 */
public class AnalysisDatabase extends SQLiteOpenHelper {
    /**
     * The one shared helper returned by getInstance. It stays null when loading the native
     * libraries or opening the database throws SQLiteException, so callers of getInstance can
     * receive null.
     */
    private static AnalysisDatabase instance;
    /**
     * Reassigned on every getInstance call, even after the instance exists. ensureSession,
     * createListTables and the two createXxxForCurrent methods read it to reach ApiUtils and
     * AppPreferences, so it must be set before the constructor opens the database.
     */
    private static Context context;
    /**
     * Opened once in the constructor and reused by every read. Most readers check it for null and
     * then return their default value (false, 0, null or an empty collection).
     */
    private SQLiteDatabase readableDatabase;
    /**
     * Opened with the same password as readableDatabase. Writers use it without a null check, and
     * every transaction in this class is begun and ended on it, or on the handle passed in during
     * migrations.
     */
    private SQLiteDatabase writableDatabase;

    /**
     * Synchronized on the class, so only one thread can build the instance. ensureSession runs
     * before the null check, so the configuration is reloaded on every call while the password is
     * still missing or still the default.
     */
    public static synchronized AnalysisDatabase getInstance(Context context) {

        // Stored before construction because onCreate, which runs inside the constructor on a
        // fresh install, reads the current user id through this context.
        AnalysisDatabase.context = context;

        ensureSession();

        if(instance == null) {
            try {

                // SQLCipher's native libraries must be loaded before any encrypted database is
                // opened, so this runs just before the constructor opens both handles.
                SQLiteDatabase.loadLibs(context);
                instance = new AnalysisDatabase(context);
            }
            catch (SQLiteException e) {

                // The failure is only printed: instance stays null, this call returns null, and
                // the next getInstance call tries again from the start.
                e.printStackTrace();
            }
        }
        return instance;
    }

    private AnalysisDatabase(Context context) {
        // The database file name and schema version 13. If no file exists, onCreate builds the
        // full schema; if the stored version is lower, onUpgrade(db, stored, 13) runs. Either
        // happens during the first open in openDatabases.
        super(context, "instagram_analysis.db", null, 13);
        // Opening here means onCreate or onUpgrade runs before getInstance returns. During that
        // time the two handle fields are not yet assigned, which is why the migration code passes
        // its own db around.
        openDatabases();
    }

    /**
     * Reopens both handles with whatever ServerConfig.databasePassword holds at call time. The
     * password must already be loaded, as ensureSession tries to do in getInstance, or the open
     * uses the wrong key.
     */
    public void openDatabases() {
        readableDatabase = this.getReadableDatabase(ServerConfig.databasePassword);
        writableDatabase = this.getWritableDatabase(ServerConfig.databasePassword);
    }

    // Loads the configuration again when the database password is missing or still the default one.
    private static void ensureSession() {
      if ( ServerConfig.databasePassword == null ||
              ServerConfig.databasePassword.isEmpty() ||
              ServerConfig.databasePassword.equals(ServerConfig.defaultDatabasePassword)) {

          // Runs before the singleton is built, so anything loadConfig sets in ServerConfig is
          // already in place when openDatabases reads the password.
          ApiUtils.loadConfig(context);
      }
    }

    /**
     * Builds the whole current schema in one pass. A fresh install never runs the
     * migrateToVersionN chain, so a column added by a new migration must also be added to these
     * CREATE statements, or new and upgraded databases differ.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // One row per account, matched by USER_ID. There is no unique constraint on USER_ID; the
        // setters below keep a single row by trying an update first and inserting only when no row
        // changed. Flags are INTEGER 0/1 values, and dates are the strings from
        // ApiUtils.currentTimestamp.
        db.execSQL("CREATE TABLE IF NOT EXISTS APPLICATION" +
                " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "USER_ID TEXT, " +
                "FIRST_LOGIN_MADE INTEGER, " +
                "USER_ENGAGEMENT_IN_PROGRESS INTEGER, " +
                "USER_ENGAGEMENT_LAST_UPDATE_TIME DATE, " +
                "CALCULATE INTEGER, " +
                "REMOVE_ADS INTEGER, " +
                "UPDATE_FROM_INSTAGRAM_ON_START INTEGER DEFAULT 1, " +
                "LAST_UNFOLLOW_RUN_TIME DATE, " +
                "CREATION_TIME DATE, " +
                "LAST_SUCCESSFULL_UE_TIME DATE, " +
                "USER_INFORMATION TEXT, " +
                "ACCESS_CODE TEXT, " +
                "MEDIAS_UPDATE_RATE_LIMIT INTEGER, " +
                "FOLLOWS_UPDATE_RATE_LIMIT INTEGER, " +
                "FOLLOWED_BYS_UPDATE_RATE_LIMIT INTEGER, " +
                "UPDATED_FOLLOWED_BYS_COUNT INTEGER DEFAULT 0, " +
                "UPDATED_FOLLOWS_COUNT INTEGER DEFAULT 0, " +
                "UPDATED_MEDIA_COUNT INTEGER DEFAULT 0, " +
                "FOLLOWED_BYS_NEXT_URL TEXT, " +
                "FOLLOWS_NEXT_URL TEXT, " +
                "MEDIAS_NEXT_URL TEXT, " +
                "FOLLOWED_BYS_NEXT_CURSOR TEXT, " +
                "FOLLOWS_NEXT_CURSOR TEXT, " +
                "MEDIAS_NEXT_CURSOR TEXT, " +
                "FOLLOWED_BYS_NEXT_MAX_ID TEXT, " +
                "FOLLOWS_NEXT_MAX_ID TEXT, " +
                "NEW_API_FOLLOWED_BYS_PROCESSED_COUNT INTEGER DEFAULT 0, " +
                "NEW_API_FOLLOWS_PROCESSED_COUNT INTEGER DEFAULT 0, " +
                "COOKIE TEXT, " +
                "FOLLOWS INTEGER, " +
                "FOLLOWED_BYS INTEGER, " +
                "POSTS INTEGER, " +
                "USERNAME TEXT, " +
                "FULL_NAME TEXT, " +
                "PROFILE_URL TEXT, " +
                "MID TEXT, " +
                "CSCRF TEXT, " +
                "SESSIONID TEXT, " +
                "AUTO_UNFOLLOW_ACTIVE INTEGER DEFAULT 0, " +
                "AUTO_UNFOLLOW_ACTIVATE_DATE DATE, " +
                "SHOW_AUTO_UNFOLLOWEDS_NOTIF INTEGER DEFAULT 1, " +
                "SHOW_AUTO_FOLLOWEDS_NOTIF INTEGER DEFAULT 1, " +
                "SHOW_LOST_FOLLOWED_BYS_NOTIF INTEGER DEFAULT 1, " +
                "SHOW_USER_ENGAGEMENTS_NOTIF INTEGER DEFAULT 1, " +
                "PROCESSED_MEDIA_COUNT INTEGER)");

        // Holds one row per account with the latest totals and, in each *_DIF column, the change
        // since the previous saveTotals call. saveTotals keeps it to one row by updating whenever
        // loadTotals found an existing row.
        db.execSQL("CREATE TABLE IF NOT EXISTS TOTALS" +
                " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "USER_ID TEXT, " +
                "LIKES INTEGER, " +
                "LIKES_DIF INTEGER, " +
                "COMMENTS INTEGER, " +
                "COMMENTS_DIF INTEGER, " +
                "FOLLOWS INTEGER, " +
                "FOLLOWS_DIF INTEGER, " +
                "FOLLOWED_BYS INTEGER, " +
                "FOLLOWED_BYS_DIF INTEGER, " +
                "POSTS INTEGER, " +
                "POSTS_DIF INTEGER, " +
                "CREATION_TIME DATE)");

        // One row per account and LIST_TYPE ("followed-by" or "follows" as written by
        // recordListChanges), upserted by saveListDifference and read back by loadListDifference.
        db.execSQL("CREATE TABLE IF NOT EXISTS TOTALS_DIF" +
                " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "USER_ID TEXT, " +
                "GAINED_DIF INTEGER, " +
                "LOST_DIF INTEGER, " +
                "LIST_TYPE TEXT, " +
                "CREATION_TIME DATE)");

        // One VALUE string per account and GRAPH_TYPE. saveGraphData updates the row when
        // loadGraphData found a value and inserts otherwise.
        db.execSQL("CREATE TABLE IF NOT EXISTS GRAPH_DATA" +
                " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "USER_ID TEXT, " +
                "GRAPH_TYPE TEXT, " +
                "VALUE TEXT, " +
                "CREATION_TIME DATE)");

        // The list, media and statistics helpers called below without an account id read the
        // current user id from AppPreferences through the static context. That context is why
        // getInstance assigns it before the database opens.
        createParametersTable(db);
        createListTables(db);
        createUserListsCountTable(db);
        createListTablesForCurrent(db);
        createStatisticsForCurrent(db);
        // An empty suffix gives the plain USER_HISTORY table; rebuildUserHistory passes "_NEW" to
        // build a replacement next to it.
        createUserHistoryTable(db, "");
        createHourValuesTable(db);
        createBulkOperationsTables(db);
        createSendMessageTable(db);
    }

    /**
     * Queue of users per account and operation TYPE. The (USER_ID,TYPE) index serves
     * appendBulkQuery's page scans; the (USER_ID,FK_USER_ID,TYPE) index serves hasBulkOperation
     * and deleteBulkOperations lookups.
     */
    private void createBulkOperationsTables(SQLiteDatabase db) {
       db.execSQL("CREATE TABLE IF NOT EXISTS BULK_OPERATIONS_LIST" +
               " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
               "USER_ID TEXT, " +
               "FK_USER_ID TEXT, " +
               "TYPE TEXT, " +
               "USERNAME TEXT, " +
               "FULL_NAME TEXT, " +
               "PROFILE_URL TEXT, " +
               "CREATION_TIME DATE)");
        db.execSQL("CREATE INDEX IF NOT EXISTS BULK_U_TYPE_1 ON BULK_OPERATIONS_LIST (USER_ID,TYPE)");
        db.execSQL("CREATE INDEX IF NOT EXISTS BULK_U_FU_TYPE_1 ON BULK_OPERATIONS_LIST (USER_ID,FK_USER_ID,TYPE)");
    }

    /**
     * Name/value store. Per-user entries use the name plus "_" plus the user id, as built by
     * getParameter, setUserParameter and saveUserParameter; global entries use the bare name. The
     * PARAMETER_NAME index serves queryParameter and saveParameter.
     */
    private void createParametersTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS PARAMETERS" +
                " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "PARAMETER_NAME TEST, " +
                "PARAMETER_VALUE TEXT)");

        db.execSQL("CREATE INDEX IF NOT EXISTS IN_PARAMETERS_1 ON PARAMETERS (PARAMETER_NAME)");
    }

    /**
     * A null suffix is treated like an empty one. Any suffix produces a separate table with the
     * same columns, which rebuildUserHistory relies on to copy rows across before renaming.
     */
    private void createUserHistoryTable(SQLiteDatabase db, String suffix) {
        db.execSQL("CREATE TABLE IF NOT EXISTS USER_HISTORY" + (suffix == null ? "" : suffix ) +
                " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "USER_ID TEXT, " +
                "FK_USER_ID TEXT, " +
                "STATUS INTEGER, " +
                "TYPE TEXT, " +
                "CREATION_TIME DATE)");
    }

    /**
     * Dispatches on newVersion alone. Each migrateToVersionN first calls migrateToVersion(N-1)
     * when oldVersion is below N-1, so one call walks the chain down and then runs the bodies
     * upward. Example: old 9, new 13 runs 13→12→11→10; 10 does not call 9 because 9<9 is false, so
     * the bodies of 10, 11, 12 and 13 run in that order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

       // Version 2 only added HOUR_VALUES.
       if (newVersion == 2 ) {
           if (newVersion > oldVersion) {
               createHourValuesTable(db);
           }
       }
       else if (newVersion == 3 ) {
           migrateToVersion3(db, oldVersion, newVersion);
       }
       else if (newVersion == 4 ) {
           migrateToVersion4(db, oldVersion, newVersion);
       }
       else if (newVersion == 5 ) {
           migrateToVersion5(db, oldVersion, newVersion);
       }
        else if (newVersion == 6 ) {
            migrateToVersion6(db, oldVersion, newVersion);
        }
        else if (newVersion == 7 ) {
            migrateToVersion7(db, oldVersion, newVersion);
        }
        else if (newVersion == 8 ) {
            migrateToVersion8(db, oldVersion, newVersion);
        }
        else if (newVersion == 9 ) {
            migrateToVersion9(db, oldVersion, newVersion);
        }
        else if (newVersion == 10 ) {
            migrateToVersion10(db, oldVersion, newVersion);
        }
        else if (newVersion == 11 ) {
            migrateToVersion11(db, oldVersion, newVersion);
        }
        else if (newVersion == 12 ) {
            migrateToVersion12(db, oldVersion, newVersion);
        }
        else if (newVersion == 13 ) {
            migrateToVersion13(db, oldVersion, newVersion);
        }
    }

    /**
     * Version 13 body: copies the global bulk settings into per-user parameters for every account
     * with a session, creates TBL_SEND_MESSAGE, and makes sure the PARAMETERS name index exists.
     */
    private void migrateToVersion13(SQLiteDatabase db, int oldVersion, int newVersion) {

        if ( newVersion > oldVersion  ) {

            if (oldVersion < 12) {
                migrateToVersion12(db,oldVersion,newVersion);
            }

            // Reads accounts through the upgrade's db, not loadSessionUsers: this runs inside the
            // constructor's open, before readableDatabase is assigned, so that field is still null
            // here.
            List<User> users = loadSessionUsersFrom(db);

            // Global bulk settings are copied into per-user parameters.
            for (User user : users) {
                // A missing global parameter makes queryParameter return null, and the per-user
                // row is then written with a NULL PARAMETER_VALUE. The stored name becomes, for
                // user "42", "BULK_UNFOLLOW_AMOUNT_42".
                saveUserParameter(db, user.getPk(), "BULK_UNFOLLOW_AMOUNT", queryParameter(db , "BULK_UNFOLLOW_AMOUNT"));
                saveUserParameter(db, user.getPk(), "BULK_UNFOLLOW_INTERVAL", queryParameter(db , "BULK_UNFOLLOW_INTERVAL"));
                saveUserParameter(db, user.getPk(), "BULK_FOLLOW_AMOUNT", queryParameter(db , "BULK_FOLLOW_AMOUNT"));
                saveUserParameter(db, user.getPk(), "BULK_FOLLOW_INTERVAL", queryParameter(db , "BULK_FOLLOW_INTERVAL"));
            }

            createSendMessageTable(db);

            db.execSQL("CREATE INDEX IF NOT EXISTS IN_PARAMETERS_1 ON PARAMETERS (PARAMETER_NAME)");
        }
    }

    /**
     * One row per account and messaged user; saveSentMessage keeps the pair unique with its
     * update-then-insert. loadUnsentMessageIds and hasSentMessage read it.
     */
    private void createSendMessageTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS TBL_SEND_MESSAGE" +
                " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "USER_ID TEXT, " +
                "FK_USER_ID TEXT, " +
                "CREATION_TIME DATE)");
        db.execSQL("CREATE INDEX IF NOT EXISTS IN_SEND_MESSAGE_2 ON BULK_OPERATIONS_LIST (USER_ID,FK_USER_ID)");
    }

    /**
     * Version 12 body: adds SHOW_AUTO_FOLLOWEDS_NOTIF with DEFAULT 1, so existing accounts read
     * true from getShowAutoFollowedsNotif until the flag is set.
     */
    private void migrateToVersion12(SQLiteDatabase db, int oldVersion, int newVersion) {

        if ( newVersion > oldVersion ) {

            if (oldVersion < 11) {
                migrateToVersion11(db,oldVersion,newVersion);
            }

            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN SHOW_AUTO_FOLLOWEDS_NOTIF INTEGER DEFAULT 1");
        }
    }

    /**
     * Version 11 body: creates BULK_OPERATIONS_LIST and its two indexes.
     */
    private void migrateToVersion11(SQLiteDatabase db, int oldVersion, int newVersion) {
        if ( newVersion > oldVersion ) {
            if (oldVersion < 10) {
                migrateToVersion10(db,oldVersion,newVersion);
            }

            createBulkOperationsTables(db);
        }
    }

    /**
     * Version 10 body: creates the PARAMETERS table and its name index.
     */
    private void migrateToVersion10(SQLiteDatabase db, int oldVersion, int newVersion) {
      if ( newVersion > oldVersion ) {
          if (oldVersion < 9) {
              migrateToVersion9(db,oldVersion,newVersion);
          }

          createParametersTable(db);
      }
    }

    /**
     * Version 9 body: columns for max-id paging, the two processed counters (default 0) and the
     * MID, CSCRF and SESSIONID session values.
     */
    private void migrateToVersion9(SQLiteDatabase db, int oldVersion, int newVersion) {

        if ( newVersion > oldVersion ) {
            if (oldVersion < 8) {
                migrateToVersion8(db,oldVersion,newVersion);
            }
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN FOLLOWED_BYS_NEXT_MAX_ID TEXT");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN FOLLOWS_NEXT_MAX_ID TEXT");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN NEW_API_FOLLOWED_BYS_PROCESSED_COUNT INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN NEW_API_FOLLOWS_PROCESSED_COUNT INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN MID TEXT");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN CSCRF TEXT");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN SESSIONID TEXT");
        }
    }

    /**
     * Version 8 body: the COOKIE column, the profile counts and names, and the three next-cursor
     * columns read by getNextCursor.
     */
    private void migrateToVersion8(SQLiteDatabase db, int oldVersion, int newVersion) {

        if ( newVersion > oldVersion ) {
            if (oldVersion < 7) {
                migrateToVersion7(db,oldVersion,newVersion);
            }
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN COOKIE TEXT");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN FOLLOWS INTEGER");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN FOLLOWED_BYS INTEGER");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN POSTS INTEGER");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN USERNAME TEXT");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN FULL_NAME TEXT");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN PROFILE_URL TEXT");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN FOLLOWED_BYS_NEXT_CURSOR TEXT");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN FOLLOWS_NEXT_CURSOR TEXT");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN MEDIAS_NEXT_CURSOR TEXT");
        }
    }

    /**
     * Version 7 body: three notification flags, each defaulting to 1 so existing accounts keep
     * notifications on.
     */
    private void migrateToVersion7(SQLiteDatabase db, int oldVersion, int newVersion) {
        if ( newVersion > oldVersion ) {
            if (oldVersion < 6) {
                migrateToVersion6(db,oldVersion,newVersion);
            }
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN SHOW_USER_ENGAGEMENTS_NOTIF INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN SHOW_LOST_FOLLOWED_BYS_NOTIF INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN SHOW_AUTO_UNFOLLOWEDS_NOTIF INTEGER DEFAULT 1");
        }
    }

    /**
     * Version 6 body: the auto-unfollow flag (default 0) and its activation date.
     */
    private void migrateToVersion6(SQLiteDatabase db, int oldVersion, int newVersion) {
       if ( newVersion > oldVersion ) {
           if (oldVersion < 5) {
               migrateToVersion5(db,oldVersion,newVersion);
           }
           db.execSQL("ALTER TABLE APPLICATION ADD COLUMN AUTO_UNFOLLOW_ACTIVE INTEGER DEFAULT 0");
           db.execSQL("ALTER TABLE APPLICATION ADD COLUMN AUTO_UNFOLLOW_ACTIVATE_DATE DATE");
       }
    }

    /**
     * Version 5 body: the three rate-limit flags, the three updated counters (default 0) and the
     * three next-URL columns cleared by resetUserCounters.
     */
    private void migrateToVersion5(SQLiteDatabase db, int oldVersion, int newVersion) {
        if ( newVersion > oldVersion ) {
            if (oldVersion < 4) {
                migrateToVersion4(db,oldVersion,newVersion);
            }
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN MEDIAS_UPDATE_RATE_LIMIT INTEGER");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN FOLLOWS_UPDATE_RATE_LIMIT INTEGER");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN FOLLOWED_BYS_UPDATE_RATE_LIMIT INTEGER");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN UPDATED_FOLLOWED_BYS_COUNT INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN UPDATED_FOLLOWS_COUNT INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN UPDATED_MEDIA_COUNT INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN FOLLOWED_BYS_NEXT_URL TEXT");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN FOLLOWS_NEXT_URL TEXT");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN MEDIAS_NEXT_URL TEXT");
        }
    }

    /**
     * Version 4 body: stored user information, access code, the REMOVE_ADS flag, the start-up
     * update flag (default 1) and the last unfollow run time.
     */
    private void migrateToVersion4(SQLiteDatabase db, int oldVersion, int newVersion) {
        if ( newVersion > oldVersion  ) {
            if (oldVersion < 3) {
                migrateToVersion3(db,oldVersion,newVersion);
            }
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN USER_INFORMATION TEXT");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN ACCESS_CODE TEXT");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN REMOVE_ADS INTEGER");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN UPDATE_FROM_INSTAGRAM_ON_START INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE APPLICATION ADD COLUMN LAST_UNFOLLOW_RUN_TIME DATE");
        }
    }

    /**
     * Version 3 body: moves the legacy LISTS JSON into per-account tables. The order matters:
     * every step before dropLegacyTables reads LISTS through loadDistinctUserIds or readListValue,
     * and rebuildUserHistory needs the old USER_HISTORY detail columns before replacing that
     * table.
     */
    private void migrateToVersion3(SQLiteDatabase db, int oldVersion, int newVersion) {

        if ( newVersion > oldVersion  ) {

            // HOUR_VALUES first appeared in version 2, so only a version 1 database lacks it here.
            if (oldVersion == 1) {
                createHourValuesTable(db);
            }

            // Must run before createStatisticsForAllUsers and rebuildUserHistory. It creates each
            // account's list tables, ALL_USER_LISTS among them, which migrateAllUserLists then
            // writes into.
            rebuildAllUserLists(db);

            // Creates the media tables only for the account currently selected in AppPreferences,
            // not for every account found in LISTS.
            createListTablesForCurrent(db);

            createStatisticsForAllUsers(db);

            addMediaCountColumns(db);

            rebuildUserHistory(db);

            createUserListsCountTable(db);

            // Dropped last, because every earlier step in this migration reads LISTS.
            dropLegacyTables(db);
        }
    }

    private void dropLegacyTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS LISTS");
        db.execSQL("DROP TABLE IF EXISTS MEDIA_DETAILS");
        db.execSQL("DROP TABLE IF EXISTS USER_ENGAGEMENT");
    }

    /**
     * One CUR and one TMP statistics table for each account that has rows in the legacy LISTS
     * table.
     */
    private void createStatisticsForAllUsers(SQLiteDatabase db) {
        List<String> userIds = loadDistinctUserIds(db);
        for (String appUserId : userIds) {
            createStatisticsTables(db, appUserId);
        }
    }

    /**
     * Rebuilds USER_HISTORY with the current columns. Each account's user details are first copied
     * out of the old table into ALL_USER_LISTS. Then the core columns are copied in ID order, so
     * the new AUTOINCREMENT IDs keep the old relative order that the ID-based paging depends on.
     * Finally the tables are swapped.
     */
    private void rebuildUserHistory(SQLiteDatabase db) {
        createUserHistoryTable(db, "_NEW");

        List<String> userIds = loadDistinctUserIds(db);

        for (String appUserId : userIds) {
            // Must run while the old USER_HISTORY still exists, since it reads the USERNAME,
            // FULL_NAME and PROFILE_URL columns that the new table no longer has.
            migrateAllUserLists(db, appUserId);
        }

        db.execSQL(  new StringBuilder()
                .append("INSERT INTO ")
                .append("USER_HISTORY_NEW")
                .append(" (").append("USER_ID")
                .append(",").append("FK_USER_ID")
                .append(",").append("STATUS")
                .append(",").append("TYPE")
                .append(",").append("CREATION_TIME").append(")")
                .append(" SELECT ")
                .append("USER_ID").append(",")
                .append("FK_USER_ID").append(",")
                .append("STATUS").append(",")
                .append("TYPE").append(",")
                .append("CREATION_TIME")
                .append(" FROM ")
                .append("USER_HISTORY")
                .append(" ORDER BY ID").toString(), new String [] {} );

        // Dropped before the rename, because SQLite cannot rename onto a name that is still in
        // use.
        db.execSQL("DROP TABLE IF EXISTS USER_HISTORY");
        db.execSQL("ALTER TABLE USER_HISTORY_NEW RENAME TO USER_HISTORY");
    }

    /**
     * Reads every old history row of the account into memory and closes the cursor before writing.
     * Then it writes one ALL_USER_LISTS row per FK_USER_ID: if the same user appears in several
     * history rows, later rows overwrite earlier ones. CREATION_TIME is written as the current
     * time.
     */
    private void migrateAllUserLists(SQLiteDatabase db, String appUserId) {
        StringBuilder sql = new StringBuilder();
        List<User> users = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql
                .append("SELECT ")
                .append("FK_USER_ID")
                .append(",").append("USERNAME")
                .append(",").append("FULL_NAME")
                .append(",").append("PROFILE_URL")
                .append(",").append("CREATION_TIME")
                .append(" FROM ")
                .append("USER_HISTORY")
                .append(" WHERE ").append("USER_ID").append("=?")
                .toString(), new String[]{appUserId});

        while(cursor != null && cursor.moveToNext()) {
            User user = new User();
            user.setPk(cursor.getString(cursor.getColumnIndex("FK_USER_ID")));
            user.setUsername(cursor.getString(cursor.getColumnIndex("USERNAME")));
            user.setFull_name(cursor.getString(cursor.getColumnIndex("FULL_NAME")));
            user.setProfile_pic_url(cursor.getString(cursor.getColumnIndex("PROFILE_URL")));
            user.setCreationDate(ApiUtils.parseDate(cursor.getString(cursor.getColumnIndex("CREATION_TIME"))));
            users.add(user);
        }
        if (cursor != null) {
            cursor.close();
        }

        // IF NOT EXISTS makes this a no-op when rebuildAllUserLists already created the table for
        // the same account.
        createUserListTable(db, "ALL_USER_LISTS_" + appUserId, "INX_ALL_USER_" + appUserId );

        for (User user : users) {
            ContentValues values = new ContentValues();
            values.put("FK_USER_ID", user.getPk());
            values.put("USERNAME", user.getUsername());
            values.put("FULL_NAME", user.getFull_name());
            values.put("PROFILE_URL", user.getProfile_pic_url());
            values.put("CREATION_TIME", ApiUtils.currentTimestamp());
            sql = new StringBuilder().append("FK_USER_ID").append("=?");
            // Update first and insert only when no row matched, which keeps one ALL_USER_LISTS row
            // per FK_USER_ID even across repeated history entries.
            int updated = db.update( "ALL_USER_LISTS_" + appUserId , values, sql.toString(), new String []{user.getPk()} );
            if (updated <= 0) {
                db.insert( "ALL_USER_LISTS_" + appUserId , null, values);
            }
        }

    }

    /**
     * Both columns were added in version 3, together with the table restructuring.
     */
    private void addMediaCountColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE APPLICATION ADD COLUMN PROCESSED_MEDIA_COUNT INTEGER");
        db.execSQL("ALTER TABLE APPLICATION ADD COLUMN LAST_SUCCESSFULL_UE_TIME DATE");
    }

    /**
     * For each account found in LISTS: creates all seven list tables, loads the legacy follows and
     * followed-by JSON with initial 1 (which also fills the IN tables), and writes the merged user
     * details into ALL_USER_LISTS.
     */
    private void rebuildAllUserLists(SQLiteDatabase db) {

        List<String> userIds = loadDistinctUserIds(db);

        for (String appUserId : userIds) {

            createListTables(db, appUserId);

            // initial 1 selects the IN_ (baseline) tables, so the migrated ids become the baseline
            // that later CUR lists are compared against; the CUR tables stay empty here.
            List<User> allFollowedAndFollows = loadUserList( appUserId, "follows", 1, db );

            List<User> allFollowedBy = loadUserList( appUserId, "followed-by", 1, db );

            HashMap<String, User> all = mergeUsers( allFollowedAndFollows , allFollowedBy );

            insertAllUserLists(appUserId, all, db);
        }
    }

    /**
     * Merges by username, not by id. A user present in both lists keeps the followed-by copy,
     * because that list is put second and overwrites. Example: "ann" in both lists ends up as one
     * entry, taken from the followed-by list.
     */
    private HashMap<String, User> mergeUsers(List<User> allFollowedAndFollows, List<User> allFollowedBy) {

        HashMap<String, User> all = new HashMap<>();

        for (User user : allFollowedAndFollows) {
            all.put(user.getUsername(), user);
        }

        for (User user : allFollowedBy) {
            all.put(user.getUsername(), user);
        }

        return all;
    }

    /**
     * Reads the legacy JSON, parses it with ApiUtils.parseUserList, and inserts the ids into the
     * matching IN or CUR table only when a LISTS row existed. Either way it returns the parsed
     * list for mergeUsers.
     */
    private List<User> loadUserList(String appUserId, String listType, int initial, SQLiteDatabase db) {
        String json = readListValue( appUserId, listType, initial, db);

        List<User> users = ApiUtils.parseUserList(json) ;

        if (json != null) {
            insertListUsers(appUserId, users, listType, initial, db);
        }

        return users;
    }

    /**
     * Only onCreate uses this overload, for the account currently selected in AppPreferences.
     */
    private void createListTables(SQLiteDatabase db) {

        String currentUserId =  AppPreferences.getInstance(context).getCurrentUserId() ;

        createListTables(db, currentUserId);
    }

    /**
     * Creates seven tables: the four id-only IN/CUR tables and the three detail tables (ALL plus
     * the two TMP lists). Every statement uses IF NOT EXISTS, so existing data is kept.
     */
    private void createListTables(SQLiteDatabase db, String appUserId) {

        createInAndCurListTables(db, appUserId);

        createAllAndTmpUserListTables(db, appUserId);
    }

    /**
     * Can be called repeatedly: every CREATE uses IF NOT EXISTS, so existing rows are left
     * untouched.
     */
    public void ensureListTables(String appUserId) {

        createListTables(this.writableDatabase, appUserId);
    }

    /**
     * Ensures every per-account table exists. Despite its name, resetMediaLists only creates the
     * media tables when missing; it drops nothing.
     */
    public void createAllUserTables(String appUserId) {

        ensureListTables(appUserId);
        resetMediaLists(appUserId);
        ensureStatisticsTables(appUserId);
    }

    /**
     * Index names carry the account id because SQLite index names are unique across the whole
     * database, not per table; a shared name would make IF NOT EXISTS skip the index for every
     * account after the first.
     */
    private void createAllAndTmpUserListTables(SQLiteDatabase db, String appUserId) {
        createUserListTable( db,
                "ALL_USER_LISTS_" + appUserId,
                "INX_ALL_USER_" + appUserId );
        createUserListTable( db,
                "TMP_FOLLOWED_BYS_USER_LISTS_" + appUserId,
                "INX_TMP_FLW_" + appUserId );
        createUserListTable( db,
                "TMP_FOLLOWS_USER_LISTS_" + appUserId,
                "INX_TMP_FL_" + appUserId );
    }

    /**
     * Detail table shared by ALL_USER_LISTS and the TMP lists. FK_USER_ID has no unique
     * constraint, so uniqueness depends on writers such as migrateAllUserLists and
     * updateAllUserLists updating before inserting. The (ID,FK_USER_ID) index serves ID-bounded
     * paging, and the USERNAME and (USERNAME,FULL_NAME) indexes serve the LIKE filters.
     */
    private void createUserListTable(SQLiteDatabase db, String tableName, String indexName) {

        db.execSQL(new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS")
                .append(" ").append(tableName).append(" (ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("FK_USER_ID").append(" TEXT, ")
                .append("USERNAME").append(" TEXT, ")
                .append("FULL_NAME").append(" TEXT, ")
                .append("PROFILE_URL").append(" TEXT, ")
                .append("CREATION_TIME").append(" DATE)").toString());

        db.execSQL(new StringBuilder()
                .append("CREATE INDEX IF NOT EXISTS")
                .append(" ").append(indexName + "_1").append(" ON ").append(tableName).append(" (")
                .append("FK_USER_ID").append(")").toString());

        db.execSQL(new StringBuilder()
                .append("CREATE INDEX IF NOT EXISTS")
                .append(" ").append(indexName).append(" ON ").append(tableName).append(" (")
                .append("ID").append(",")
                .append("FK_USER_ID").append(")").toString());

        db.execSQL(new StringBuilder()
                .append("CREATE INDEX IF NOT EXISTS")
                .append(" ").append(indexName + "_2").append(" ON ").append(tableName).append(" (")
                .append("USERNAME").append(")").toString());

        db.execSQL(new StringBuilder()
                .append("CREATE INDEX IF NOT EXISTS")
                .append(" ").append(indexName + "_3").append(" ON ").append(tableName).append(" (")
                .append("USERNAME").append(",")
                .append("FULL_NAME").append(")").toString());
    }

    /**
     * initial 1 builds the IN_ baseline tables and initial 0 the CUR_ tables, one pair per list
     * type.
     */
    private void createInAndCurListTables(SQLiteDatabase db, String appUserId) {

        createListTable(db, appUserId, "followed-by", 1);
        createListTable(db, appUserId, "follows", 1);
        createListTable(db, appUserId, "followed-by", 0);
        createListTable(db, appUserId, "follows", 0);
    }

    /**
     * Id-only table: list membership is stored here, and names and pictures are looked up in
     * ALL_USER_LISTS through joins on FK_USER_ID.
     */
    synchronized private void createListTable(SQLiteDatabase db, String appUserId, String listType, int initial) {

        String tableName =  listTableName(appUserId, listType, initial);

        db.execSQL(new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS")
                .append(" ").append(tableName).append(" (ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("FK_USER_ID").append(" TEXT)")
                .toString());

        String indexName = listIndexName(appUserId, listType, initial);

        db.execSQL(new StringBuilder()
                .append("CREATE INDEX IF NOT EXISTS")
                .append(" ").append(indexName + "_1").append(" ON ").append(tableName).append(" (")
                .append("ID").append(",")
                .append("FK_USER_ID").append(")").toString());

        db.execSQL(new StringBuilder()
                .append("CREATE INDEX IF NOT EXISTS")
                .append(" ").append(indexName + "_2").append(" ON ").append(tableName).append(" (")
                .append("FK_USER_ID").append(")").toString());
    }

    /**
     * Dropping the table also removes its AUTOINCREMENT counter, so IDs in the recreated table
     * start again at 1; paging bounds taken before the reset no longer apply.
     */
    synchronized public void resetListTable(String appUserId, String listType, int initial) {

        String tableName = listTableName(appUserId, listType, initial);

        writableDatabase.execSQL("DROP TABLE IF EXISTS " + tableName );

        createListTable(writableDatabase,appUserId, listType, initial);
    }

    /**
     * Any listType other than "followed-by" resets the follows table. The names built here must
     * match createAllAndTmpUserListTables, so the recreated indexes get the same names.
     */
    synchronized public void resetTmpListTable(String listType, String appUserId) {

        String idxName = listType.equals("followed-by") ? "INX_TMP_FLW" : "INX_TMP_FL" ;

        String tableName = listType.equals("followed-by") ? "TMP_FOLLOWED_BYS_USER_LISTS" : "TMP_FOLLOWS_USER_LISTS" ;

        tableName = tableName + "_" + appUserId;

        idxName = idxName + "_" + appUserId;

        writableDatabase.execSQL("DROP TABLE IF EXISTS " + tableName );

        createUserListTable(writableDatabase, tableName, idxName);
    }

    /**
     * Example: account "42", "followed-by", initial 1 gives "INX_FLW_1_42"; createListTable adds
     * "_1" and "_2" to it.
     */
    private String listIndexName(String appUserId, String listType, int initial) {
        return "INX_" + (listType.equals("followed-by") ? "FLW_" : "FL_") + initial + "_" + appUserId;
    }

    /**
     * Example: ("42", "follows", 0) gives "CUR_FOLLOWS_USER_LISTS_42". Any listType other than
     * "followed-by" is treated as follows.
     */
    private String listTableName(String appUserId, String listType, int initial) {
        return listType.equals("followed-by") ?  (initial == 1 ? "IN_FOLLOWED_BYS_USER_LISTS_" + appUserId : "CUR_FOLLOWED_BYS_USER_LISTS_" + appUserId) :
                (initial == 1 ? "IN_FOLLOWS_USER_LISTS_" + appUserId : "CUR_FOLLOWS_USER_LISTS_" + appUserId);
    }

    /**
     * Creates the CUR and TEMP media tables for the account selected in AppPreferences; only
     * onCreate and migration 3 call it.
     */
    private void createListTablesForCurrent(SQLiteDatabase db) {

        String currentUserId =  AppPreferences.getInstance(context).getCurrentUserId() ;

        createCurMediaTable(db, currentUserId);

        createTempMediaTable(db, currentUserId);
    }

    /**
     * Empties the staging media table by dropping and recreating it, which also restarts its IDs
     * at 1.
     */
    public void resetTempMediaLists(String appUserId){
        writableDatabase.execSQL("DROP TABLE IF EXISTS TEMP_MEDIA_LISTS_" + appUserId );
        createTempMediaTable(writableDatabase, appUserId);
    }

    /**
     * Called only by promoteTempMedia, right before the TEMP rows are copied in, so CUR IDs
     * restart at 1 in TEMP order.
     */
    private void resetCurMediaLists(String appUserId){
        writableDatabase.execSQL("DROP TABLE IF EXISTS CUR_MEDIA_LISTS_" + appUserId );
        createCurMediaTable(writableDatabase, appUserId);
    }

    /**
     * Staging table that saveTempMedia fills; promoteTempMedia copies it into CUR_MEDIA_LISTS with
     * the same columns, in the same order.
     */
    private void createTempMediaTable(SQLiteDatabase db, String appUserId) {
        db.execSQL(new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS")
                .append(" ").append("TEMP_MEDIA_LISTS_" + appUserId ).append(" (ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("MEDIA_ID").append(" TEXT, ")
                .append("LIKES_COUNT").append(" INTEGER, ")
                .append("COMMENTS_COUNT").append(" INTEGER, ")
                .append("TYPE").append(" INTEGER, ")
                .append("STANDARD_RESOLUTION").append(" TEXT, ")
                .append("LOW_RESOLUTION").append(" TEXT)")
                .toString());

        db.execSQL(new StringBuilder()
                .append("CREATE INDEX IF NOT EXISTS")
                .append(" ").append("INX_TMP_MEDIA_LIST_MD").append(" ON ").append("TEMP_MEDIA_LISTS_" + appUserId).append(" (")
                .append("MEDIA_ID").append(")").toString());
    }

    /**
     * Despite the name, only creates the two media tables if they are missing; existing rows
     * survive. resetTempMediaLists is the method that empties TEMP.
     */
    public void resetMediaLists(String appUserId) {
        createCurMediaTable(writableDatabase,appUserId);
        createTempMediaTable(writableDatabase, appUserId);
    }

    /**
     * Current media list that loadCurMedia, loadMediaPage and loadMediaTotals read. The index name
     * includes the account id, so each account gets its own MEDIA_ID index.
     */
    public void createCurMediaTable(SQLiteDatabase db, String appUserId) {
        String tableName = "CUR_MEDIA_LISTS_" + appUserId;

        db.execSQL(new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS")
                .append(" ").append(tableName).append(" (ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("MEDIA_ID").append(" TEXT, ")
                .append("LIKES_COUNT").append(" INTEGER, ")
                .append("COMMENTS_COUNT").append(" INTEGER, ")
                .append("TYPE").append(" INTEGER, ")
                .append("STANDARD_RESOLUTION").append(" TEXT, ")
                .append("LOW_RESOLUTION").append(" TEXT)")
                .toString());

        db.execSQL(new StringBuilder()
                .append("CREATE INDEX IF NOT EXISTS")
                .append(" ").append("INX_CUR_MEDIA_LIST_MD_" + appUserId).append(" ON ").append(tableName).append(" (")
                .append("MEDIA_ID").append(")").toString());
    }

    /**
     * Public wrapper that runs createStatisticsTables on the writable handle.
     */
    public  void ensureStatisticsTables(String appUserId) {
        createStatisticsTables(writableDatabase, appUserId);
    }

    /**
     * Used only by onCreate, for the account selected in AppPreferences.
     */
    private void createStatisticsForCurrent(SQLiteDatabase db) {
        String appUserId = AppPreferences.getInstance(context).getCurrentUserId();
        createStatisticsTables(db, appUserId);
    }

    /**
     * CUR holds the published statistics and TMP the ones being built; copyTmpStatisticsToCur
     * moves TMP into CUR.
     */
    private void createStatisticsTables(SQLiteDatabase db,  String appUserId) {
        createStatisticsTable(db, "CUR_USER_STATISTICS", appUserId);
        createStatisticsTable(db, "TMP_USER_STATISTICS", appUserId);
    }

    /**
     * tableName is the base name without the account suffix, such as "CUR_USER_STATISTICS"; the
     * suffix is added here and again in createStatisticsTable. The drop also restarts IDs at 1.
     */
    public synchronized void resetStatisticsTable(String appUserId, String tableName) {

        writableDatabase.execSQL("DROP TABLE IF EXISTS " + tableName + "_" + appUserId );

        createStatisticsTable(writableDatabase, tableName, appUserId);
    }

    /**
     * Any tableName other than "CUR_USER_STATISTICS" gets the INX_TEMP_STATS index prefix. The
     * unique index on USERNAME means one table can hold a key only once; a second insert of the
     * same key fails with a constraint error.
     */
    private void createStatisticsTable(SQLiteDatabase db, String tableName, String appUserId){

        String indexName = tableName.equals("CUR_USER_STATISTICS") ? "INX_CUR_STATS" : "INX_TEMP_STATS";

        tableName = tableName + "_" + appUserId;

        db.execSQL(new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS")
                .append(" ").append(tableName).append(" (ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("USERNAME").append(" TEXT, ")
                .append("LIKES_COUNT").append(" INTEGER DEFAULT 0, ")
                .append("COMMENTS_COUNT").append(" INTEGER DEFAULT 0)")
                .toString());

        db.execSQL(new StringBuilder()
                .append("CREATE UNIQUE INDEX IF NOT EXISTS")
                .append(" ").append(indexName+"_"+appUserId+"_1").append(" ON ").append(tableName).append(" (")
                .append("USERNAME").append(")").toString());

        db.execSQL(new StringBuilder()
                .append("CREATE INDEX IF NOT EXISTS")
                .append(" ").append(indexName+"_"+appUserId+"_2").append(" ON ").append(tableName).append(" (")
                .append("ID").append(",").append("USERNAME").append(")").toString());
    }

    /**
     * One row per account, written by saveUserListsCount and read back as first, second and third
     * by loadUserListsCount.
     */
    private void createUserListsCountTable(SQLiteDatabase db) {
        db.execSQL(new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS")
                .append(" ").append("USER_LISTS_COUNT").append(" (ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("USER_ID").append(" TEXT, ")
                .append("MUTUAL").append(" INTEGER, ")
                .append("FAN").append(" INTEGER, ")
                .append("NOT_FLW").append(" INTEGER)")
                .toString());
    }

    /**
     * Per-account hour/count pairs; deleteAllUserData clears an account's rows.
     */
    private void createHourValuesTable(SQLiteDatabase db) {
        db.execSQL(new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS")
                .append(" ").append("HOUR_VALUES").append(" (ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("USER_ID").append(" TEXT, ")
                .append("COUNT").append(" INTEGER, ")
                .append("HOUR").append(" INTEGER)")
                .toString());
    }

    public void deleteAllUserData(String appUserId) {

        // Every delete is limited to appUserId. Each per-user table must exist, or execSQL throws
        // and the deletes after it do not run. The APPLICATION row is kept, with its counters
        // reset.
        writableDatabase.execSQL(    "DELETE FROM TBL_SEND_MESSAGE WHERE USER_ID=?", new Object[]{appUserId} );
        // TOTALS, USER_LISTS_COUNT and the other shared tables are filtered by the bound USER_ID.
        // The per-account tables below are emptied whole, since their names already belong to one
        // account.
        writableDatabase.execSQL(    "DELETE FROM TOTALS WHERE USER_ID=?", new Object[]{appUserId} );
        writableDatabase.execSQL(    "DELETE FROM USER_LISTS_COUNT WHERE USER_ID=?", new Object[]{appUserId} );
        writableDatabase.execSQL(    "DELETE FROM IN_FOLLOWS_USER_LISTS_" + appUserId);
        writableDatabase.execSQL(    "DELETE FROM IN_FOLLOWED_BYS_USER_LISTS_" + appUserId);
        writableDatabase.execSQL(    "DELETE FROM CUR_FOLLOWS_USER_LISTS_" + appUserId);
        writableDatabase.execSQL(    "DELETE FROM CUR_FOLLOWED_BYS_USER_LISTS_" + appUserId);
        writableDatabase.execSQL(    "DELETE FROM TMP_FOLLOWS_USER_LISTS_" + appUserId);
        writableDatabase.execSQL(    "DELETE FROM TMP_FOLLOWED_BYS_USER_LISTS_" + appUserId);
        writableDatabase.execSQL(    "DELETE FROM ALL_USER_LISTS_" + appUserId);
        // Runs between the deletes: it zeroes the paging counters, rate-limit flags and next URLs
        // and clears FIRST_LOGIN_MADE, creating the APPLICATION row if the account has none.
        resetUserCounters(appUserId);
        writableDatabase.execSQL(    "DELETE FROM USER_HISTORY WHERE USER_ID=?", new Object[]{appUserId}  );
        writableDatabase.execSQL(    "DELETE FROM GRAPH_DATA WHERE USER_ID=?", new Object[]{appUserId} );
        writableDatabase.execSQL(    "DELETE FROM TOTALS_DIF WHERE USER_ID=?", new Object[]{appUserId} );
        writableDatabase.execSQL(    "DELETE FROM CUR_MEDIA_LISTS_" + appUserId);
        writableDatabase.execSQL(    "DELETE FROM TEMP_MEDIA_LISTS_" + appUserId);
        writableDatabase.execSQL(    "DELETE FROM CUR_USER_STATISTICS_" + appUserId);
        writableDatabase.execSQL(    "DELETE FROM TMP_USER_STATISTICS_" + appUserId);
        writableDatabase.execSQL(   "DELETE FROM HOUR_VALUES WHERE USER_ID=?", new Object[]{appUserId} );
    }

    /**
     * Only updates an existing TOTALS row; it inserts nothing, so it has no effect until
     * saveTotals has written the account's first row.
     */
    synchronized public void updateFollowedByCounts(String appUserId, int count, int lostDifCount) {

        ContentValues values = new ContentValues();
        values.put( "FOLLOWED_BYS" , count);
        values.put( "FOLLOWED_BYS_DIF" , lostDifCount);

        StringBuilder sql = new StringBuilder().append("USER_ID").append("=?");
        writableDatabase.update("TOTALS", values, sql.toString(), new String []{appUserId});
    }

    /**
     * For each metric, *_DIF becomes the new value minus the previously stored one, and is written
     * both to the table and back into totals, which is returned. Example: stored likes 120, new
     * likes 150, so LIKES_DIF is 30. On the first save every difference is 0.
     */
    synchronized public EngagementCounts saveTotals(String appUserId, EngagementCounts totals) {

        EngagementCounts prev = loadTotals(appUserId);

        ContentValues values = new ContentValues();
        values.put( "USER_ID", appUserId);
        values.put( "LIKES", totals.getLikes());
        int difVal = diffValue(totals.getLikes(), prev.getLikes());
        values.put( "LIKES_DIF", difVal);
        totals.setLikesDif(difVal);
        values.put( "COMMENTS", totals.getComments());
        difVal = diffValue(totals.getComments(), prev.getComments());
        values.put( "COMMENTS_DIF", difVal);
        totals.setCommentsDif(difVal);
        values.put( "FOLLOWS", totals.getFollows());
        difVal = diffValue(totals.getFollows(), prev.getFollows());
        values.put( "FOLLOWS_DIF", difVal);
        totals.setFollowsDif(difVal);
        values.put( "FOLLOWED_BYS", totals.getFollowedBys());
        difVal = diffValue(totals.getFollowedBys(), prev.getFollowedBys());
        values.put( "FOLLOWED_BYS_DIF", difVal);
        totals.setFollowedBysDif(difVal);
        values.put( "POSTS", totals.getPosts());
        difVal = diffValue(totals.getPosts(), prev.getPosts());
        values.put( "POSTS_DIF", difVal);
        totals.setPostsDif(difVal);
        values.put("CREATION_TIME", ApiUtils.currentTimestamp());

        // A null previous comments value stands for "no TOTALS row yet". loadTotals fills it from
        // getInt whenever a row exists (a NULL column reads as 0), so any existing row takes the
        // update branch.
        if (prev.getComments() == null) {
            insertNewTotals(values);
        }
        else {
            updateTotals(appUserId, values, totals);
        }

        return totals;
    }

    /**
     * A null previous value gives 0, so the first save records no change instead of the whole
     * value.
     */
    private int diffValue(Integer current, Integer previous) {
        if (previous == null) {
            return 0;
        }
        else {
            return current - previous;
        }
    }

    /**
     * Keeps one TOTALS_DIF row per account and list type: update first, and insert with
     * insertOrThrow only when no row matched.
     */
    synchronized public void saveListDifference(String appUserId, ListDifference difference) {
        ContentValues values = new ContentValues();
        values.put( "USER_ID", appUserId);
        values.put( "LOST_DIF", difference.getLostDif());
        values.put("LIST_TYPE", difference.getListType());
        values.put( "GAINED_DIF", difference.getGainedDif());
        values.put("CREATION_TIME", ApiUtils.currentTimestamp());

        String listType = difference.getListType();

        long res = writableDatabase.update("TOTALS_DIF", values, "USER_ID=? AND LIST_TYPE=?", new String[]{appUserId, listType});

        if (res <=0) {
            writableDatabase.insertOrThrow( "TOTALS_DIF", null, values);
        }
    }

    /**
     * The account id and list type are escaped into the WHERE text with sqlEscapeString, not
     * bound. Only the first matching row is read.
     */
    synchronized public ListDifference loadListDifference( String appUserId, String listType ) {

        ListDifference difference = new ListDifference();

        String[] columns = new String [] {"LOST_DIF","GAINED_DIF"};
        StringBuilder sql = new StringBuilder()
                .append("USER_ID=").append(DatabaseUtils.sqlEscapeString(appUserId)).append(" AND ")
                .append("LIST_TYPE=").append(DatabaseUtils.sqlEscapeString(listType));

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.query( "TOTALS_DIF",
                    columns,
                    sql.toString(),
                    null, null, null, null);

            if(cursor != null && cursor.moveToFirst()){
                difference.setGainedDif(cursor.getInt(cursor.getColumnIndex("GAINED_DIF")));
                difference.setLostDif(cursor.getInt(cursor.getColumnIndex("LOST_DIF")));
            }

            // The counts keep the ListDifference defaults when no row exists, but listType is set
            // either way.
            difference.setListType(listType);

            if(cursor != null) {
                cursor.close();
            }
        }

        return difference;
    }

    /**
     * Replaces CUR with a copy of TMP: the drop restarts CUR's IDs, and copying ORDER BY ID gives
     * CUR rows IDs 1..n in TMP insertion order. The reset and the copy are separate statements, so
     * a failure between them leaves CUR empty.
     */
    synchronized public void copyTmpStatisticsToCur(String appUserId) {

        resetStatisticsTable(appUserId, "CUR_USER_STATISTICS");

        StringBuilder sql = new StringBuilder()
                .append("INSERT INTO ")
                .append("CUR_USER_STATISTICS_" + appUserId)
                .append(" (").append("USERNAME").append(",").append("LIKES_COUNT").append(",").append("COMMENTS_COUNT").append(")")
                .append(" SELECT ")
                .append("USERNAME").append(",").append("LIKES_COUNT").append(",").append("COMMENTS_COUNT")
                .append(" FROM ")
                .append("TMP_USER_STATISTICS_" + appUserId)
                .append(" ORDER BY ID");

        if (writableDatabase != null) {
            writableDatabase.execSQL(sql.toString(), new String []{});
        }
    }

    /**
     * Inserts every map entry into TMP in one transaction, in HashMap iteration order, so TMP IDs
     * carry no ranking. A key already present in TMP breaks the unique USERNAME index; execute
     * then throws, the transaction ends without success and no row of this batch is kept.
     */
    synchronized public void saveTmpStatistics(String appUserId, HashMap<String, UserEngagement> stats) {
        StringBuilder sql = new StringBuilder()
                .append("INSERT INTO ")
                .append("TMP_USER_STATISTICS_" + appUserId)
                .append("(")
                .append("USERNAME").append(",")
                .append("LIKES_COUNT").append(",")
                .append("COMMENTS_COUNT")
                .append(") ")
                .append("VALUES (?, ?, ?)");

        if (writableDatabase != null) {

            SQLiteStatement statement = null;

            try {

                // One transaction makes the batch all-or-nothing and avoids a separate commit for
                // each row.
                writableDatabase.beginTransaction();

                statement = writableDatabase.compileStatement( sql.toString() );

                for (String username : stats.keySet()) {

                    UserEngagement engagement = stats.get(username);
                    statement.bindString(1, username);
                    statement.bindLong(2, engagement.getLikesCount());
                    statement.bindLong(3, engagement.getCommentsCount());
                    statement.execute();
                    // Bindings are cleared so that no value from the previous row can leak into
                    // the next one.
                    statement.clearBindings();
                }

                writableDatabase.setTransactionSuccessful();

            } finally {

                // Closed here, so the statement is released when execute throws as well.
                if (statement != null) {
                    statement.close();
                }
                writableDatabase.endTransaction();
            }
        }
    }

    /**
     * Page of followers that have no row in the CUR statistics table, with IDs above value,
     * ascending, each loaded with relation details. Example: value 0 and take 25 give the first 25
     * such followers.
     */
    public List<User> loadUserPage(String userId, int value, int take, String filter) {

        boolean hasFilter = hasText(filter);

        List<User> list = new ArrayList<>();

        StringBuilder sql = new StringBuilder();

        appendUserPageQuery(userId, value, take, hasFilter, false ,sql);

        Cursor cursor;

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);

            cursor = readableDatabase.rawQuery(sql.toString(), selectionArgs) ;

            while (cursor != null && cursor.moveToNext()){
                User user = readUser(userId, cursor, true);
                list.add(user);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * The isCount flag only turns "A.ID >" into "A.ID >="; appendBulkFilter passes true for list
     * code 8, so bulk selection includes the bound row itself.
     */
    private void appendUserPageQuery(String appUserId, int last, int take, boolean hasFilter, boolean isCount, StringBuilder sql) {

        sql.append("SELECT ");
        sql.append("A.").append("ID");
        sql.append(",A.").append("FK_USER_ID");
        sql.append(",B.").append("CREATION_TIME");
        sql.append(",B.").append("USERNAME");
        sql.append(",B.").append("FULL_NAME");
        sql.append(",B.").append("PROFILE_URL");

        appendFollowedByWithoutStats(appUserId, last, take, hasFilter, isCount, sql) ;
    }

    /**
     * Ranks the account's users by engagement in the CUR or TMP statistics table, paged by OFFSET.
     * engagementLevel 1 keeps rows with likes, 2 rows with comments, and any other value keeps all
     * rows, ordered by likes plus comments. Example: take 20 and leftOff 40 return ranks 41 to 60.
     */
    synchronized public List<User> loadUsersByStatistics(String appUserId, int leftOff, int take, int engagementLevel, boolean asc, boolean fromCurrent) {

        List<User> list = new ArrayList<>();

        String statisticsTable = fromCurrent ? "CUR_USER_STATISTICS" : "TMP_USER_STATISTICS";

        StringBuilder sql = new StringBuilder();

        // The extra condition is built first in this builder. The builder assigned below appends
        // it through .append(sql), and Java evaluates that argument, the old builder, before the
        // assignment replaces sql.
        if (engagementLevel == 1) {
            sql.append(" AND ")
                    .append("LIKES_COUNT")
                    .append("<>0");
        }
        else if (engagementLevel == 2) {
            sql.append(" AND ")
                    .append("COMMENTS_COUNT")
                    .append("<>0");
        }

        sql = new StringBuilder()
                .append("SELECT ")
                .append("A.").append("ID")
                .append(",A.").append("LIKES_COUNT")
                .append(",A.").append("COMMENTS_COUNT")
                .append(",B.").append("CREATION_TIME")
                .append(",B.").append("FK_USER_ID")
                .append(",B.").append("USERNAME")
                .append(",B.").append("FULL_NAME")
                .append(",B.").append("PROFILE_URL")
                .append(" FROM ").append(statisticsTable+"_"+appUserId).append(" A, ")
                .append("ALL_USER_LISTS_" + appUserId).append(" B")
                .append(" WHERE ").append("A.").append("USERNAME").append("=").append("B.").append("FK_USER_ID")
                .append(sql)
                .append(" ORDER BY ");

        String order = asc ? "ASC" : "DESC" ;

        // A.ID ASC breaks ties, so users with equal counts keep the same order from page to page
        // and OFFSET paging does not repeat or skip them.
        sql.append(engagementLevel == 1 ? "LIKES_COUNT" : (engagementLevel == 2 ? "COMMENTS_COUNT" : "(LIKES_COUNT+COMMENTS_COUNT)" )).append(" ").append(order).append(" ,")
                .append("A.").append("ID").append(" ASC")
                .append(" LIMIT ").append(take).append(" OFFSET ").append(leftOff) ;

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.rawQuery(sql.toString(), new String [] {} );
            while (cursor != null && cursor.moveToNext()) {
                User user = readUser(appUserId, cursor, true);
                int likes = cursor.getInt(cursor.getColumnIndex("LIKES_COUNT"));
                int comments = cursor.getInt(cursor.getColumnIndex("COMMENTS_COUNT"));
                user.setTotalLikes(likes);
                user.setTotalComments(comments);
                user.setTotalLikesAndComments(likes + comments);
                list.add(user);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Reads the whole TMP statistics table into a map keyed by the USERNAME column. The unique
     * index means no key is overwritten while reading.
     */
    public HashMap<String, UserEngagement> loadTmpStatistics(String appUserId) {

        HashMap<String, UserEngagement> stats = new HashMap<>();

        StringBuilder sql = new StringBuilder()
                .append("SELECT ")
                .append("USERNAME").append(",")
                .append("LIKES_COUNT").append(",")
                .append("COMMENTS_COUNT")
                .append(" FROM ")
                .append("TMP_USER_STATISTICS")
                .append("_").append(appUserId);

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.rawQuery( sql.toString() , new String [] {} );

            while (cursor != null && cursor.moveToNext()) {

                UserEngagement stat = new UserEngagement();
                String username = cursor.getString(cursor.getColumnIndex("USERNAME"));
                stat.setUsername(username);
                stat.setLikesCount(cursor.getInt(cursor.getColumnIndex("LIKES_COUNT")));
                stat.setCommentsCount(cursor.getInt(cursor.getColumnIndex("COMMENTS_COUNT")));
                stats.put(username, stat);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return stats;
    }

    /**
     * Chooses update or insert from loadGraphData's result, so each account and graph type keeps
     * one row.
     */
    synchronized public void saveGraphData(String appUserId, String value, String graphType) {

        String oldVal = loadGraphData(appUserId, graphType);

        ContentValues values = new ContentValues();
        values.put( "USER_ID", appUserId);
        values.put("VALUE", value);
        values.put("GRAPH_TYPE", graphType);

        if (oldVal == null) {
            insertGraphData(values);
        }
        else {
            updateGraphData(values, appUserId, graphType);
        }
    }

    private void updateGraphData(ContentValues values, String appUserId, String graphType) {
        writableDatabase.update( "GRAPH_DATA", values, "USER_ID=? AND GRAPH_TYPE=?", new String[]{appUserId, graphType});
    }

    private void insertGraphData(ContentValues values) {
        writableDatabase.insertOrThrow( "GRAPH_DATA", null, values);
    }

    /**
     * Returns the first matching VALUE, or null when there is no row or readableDatabase is null.
     */
    synchronized public String loadGraphData(String appUserId, String graphType) {

        String value = null;

        String[] columns = new String [] {"VALUE"};

        StringBuilder sql = new StringBuilder()
                .append("USER_ID").append("=").append(DatabaseUtils.sqlEscapeString(appUserId)).append(" AND ")
                .append("GRAPH_TYPE").append("=").append(DatabaseUtils.sqlEscapeString(graphType));

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.query( "GRAPH_DATA",
                    columns,
                    sql.toString(),
                    null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {

                value = cursor.getString(cursor.getColumnIndex("VALUE"));

            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return value;
    }

    /**
     * Writes the account's first TOTALS row and logs the result at verbose level.
     */
    synchronized private void insertNewTotals(ContentValues values) {
        long res = writableDatabase.insertOrThrow( "TOTALS", null, values);
        if (res == -1) {
            Log.v("insertNewTotals", "insertNewTotals kaydedilirken hata olu\u015ftu.");
        }
        else {
            Log.v("insertNewTotals", "insertNewTotals kaydedildi.");
        }
    }

    /**
     * Overwrites the account's TOTALS row with the values built by saveTotals.
     */
    synchronized private void updateTotals(String appUserId, ContentValues values, EngagementCounts totals) {
        writableDatabase.update( "TOTALS", values, "USER_ID=?", new String[]{appUserId});
    }

    /**
     * A NULL column reads as 0 through getInt, so when a row exists every field is set. With no
     * row, or no open handle, the EngagementCounts defaults are returned, which saveTotals takes
     * to mean "no previous totals".
     */
    synchronized public EngagementCounts loadTotals(String appUserId) {

        EngagementCounts totals = new EngagementCounts();
        String[] columns = new String [] {"COMMENTS", "LIKES", "FOLLOWS", "FOLLOWED_BYS", "POSTS",
                "COMMENTS_DIF", "LIKES_DIF", "FOLLOWS_DIF", "FOLLOWED_BYS_DIF", "POSTS_DIF"};

        StringBuilder sql = new StringBuilder()
                .append("USER_ID=")
                .append(DatabaseUtils.sqlEscapeString(appUserId));

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.query( "TOTALS",
                    columns,
                    sql.toString(),
                    null, null, null, null);

            if(cursor != null && cursor.moveToFirst()){
                totals.setComments(cursor.getInt(cursor.getColumnIndex("COMMENTS")));
                totals.setLikes(cursor.getInt(cursor.getColumnIndex("LIKES")));
                totals.setFollows(cursor.getInt(cursor.getColumnIndex("FOLLOWS")));
                totals.setFollowedBys(cursor.getInt(cursor.getColumnIndex("FOLLOWED_BYS")));
                totals.setPosts(cursor.getInt(cursor.getColumnIndex("POSTS")));
                totals.setCommentsDif(cursor.getInt(cursor.getColumnIndex("COMMENTS_DIF")));
                totals.setLikesDif(cursor.getInt(cursor.getColumnIndex("LIKES_DIF")));
                totals.setFollowsDif(cursor.getInt(cursor.getColumnIndex("FOLLOWS_DIF")));
                totals.setFollowedBysDif(cursor.getInt(cursor.getColumnIndex("FOLLOWED_BYS_DIF")));
                totals.setPostsDif(cursor.getInt(cursor.getColumnIndex("POSTS_DIF")));
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return totals;
    }

    /**
     * Takes a db argument because migration 3 calls it through loadUserList while the handle
     * fields are still unassigned.
     */
    synchronized public String readListValue(String appUserId, String listType , int initial , SQLiteDatabase db) {

        return readChunkedListValue(appUserId, listType, initial, db);
    }

    // Reads the legacy LISTS value in 70000 character chunks.
    @Nullable
    private String readChunkedListValue(String appUserId, String listType, int initial, SQLiteDatabase db) {
        String json =null;

        StringBuilder sql = new StringBuilder();

        sql.append("LISTS")
                .append(" WHERE ").append("USER_ID").append("=?")
                .append(" AND ").append("LIST_TYPE").append("=?")
                .append(" AND ").append("INITIAL").append("=?");

        // The first query reads only the length, which fixes how many SUBSTR reads follow; with no
        // matching LISTS row, json stays null.
        Cursor cursor = db.rawQuery(new StringBuilder()
                .append("SELECT LENGTH(").append("VALUE").append(") AS len")
                .append(" FROM ").append(sql).toString(), new String []{appUserId,listType,""+initial});

        if(cursor != null && cursor.moveToFirst()){

            int len = cursor.getInt(cursor.getColumnIndex("len"));

            int dbLimit = 70000;

            // Example: len 150000 gives loopCount 2; reads start at 1, 70001 and 140001 (SUBSTR
            // positions are 1-based), and after the third read cnt is 3 > 2, so the loop stops.
            // For len 140000 the third read returns an empty string and adds nothing.
            int loopCount = len/dbLimit ;

            int start = 1;

            int cnt = 0;

            StringBuilder builder = new StringBuilder();

            while (true) {

                Cursor partCursor = db.rawQuery(new StringBuilder()
                        .append("SELECT SUBSTR(").append("VALUE").append(",").append(start).append(",").append(dbLimit).append(") AS partial")
                        .append(" FROM ").append(sql).toString(), new String []{appUserId,listType,""+initial});

                // If a chunk query returns no row, the loop stops and json holds the chunks read
                // so far.
                if(partCursor != null && partCursor.moveToFirst()) {
                    String part = partCursor.getString(partCursor.getColumnIndex("partial"));
                    builder.append(part);
                    start += dbLimit;
                    cnt++;
                    partCursor.close();

                    if (cnt <= loopCount) {
                        continue;
                    }
                }

                json = builder.toString();
                break;
            }
        }

        if(cursor != null) {
            cursor.close();
        }

        return json;
    }

    /**
     * Lists the accounts present in the legacy LISTS table; only migration 3 uses it, before LISTS
     * is dropped.
     */
    private List<String> loadDistinctUserIds(SQLiteDatabase db) {

        List<String> ids = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT DISTINCT(USER_ID) AS userIds FROM LISTS", null);

        // Skips the loop when the result is empty.
        if (cursor != null && (cursor.getCount() > 0 && cursor.getColumnCount() > 0 )) {
            while (cursor.moveToNext()) {
                String appUserId = cursor.getString(cursor.getColumnIndex("userIds"));
                ids.add(appUserId);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return ids;
    }

    /**
     * Inserts one row per user in a single transaction. Nothing prevents duplicates, so a user
     * listed twice gets two rows.
     */
    synchronized private void insertListUsers(String appUserId, List<User> users, String listType, int initial, SQLiteDatabase db) {

        String tableName = listTableName(appUserId, listType, initial);

        StringBuilder sql = new StringBuilder()
                .append("INSERT INTO ")
                .append(tableName).append(" (")
                .append("FK_USER_ID").append(") VALUES (?) ");

        try {
            db.beginTransaction();

            SQLiteStatement statement = db.compileStatement( sql.toString() );

            for (User user : users) {
                statement.bindString(1, user.getPk());
                statement.execute();
                statement.clearBindings();
            }

            statement.close();

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the merged users into ALL_USER_LISTS in one transaction. bindString does not accept
     * null, hence the empty strings standing in for a missing full name or picture URL.
     */
    synchronized private void insertAllUserLists(String appUserId, HashMap<String, User> all, SQLiteDatabase db) {

        StringBuilder sql = new StringBuilder()
                .append("INSERT INTO ")
                .append("ALL_USER_LISTS_" + appUserId).append(" (")
                .append("FK_USER_ID").append(",").append("USERNAME").append(",").append("FULL_NAME").append(",").append("PROFILE_URL").append(",").append("CREATION_TIME").append(") VALUES (?,?,?,?,?) ");

        try {

            db.beginTransaction();

            SQLiteStatement statement = db.compileStatement( sql.toString() );

            for (String username : all.keySet()) {

                User user = all.get(username);
                statement.bindString(1, user.getPk());
                statement.bindString(2, user.getUsername());
                statement.bindString(3, user.getFull_name() == null ? "" : user.getFull_name());
                statement.bindString(4, user.getProfile_pic_url() == null ? "" : user.getProfile_pic_url());
                statement.bindString(5, ApiUtils.currentTimestamp());
                statement.execute();
                statement.clearBindings();
            }

            statement.close();

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Table names are concatenated into the SQL unquoted. Rows are read ORDER BY ID DESC, so the
     * destination gets them reversed. Example: source IDs 1,2,3 holding a,b,c become destination
     * rows c,b,a with ascending IDs.
     */
    synchronized public void copyUserIdsInto(String destTableName, String srcTableName) {

        String sql = "INSERT INTO " +
                destTableName +
               " (FK_USER_ID) " +
                "SELECT FK_USER_ID FROM " + srcTableName + " ORDER BY ID DESC";

        writableDatabase.execSQL(sql, new String[0]);
    }

    // Merges the temporary list into the all-users table, keeping existing ids and creation times.
    synchronized public void upsertAllUserLists(String appUserId, String tmpListTable) {
        String allListTable = "ALL_USER_LISTS_" + appUserId;

        String ts = ApiUtils.currentTimestamp();

        // The LEFT JOIN keeps every TMP user. For users new to ALL, OLD.ID is NULL and INSERT OR
        // REPLACE assigns a fresh AUTOINCREMENT ID. For known users the row with OLD.ID is
        // replaced in place, so its ID and CREATION_TIME survive, while non-null TMP details win
        // through COALESCE.
        String sql = "" +
                "INSERT OR REPLACE INTO " + allListTable + " " +
                "(ID,FK_USER_ID,USERNAME,FULL_NAME,PROFILE_URL,CREATION_TIME) " +
                "SELECT OLD.ID, " +
                "COALESCE(NEW.FK_USER_ID, OLD.FK_USER_ID), " +
                "COALESCE(NEW.USERNAME, OLD.USERNAME), " +
                "COALESCE(NEW.FULL_NAME, OLD.FULL_NAME), " +
                "COALESCE(NEW.PROFILE_URL, OLD.PROFILE_URL), " +
                "COALESCE(OLD.CREATION_TIME, '" + ts + "') " +
                "FROM " + tmpListTable + " NEW " +
                "LEFT JOIN " + allListTable + " AS OLD " +
                "ON NEW.FK_USER_ID=OLD.FK_USER_ID";

        writableDatabase.execSQL(sql, new Object[0]);
    }

    /**
     * listType "followed-by" writes the TMP followers table; anything else writes the TMP follows
     * table. Every exception is caught and printed, so a single bad row, such as a null id,
     * username or picture URL that bindString rejects, silently rolls back the whole batch and the
     * method still returns normally.
     */
    synchronized public void saveTmpUsers(InstagramUserWrapper[] users, String listType, String appUserId) {

        String tableName = listType.equals("followed-by") ?  "TMP_FOLLOWED_BYS_USER_LISTS" : "TMP_FOLLOWS_USER_LISTS";

        tableName = tableName + "_" + appUserId;

        StringBuilder sql = new StringBuilder()
                .append("INSERT INTO ")
                .append(tableName).append(" (")
                .append("FK_USER_ID").append(",").append("USERNAME").append(",").append("FULL_NAME")
                .append(",").append("PROFILE_URL").append(",").append("CREATION_TIME").append(") VALUES (?, ?, ?, ?, ?)");

        try {

            writableDatabase.beginTransaction();

            SQLiteStatement statement = writableDatabase.compileStatement( sql.toString() );

            for (InstagramUserWrapper user : users) {

                statement.bindString(1, user.getNode().getId() );
                statement.bindString(2, user.getNode().getUsername() );
                String fullName = user.getNode().getFull_name() ;
                fullName = fullName == null ? "" : fullName;
                statement.bindString(3, fullName );
                statement.bindString(4, user.getNode().getProfile_pic_url() );
                String dateStr = ApiUtils.currentTimestamp();
                statement.bindString(5, dateStr);
                statement.execute();
                statement.clearBindings();
            }

            statement.close();
            writableDatabase.setTransactionSuccessful();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Counts rows in the TMP table for the list type; anything other than "followed-by" means the
     * follows table.
     */
    synchronized public int countTmpUsers(String listType, String appUserId) {

        String listTable = listType.equals("followed-by") ?  "TMP_FOLLOWED_BYS_USER_LISTS" : "TMP_FOLLOWS_USER_LISTS" ;

        listTable = listTable + "_" + appUserId;

        return countRowsInTable(listTable);
    }

    /**
     * Counts every row of the named table, or returns 0 when readableDatabase is null. The table
     * name is concatenated into the SQL.
     */
    synchronized public int countRowsInTable(String tableName) {

        int count = 0;

        StringBuilder sql = new StringBuilder()
                .append("SELECT COUNT(A.").append("ID").append(") AS CNT FROM ").append(tableName).append(" A");

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.rawQuery(sql.toString(), new String [] {});

            if(cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Inner join of the two CUR lists on FK_USER_ID. An id stored twice in one list is counted
     * once per match; for example, twice in follows and once in followers counts 2.
     */
    synchronized public int countMutualFollows(String appUserId) {

        int count = 0;

        StringBuilder sql = new StringBuilder()
                .append("SELECT COUNT(A.").append("FK_USER_ID").append(") AS CNT")
                .append(" FROM ")
                .append("CUR_FOLLOWS_USER_LISTS_" + appUserId)
                .append(" A, ")
                .append("CUR_FOLLOWED_BYS_USER_LISTS_" + appUserId)
                .append(" B")
                .append(" WHERE ")
                .append("A.").append("FK_USER_ID").append("=").append("B.").append("FK_USER_ID");

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.rawQuery(sql.toString(), new String [] {});

            if(cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Uses the same FROM and WHERE as loadMutualUsers, but with ">=". The LIMIT applies to the
     * single aggregate row, not to the counted rows, so any take of 1 or more returns the full
     * count, and take 0 returns no row, giving 0.
     */
    synchronized public int countMutualUsers(String userId, int last, int take, String filter) {

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT COUNT(A.").append("ID").append(") AS CNT ");

        appendMutualUsersQuery(userId, last, take, hasFilter, true, sql);

        int count = 0;

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);
            Cursor cursor = readableDatabase.rawQuery( sql.toString(), selectionArgs);

            if(cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * As in countMutualUsers, take only decides whether the single COUNT row comes back; it does
     * not cap the count.
     */
    synchronized public int countUsersByType(String appUserId, String listType, int last, int take, String filter) {

        int count = 0;

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT COUNT(A.").append("ID").append(") AS CNT ");

        appendUsersByTypeQuery(appUserId, listType, last, take, hasFilter, true ,sql);

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);
            Cursor cursor = readableDatabase.rawQuery( sql.toString(), selectionArgs);

            if(cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Page of the CUR followers or follows list with IDs above last, ascending, with details from
     * ALL_USER_LISTS. Users with no ALL row drop out of the inner join. Example: last 0 and take
     * 50 give the first page; passing the 50th row's ID gives the next.
     */
    synchronized public List<User> loadUsersByType(String appUserId, String listType, int last,  int take, String filter, boolean withDetails) {

        boolean hasFilter = hasText(filter);

        List<User> list = new ArrayList<>();

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT A.").append("ID").append(",A.").append("FK_USER_ID").append(",B.").append("CREATION_TIME");
        sql.append(",B.").append("USERNAME").append(",B.").append("FULL_NAME");
        sql.append(",B.").append("PROFILE_URL");

        appendUsersByTypeQuery(appUserId, listType, last, take, hasFilter, false ,sql);

        Cursor cursor;

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);

            cursor = readableDatabase.rawQuery( sql.toString(), selectionArgs );
            while (cursor != null && cursor.moveToNext()){

                User user = readUser(appUserId, cursor, withDetails);
                list.add(user);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Any listType other than "followed-by" reads the CUR follows table. isCount turns "A.ID >"
     * into "A.ID >=", which counts and bound lookups use so that the row at last is included.
     */
    private void appendUsersByTypeQuery(String appUserId, String listType, int last, int take, boolean hasFilter, boolean isCount, StringBuilder sql) {

        String listTable = listType.equals("followed-by") ?  "CUR_FOLLOWED_BYS_USER_LISTS" : "CUR_FOLLOWS_USER_LISTS";

        listTable = listTable + "_" + appUserId;

        sql.append(" FROM ")
                .append(listTable)
                .append(" A, ")
                .append("ALL_USER_LISTS_" + appUserId).append(" B")
                .append(" WHERE ").append("A.").append("FK_USER_ID").append("=").append("B.").append("FK_USER_ID");

        sql.append(" AND ").append("A.").append("ID").append(" >");
        if (isCount) {
            sql.append("=");
        }
        sql.append(" ")
                .append(last);

        if (hasFilter) {
            appendUsernameFilter(sql, "B");
        }

        sql.append(" ORDER BY A.").append("ID")
                .append(" LIMIT ").append(take);
    }

    /**
     * Exclusive page: only IDs strictly above last, ascending, each row with full relation
     * details.
     */
    synchronized public List<User> loadMutualUsers(String appUserId, int last, int take, String filter) {

        boolean hasFilter = hasText(filter);

        List<User> list = new ArrayList<>();

        StringBuilder sql = new StringBuilder();

        appendMutualUsersColumns(appUserId, last, take, hasFilter, false, sql);

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);

            Cursor cursor = readableDatabase.rawQuery( sql.toString(), selectionArgs );

            while (cursor != null && cursor.moveToNext()){
                list.add(readUser(appUserId, cursor, true));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Detail columns come from C, the ALL_USER_LISTS alias, because both list tables hold only
     * ids.
     */
    private void appendMutualUsersColumns(String appUserId, int last, int take, boolean hasFilter, boolean inclusive, StringBuilder sql) {

        sql.append("SELECT A.").append("ID");
        sql.append(",A.").append("FK_USER_ID");
        sql.append(",C.").append("CREATION_TIME");
        sql.append(",C.").append("USERNAME");
        sql.append(",C.").append("FULL_NAME");
        sql.append(",C.").append("PROFILE_URL");

        appendMutualUsersQuery(appUserId, last, take, hasFilter, inclusive, sql);
    }

    /**
     * Both null and "" mean no filter, which keeps the LIKE clause and its two arguments out of
     * the query.
     */
    private boolean hasText(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * A is CUR follows, B is CUR followers and C is ALL_USER_LISTS; a user appears only when
     * present in all three.
     */
    private void appendMutualUsersQuery(String appUserId, int last, int take, boolean hasFilter, boolean inclusive, StringBuilder sql) {

        sql.append(" FROM ")
                .append("CUR_FOLLOWS_USER_LISTS_" + appUserId)
                .append(" A, ")
                .append("CUR_FOLLOWED_BYS_USER_LISTS_" + appUserId)
                .append(" B, ")
                .append("ALL_USER_LISTS_" + appUserId)
                .append(" C WHERE A.").append("FK_USER_ID").append("=B.").append("FK_USER_ID")
                .append(" AND B.").append("FK_USER_ID").append("=C.").append("FK_USER_ID");

        sql.append(" AND A.ID >");
        if (inclusive) {
            sql.append("=");
        }
        sql.append(" ").append(last);

        if (hasFilter) {
            appendUsernameFilter(sql, "C");
        }

        sql.append(" ORDER BY A.ID LIMIT ").append(take);
    }

    /**
     * The cursor must hold ID, FK_USER_ID, USERNAME, FULL_NAME, PROFILE_URL and CREATION_TIME.
     * With withDetails each row costs between six and eight extra queries (two relation lookups of
     * one or two queries each, three history checks and one bulk check), so large pages are
     * cheaper without it.
     */
    @NonNull
    private User readUser(String appUserId, Cursor cursor, boolean withDetails) {
        User user = new User();
        String pk = cursor.getString(cursor.getColumnIndex("FK_USER_ID"));
        user.setPk(pk);
        user.setUsername(cursor.getString(cursor.getColumnIndex("USERNAME")));
        user.setFull_name(cursor.getString(cursor.getColumnIndex("FULL_NAME")));
        user.setProfile_pic_url(cursor.getString(cursor.getColumnIndex("PROFILE_URL")));
        user.setPrimaryKey(cursor.getInt(cursor.getColumnIndex("ID")));
        String date = cursor.getString(cursor.getColumnIndex("CREATION_TIME"));
        if (date != null) {
            user.setCreationDate(ApiUtils.parseDate(date));
        }
        if (withDetails) {
            resolveIncomingRelation(appUserId, user);
            resolveOutgoingRelation(appUserId, user);
            user.setInWhiteList(isInHistory(appUserId, pk, "white-list"));
            user.setAutoUnfollowed(isInHistory(appUserId, pk, "auto-unfollowed"));
            user.setToBeUnfollowed(isInHistory(appUserId, pk, "waiting-to-be-unfollowed"));
            user.setToBeFollowed(hasBulkOperation(appUserId, pk, "waiting-to-be-followed"));
        }
        return user;
    }

    /**
     * Counts the same rows loadOneSidedUsers pages through, with "<=" as the bound; take only
     * decides whether the single COUNT row comes back.
     */
    synchronized public int countOneSidedUsers(String appUserId, String type, int last, int take, String filter) {

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT COUNT(A.").append("ID").append(") AS CNT ");

        appendOneSidedUsersQuery(appUserId, last, take, hasFilter, type, true, sql);

        int count = 0;

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);
            Cursor cursor = readableDatabase.rawQuery( sql.toString(), selectionArgs);

            if(cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Pages downward: IDs strictly below last, newest first. A first page needs a last above every
     * ID, such as Integer.MAX_VALUE, which findOneSidedBoundId passes.
     */
    synchronized public List<User> loadOneSidedUsers(String appUserId, String type, int last, int take, String filter) {

        boolean hasFilter = hasText(filter);

        List<User> list = new ArrayList<>();

        StringBuilder sql = new StringBuilder();

        appendOneSidedUsersColumns(appUserId, type, last, take, hasFilter, false, sql);

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);

            Cursor cursor = readableDatabase.rawQuery( sql.toString(), selectionArgs );

            while (cursor != null && cursor.moveToNext()){
                list.add(readUser(appUserId, cursor, true));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    private void appendOneSidedUsersColumns(String appUserId, String type, int last, int take, boolean hasFilter, boolean inclusive, StringBuilder sql) {

        sql.append("SELECT A.").append("ID");
        sql.append(",A.").append("FK_USER_ID");
        sql.append(",C.").append("CREATION_TIME");
        sql.append(",C.").append("USERNAME");
        sql.append(",C.").append("FULL_NAME");
        sql.append(",C.").append("PROFILE_URL");

        appendOneSidedUsersQuery(appUserId, last, take, hasFilter, type, inclusive, sql);
    }

    // FANS: followers not followed back; otherwise: followed users that do not follow back.
    private void appendOneSidedUsersQuery(String appUserId, int last, int take, boolean hasFilter, String type, boolean inclusive, StringBuilder sql) {

        String sourceTable = "CUR_FOLLOWS_USER_LISTS";
        String otherTable = "CUR_FOLLOWED_BYS_USER_LISTS";

        if (type.equals("FANS")) {
            sourceTable = "CUR_FOLLOWED_BYS_USER_LISTS";
            otherTable = "CUR_FOLLOWS_USER_LISTS";
        }

        sourceTable = sourceTable + "_" + appUserId;
        otherTable = otherTable + "_" + appUserId;

        // LEFT JOIN with "B.FK_USER_ID IS NULL" keeps the source rows that have no match in the
        // other list. Example: follows {a,b,c} and followers {b} give a and c for any type other
        // than "FANS". The join with C then also requires an ALL_USER_LISTS row.
        sql.append(" FROM ")
                .append(sourceTable)
                .append(" A LEFT JOIN ")
                .append(otherTable)
                .append(" B ON A.").append("FK_USER_ID").append("=B.").append("FK_USER_ID")
                .append(" JOIN ")
                .append("ALL_USER_LISTS_" + appUserId)
                .append(" C ON A.").append("FK_USER_ID").append("=C.").append("FK_USER_ID")
                .append(" WHERE B.FK_USER_ID IS NULL ");

        sql.append(" AND A.ID <");
        if (inclusive) {
            sql.append("=");
        }
        sql.append(" ").append(last);

        if (hasFilter) {
            appendUsernameFilter(sql, "C");
        }

        sql.append(" ORDER BY A.ID DESC LIMIT ").append(take);
    }

    /**
     * Counts the same one-sided set with no ALL_USER_LISTS join, no bound and no filter, so it can
     * exceed countOneSidedUsers when some users have no ALL row.
     */
    synchronized public int countOneSidedTotal(String appUserId, String type) {

        int count = 0;

        String sourceTable = "CUR_FOLLOWS_USER_LISTS";
        String otherTable = "CUR_FOLLOWED_BYS_USER_LISTS";

        if (type.equals("FANS")) {
            sourceTable = "CUR_FOLLOWED_BYS_USER_LISTS";
            otherTable = "CUR_FOLLOWS_USER_LISTS";
        }

        sourceTable = sourceTable + "_" + appUserId;
        otherTable = otherTable + "_" + appUserId;

        StringBuilder sql = new StringBuilder()
                .append("SELECT COUNT(A.").append("FK_USER_ID").append(") AS CNT FROM ").append(sourceTable)
                .append(" A LEFT JOIN ").append(otherTable)
                .append(" B ON A.").append("FK_USER_ID").append("=B.").append("FK_USER_ID")
                .append(" WHERE B.FK_USER_ID IS NULL");

        if (readableDatabase != null) {

            Cursor cursor = readableDatabase.rawQuery(sql.toString(), new String [] {});

            if(cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * MUTUAL, FAN and NOT_FLW map to first, second and third; with no row the StatsTriple defaults
     * are returned.
     */
    public StatsTriple loadUserListsCount(String appUserId) {

        StatsTriple counts = new StatsTriple();

        String[] columns = new String [] {"USER_ID", "MUTUAL", "FAN", "NOT_FLW"};

        StringBuilder sql = new StringBuilder()
                .append("USER_ID=").append(DatabaseUtils.sqlEscapeString(appUserId));

        if (readableDatabase != null) {

            Cursor cursor = readableDatabase.query( "USER_LISTS_COUNT",
                    columns,
                    sql.toString(),
                    null, null, null, null);

            if(cursor != null && cursor.moveToFirst()){
                counts.setFirst(cursor.getInt(cursor.getColumnIndex("MUTUAL")));
                counts.setSecond(cursor.getInt(cursor.getColumnIndex("FAN")));
                counts.setThird(cursor.getInt(cursor.getColumnIndex("NOT_FLW")));
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return counts;
    }

    /**
     * Update first and insert when no row matched, so each account keeps one counts row.
     */
    synchronized public void saveUserListsCount(String appUserId, int mutual, int fan, int notFollowed) {

        ContentValues values = new ContentValues();
        values.put("USER_ID", appUserId);
        values.put("MUTUAL", mutual);
        values.put("FAN", fan);
        values.put("NOT_FLW", notFollowed);

        int result = writableDatabase.update("USER_LISTS_COUNT", values, "USER_ID=?", new String[]{appUserId});

        if (result <= 0) {
            writableDatabase.insert("USER_LISTS_COUNT", null, values);
        }
    }

    /**
     * Deletes first and inserts second, so an id present in both lists ends up with one fresh
     * status 1 row. The two steps are not in one transaction.
     */
    synchronized public void updateHistoryEntries(String appUserId, List<String> added, List<String> removed, String type) {
        deleteHistoryEntries(appUserId, removed, type);
        insertHistoryEntries(appUserId, added, type);
    }

    /**
     * Deletes every row of the type for that user, whatever its STATUS.
     */
    private void deleteHistoryEntries(String appUserId, List<String> fkUserIds, String type) {
        for (String fkUserId : fkUserIds) {
            writableDatabase.delete("USER_HISTORY", "USER_ID=? AND FK_USER_ID=? AND TYPE=?", new String[]{appUserId, fkUserId, type});
        }
    }

    /**
     * Each row is inserted on its own with insertOrThrow; if one fails, the rows before it stay.
     */
    private void insertHistoryEntries(String appUserId, List<String> fkUserIds, String type) {
        for (String fkUserId : fkUserIds) {
            ContentValues values = new ContentValues();
            values.put("USER_ID", appUserId);
            values.put("FK_USER_ID", fkUserId);
            values.put("STATUS", 1);
            values.put("TYPE", type);
            values.put("CREATION_TIME", ApiUtils.currentTimestamp());
            writableDatabase.insertOrThrow("USER_HISTORY", null, values);
        }
    }

    // Records gained (status 1) and lost (status 0) users for both lists and saves the differences.
    synchronized public void recordListChanges(String appUserId) {
        // The four insert calls add status 1 (gained) and status 0 (lost) rows not yet recorded,
        // and their counts become the saved differences. Example: three new followers and one lost
        // follower save followed-by gained 3 and lost 1. The removal counts are not saved.
        int gainedFollowedBys = insertNewHistory(appUserId, "followed-by", 1);
        int lostFollowedBys = insertNewHistory(appUserId, "followed-by", 0);
        int gainedFollows = insertNewHistory(appUserId, "follows", 1);
        int lostFollows = insertNewHistory(appUserId, "follows", 0);
        removeObsoleteHistory(appUserId, "followed-by", 1);
        removeObsoleteHistory(appUserId, "followed-by", 0);
        removeObsoleteHistory(appUserId, "follows", 1);
        removeObsoleteHistory(appUserId, "follows", 0);
        saveListDifference(appUserId, new ListDifference(Integer.valueOf(lostFollowedBys), Integer.valueOf(gainedFollowedBys), "followed-by"));
        saveListDifference(appUserId, new ListDifference(Integer.valueOf(lostFollows), Integer.valueOf(gainedFollows), "follows"));
    }

    /**
     * Deletes every id found by loadObsoleteHistoryIds in one transaction and returns how many ids
     * were found, not how many rows were deleted.
     */
    synchronized private int removeObsoleteHistory(String appUserId, String listType, int status) {
        List<String> ids = loadObsoleteHistoryIds(appUserId, listType, status);

        StringBuilder sql = new StringBuilder()
                .append("DELETE FROM ").append("USER_HISTORY")
                .append(" WHERE ").append("USER_ID").append("=? AND ")
                .append("TYPE").append("=? AND ")
                .append("STATUS").append("=? AND ")
                .append("FK_USER_ID").append("=?");

        try {

            writableDatabase.beginTransaction();

            SQLiteStatement statement = writableDatabase.compileStatement( sql.toString() );

            for (String fkUserId : ids) {
                statement.bindString(1, appUserId);
                statement.bindString(2, listType);
                statement.bindLong(3, status);
                statement.bindString(4, fkUserId);
                statement.execute();
                statement.clearBindings();
            }

            statement.close();
            writableDatabase.setTransactionSuccessful();
        }
        finally {
            writableDatabase.endTransaction();
        }

        return ids.size();
    }

    /**
     * Status 1 finds recorded gains whose user is no longer in the CUR list (IS NULL); status 0
     * finds recorded losses whose user is back (IS NOT NULL). Example: a follower recorded as
     * gained who then left is selected with status 1.
     */
    synchronized private List<String> loadObsoleteHistoryIds(String appUserId, String listType, int status) {
        List<String> ids = new ArrayList<>();

        String listTable = listType.equals("followed-by") ? "CUR_FOLLOWED_BYS_USER_LISTS" : "CUR_FOLLOWS_USER_LISTS";
        String condition = status == 1 ? " IS NULL " : " IS NOT NULL ";

        StringBuilder sql = new StringBuilder()
                .append("SELECT A.").append("FK_USER_ID")
                .append(" FROM ").append("USER_HISTORY")
                .append(" A LEFT JOIN ").append(listTable + "_" + appUserId)
                .append(" B ON A.").append("FK_USER_ID").append("=B.").append("FK_USER_ID")
                .append(" WHERE B.FK_USER_ID ").append(condition)
                .append(" AND A.").append("TYPE").append("=").append(DatabaseUtils.sqlEscapeString(listType))
                .append(" AND A.").append("STATUS").append("=").append(status);

        if (readableDatabase != null) {
            Cursor cursor = readableDatabase.rawQuery(sql.toString(), new String [] {});
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndex("FK_USER_ID")));
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Records each change not yet in history with the same type and status, so running it twice on
     * the same lists inserts nothing the second time. Every row gets its own currentTimestamp.
     */
    synchronized private int insertNewHistory(String appUserId, String listType, int status) {
        List<String> ids = loadListChangeIds(appUserId, listType, status, true);

        StringBuilder sql = new StringBuilder()
                .append("INSERT INTO ").append("USER_HISTORY").append(" (")
                .append("USER_ID").append(",")
                .append("FK_USER_ID").append(",")
                .append("STATUS").append(",")
                .append("TYPE").append(",")
                .append("CREATION_TIME").append(") VALUES (?, ?, ?, ?, ?)");

        try {

            writableDatabase.beginTransaction();

            SQLiteStatement statement = writableDatabase.compileStatement( sql.toString() );

            for (String fkUserId : ids) {
                statement.bindString(1, appUserId);
                statement.bindString(2, fkUserId);
                statement.bindLong(3, status);
                statement.bindString(4, listType);
                statement.bindString(5, ApiUtils.currentTimestamp());
                statement.execute();
                statement.clearBindings();
            }

            statement.close();
            writableDatabase.setTransactionSuccessful();
        }
        finally {
            writableDatabase.endTransaction();
        }

        return ids.size();
    }

    /**
     * With notInHistory true it returns changes not yet recorded; with false it returns changes
     * already recorded.
     */
    public List<String> loadListChangeIds(String appUserId, String listType, int status, boolean notInHistory) {
        List<String> ids = new ArrayList<>();

        StringBuilder sql = buildListChangeQuery(appUserId, listType, status, "", "", notInHistory);

        if (readableDatabase != null) {
            Cursor cursor = readableDatabase.rawQuery(sql.toString(), new String [] {});
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndex("FK_USER_ID")));
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Unfiltered count; passes null, which hasText treats as no filter.
     */
    synchronized public int countHistoryUsers(String appUserId, String type, int status) {
        return countFilteredHistoryUsers(appUserId, type, status, null);
    }

    /**
     * last and take of Integer.MAX_VALUE with the inclusive bound cover every history row of the
     * type and status; as elsewhere, the LIMIT applies to the single COUNT row.
     */
    synchronized public int countFilteredHistoryUsers(String appUserId, String type, int status, String filter) {

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT COUNT(A.").append("FK_USER_ID").append(") AS CNT");

        appendHistoryQuery(appUserId, type, status, Integer.MAX_VALUE, Integer.MAX_VALUE, hasFilter, true, sql);

        int count = 0;

        if (readableDatabase != null) {
            Cursor cursor = readableDatabase.rawQuery( sql.toString(), buildLikeArgs(hasFilter, filter));

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    // Status 1: users in the current list that are not in the initial one; status 0: the reverse.
    @NonNull
    private StringBuilder buildListChangeQuery(String appUserId, String listType, int status, String prefix, String suffix, boolean notInHistory) {
        String sourceTable;
        String otherTable;

        if (status == 1) {
            if (listType.equals("followed-by")) {
                sourceTable = "CUR_FOLLOWED_BYS_USER_LISTS";
                otherTable = "IN_FOLLOWED_BYS_USER_LISTS";
            }
            else {
                sourceTable = "CUR_FOLLOWS_USER_LISTS";
                otherTable = "IN_FOLLOWS_USER_LISTS";
            }
        }
        else if (listType.equals("followed-by")) {
            sourceTable = "IN_FOLLOWED_BYS_USER_LISTS";
            otherTable = "CUR_FOLLOWED_BYS_USER_LISTS";
        }
        else {
            sourceTable = "IN_FOLLOWS_USER_LISTS";
            otherTable = "CUR_FOLLOWS_USER_LISTS";
        }

        sourceTable = sourceTable + "_" + appUserId;
        otherTable = otherTable + "_" + appUserId;

        // Example: status 1 and "followed-by", with CUR followers {a,b,c} and IN followers {a},
        // give b and c, minus those that already have a status 1 followed-by history row. prefix
        // and suffix wrap the selected column; this class passes "" for both.
        String inClause = notInHistory ? " NOT IN" : " IN";

        return new StringBuilder()
                .append("SELECT ").append(prefix).append("A.").append("FK_USER_ID").append(suffix)
                .append(" FROM ").append(sourceTable)
                .append(" A LEFT JOIN ").append(otherTable)
                .append(" B ON A.").append("FK_USER_ID").append("=B.").append("FK_USER_ID")
                .append(" WHERE B.FK_USER_ID IS NULL AND A.").append("FK_USER_ID")
                .append(inClause).append(" (SELECT ").append("FK_USER_ID")
                .append(" FROM ").append("USER_HISTORY")
                .append(" WHERE ").append("USER_ID").append("=").append(DatabaseUtils.sqlEscapeString(appUserId))
                .append(" AND ").append("TYPE").append("=").append(DatabaseUtils.sqlEscapeString(listType))
                .append(" AND ").append("STATUS").append("=").append(status).append(")");
    }

    /**
     * Newest-first page of history rows below last. For new followers (type "followed-by", status
     * 1) each row also costs one hasSentMessage query to set the welcome-message flag.
     */
    public List<User> loadHistoryUsers(String appUserId, String type, int status, int last, int take, String filter, boolean withDetails) {

        boolean hasFilter = hasText(filter);

        List<User> list = new ArrayList<>();

        StringBuilder sql = new StringBuilder();

        appendHistoryColumns(appUserId, type, status, last, take, hasFilter, sql);

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);

            Cursor cursor = readableDatabase.rawQuery( sql.toString(), selectionArgs );

            while (cursor != null && cursor.moveToNext()){
                User user = readUser(appUserId, cursor, withDetails);
                if (type.equals("followed-by") && status == 1) {
                    user.setWelcomeMessageSent(hasSentMessage(appUserId, user.getPk()));
                }
                list.add(user);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * The date comes from the history row (A), so readUser sets the creation date to when the
     * change was recorded, not when the user entered ALL_USER_LISTS.
     */
    private void appendHistoryColumns(String appUserId, String type, int status, int last, int take, boolean hasFilter, StringBuilder sql) {

        sql.append("SELECT A.").append("ID");
        sql.append(",A.").append("CREATION_TIME");
        sql.append(",A.").append("FK_USER_ID");
        sql.append(",A.").append("CREATION_TIME");
        sql.append(",B.").append("USERNAME");
        sql.append(",B.").append("FULL_NAME");
        sql.append(",B.").append("PROFILE_URL");

        appendHistoryQuery(appUserId, type, status, last, take, hasFilter, false, sql);
    }

    /**
     * Joins with ALL_USER_LISTS, so history rows of users missing from ALL are not returned. The
     * account and type are escaped inline; only the optional filter uses ? placeholders.
     */
    private void appendHistoryQuery(String appUserId, String type, int status, int last, int take, boolean hasFilter, boolean inclusive, StringBuilder sql) {

        sql.append(" FROM ")
                .append("USER_HISTORY")
                .append(" A, ")
                .append("ALL_USER_LISTS_" + appUserId)
                .append(" B WHERE A.").append("FK_USER_ID").append("=B.").append("FK_USER_ID")
                .append(" AND A.").append("USER_ID").append("=").append(DatabaseUtils.sqlEscapeString(appUserId))
                .append(" AND A.").append("TYPE").append("=").append(DatabaseUtils.sqlEscapeString(type))
                .append(" AND A.").append("STATUS").append("=").append(status);

        sql.append(" AND A.ID <");
        if (inclusive) {
            sql.append("=");
        }
        sql.append(" ").append(last);

        if (hasFilter) {
            appendUsernameFilter(sql, "B");
        }

        sql.append(" ORDER BY A.ID DESC LIMIT ").append(take);
    }

    /**
     * Runs the newest-first page from the top and returns the ID of its last row, i.e. the take-th
     * newest match. Example: matching IDs 100 down to 1 and take 30 return 71. With no match it
     * returns Integer.MAX_VALUE.
     */
    public int findHistoryBoundId(String appUserId, String type, int status, int take, String filter) {

        int boundId = Integer.MAX_VALUE;

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT A.").append("ID");
        sql.append(",A.").append("FK_USER_ID");

        appendHistoryQuery(appUserId, type, status, Integer.MAX_VALUE, take, hasFilter, true, sql);

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);

            Cursor cursor = readableDatabase.rawQuery( sql.toString(), selectionArgs);

            if (cursor != null && cursor.moveToLast()) {
                boundId = cursor.getInt(cursor.getColumnIndex("ID"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return boundId;
    }

    /**
     * Runs the ascending page from ID 0 and returns the ID of its last row, the take-th smallest.
     * Example: IDs 1..120 and take 50 return 50; an empty list returns 0.
     */
    synchronized public int findUsersByTypeBoundId(String appUserId, String listType, int take, String filter) {

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT A.").append("ID");
        sql.append(",A.").append("FK_USER_ID");

        appendUsersByTypeQuery(appUserId, listType, 0, take, hasFilter, true, sql);

        int boundId = 0;

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);

            Cursor cursor = readableDatabase.rawQuery( sql.toString(), selectionArgs);

            if (cursor != null && cursor.moveToLast()) {
                boundId = cursor.getInt(cursor.getColumnIndex("ID"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return boundId;
    }

    /**
     * Same approach for the mutual list: the ID of the take-th mutual row in ascending order, or 0
     * when there is none.
     */
    synchronized public int findMutualUsersBoundId(String appUserId, int take, String filter) {

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT A.").append("ID");
        sql.append(",A.").append("FK_USER_ID");

        appendMutualUsersQuery(appUserId, 0, take, hasFilter, true, sql);

        int boundId = 0;

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);

            Cursor cursor = readableDatabase.rawQuery( sql.toString(), selectionArgs);

            if (cursor != null && cursor.moveToLast()) {
                boundId = cursor.getInt(cursor.getColumnIndex("ID"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return boundId;
    }

    /**
     * Starts from Integer.MAX_VALUE and pages downward, so the result is the take-th largest
     * one-sided ID, or 0 when none match.
     */
    synchronized public int findOneSidedBoundId(String appUserId, String type, int take, String filter) {

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT A.").append("ID");
        sql.append(",A.").append("FK_USER_ID");

        appendOneSidedUsersQuery(appUserId, Integer.MAX_VALUE, take, hasFilter, type, true, sql);

        int boundId = 0;

        if (readableDatabase != null) {

            Cursor cursor = readableDatabase.rawQuery( sql.toString(), buildLikeArgs(hasFilter, filter));

            if (cursor != null && cursor.moveToLast()) {
                boundId = cursor.getInt(cursor.getColumnIndex("ID"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return boundId;
    }

    /**
     * Ascending from ID 0: the ID of the take-th follower without a statistics row, or 0.
     */
    synchronized public int findUsersWithoutStatsBoundId(String appUserId, int take, String filter) {

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT A.").append("ID");
        sql.append(",A.").append("FK_USER_ID");

        appendFollowedByWithoutStats(appUserId, 0, take, hasFilter, true, sql);

        int boundId = 0;

        if (readableDatabase != null) {

            Cursor cursor = readableDatabase.rawQuery( sql.toString(), buildLikeArgs(hasFilter, filter));

            if (cursor != null && cursor.moveToLast()) {
                boundId = cursor.getInt(cursor.getColumnIndex("ID"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return boundId;
    }

    /**
     * Bound 0, inclusive, and take Integer.MAX_VALUE cover every follower without a statistics
     * row.
     */
    synchronized public int countUsersWithoutStats(String appUserId, String filter) {

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT COUNT(A.").append("ID").append(") AS CNT ");

        appendFollowedByWithoutStats(appUserId, 0, Integer.MAX_VALUE, hasFilter, true, sql);

        int count = 0;

        if (readableDatabase != null) {

            Cursor cursor = readableDatabase.rawQuery( sql.toString(), buildLikeArgs(hasFilter, filter));

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    // Followers that have no entry in the current statistics table.
    private void appendFollowedByWithoutStats(String appUserId, int last, int take, boolean hasFilter, boolean isCount, StringBuilder sql) {

        sql.append(" FROM ")
                .append("CUR_FOLLOWED_BYS_USER_LISTS_" + appUserId)
                .append(" A ")
                .append("JOIN ").append("ALL_USER_LISTS_" + appUserId)
                .append(" B")
                .append(" ON ").append("A.").append("FK_USER_ID").append("=").append("B.").append("FK_USER_ID");

        // The LEFT JOIN with "C.USERNAME IS NULL" keeps followers that have no CUR statistics row,
        // matching the statistics USERNAME column against the user id.
        sql.append(" LEFT JOIN ")
                .append("CUR_USER_STATISTICS")
                .append("_")
                .append(appUserId)
                .append(" C")
                .append(" ON ").append("B.").append("FK_USER_ID").append("=").append("C.").append("USERNAME")
                .append(" WHERE ").append("C.").append("USERNAME").append(" IS NULL ");

        sql.append(" AND ").append("A.").append("ID").append(" >");
        if (isCount) {
            sql.append("=");
        }
        sql.append(" ")
                .append(last);

        if (hasFilter) {
            appendUsernameFilter(sql, "B");
        }

        sql
                .append(" ORDER BY A.").append("ID")
                .append(" LIMIT ").append(take);
    }

    /**
     * Adds a status 1 history row of type operation for each user picked by the list code, bounds
     * and filter. appendHistorySelectionFrom skips users already whitelisted and, for other
     * operations, users not followed or already waiting to be unfollowed. Example:
     * "waiting-to-be-unfollowed" with code 4 queues followed users who do not follow back. All
     * rows share one timestamp literal.
     */
    synchronized public void insertHistoryFromQuery(String appUserId, String operation, int listType, int last, int take, String filter) {

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql
                .append("INSERT INTO ")
                .append("USER_HISTORY")
                .append(" (")
                .append("USER_ID")
                .append(",").append("FK_USER_ID")
                .append(",").append("STATUS")
                .append(",").append("TYPE")
                .append(",").append("CREATION_TIME")
                .append(" ) ")
                .append("SELECT ")
                .append(DatabaseUtils.sqlEscapeString(appUserId))
                .append(", SLCT.").append("FK_USER_ID")
                .append(",").append(1)
                .append(",").append(DatabaseUtils.sqlEscapeString(operation))
                .append(", '").append(ApiUtils.currentTimestamp()).append("' ");

        appendHistorySelectionFrom(appUserId, operation, listType, last, take, hasFilter, sql);

        String [] selectionArgs = buildLikeArgs(hasFilter, filter);

        writableDatabase.execSQL( sql.toString(), selectionArgs );
    }

    /**
     * Counts exactly the rows insertHistoryFromQuery would insert, because both append the same
     * FROM clause.
     */
    synchronized public int countHistoryFromQuery(String userId, String operation, int listType, int last, int take, String filter) {
        int cnt = 0 ;

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql
                .append("SELECT COUNT(SLCT.").append("FK_USER_ID").append(") AS CNT ");

        appendHistorySelectionFrom(userId, operation, listType, last, take, hasFilter, sql);

        if (readableDatabase != null) {
            Cursor cursor = readableDatabase.rawQuery( sql.toString(), buildLikeArgs(hasFilter, filter));

            if (cursor != null && cursor.moveToFirst()) {
                cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return cnt;
    }

    /**
     * SLCT is the distinct user-id subquery. For operations other than "white-list", joining it
     * with CUR follows (D) keeps only users that are currently followed.
     */
    private void appendHistorySelectionFrom(String appUserId, String operation, int listType, int last, int take, boolean hasFilter, StringBuilder sql) {
        sql
                .append(" FROM (");

        appendStatusFilter(sql, appUserId, listType, last, take, hasFilter);

        sql.append(" ) AS SLCT ");

        if (!operation.equals("white-list")) {
            sql.append(",").append("CUR_FOLLOWS_USER_LISTS_" + appUserId).append(" D ");
        }

        sql.append(" WHERE ");

        if (!operation.equals("white-list")) {
            sql.append("SLCT.").append("FK_USER_ID").append("=").append("D.").append("FK_USER_ID");
            sql.append(" AND ");
        }

        sql
                .append(" SLCT.").append("FK_USER_ID");

        // Applies to every operation, so whitelisting a user already on the white list inserts
        // nothing.
        appendNotInHistoryFilter(sql, appUserId, "white-list");

        if ( !operation.equals("white-list") ) {

            sql.append(" AND ")
                .append("SLCT.").append("FK_USER_ID");
            appendNotInHistoryFilter(sql, appUserId, "waiting-to-be-unfollowed" );
        }
    }

    /**
     * Despite its name, listType holds a USER_HISTORY TYPE value; only rows with STATUS 1 exclude
     * a user.
     */
    private void appendNotInHistoryFilter(StringBuilder sql, String appUserId, String listType) {
        sql.append(" NOT IN (SELECT ").append("FK_USER_ID")
                .append(" FROM ").append("USER_HISTORY")
                .append(" WHERE ")
                .append("USER_ID").append("=").append(DatabaseUtils.sqlEscapeString(appUserId))
                .append(" AND ")
                .append("TYPE").append("=").append(DatabaseUtils.sqlEscapeString(listType))
                .append(" AND ")
                .append("STATUS")
                .append("=")
                .append(1)
                .append(") ");
    }

    // Selects the distinct user ids of the list identified by the list type code.
    private void appendStatusFilter(StringBuilder sql, String userId, int listType, int last, int take, boolean hasFilter) {

        // Codes: 6 mutual, 5 fans, 4 the other one-sided list, 8 followers without statistics, 14
        // CUR follows, 15 CUR followers, 16 waiting-to-be-followed bulk rows, anything else a
        // history list. Codes 6, 8, 14 and 15 bound upward (ID >= last); 4, 5, 16 and history
        // bound downward (ID <= last), so last must suit the code's direction.
        if (listType == 6) {
            appendMutualDistinctFilter(sql, userId, last, take, hasFilter);
        }
        else if (listType == 5 || listType == 4) {
            appendOneSidedDistinctFilter(sql, userId, listType, last, take, hasFilter);
        }
        else if (listType == 8) {
            appendWithoutStatsDistinctFilter(sql, userId, last, take, hasFilter);
        }
        else if (listType == 14) {
            appendRelationFilter(sql, userId, "follows", last, take, hasFilter);
        }
        else if (listType == 15) {
            appendRelationFilter(sql, userId, "followed-by", last, take, hasFilter);
        }
        else if (listType == 16) {
            appendBulkDistinctFilter(sql, userId, last, take, hasFilter);
        }
        else {
            appendTypeFilter(sql, userId, listType, last, take, hasFilter);
        }
    }

    /**
     * Maps 1 to gained followers, 0 to gained follows, 3 to lost followers, 2 to lost follows, 11
     * to the white list, and any other code to "waiting-to-be-unfollowed"; only codes 2 and 3 use
     * status 0.
     */
    private void appendTypeFilter(StringBuilder sql, String userId, int listType, int last, int take, boolean hasFilter) {

        int status = 0;
        String type;

        if (listType == 1) {
            type = "followed-by";
            status = 1;
        }
        else if (listType == 0) {
            type = "follows";
            status = 1;
        }
        else if (listType == 3) {
            type = "followed-by";
        }
        else if (listType == 2) {
            type = "follows";
        }
        else if (listType == 11) {
            type = "white-list";
            status = 1;
        }
        else {
            type = "waiting-to-be-unfollowed";
            status = 1;
        }

        sql.append("SELECT DISTINCT A.").append("FK_USER_ID");

        appendHistoryQuery(userId, type, status, last, take, hasFilter, true, sql);
    }

    private void appendWithoutStatsDistinctFilter(StringBuilder sql, String appUserId, int last, int take, boolean hasFilter) {
        sql.append("SELECT DISTINCT A.").append("FK_USER_ID");
        appendFollowedByWithoutStats(appUserId, last, take, hasFilter, true, sql);
    }

    private void appendOneSidedDistinctFilter(StringBuilder sql, String appUserId, int listType, int last, int take, boolean hasFilter) {
        String type = listType == 5 ? "FANS" : "NOT_FOLLOWED_BY";

        sql.append("SELECT DISTINCT A.").append("FK_USER_ID");

        appendOneSidedUsersQuery(appUserId, last, take, hasFilter, type, true, sql);
    }

    synchronized private void appendMutualDistinctFilter(StringBuilder sql, String appUserId, int last, int take, boolean hasFilter) {

        sql.append("SELECT DISTINCT A.").append("FK_USER_ID");

        appendMutualUsersQuery(appUserId, last, take, hasFilter, true, sql);
    }

    synchronized private void appendRelationFilter(StringBuilder sql, String appUserId, String type, int last, int take, boolean hasFilter) {
        sql.append("SELECT DISTINCT A.").append("FK_USER_ID");
        appendUsersByTypeQuery(appUserId, type, last, take, hasFilter, true, sql);
    }

    /**
     * Deletes this account's status 1 rows of the given type whose user is in the selection. The
     * arguments are the two filter values, if any, followed by the account id.
     */
    synchronized public void deleteHistory(String appUserId, String type, int listType, int last, int take, String filter) {

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql.append("DELETE ");

        appendDeleteFrom(appUserId, type, listType, last, take, hasFilter ,sql);

        writableDatabase.execSQL( sql.toString(), buildDeleteArgs(appUserId, hasFilter, filter));
    }

    /**
     * The subquery's ? placeholders come before the trailing USER_ID ?, which is the order
     * buildDeleteArgs produces.
     */
    private void appendDeleteFrom(String appUserId, String type, int listType, int last, int take, boolean hasFilter, StringBuilder sql) {
        sql.append(" FROM ")
                .append("USER_HISTORY")
                .append(" WHERE ")
                .append("STATUS").append("=").append(1)
                .append(" AND ")
                .append("TYPE").append("=").append(DatabaseUtils.sqlEscapeString(type))
                .append(" AND ")
                .append("FK_USER_ID").append(" IN (");

        appendStatusFilter(sql, appUserId, listType, last, take, hasFilter);

        // Only this account's rows: another account may hold the same users.
        sql.append(")").append(" AND ").append("USER_ID").append("=?");
    }

    /**
     * Counts the rows deleteHistory would delete with the same arguments.
     */
    synchronized public int countDeletableHistory(String appUserId, String operation, int listType, int last, int take, String filter) {

        int count = 0;

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT COUNT(").append("FK_USER_ID").append(") AS CNT ");

        appendDeleteFrom( appUserId ,operation, listType, last, take, hasFilter , sql );

        if (readableDatabase != null) {
            Cursor cursor = readableDatabase.rawQuery( sql.toString(),  buildDeleteArgs(appUserId, hasFilter, filter));
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Returns two arguments, one for each ? that appendUsernameFilter adds. Any query built with
     * hasFilter must contain exactly one username filter and no other ? placeholder, or the
     * argument count no longer matches; buildDeleteArgs adds the one that appendDeleteFrom ends
     * with. A filter "ann" becomes "%ann%", a substring match, and % or _ typed by the user act
     * as wildcards.
     */
    @NonNull
    private String[] buildLikeArgs(boolean hasFilter, String filter) {
        String [] selectionArgs = new String[] {};

        return hasFilter ? new String[] {"%"+filter+"%","%"+filter+"%"} : selectionArgs;
    }

    /**
     * Example: filter "ann" gives {"%ann%", "%ann%", appUserId}; no filter gives {appUserId},
     * matching only the USER_ID placeholder.
     */
    private String[] buildDeleteArgs(String appUserId, boolean hasFilter, String filter) {
        String[] likeArgs = buildLikeArgs(hasFilter, filter);
        String[] args = Arrays.copyOf(likeArgs, likeArgs.length + 1);
        args[likeArgs.length] = appUserId;
        return args;
    }

    /**
     * The parentheses keep the OR inside the filter, so the preceding AND conditions still apply
     * to both alternatives. SQLite's LIKE ignores case for ASCII letters.
     */
    private void appendUsernameFilter(StringBuilder sql, String alias) {
        sql.append(" AND ")
           .append("(")
           .append(alias).append(".").append("USERNAME").append(" LIKE ?")
           .append(" OR ")
           .append(alias).append(".").append("FULL_NAME").append(" LIKE ?").append(")");
    }

    /**
     * A "block" history entry takes precedence over membership in the CUR followers list.
     */
    private void resolveIncomingRelation(String appUserId, User user) {

        user.setIncomingRelation(isInHistory(appUserId, user.getPk(), "block") ?
                User.RelationStatus.BLOCKED : isInUserList(appUserId, user.getPk(), "followed-by") ?  User.RelationStatus.FOlLOWED_BY : User.RelationStatus.NOT_FOlLOWED_BY);

    }

    /**
     * A "you-blocked" entry takes precedence over membership in the CUR follows list.
     */
    private void resolveOutgoingRelation(String appUserId, User user) {

        user.setOutgoingRelation( isInHistory(appUserId, user.getPk(), "you-blocked") ? User.RelationStatus.YOU_BLOCKED
                : (isInUserList(appUserId, user.getPk(), "follows") ? User.RelationStatus.FOLLOWS : User.RelationStatus.NOT_FOLLOWS ) );

    }

    /**
     * Counts matching rows in the CUR list; any listType other than "followed-by" checks follows.
     */
    public boolean isInUserList(String appUserId, String pk, String listType) {
        boolean exist = false;

        String tableName = listType.equals("followed-by") ?  "CUR_FOLLOWED_BYS_USER_LISTS" : "CUR_FOLLOWS_USER_LISTS";

        tableName = tableName + "_" + appUserId;

        StringBuilder sql = new StringBuilder()
                .append("SELECT COUNT(ID) AS CNT FROM ").append(tableName)
                .append(" WHERE ").append("FK_USER_ID").append("=?");

        String [] selArgs = new String[] {pk};

        Cursor cursor;

        if (readableDatabase != null) {
            cursor = readableDatabase.rawQuery(sql.toString(), selArgs);
            if (cursor != null && cursor.moveToFirst()) {
                int cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
                exist = cnt != 0;
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return exist;
    }

    /**
     * Only STATUS 1 rows count. The "1" is bound as text, and the INTEGER affinity of the STATUS
     * column converts it, so it matches stored 1.
     */
    public boolean isInHistory(String appUserId, String pk, String type) {
        boolean exist = false;

        StringBuilder sql = new StringBuilder()
                .append("SELECT COUNT(ID) AS CNT FROM ").append("USER_HISTORY")
                .append(" WHERE ").append("FK_USER_ID").append("=?")
                .append(" AND ").append("USER_ID").append("=?")
                .append(" AND ").append("TYPE").append("=?")
                .append(" AND ").append("STATUS").append("=?");

        String [] selArgs = new String[] {pk,appUserId, type, "1"};

        Cursor cursor;

        if (readableDatabase != null) {
            cursor = readableDatabase.rawQuery(sql.toString(), selArgs);
            if (cursor != null && cursor.moveToFirst()) {
                int cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
                exist = cnt != 0;
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return exist;
    }

    /**
     * Over an empty table SUM returns NULL, which getInt reads as 0, so both totals become 0.
     */
    synchronized public IntPair loadMediaTotals(String appUserId) {

        IntPair totals = new IntPair();

        StringBuilder sql = new StringBuilder()
                .append("SELECT SUM(").append("LIKES_COUNT").append(") AS SUM_LIKES,")
                .append(" SUM(").append("COMMENTS_COUNT").append(")").append(" AS SUM_COMMENTS")
                .append(" FROM ")
                .append("CUR_MEDIA_LISTS_" + appUserId);

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.rawQuery( sql.toString() , null);

            if(cursor != null && cursor.moveToFirst()){
                int sumLikes = cursor.getInt(cursor.getColumnIndex("SUM_LIKES"));
                int sumComments = cursor.getInt(cursor.getColumnIndex("SUM_COMMENTS"));
                totals.setFirst(sumLikes);
                totals.setSecond(sumComments);
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return totals;
    }

    /**
     * Inserts the whole batch in one transaction. Unlike saveTmpUsers nothing is caught here, so a
     * failing row rolls back the batch and the exception reaches the caller.
     */
    synchronized public void saveTempMedia(List<MediaDetail> mediaDetails, String appUserId) {

        StringBuilder sql = new StringBuilder()
                .append("INSERT INTO ")
                .append("TEMP_MEDIA_LISTS_" + appUserId)
                .append(" (")
                .append("MEDIA_ID").append(",")
                .append("LIKES_COUNT").append(",")
                .append("COMMENTS_COUNT").append(",")
                .append("TYPE").append(",")
                .append("STANDARD_RESOLUTION").append(",")
                .append("LOW_RESOLUTION").append(")")
                .append(" VALUES (?, ?, ?, ?, ?, ?)");

        try {

            writableDatabase.beginTransaction();

            SQLiteStatement statement = writableDatabase.compileStatement( sql.toString() );

            for (MediaDetail detail: mediaDetails) {
                statement.bindString(1, detail.getMediaId() );
                statement.bindLong(2, detail.getLikesCount() );
                statement.bindLong(3, detail.getCommentsCount());
                statement.bindLong(4, detail.getType());
                statement.bindString(5, detail.getStandardResolutionUrl());
                statement.bindString(6, detail.getLowResolutionUrl());
                statement.execute();
                statement.clearBindings();
            }

            statement.close();
            writableDatabase.setTransactionSuccessful();
        }
        finally {
            writableDatabase.endTransaction();
        }

    }

    /**
     * Replaces CUR with TEMP. The reset restarts IDs and the copy ORDER BY ID keeps TEMP order, so
     * CUR IDs run 1..n. The two steps are separate statements and not synchronized.
     */
    public void promoteTempMedia(String appUserId){

        resetCurMediaLists(appUserId);

        StringBuilder sql = new StringBuilder()
                .append("INSERT INTO ")
                .append("CUR_MEDIA_LISTS_" + appUserId)
                .append(" (")
                .append("MEDIA_ID").append(",")
                .append("LIKES_COUNT").append(",")
                .append("COMMENTS_COUNT").append(",")
                .append("TYPE").append(",")
                .append("STANDARD_RESOLUTION").append(",")
                .append("LOW_RESOLUTION").append(")")
                .append(" SELECT ")
                .append("MEDIA_ID").append(",")
                .append("LIKES_COUNT").append(",")
                .append("COMMENTS_COUNT").append(",")
                .append("TYPE").append(",")
                .append("STANDARD_RESOLUTION").append(",")
                .append("LOW_RESOLUTION")
                .append(" FROM ")
                .append("TEMP_MEDIA_LISTS_" + appUserId)
                .append(" ORDER BY ").append("ID");

        writableDatabase.execSQL( sql.toString(), new String [] {});

    }

    /**
     * Newest first by ID with OFFSET paging. Example: take 12 and leftOff 24 return the 25th to
     * 36th rows counted from the highest ID.
     */
    synchronized public List<MediaDetail> loadCurMedia(String appUserId, int leftOff, int take) {

        List<MediaDetail> mediaDetails = new ArrayList<>();

        StringBuilder sql = new StringBuilder()
                .append("SELECT ")
                .append("ID")
                .append(", ")
                .append("MEDIA_ID").append(",")
                .append("LIKES_COUNT").append(",")
                .append("COMMENTS_COUNT").append(",")
                .append("TYPE").append(",")
                .append("STANDARD_RESOLUTION").append(",")
                .append("LOW_RESOLUTION")
                .append(" FROM ")
                .append("CUR_MEDIA_LISTS_" + appUserId)
                .append(" ORDER BY ")
                .append("ID DESC")
                .append(" LIMIT ").append(take)
                .append(" OFFSET ").append(leftOff);

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.rawQuery( sql.toString() , new String [] {});

            while (cursor != null && cursor.moveToNext()) {
                MediaDetail detail = readMediaItem(cursor);
                mediaDetails.add(detail);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaDetails;
    }

    /**
     * saveTempMedia binds the same fields in the same order, so change both together.
     */
    @NonNull
    private MediaDetail readMediaItem(Cursor cursor) {
        MediaDetail detail = new MediaDetail();
        detail.setId(cursor.getInt(cursor.getColumnIndex("ID")));
        detail.setMediaId(cursor.getString(cursor.getColumnIndex("MEDIA_ID")));
        detail.setLikesCount(cursor.getInt(cursor.getColumnIndex("LIKES_COUNT")));
        detail.setCommentsCount(cursor.getInt(cursor.getColumnIndex("COMMENTS_COUNT")));
        detail.setType(cursor.getInt(cursor.getColumnIndex("TYPE")));
        detail.setStandardResolutionUrl(cursor.getString(cursor.getColumnIndex("STANDARD_RESOLUTION")));
        detail.setLowResolutionUrl(cursor.getString(cursor.getColumnIndex("LOW_RESOLUTION")));
        return detail;
    }

    /**
     * last is an OFFSET, not an ID bound. orderType 1 sorts by likes, 2 by comments, 99 skips the
     * metric, and any other value sorts by likes plus comments; ID ASC always breaks ties.
     * Example: 99 gives "ORDER BY ID ASC LIMIT take OFFSET last".
     */
    synchronized public List<MediaDetail> loadMediaPage(String appUserId, int last, int take, boolean asc, int orderType) {

        List<MediaDetail> mediaDetails = new ArrayList<>();

        StringBuilder sql = new StringBuilder()
                .append("SELECT ")
                .append("ID")
                .append(", ")
                .append("MEDIA_ID").append(",")
                .append("LIKES_COUNT").append(",")
                .append("COMMENTS_COUNT").append(",")
                .append("TYPE").append(",")
                .append("STANDARD_RESOLUTION").append(",")
                .append("LOW_RESOLUTION")
                .append(" FROM ")
                .append("CUR_MEDIA_LISTS_" + appUserId)
                .append(" ORDER BY ");
                if (orderType != 99) {
                    sql.append(orderType == 1 ? "LIKES_COUNT" :
                            (orderType == 2 ? "COMMENTS_COUNT" : "(LIKES_COUNT+COMMENTS_COUNT)"))
                            .append(" ").append(asc ? "ASC" : "DESC")
                            .append(" ,");
                }
                sql.append("ID ASC");
        sql.append(" LIMIT ").append(take)
                .append(" OFFSET ").append(last);

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.rawQuery( sql.toString() , new String [] {});

            while (cursor != null && cursor.moveToNext()) {
                MediaDetail detail = readMediaItem(cursor);
                mediaDetails.add(detail);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaDetails;
    }

    /**
     * In progress when USER_ENGAGEMENT_IN_PROGRESS is 1. All fields stay at their defaults when
     * there is no row.
     */
    synchronized public EngagementState loadEngagementState(String appUserId) {

        EngagementState engagementState = new EngagementState();

        String [] columns = new String []{"USER_ENGAGEMENT_IN_PROGRESS","USER_ENGAGEMENT_LAST_UPDATE_TIME","PROCESSED_MEDIA_COUNT","LAST_SUCCESSFULL_UE_TIME"};

        StringBuilder sql = new StringBuilder()
                .append("USER_ID=").append(DatabaseUtils.sqlEscapeString(appUserId));

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.query( "APPLICATION",
                    columns,
                    sql.toString(),
                    null, null, null, null);

            if(cursor != null && cursor.moveToFirst()){
                engagementState.setInProgress(cursor.getInt(cursor.getColumnIndex("USER_ENGAGEMENT_IN_PROGRESS")) == 1);
                String date = cursor.getString(cursor.getColumnIndex("USER_ENGAGEMENT_LAST_UPDATE_TIME"));
                // A null date stays null instead of being passed to parseDate.
                engagementState.setLastUpdateTime(date != null ? ApiUtils.parseDate(date) : null );
                engagementState.setProcessedMediaCount(cursor.getInt(cursor.getColumnIndex("PROCESSED_MEDIA_COUNT")));
                date = cursor.getString(cursor.getColumnIndex("LAST_SUCCESSFULL_UE_TIME"));
                engagementState.setLastSuccessfulRunTime(date != null ? ApiUtils.parseDate(date) : null );
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return engagementState;
    }

    /**
     * Clears the paging state: rate-limit flags and updated counters go to 0, the next URLs to ""
     * rather than NULL, and FIRST_LOGIN_MADE to 0. With no row, one is inserted holding these
     * values plus USER_ID and CREATION_TIME.
     */
    synchronized private void resetUserCounters(String userId) {

        ContentValues values = new ContentValues();
        values.put("FOLLOWS_UPDATE_RATE_LIMIT",0);
        values.put("FOLLOWED_BYS_UPDATE_RATE_LIMIT",0);
        values.put("MEDIAS_UPDATE_RATE_LIMIT",0);
        values.put("UPDATED_FOLLOWED_BYS_COUNT",0);
        values.put("UPDATED_FOLLOWS_COUNT",0);
        values.put("UPDATED_MEDIA_COUNT",0);
        values.put("FOLLOWS_NEXT_URL","");
        values.put("FOLLOWED_BYS_NEXT_URL","");
        values.put("MEDIAS_NEXT_URL","");
        values.put("FIRST_LOGIN_MADE",0);

        int result = writableDatabase.update( "APPLICATION",
                values,
                "USER_ID=?",
                new String[]{userId});

        if (result <=0) {
            values.put("USER_ID",userId);
            values.put("CREATION_TIME", ApiUtils.currentTimestamp());
            writableDatabase.insert( "APPLICATION", null, values);
        }

    }

    /**
     * The column name is used as given. A missing APPLICATION row is created with this flag,
     * USER_ID and CREATION_TIME, and every other column takes its DEFAULT.
     */
    synchronized private void setUserFlag(String userId, String column ,boolean value) {

        StringBuilder sql = new StringBuilder()
                .append("USER_ID=").append(DatabaseUtils.sqlEscapeString(userId));

        ContentValues values = new ContentValues();
        values.put(column, value ? 1 : 0 );

        int result = writableDatabase.update( "APPLICATION",
                values,
                sql.toString(),
                null);

        if (result <=0) {
            values.put("USER_ID",userId);
            values.put("CREATION_TIME", ApiUtils.currentTimestamp());
            writableDatabase.insert( "APPLICATION", null, values);
        }
    }

    /**
     * True only when the stored value is exactly 1; a NULL column, a missing row or a null handle
     * give false.
     */
    synchronized public boolean getUserFlag(String userId, String column) {
        boolean val = false;

        String [] columns = new String []{"USER_ID",column};

        StringBuilder sql = new StringBuilder()
                .append("USER_ID=").append(DatabaseUtils.sqlEscapeString(userId));

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.query( "APPLICATION",
                    columns,
                    sql.toString(),
                    null, null, null, null);

            if(cursor != null && cursor.moveToFirst()){
                val = cursor.getInt(cursor.getColumnIndex(column)) == 1 ;
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return val;
    }

    /**
     * Stamps AUTO_UNFOLLOW_ACTIVATE_DATE on every call, including when the flag is switched off.
     */
    public synchronized void setAutoUnfollowActive(String userId , boolean val) {

        ContentValues values = new ContentValues();
        values.put("AUTO_UNFOLLOW_ACTIVE",val);
        values.put("AUTO_UNFOLLOW_ACTIVATE_DATE",ApiUtils.currentTimestamp());

        int result = writableDatabase.update( "APPLICATION",
                values,
                "USER_ID=?",
                new String[]{userId});

        if (result <=0) {
            values.put("USER_ID",userId);
            values.put("CREATION_TIME", ApiUtils.currentTimestamp());
            writableDatabase.insert( "APPLICATION", null, values);
        }
    }

    public synchronized boolean getShowAutoUnfollowedsNotif(String userId) {

        return getUserFlag(userId, "SHOW_AUTO_UNFOLLOWEDS_NOTIF");
    }

    /**
     * Reads true on rows that got the DEFAULT 1 and were never changed.
     */
    public synchronized boolean getShowAutoFollowedsNotif(String userId) {

        return getUserFlag(userId, "SHOW_AUTO_FOLLOWEDS_NOTIF");
    }

    public synchronized boolean getShowLostFollowedBysNotif(String userId) {

        return getUserFlag(userId, "SHOW_LOST_FOLLOWED_BYS_NOTIF");
    }

    public synchronized boolean getShowUserEngagementsNotif(String userId) {

        return getUserFlag(userId, "SHOW_USER_ENGAGEMENTS_NOTIF");
    }

    public synchronized boolean getAutoUnfollowActive(String userId) {

        return getUserFlag(userId, "AUTO_UNFOLLOW_ACTIVE");
    }

    public synchronized void setShowAutoUnfollowedsNotif(String userId ,boolean val) {
        setUserFlag(userId, "SHOW_AUTO_UNFOLLOWEDS_NOTIF", val);
    }

    public synchronized void setShowAutoFollowedsNotif(String userId ,boolean val) {
        setUserFlag(userId, "SHOW_AUTO_FOLLOWEDS_NOTIF", val);
    }

    public synchronized void setShowLostFollowedBysNotif(String userId, boolean val) {
        setUserFlag(userId, "SHOW_LOST_FOLLOWED_BYS_NOTIF", val);
    }

    public synchronized void setShowUserEngagementsNotif(String userId, boolean val) {
        setUserFlag(userId, "SHOW_USER_ENGAGEMENTS_NOTIF", val);
    }

    public synchronized void setUpdateFromInstagramOnStart(String userId, boolean val) {
        setUserFlag(userId,"UPDATE_FROM_INSTAGRAM_ON_START",val);
    }

    public synchronized boolean getUpdateFromInstagramOnStart(String userId) {
        return getUserFlag(userId,"UPDATE_FROM_INSTAGRAM_ON_START");
    }

    synchronized public void setRemoveAds(String appUserId, boolean value) {

        setUserFlag(appUserId, "REMOVE_ADS", value);
    }

    public synchronized boolean getCalculate(String appUserId) {

        return getUserFlag( appUserId, "CALCULATE");

    }

    public synchronized void setCalculate(String appUserId, boolean val) {

        setUserFlag(appUserId, "CALCULATE" , val);
    }

    /**
     * A null WHERE clause updates every APPLICATION row; it creates none.
     */
    public synchronized void setCalculateForAll( boolean val) {

        ContentValues values = new ContentValues();
        values.put("CALCULATE", (val ? 1 : 0) );

        writableDatabase.update( "APPLICATION",
                    values,
                    null,
                    null);

    }

    /**
     * Updates every existing APPLICATION row, like setCalculateForAll.
     */
    public synchronized void setRemoveAdsForAll( boolean val) {

        ContentValues values = new ContentValues();
        values.put("REMOVE_ADS", (val ? 1 : 0) );

        writableDatabase.update( "APPLICATION",
                values,
                null,
                null);

    }

    /**
     * True when at least one APPLICATION row has CALCULATE exactly 1.
     */
    synchronized public boolean hasCalculatingUsers() {

        boolean calculating = false;

        StringBuilder sql = new StringBuilder()
                .append("SELECT COUNT(").append("USER_ID").append(") AS CNT")
                .append(" FROM ").append("APPLICATION")
                .append(" WHERE ").append("CALCULATE").append("=1");

        int num = 0;

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.rawQuery( sql.toString() , new String [] {});

            if(cursor != null && cursor.moveToFirst()){
                num = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        if (num >0 ) {
            calculating = true;
        }

        return calculating;
    }

    /**
     * LAST_SUCCESSFULL_UE_TIME is stamped only when completed is true. USER_ID is in values so the
     * insert branch has it; on update it rewrites the same value.
     */
    public synchronized void setProcessedMediaCount(String userId, int nextValue, boolean completed) {

        StringBuilder sql = new StringBuilder()
                .append("USER_ID=").append(DatabaseUtils.sqlEscapeString(userId));

        ContentValues values = new ContentValues();
        values.put("USER_ID",userId);
        values.put("PROCESSED_MEDIA_COUNT",nextValue);

        if (completed)  {
            values.put("LAST_SUCCESSFULL_UE_TIME",ApiUtils.currentTimestamp());
        }

        int result = writableDatabase.update( "APPLICATION",
                values,
                sql.toString(),
                null);

        if (result <=0) {
            values.put("CREATION_TIME", ApiUtils.currentTimestamp());
            writableDatabase.insert( "APPLICATION", null, values);
        }
    }

    /**
     * The column name is used as given; the result is null when there is no row or the value is
     * NULL.
     */
    public synchronized String getApplicationString(String userId, String columnName) {
        String val = null;

        StringBuilder sql = new StringBuilder()
                .append("USER_ID=").append(DatabaseUtils.sqlEscapeString(userId));

        String [] columns = new String []{"USER_ID",columnName};

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.query( "APPLICATION",
                    columns,
                    sql.toString(),
                    null, null, null, null);

            if(cursor != null && cursor.moveToFirst()){
                val = cursor.getString(cursor.getColumnIndex(columnName));
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return val;
    }

    /**
     * Matches by USERNAME, not USER_ID, and returns true when any such row holds a COOKIE.
     */
    @Deprecated
    synchronized public boolean hasCookie(String username) {
        boolean exist = false;

        StringBuilder sql = new StringBuilder()
                .append("USERNAME=").append(DatabaseUtils.sqlEscapeString(username))
                .append(" AND ").append("COOKIE").append(" IS NOT NULL");

        String [] columns = new String []{"USER_ID"};

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.query( "APPLICATION",
                    columns,
                    sql.toString(),
                    null, null, null, null);

            if(cursor != null && cursor.moveToFirst()){
                exist = true;
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return exist;
    }

    /**
     * Accounts whose SESSIONID is set, keyed by user id; if two rows share a USER_ID, the one read
     * last wins.
     */
    synchronized public HashMap<String, User> loadSessions() {

        HashMap<String, User> users = new HashMap<>();

        String [] columns = applicationUserColumns();

        StringBuilder sql = new StringBuilder()
                .append("SESSIONID").append(" IS NOT NULL");

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.query( "APPLICATION",
                    columns,
                    sql.toString(),
                    null, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                User user = readApplicationUser(cursor);
                users.put(user.getPk(),user);
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return users;
    }

    /**
     * The cursor must include every column listed in applicationUserColumns. Only the two optional
     * dates are null-checked before parsing.
     */
    @NonNull
    private User readApplicationUser(Cursor cursor) {
        User user = new User();
        user.setAccessString(cursor.getString(cursor.getColumnIndex("COOKIE")));
        user.setMid(cursor.getString(cursor.getColumnIndex("MID")));
        user.setCsrfToken(cursor.getString(cursor.getColumnIndex("CSCRF")));
        user.setSessionId(cursor.getString(cursor.getColumnIndex("SESSIONID")));
        user.setUsername(cursor.getString(cursor.getColumnIndex("USERNAME")));
        user.setFull_name(cursor.getString(cursor.getColumnIndex("FULL_NAME")));
        user.setProfile_pic_url(cursor.getString(cursor.getColumnIndex("PROFILE_URL")));
        user.setFollowing_count(cursor.getInt(cursor.getColumnIndex("FOLLOWS")));
        user.setFollower_count(cursor.getInt(cursor.getColumnIndex("FOLLOWED_BYS")));
        user.setMedia_count(cursor.getInt(cursor.getColumnIndex("POSTS")));
        user.setPk(cursor.getString(cursor.getColumnIndex("USER_ID")));
        user.setAccessCode(cursor.getString(cursor.getColumnIndex("ACCESS_CODE")));
        user.setCalculate((cursor.getInt(cursor.getColumnIndex("CALCULATE"))) != 0);
        user.setSettings((cursor.getInt(cursor.getColumnIndex("REMOVE_ADS"))) != 0);
        user.setCreationDate(ApiUtils.parseDate(cursor.getString(cursor.getColumnIndex("CREATION_TIME"))));
        user.setFirstLoginMade((cursor.getInt(cursor.getColumnIndex("FIRST_LOGIN_MADE"))) != 0);
        String date = cursor.getString(cursor.getColumnIndex("LAST_UNFOLLOW_RUN_TIME"));
        if (date != null) {
            user.setLastUnfollowRunTime(ApiUtils.parseDate(date));
        }
        user.setAlwaysUpdateFromInstagram((cursor.getInt(cursor.getColumnIndex("UPDATE_FROM_INSTAGRAM_ON_START"))) != 0);
        user.setAutoUnfollowActive(cursor.getInt(cursor.getColumnIndex("AUTO_UNFOLLOW_ACTIVE")) != 0);
        date = cursor.getString(cursor.getColumnIndex("AUTO_UNFOLLOW_ACTIVATE_DATE"));
        if (date != null) {
            user.setAutoUnfollowActivateDate(ApiUtils.parseDate(date));
        }
        return user;
    }

    /**
     * Returns null when there is no row for the id or readableDatabase is null.
     */
    synchronized public User loadUser(String userId) {

        User user = null;

        // No user is selected on a fresh install.
        if (userId == null) {
            return null;
        }

        String [] columns = applicationUserColumns();

        StringBuilder sql = new StringBuilder()
                .append("USER_ID=").append(DatabaseUtils.sqlEscapeString(userId));

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.query( "APPLICATION",
                    columns,
                    sql.toString(),
                    null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                user = readApplicationUser(cursor);
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return user;
    }

    /**
     * Unlike loadSessions this keeps every row as a list, duplicates included.
     */
    public synchronized List<User> loadSessionUsers() {
        return loadSessionUsersFrom(readableDatabase);
    }

    /**
     * Takes a db argument so migration 13 can use the upgrade handle while the fields are still
     * unassigned.
     */
    public synchronized List<User> loadSessionUsersFrom(SQLiteDatabase db) {

        List<User> users = new ArrayList<>();

        String [] columns = applicationUserColumns();

        StringBuilder sql = new StringBuilder()
                .append("SESSIONID").append(" IS NOT NULL");

        Cursor cursor;

        if (db != null) {

            cursor = db.query( "APPLICATION",
                    columns,
                    sql.toString(),
                    null, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                User user = readApplicationUser(cursor);
                users.add(user);
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return users;
    }

    /**
     * Must list every column readApplicationUser reads; a column missing here makes getColumnIndex
     * return -1 and the read fail.
     */
    @NonNull
    private String[] applicationUserColumns() {
        return new String []{ "USER_ID", "ACCESS_CODE", "CALCULATE", "REMOVE_ADS", "CREATION_TIME", "FIRST_LOGIN_MADE", "LAST_UNFOLLOW_RUN_TIME",
                "UPDATE_FROM_INSTAGRAM_ON_START", "AUTO_UNFOLLOW_ACTIVE", "AUTO_UNFOLLOW_ACTIVATE_DATE", "FOLLOWS", "FOLLOWED_BYS",
                "POSTS", "USERNAME", "FULL_NAME", "PROFILE_URL", "COOKIE", "MID", "CSCRF", "SESSIONID"};
    }

    /**
     * Checks for the row first, then updates or inserts with insertOrThrow. The last-update time
     * is stamped when the flag is switched on and when it is switched off.
     */
    synchronized public void setUserEngagementInProgress(String appUserId, boolean val) {

        boolean rowExist = hasApplicationRow(appUserId);

        StringBuilder sql = new StringBuilder()
                .append("USER_ID=").append(DatabaseUtils.sqlEscapeString(appUserId));

        ContentValues values = new ContentValues();
        values.put( "USER_ENGAGEMENT_IN_PROGRESS", (val ? 1 : 0 ) );
        values.put("USER_ENGAGEMENT_LAST_UPDATE_TIME", ApiUtils.currentTimestamp());

        if (rowExist) {
            updateApplication(values, sql.toString());
        }
        else {
            values.put("USER_ID", appUserId);
            values.put("CREATION_TIME", ApiUtils.currentTimestamp());
            insertApplicationValues(values);
        }
    }

    private void updateApplication(ContentValues values, String sql) {
        writableDatabase.update( "APPLICATION", values, sql, null);
    }

    private void insertApplicationValues(ContentValues values) {
        writableDatabase.insertOrThrow( "APPLICATION", null, values);
    }

    /**
     * Same check-then-write approach as setUserEngagementInProgress; a new row gets USER_ID and
     * CREATION_TIME.
     */
    synchronized public void setFirstLoginMade(String appUserId, boolean val) {

        boolean rowExist = hasApplicationRow(appUserId);

        ContentValues values = new ContentValues();
        values.put( "FIRST_LOGIN_MADE", (val ? 1 : 0 ) );

        if (rowExist) {
            updateApplicationByUser(appUserId, values);
        }
        else {
            values.put("USER_ID", appUserId);
            values.put("CREATION_TIME", ApiUtils.currentTimestamp());
            insertNewApplicationValues(values);
        }
    }

    private void insertNewApplicationValues(ContentValues values) {
        writableDatabase.insertOrThrow( "APPLICATION", null, values);
    }

    private void updateApplicationByUser(String appUserId, ContentValues values) {
        writableDatabase.update( "APPLICATION", values, "USER_ID=?", new String[]{appUserId});
    }

    /**
     * True when at least one APPLICATION row has this USER_ID.
     */
    synchronized public boolean hasApplicationRow(String appUserId) {
        boolean exist = false;

        String [] columns = new String []{"USER_ID"};

        StringBuilder sql = new StringBuilder()
                .append("USER_ID=").append(DatabaseUtils.sqlEscapeString(appUserId));

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.query( "APPLICATION",
                    columns,
                    sql.toString(),
                    null, null, null, null);

            if(cursor != null && cursor.moveToFirst()){
                exist = true;
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return exist;
    }

    /**
     * Removes only the APPLICATION row; the account's other tables keep their data.
     */
    synchronized public void deleteApplication(String userId) {
        writableDatabase.delete("APPLICATION", "USER_ID=?", new String[]{userId});
    }

    /**
     * The INTEGER rate-limit columns are read as flags: true only when exactly 1, which is also
     * what hasPendingUpdates checks.
     */
    synchronized public boolean getMediasUpdateRateLimit(String appUserId) {

        return getUserFlag( appUserId, "MEDIAS_UPDATE_RATE_LIMIT");

    }

    synchronized public void setMediasUpdateRateLimit(String appUserId, boolean val) {

        setUserFlag(appUserId, "MEDIAS_UPDATE_RATE_LIMIT" , val);
    }

    synchronized public boolean getFollowsUpdateRateLimit(String appUserId) {

        return getUserFlag( appUserId, "FOLLOWS_UPDATE_RATE_LIMIT");

    }

    synchronized public void setFollowsUpdateRateLimit(String appUserId, boolean val) {

        setUserFlag(appUserId, "FOLLOWS_UPDATE_RATE_LIMIT" , val);

    }

    synchronized public boolean getFollowedBysUpdateRateLimit(String appUserId) {

        return getUserFlag( appUserId, "FOLLOWED_BYS_UPDATE_RATE_LIMIT");

    }

    synchronized public void setFollowedBysUpdateRateLimit(String appUserId, boolean val) {

        setUserFlag(appUserId, "FOLLOWED_BYS_UPDATE_RATE_LIMIT" , val);

    }

    /**
     * "followed-by" and "media" have their own cursor columns; any other list type reads the
     * follows cursor.
     */
    synchronized public String getNextCursor(String appUserId, String listType){

        return getApplicationString(appUserId,nextCursorColumn(listType));
    }

    synchronized public String getNextMaxId(String appUserId, String listType){

        return getApplicationString(appUserId,nextMaxIdColumn(listType));
    }

    /**
     * There is no media max-id column, so anything other than "followed-by" maps to the follows
     * column; the parameter holds a list type despite its name.
     */
    private String nextMaxIdColumn(String initial) {
        return initial.equals("followed-by") ?  "FOLLOWED_BYS_NEXT_MAX_ID" :
                "FOLLOWS_NEXT_MAX_ID";
    }

    private String nextCursorColumn(String initial) {
        return initial.equals("followed-by") ?  "FOLLOWED_BYS_NEXT_CURSOR" :
                (initial.equals("media") ? "MEDIAS_NEXT_CURSOR" : "FOLLOWS_NEXT_CURSOR");
    }

    /**
     * Same three-way mapping as nextCursorColumn, for the updated counters.
     */
    private String updatedCountColumn(String initial) {
        return initial.equals("followed-by") ?  "UPDATED_FOLLOWED_BYS_COUNT" :
                (initial.equals("media") ? "UPDATED_MEDIA_COUNT" : "UPDATED_FOLLOWS_COUNT");
    }

    /**
     * Only followers and follows have processed counters; anything other than "followed-by" maps
     * to follows.
     */
    private String processedCountColumn(String initial) {
        return initial.equals("followed-by") ?  "NEW_API_FOLLOWED_BYS_PROCESSED_COUNT" :
                "NEW_API_FOLLOWS_PROCESSED_COUNT";
    }

    synchronized public int getProcessedCount(String appUserId, String listType) {

        return getApplicationInt( appUserId, processedCountColumn(listType));
    }

    synchronized public int getUpdatedCount(String appUserId, String listType) {

        return getApplicationInt( appUserId, updatedCountColumn(listType));
    }

    /**
     * 0 when there is no row, the value is NULL, or readableDatabase is null.
     */
    private int getApplicationInt(String appUserId, String column) {
        int val = 0;

        String [] columns = new String []{column};

        StringBuilder sql = new StringBuilder()
                .append("USER_ID=").append(DatabaseUtils.sqlEscapeString(appUserId));

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.query( "APPLICATION",
                    columns,
                    sql.toString(),
                    null, null, null, null);

            if(cursor != null && cursor.moveToFirst()){
                val = cursor.getInt(cursor.getColumnIndex(column));
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return val;
    }

    /**
     * The four setters below only update: with no APPLICATION row for the account they change
     * nothing.
     */
    synchronized public void setNextMaxId(String appUserId, String initial, String lastId) {

        String column = nextMaxIdColumn(initial);

        ContentValues values = new ContentValues();
        values.put( column, lastId);

        writableDatabase.update( "APPLICATION", values, "USER_ID=?", new String[]{appUserId});
    }

    synchronized public void setNextCursor(String appUserId, String initial, String lastCursor) {

        String column = nextCursorColumn(initial);

        ContentValues values = new ContentValues();
        values.put( column, lastCursor);

        writableDatabase.update( "APPLICATION", values, "USER_ID=?", new String[]{appUserId});
    }

    synchronized public void setProcessedCount(String appUserId, String initial, int value) {

        String column = processedCountColumn(initial);

        ContentValues values = new ContentValues();
        values.put( column, value);

        writableDatabase.update( "APPLICATION", values, "USER_ID=?", new String[]{appUserId});
    }

    synchronized public void setUpdatedCount(String appUserId, String initial, int count) {

        String column = updatedCountColumn(initial);

        ContentValues values = new ContentValues();
        values.put( column, count);

        writableDatabase.update( "APPLICATION", values, "USER_ID=?", new String[]{appUserId});
    }

    /**
     * True when any account has at least one of the three rate-limit flags equal to 1.
     */
    synchronized public boolean hasPendingUpdates() {

        boolean pending = false;

        StringBuilder sql = new StringBuilder()
                .append("SELECT COUNT(").append("USER_ID").append(") AS CNT")
                .append(" FROM ").append("APPLICATION")
                .append(" WHERE ").append("FOLLOWS_UPDATE_RATE_LIMIT").append("=1")
                .append(" OR ").append("FOLLOWED_BYS_UPDATE_RATE_LIMIT").append("=1")
                .append(" OR ").append("MEDIAS_UPDATE_RATE_LIMIT").append("=1");

        int num = 0;

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.rawQuery( sql.toString() , new String [] {});

            if(cursor != null && cursor.moveToFirst()){
                num = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        if (num >0 ) {
            pending = true;
        }

        return pending;
    }

    /**
     * Empties both IN baseline tables, refills them from the TMP tables, which saveTmpUsers must
     * already have filled, and marks the first login. copyUserIdsInto reverses the TMP order, as
     * its ORDER BY ID DESC gives.
     */
    synchronized public void prepareUserTables(String appUserId) {

        resetListTable(appUserId, "followed-by", 1);
        resetListTable(appUserId, "follows", 1);

        copyUserIdsInto("IN_FOLLOWS_USER_LISTS_" + appUserId, "TMP_FOLLOWS_USER_LISTS_" + appUserId );
        copyUserIdsInto("IN_FOLLOWED_BYS_USER_LISTS_" + appUserId, "TMP_FOLLOWED_BYS_USER_LISTS_" + appUserId );

        setFirstLoginMade(appUserId, true);

    }

    /**
     * Like isInUserList, but selects rows instead of counting; any list other than "followed-by"
     * means follows.
     */
    public boolean hasListEntry(String userId, String id, String list) {
        String tableName = list.equals("followed-by") ? "CUR_FOLLOWED_BYS_USER_LISTS" : "CUR_FOLLOWS_USER_LISTS";
        tableName = tableName +"_"+userId;
        String sql = "SELECT FK_USER_ID FROM " + tableName + " WHERE FK_USER_ID=?";
        String [] params = new String [] {id};
        boolean exist = false;
        Cursor cursor;
        if (readableDatabase != null) {
            cursor = readableDatabase.rawQuery( sql , params );
            if (cursor != null && cursor.moveToFirst()) {
                exist = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return exist;
    }

    /**
     * Lost followers (followed-by, status 0) recorded since fromDate who are still followed and
     * have an ALL row, minus whitelisted users. CREATION_TIME is compared as text with
     * ApiUtils.formatDate(fromDate), so both must use the same sortable format.
     */
    public List<UserEntry> loadPendingUsers(String appUserId, Date fromDate) {

        List<UserEntry> users = new ArrayList<>();

        StringBuilder sql = new StringBuilder()
                .append("SELECT A.").append("FK_USER_ID")
                .append(",C.").append("USERNAME")
                .append(" FROM ").append("USER_HISTORY").append(" A")
                .append(" LEFT JOIN ").append("CUR_FOLLOWS_USER_LISTS_" + appUserId).append(" B")
                .append(" ON ").append("A.").append("FK_USER_ID").append("=").append("B.").append("FK_USER_ID")
                .append(" JOIN ").append("ALL_USER_LISTS_" + appUserId).append(" C")
                .append(" ON ").append("A.").append("FK_USER_ID").append("=").append("C.").append("FK_USER_ID")
                .append(" WHERE B.").append("FK_USER_ID").append(" IS NOT NULL")
                .append(" AND ").append("A.").append("USER_ID").append("=?")
                .append(" AND ").append("A.").append("TYPE").append("=?")
                .append(" AND ").append("A.").append("STATUS").append("=?")
                .append(" AND ").append("A.").append("CREATION_TIME").append(">= ?")
                .append(" AND ").append("A.").append("FK_USER_ID")
                .append(" NOT IN")
                .append("(")
                .append("SELECT ").append("FK_USER_ID").append(" FROM ").append("USER_HISTORY").append(" WHERE ").append("USER_ID").append("=? AND ").append("TYPE").append("=? AND ").append("STATUS")
                .append("=?")
                .append(")");

        String [] params = new String [] {appUserId, "followed-by", Integer.toString(0), ApiUtils.formatDate(fromDate), appUserId
                , "white-list", Integer.toString(1) } ;

        Cursor cursor;

        if (readableDatabase != null) {
            cursor = readableDatabase.rawQuery( sql.toString(), params);
            while (cursor != null && cursor.moveToNext()) {
                String userId = cursor.getString(cursor.getColumnIndex("FK_USER_ID"));
                String username = cursor.getString(cursor.getColumnIndex("USERNAME"));
                UserEntry userEntry = new UserEntry(userId, username);
                users.add(userEntry);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return users;
    }

    /**
     * New followers (followed-by, status 1) recorded since fromDate that have no TBL_SEND_MESSAGE
     * row for this account.
     */
    public List<String> loadUnsentMessageIds(String appUserId , Date fromDate) {

        List<String> users = new ArrayList<>();

        StringBuilder sql = new StringBuilder()
                .append("SELECT A.").append("FK_USER_ID")
                .append(" FROM ").append("USER_HISTORY").append(" A")
                .append(" WHERE ").append("A.").append("USER_ID").append("=?")
                .append(" AND ").append("A.").append("TYPE").append("=?")
                .append(" AND ").append("A.").append("STATUS").append("=?")
                .append(" AND ").append("A.").append("CREATION_TIME").append(">= ?")
                .append(" AND A.").append("FK_USER_ID")
                .append(" NOT IN")
                .append("(")
                .append("SELECT ").append("FK_USER_ID").append(" FROM ").append("TBL_SEND_MESSAGE")
                .append(" WHERE ").append("USER_ID").append("=?")
                .append(")");

        String [] params = new String [] {appUserId,
                "followed-by", Integer.toString(1),
                ApiUtils.formatDate(fromDate) ,
                appUserId
        };

        Cursor cursor;

        if (readableDatabase != null) {
            cursor = readableDatabase.rawQuery( sql.toString(), params);
            while (cursor != null && cursor.moveToNext()) {
                String userId = cursor.getString(cursor.getColumnIndex("FK_USER_ID"));
                users.add(userId);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return users;
    }

    /**
     * New followers recorded since fromDate that are not in the CUR follows list; the date is
     * compared as text, as in loadPendingUsers.
     */
    public List<String> loadUnfollowCandidates(String appUserId , Date fromDate) {
        List<String> users = new ArrayList<>();

        StringBuilder sql = new StringBuilder()
                .append("SELECT A.").append("FK_USER_ID")
                .append(" FROM ").append("USER_HISTORY").append(" A")
                .append(" LEFT JOIN ").append("CUR_FOLLOWS_USER_LISTS_" + appUserId).append(" B")
                .append(" ON ").append("A.").append("FK_USER_ID").append("=").append("B.").append("FK_USER_ID")
                .append(" WHERE ").append("B.").append("FK_USER_ID").append(" IS NULL")
                .append(" AND ").append("A.").append("USER_ID").append("=?")
                .append(" AND ").append("A.").append("TYPE").append("=?")
                .append(" AND ").append("A.").append("STATUS").append("=?")
                .append(" AND ").append("A.").append("CREATION_TIME").append(">= ?");

        String [] params = new String [] {appUserId, "followed-by", Integer.toString(1), ApiUtils.formatDate(fromDate)
        } ;

        Cursor cursor;

        if (readableDatabase != null) {
            cursor = readableDatabase.rawQuery( sql.toString(), params);
            while (cursor != null && cursor.moveToNext()) {
                String userId = cursor.getString(cursor.getColumnIndex("FK_USER_ID"));
                users.add(userId);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return users;
    }

    /**
     * Deletes every CUR follows row holding each id, in one transaction; an id stored twice loses
     * both rows.
     */
    public synchronized void removeFollowEntries(String userId, List<String> toBeRemoved) {

        StringBuilder sql = new StringBuilder()
                .append("DELETE FROM ")
                .append("CUR_FOLLOWS_USER_LISTS").append("_").append(userId)
                .append(" WHERE ")
                .append("FK_USER_ID").append("=?");

        try {

            writableDatabase.beginTransaction();

            SQLiteStatement statement = writableDatabase.compileStatement( sql.toString() );

            for (String fkUserId : toBeRemoved) {
                statement.bindString(1, fkUserId  );
                statement.execute();
                statement.clearBindings();
            }

            statement.close();
            writableDatabase.setTransactionSuccessful();
        }
        finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * True only when all seven per-account list tables exist.
     */
    public synchronized boolean hasAllListTables(String appUserId) {

        boolean inFollows = hasTable("IN_FOLLOWS_USER_LISTS_" + appUserId);
        boolean inFlwBys = hasTable("IN_FOLLOWED_BYS_USER_LISTS_" + appUserId);
        boolean curFollows  = hasTable("CUR_FOLLOWS_USER_LISTS_" + appUserId);
        boolean curFlwBys = hasTable("CUR_FOLLOWED_BYS_USER_LISTS_" + appUserId);
        boolean tmpFollows = hasTable("TMP_FOLLOWS_USER_LISTS_" + appUserId);
        boolean tmpFlwBys = hasTable("TMP_FOLLOWED_BYS_USER_LISTS_" + appUserId);
        boolean allFlwAndBys = hasTable("ALL_USER_LISTS_" + appUserId);

        return inFollows && inFlwBys && curFollows && curFlwBys && tmpFollows && tmpFlwBys && allFlwAndBys;
    }

    /**
     * Compares UPPER(name) with the argument as given, so it matches only when the argument is
     * already upper case; the table names built here are upper case except for the account id.
     */
    public boolean hasTable(String table) {
        boolean res = false;

        String query = "SELECT name FROM sqlite_master where UPPER(name)=?";

        Cursor cursor = readableDatabase.rawQuery(query, new String[]{table});

        if (cursor != null && cursor.getCount() > 0) {
            res = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        return res;
    }

    /**
     * Writes the name, picture URL and COOKIE, inserting the row when missing.
     */
    @Deprecated
    public synchronized void saveUserCredentials(User user) {
        String userId = user.getPk();

        StringBuilder sql = new StringBuilder()
                .append("USER_ID=").append(DatabaseUtils.sqlEscapeString(userId));

        ContentValues values = new ContentValues();
        values.put("USERNAME", user.getUsername());
        values.put("FULL_NAME", user.getFull_name());
        values.put("PROFILE_URL", user.getProfile_pic_url());
        values.put("COOKIE", user.getAccessString());

        int result = writableDatabase.update( "APPLICATION",
                values,
                sql.toString(),
                null);

        if (result <=0) {
            values.put("USER_ID",user.getPk());
            values.put("CREATION_TIME", ApiUtils.currentTimestamp());
            writableDatabase.insert( "APPLICATION", null, values);
        }
    }

    /**
     * Writes the profile names, counts and picture URL, inserting the row when missing.
     */
    public synchronized void saveUserProfile(User user) {

        String userId = user.getPk();

        StringBuilder sql = new StringBuilder()
                .append("USER_ID=").append(DatabaseUtils.sqlEscapeString(userId));

        ContentValues values = new ContentValues();
        values.put("USERNAME", user.getUsername());
        values.put("FULL_NAME", user.getFull_name());
        values.put("FOLLOWS", user.getFollowing_count());
        values.put("FOLLOWED_BYS", user.getFollower_count());
        values.put("POSTS", user.getMedia_count());
        values.put("PROFILE_URL", user.getProfile_pic_url());

        int result = writableDatabase.update( "APPLICATION",
                values,
                sql.toString(),
                null);

        if (result <=0) {
            values.put("USER_ID",user.getPk());
            values.put("CREATION_TIME", ApiUtils.currentTimestamp());
            writableDatabase.insert( "APPLICATION", null, values);
        }
    }

    /**
     * Once SESSIONID is non-null, the account shows up in loadSessions and loadSessionUsers.
     */
    public synchronized void saveUserSession(User user) {

        String userId = user.getPk();

        StringBuilder sql = new StringBuilder()
                .append("USER_ID=").append(DatabaseUtils.sqlEscapeString(userId));

        ContentValues values = new ContentValues();
        values.put("MID", user.getMid());
        values.put("CSCRF", user.getCsrfToken());
        values.put("SESSIONID", user.getSessionId());

        int result = writableDatabase.update( "APPLICATION",
                values,
                sql.toString(),
                null);

        if (result <=0) {
            values.put("USER_ID",user.getPk());
            values.put("CREATION_TIME", ApiUtils.currentTimestamp());
            writableDatabase.insert( "APPLICATION", null, values);
        }
    }

    /**
     * Example: user "42" and name "BULK_FOLLOW_AMOUNT" read "BULK_FOLLOW_AMOUNT_42".
     */
    public synchronized String getParameter(String userId , String name) {

        return getParameterByName(name + "_" + userId);
    }

    public synchronized String getParameterByName(String name) {
        return queryParameter(readableDatabase, name);
    }

    /**
     * Returns the first matching value, or null when the name is missing or db is null.
     */
    public synchronized String queryParameter(SQLiteDatabase db, String name) {
        String value = null;

        String [] columns = new String []{"PARAMETER_VALUE"};

        StringBuilder sql = new StringBuilder()
                .append("PARAMETER_NAME").append("=?");

        Cursor cursor;

        if (db != null) {

            cursor = db.query( "PARAMETERS",
                    columns,
                    sql.toString(),
                    new String [] {name}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {

                value = cursor.getString(cursor.getColumnIndex("PARAMETER_VALUE"));

            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return value;
    }

    /**
     * Update by the escaped name first, insert when no row matched, so each name keeps one row.
     */
    public synchronized void saveParameter(SQLiteDatabase db , String name, String val) {

        StringBuilder sql = new StringBuilder()
                .append("PARAMETER_NAME").append("=").append(DatabaseUtils.sqlEscapeString(name));

        ContentValues values = new ContentValues();
        values.put( "PARAMETER_VALUE", val);

        long result = db.update( "PARAMETERS",
                values,
                sql.toString(),
                null);

        if (result <=0) {
            values.put("PARAMETER_NAME" , name);
            db.insert( "PARAMETERS", null, values);
        }
    }

    public synchronized void setParameter(String name, String val) {

        saveParameter(writableDatabase, name, val);
    }

    public synchronized void setUserParameter(String userId, String name, String val) {

        setParameter(name + "_" + userId , val);
    }

    /**
     * Same naming as setUserParameter, but on a given handle, which migration 13 needs.
     */
    public synchronized void saveUserParameter(SQLiteDatabase db,  String userId, String name, String val) {

        saveParameter(db, name + "_" + userId , val);
    }

    /**
     * engagementState is an SQLite date modifier such as "-1 day". Both sides become epoch seconds, so
     * "-1 day" counts rows from the last 24 hours. A CREATION_TIME that SQLite's date functions
     * cannot parse becomes NULL, and the row is not counted.
     */
    public synchronized int countRecentHistory(String appUserId, String type, Integer status, String engagementState) {
        int cnt = 0 ;

        StringBuilder sql = new StringBuilder()
                .append("SELECT COUNT(").append("USER_ID").append(") AS CNT")
                .append(" FROM ").append("USER_HISTORY")
                .append(" WHERE ").append("USER_ID").append("=? AND ")
                .append("TYPE").append("=? AND ")
                .append("STATUS").append("=? AND strftime('%s', CREATION_TIME)")
                .append(">=strftime('%s', 'now', ?)");

        if (readableDatabase != null) {
            // status must not be null, since toString is called on it. The bound text is converted
            // by the STATUS column's INTEGER affinity before comparing.
            Cursor cursor = readableDatabase.rawQuery( sql.toString(), new String []{appUserId, type, status.toString(), engagementState});

            if (cursor != null && cursor.moveToFirst()) {
                cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return cnt;
    }

    /**
     * FK_USER_ID takes getId, falling back to getPk. A missing username, name or URL becomes "".
     * Nothing checks for users already queued, so repeated calls add duplicate rows.
     */
    public synchronized void insertBulkOperations(String appUserId, List<InstagramUserV3> users, String operation) {
        StringBuilder sql = new StringBuilder()
                .append("INSERT INTO ")
                .append("BULK_OPERATIONS_LIST")
                .append(" (")
                .append("USER_ID").append(",")
                .append("FK_USER_ID").append(",")
                .append("TYPE").append(",")
                .append("USERNAME").append(",")
                .append("FULL_NAME").append(",")
                .append("PROFILE_URL").append(",")
                .append("CREATION_TIME").append(") VALUES (?, ?, ?, ?, ?, ?, ?)");

        try {

            writableDatabase.beginTransaction();

            SQLiteStatement statement = writableDatabase.compileStatement( sql.toString() );

            for (InstagramUserV3 user : users) {
                statement.bindString(1, appUserId  );
                statement.bindString(2, user.getId() != null ? user.getId() : user.getPk() );
                statement.bindString(3, operation  );
                statement.bindString(4, user.getUsername() == null ? "" : user.getUsername()  );
                statement.bindString(5, user.getFull_name() == null ? "" : user.getFull_name() );
                statement.bindString(6, user.getProfile_pic_url() == null ? "" : user.getProfile_pic_url()  );
                statement.bindString(7, ApiUtils.currentTimestamp()  );
                statement.execute();
                statement.clearBindings();
            }

            statement.close();
            writableDatabase.setTransactionSuccessful();
        }
        finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * True when the account has at least one row for this user and operation type.
     */
    public synchronized boolean hasBulkOperation(String appUserId, String userId, String operation) {
        boolean has = false;

        String [] columns = new String []{"FK_USER_ID"};

        StringBuilder sql = new StringBuilder()
                .append("USER_ID").append("=? AND ")
                .append("FK_USER_ID").append("=? AND ")
                .append("TYPE").append("=?");

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.query( "BULK_OPERATIONS_LIST",
                    columns,
                    sql.toString(),
                    new String [] {appUserId,userId,operation}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {

                has = true;

            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return has;
    }

    /**
     * Newest-first page of this account's waiting-to-be-followed rows; inclusive chooses "<="
     * instead of "<" for last.
     */
    synchronized public List<User> loadBulkWaitingUsers(String appUserId, String listType, int last,
                                                         int take, boolean inclusive, String filter, boolean withDetails) {

        boolean hasFilter = hasText(filter);

        List<User> list = new ArrayList<>();

        StringBuilder sql = new StringBuilder();

        appendBulkColumns(appUserId, last, take, inclusive, hasFilter, sql);

        Cursor cursor;

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);

            cursor = readableDatabase.rawQuery( sql.toString(), selectionArgs );

            while (cursor != null && cursor.moveToNext()){
                User user = readUser(appUserId, cursor, withDetails);
                list.add(user);
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Columns are unqualified because the query reads only BULK_OPERATIONS_LIST.
     */
    private void appendBulkColumns(String appUserId, int last, int take, boolean inclusive, boolean hasFilter, StringBuilder sql) {

        sql.append("SELECT ")
                .append("ID").append(",")
                .append("CREATION_TIME").append(",")
                .append("FK_USER_ID").append(",")
                .append("USERNAME").append(",")
                .append("FULL_NAME").append(",")
                .append("PROFILE_URL");

        appendBulkQuery(appUserId, last, take, inclusive, hasFilter, sql);
    }

    /**
     * Only TYPE "waiting-to-be-followed" rows are read, whatever the caller's context.
     */
    private void appendBulkQuery(String appUserId, int last, int take, boolean inclusive, boolean hasFilter, StringBuilder sql) {
        sql
                .append(" FROM ")
                .append("BULK_OPERATIONS_LIST")
                .append(" A")
                .append(" WHERE ")
                .append("USER_ID").append("=").append(DatabaseUtils.sqlEscapeString(appUserId))
                .append(" AND ")
                .append("TYPE").append("='waiting-to-be-followed'")
                .append(" AND ")
                .append("ID").append(" <");
        if (inclusive) {
            sql.append("=");
        }
        sql.append(" ").append(last);

        if (hasFilter) {
            appendUsernameFilter(sql, "A");
        }

        sql.append(" ORDER BY ")
                .append("ID")
                .append(" DESC")
                .append(" LIMIT ").append(take );
    }

    /**
     * Removes each user's row for this account and type in one transaction.
     */
    synchronized public void deleteBulkOperations(String appUserId, String type, List<User> users) {

        StringBuilder sql = new StringBuilder()
                .append("DELETE FROM ")
                .append("BULK_OPERATIONS_LIST")
                .append(" WHERE ")
                .append("USER_ID").append("=?")
                .append(" AND ")
                .append("FK_USER_ID").append("=?")
                .append(" AND ")
                .append("TYPE").append("=?");

        try {

            writableDatabase.beginTransaction();

            SQLiteStatement statement = writableDatabase.compileStatement( sql.toString() );

            for (User user : users) {

                statement.bindString(1, appUserId );
                statement.bindString(2, user.getPk() );
                statement.bindString(3, type);
                statement.execute();
                statement.clearBindings();
            }

            statement.close();
            writableDatabase.setTransactionSuccessful();
        }
        finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Here "follows" selects the follows table and any other value the followers table, the
     * reverse default of the other list helpers.
     */
    synchronized public void insertFollowEntries(String appUserId, String listType, List<User> users) {
        String tableName = listType.equals("follows") ?  "CUR_FOLLOWS_USER_LISTS" : "CUR_FOLLOWED_BYS_USER_LISTS";

        tableName = tableName + "_" + appUserId;

        StringBuilder sql = new StringBuilder()
                .append("INSERT INTO ")
                .append(tableName)
                .append(" (")
                .append("FK_USER_ID").append(") VALUES (?)");

        try {

            writableDatabase.beginTransaction();

            SQLiteStatement statement = writableDatabase.compileStatement( sql.toString() );

            for (User user : users) {

                statement.bindString(1, user.getPk());
                statement.execute();
                statement.clearBindings();
            }

            statement.close();
            writableDatabase.setTransactionSuccessful();
        }
        finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Update first and insert when no row matched, for each user separately with no transaction.
     * Unlike upsertAllUserLists, an update also overwrites CREATION_TIME with the current time.
     */
    synchronized public void updateAllUserLists(String appUserId, List<User> users) {
        String tableName = "ALL_USER_LISTS_" + appUserId ;

        for (User user : users) {

            ContentValues values = new ContentValues();
            values.put("USERNAME", user.getUsername());
            values.put("FULL_NAME", user.getFull_name());
            values.put("PROFILE_URL", user.getProfile_pic_url());
            values.put("CREATION_TIME", ApiUtils.currentTimestamp());

            String pk = user.getPk();

            long updated = writableDatabase.update(tableName, values, "FK_USER_ID=?", new String[]{pk});

            if (updated <= 0) {
                values.put("FK_USER_ID", user.getPk());
                writableDatabase.insert(tableName, null, values);
            }
        }
    }

    /**
     * Queues the users picked by the list code as waiting-to-be-followed, copying their names and
     * pictures from the selection; all rows share one timestamp literal.
     */
    synchronized public void insertBulkFromSelection( String appUserId, int listType, int last, int take, String filter) {

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql
                .append("INSERT INTO ")
                .append("BULK_OPERATIONS_LIST")
                .append(" (")
                .append("USER_ID")
                .append(",").append("FK_USER_ID")
                .append(",").append("TYPE")
                .append(",").append("USERNAME")
                .append(",").append("FULL_NAME")
                .append(",").append("PROFILE_URL")
                .append(",").append("CREATION_TIME").append(")")
                .append(" SELECT ")
                .append(DatabaseUtils.sqlEscapeString(appUserId)).append(",")
                .append("BLK.").append("FK_USER_ID")
                .append(",'").append("waiting-to-be-followed").append("',BLK.").append("USERNAME")
                .append(",BLK.").append("FULL_NAME")
                .append(",BLK.").append("PROFILE_URL")
                .append(",'").append(ApiUtils.currentTimestamp()).append("' ");

        appendBulkSelectFrom(appUserId, listType, last, take, hasFilter, sql);

        String [] selectionArgs = buildLikeArgs(hasFilter, filter);

        writableDatabase.execSQL( sql.toString(), selectionArgs );
    }

    synchronized public int countBulkSelection(String appUserId, int listType, int last, int take, String filter) {
        int cnt = 0 ;

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql
                .append("SELECT COUNT(BLK.").append("FK_USER_ID").append(") AS CNT ");

        appendBulkSelectFrom(appUserId, listType, last, take, hasFilter, sql);

        if (readableDatabase != null) {
            Cursor cursor = readableDatabase.rawQuery( sql.toString(), buildLikeArgs(hasFilter, filter));

            if (cursor != null && cursor.moveToFirst()) {
                cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return cnt;
    }

    // Users of the selected list that are neither queued for bulk operations nor already followed.
    private void appendBulkSelectFrom(String appUserId, int listType, int last, int take, boolean hasFilter, StringBuilder sql) {
        sql
                .append(" FROM (");

        appendBulkFilter(sql, appUserId, listType, last, take, hasFilter );

        // Users found anywhere in BULK_OPERATIONS_LIST, for any account or type, are skipped, as
        // are users already in CUR follows.
        sql.append(") BLK")
                .append(" WHERE ")
                .append("BLK.").append("FK_USER_ID")
                .append(" NOT IN (SELECT ").append("FK_USER_ID").append(" FROM ").append("BULK_OPERATIONS_LIST").append(")")
                .append(" AND ")
                .append("BLK.").append("FK_USER_ID")
                .append(" NOT IN (SELECT ").append("FK_USER_ID").append(" FROM ").append("CUR_FOLLOWS_USER_LISTS_" + appUserId).append(")");
    }

    /**
     * Uses the same list codes as appendStatusFilter.
     */
    private void appendBulkFilter(StringBuilder sql, String appUserId, int listType, int last, int take, boolean hasFilter) {

        // Each branch must produce FK_USER_ID, USERNAME, FULL_NAME and PROFILE_URL, because the
        // outer INSERT reads them through the BLK alias; codes 14 and 15 therefore name those
        // columns explicitly.
        if (listType == 6) {
            appendMutualUsersColumns(appUserId, last, take, hasFilter, true , sql);
        }
        else if (listType == 5 || listType == 4) {
            appendOneSidedUsersColumns(appUserId, listType == 5 ? "FANS" : "NOT_FOLLOWED_BY", last, take, hasFilter, true, sql);
        }
        else if (listType == 8) {
            appendUserPageQuery(appUserId, last, take, hasFilter, true, sql);
        }
        else if (listType == 16) {
            appendBulkColumns(appUserId, last, take, true, hasFilter, sql);
        }
        else if (listType == 14 || listType == 15) {
            sql.append("SELECT A.").append("ID").append(",A.").append("FK_USER_ID").append(",B.").append("USERNAME");
            sql.append(",B.").append("FULL_NAME").append(",B.").append("PROFILE_URL");
            appendUsersByTypeQuery(appUserId, listType == 14 ? "follows" : "followed-by", last, take, hasFilter, true, sql);
        }
        else {

            String wType;
            int status;

            if (listType == 1) {
                wType = "followed-by";
                status = 1;
            }
            else if (listType == 0) {
                wType = "follows";
                status = 1;
            }
            else if (listType == 3) {
                wType = "followed-by";
                status = 0;
            }
            else if (listType == 2) {
                wType = "follows";
                status = 0;
            }
            else if (listType == 11) {
                wType = "white-list";
                status = 1;
            }
            else {
                wType = "waiting-to-be-unfollowed";
                status = 1;
            }

            appendHistoryColumns(appUserId, wType, status, last, take, hasFilter, sql);
        }
    }

    /**
     * Returns the ID of the take-th newest waiting row, or Integer.MAX_VALUE when none match.
     */
    public int findBulkBoundId(String userId, int take, String filter) {

        int boundSeq = Integer.MAX_VALUE;

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ");
        sql.append("A.").append("ID");
        sql.append(",A.").append("FK_USER_ID");

        appendBulkQuery(userId, Integer.MAX_VALUE, take, true, hasFilter, sql);

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);

            Cursor cursor = readableDatabase.rawQuery( sql.toString(), selectionArgs);

            if (cursor != null && cursor.moveToLast()) {
                boundSeq = cursor.getInt(cursor.getColumnIndex("ID"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return boundSeq;
    }

    /**
     * Counts every waiting row of the account that matches the filter.
     */
    public synchronized int countBulkRows(String userId, String filter) {
        int cnt = 0 ;

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder();

        sql
                .append("SELECT COUNT(A.").append("FK_USER_ID").append(") AS CNT");

        appendBulkQuery(userId, Integer.MAX_VALUE, Integer.MAX_VALUE, true, hasFilter, sql);

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);

            Cursor cursor = readableDatabase.rawQuery( sql.toString(), selectionArgs);

            if (cursor != null && cursor.moveToFirst()) {
                cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return cnt;
    }

    /**
     * Distinct user ids of waiting rows within the bounds; code 16 in appendStatusFilter uses it.
     */
    synchronized private void appendBulkDistinctFilter(StringBuilder sql, String appUserId, int last, int take, boolean hasFilter) {
        sql.append("SELECT DISTINCT A.").append("FK_USER_ID");
        appendBulkQuery(appUserId, last, take, true, hasFilter, sql);
    }

    /**
     * The account id is inlined, so only the filter's two values, if any, are passed as arguments.
     */
    public synchronized void deleteWaitingBulk(String appUserId, int last, int take, String filter) {
        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder()
                .append("DELETE ")
                .append("FROM ")
                .append("BULK_OPERATIONS_LIST")
                .append(" WHERE ")
                .append("USER_ID").append("=").append(DatabaseUtils.sqlEscapeString(appUserId))
                .append(" AND ")
                .append("TYPE").append("='").append("waiting-to-be-followed")
                .append("' AND ")
                .append("FK_USER_ID").append(" IN (");

        appendStatusFilter(sql, appUserId, 16, last, take, hasFilter);
        sql.append(")");

        writableDatabase.execSQL( sql.toString(), buildLikeArgs(hasFilter, filter));
    }

    /**
     * Counts the distinct ids selected by code 16, i.e. those deleteWaitingBulk would remove.
     */
    public synchronized int countBulkWaitingDistinct(String appUserId, int last, int take, String filter) {
        int cnt = 0 ;

        boolean hasFilter = hasText(filter);

        StringBuilder sql = new StringBuilder()
                .append("SELECT COUNT(BB.").append("FK_USER_ID").append(")")
                .append(" AS CNT")
                .append(" FROM (");
        appendStatusFilter(sql, appUserId, 16, last, take, hasFilter);
        sql.append(") BB");

        if (readableDatabase != null) {

            String [] selectionArgs = buildLikeArgs(hasFilter, filter);

            Cursor cursor = readableDatabase.rawQuery( sql.toString(), selectionArgs);

            if (cursor != null && cursor.moveToFirst()) {
                cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return cnt;
    }

    /**
     * LIMIT 1 with no ORDER BY returns whichever row SQLite reads first; null when the list is
     * empty.
     */
    public synchronized String getFirstFollowUserId(String appUserId) {
        String userId = null ;

        StringBuilder sql = new StringBuilder()
                .append("SELECT ")
                .append("FK_USER_ID")
                .append(" FROM ")
                .append("CUR_FOLLOWS_USER_LISTS").append("_").append(appUserId)
                .append(" LIMIT 1");

        if (readableDatabase != null) {
            Cursor cursor = readableDatabase.rawQuery( sql.toString(), new String []{});

            if (cursor != null && cursor.moveToNext()) {
                userId = cursor.getString(cursor.getColumnIndex("FK_USER_ID"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return userId;
    }

    /**
     * The update writes FK_USER_ID back onto itself just to find out whether the pair exists;
     * CREATION_TIME keeps the time of the first save.
     */
    public synchronized void saveSentMessage(String userId, String messageUserId) {

        StringBuilder sql = new StringBuilder()
                .append("USER_ID").append("=").append(DatabaseUtils.sqlEscapeString(userId))
                .append(" AND ").append("FK_USER_ID").append("=").append(DatabaseUtils.sqlEscapeString(messageUserId));

        ContentValues values = new ContentValues();
        values.put("FK_USER_ID", messageUserId);

        long result = writableDatabase.update( "TBL_SEND_MESSAGE",
                values,
                sql.toString(),
                null);

        if (result <=0) {
            values.put("USER_ID",userId);
            values.put("CREATION_TIME", ApiUtils.currentTimestamp());
            writableDatabase.insert("TBL_SEND_MESSAGE", null, values);
        }
    }

    /**
     * True when at least one row exists for this account and messaged user.
     */
    public boolean hasSentMessage(String userId, String messageUserId) {
        boolean has = false;

        StringBuilder sql = new StringBuilder()
                .append("SELECT ").append("FK_USER_ID")
                .append(" FROM ").append("TBL_SEND_MESSAGE")
                .append(" WHERE ").append("USER_ID").append("=? AND ").append("FK_USER_ID").append("=?");

        Cursor cursor;

        if (readableDatabase != null) {

            cursor = readableDatabase.rawQuery( sql.toString(), new String [] {userId, messageUserId});

            if (cursor != null && cursor.moveToNext()) {
                has = true;
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return has;
    }

}
