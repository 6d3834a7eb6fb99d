/*
 * Opens the app's SQLite database through ORMLite, creates the ten entity tables on a fresh
 * install, and migrates older schemas step by step on upgrade. Callers get per-entity Dao objects
 * through lazy getters that cache each Dao in a static field, so all instances of this helper
 * share the same cached Daos. close() shuts the helper and clears those caches, so the next getter
 * call builds a new Dao through getDao. SQL errors during create and upgrade are logged and not
 * rethrown.
 */
package com.midalia.blquan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.midalia.blquan.db.model.Config;
import com.midalia.blquan.db.model.FriendList;
import com.midalia.blquan.db.model.GroupMsgHistory;
import com.midalia.blquan.db.model.GroupMsgList;
import com.midalia.blquan.db.model.GroupUserInfo;
import com.midalia.blquan.db.model.MsgHistory;
import com.midalia.blquan.db.model.MsgList;
import com.midalia.blquan.db.model.RecGroup;
import com.midalia.blquan.db.model.Recommend;
import com.midalia.blquan.db.model.UserInfo;
import com.midalia.blquan.util.AppConfig;
import com.midalia.blquan.util.LogHelper;

import java.sql.SQLException;

public class DbBase extends OrmLiteSqliteOpenHelper {
    private static final String TAG = "DbBase";
    /**
     * Static, so shared by every DbBase instance; each stays null until its getter first runs and
     * goes back to null in close().
     */
    private static Dao<Config, Integer> configDao = null;
    private static Dao<FriendList, Integer> friendListDao = null;
    private static Dao<MsgHistory, Integer> msgHistoryDao = null;
    private static Dao<MsgList, Integer> msgListDao = null;
    private static Dao<GroupMsgList, Integer> groupMsgListDao = null;
    private static Dao<GroupMsgHistory, Integer> groupMsgHistoryDao = null;
    private static Dao<GroupUserInfo, Integer> groupUserInfoDao = null;
    private static Dao<UserInfo, Integer> userInfoDao = null;
    private static Dao<Recommend, Integer> recommendDao = null;
    private static Dao<RecGroup, Integer> recGroupDao = null;

    /**
     * Uses the configured name and version; raising the version above the one stored on the device
     * makes the helper call onUpgrade instead of onCreate.
     */
    public DbBase(Context context) {
        super(context, AppConfig.DB_NAME, null, AppConfig.DB_VERSION);
    }

    public DbBase(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // Runs only for a database that does not exist yet and builds every table from the current
        // entity classes, so onUpgrade's ALTER statements never run here. A column added in a
        // migration must also exist on the entity class. If one createTable throws, the tables
        // after it in this list are not created.
        try {
            TableUtils.createTable(connectionSource, Config.class);
            TableUtils.createTable(connectionSource, FriendList.class);
            TableUtils.createTable(connectionSource, MsgHistory.class);
            TableUtils.createTable(connectionSource, MsgList.class);
            TableUtils.createTable(connectionSource, UserInfo.class);
            TableUtils.createTable(connectionSource, Recommend.class);
            TableUtils.createTable(connectionSource, RecGroup.class);
            TableUtils.createTable(connectionSource, GroupUserInfo.class);
            TableUtils.createTable(connectionSource, GroupMsgList.class);
            TableUtils.createTable(connectionSource, GroupMsgHistory.class);
        } catch (SQLException e) {
            LogHelper.d(TAG, e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource,int oldVersion, int newVersion) {
        try {
            // Blocks are cumulative and keyed only on oldVersion; newVersion is never read. From
            // version 1, all three blocks run in order; from 3, the first block is skipped and the
            // <4 and <5 blocks run.
            if (oldVersion < 2) {
                String sql = "alter table msgHistory add msgId varchar default ''";
                sqLiteDatabase.execSQL(sql);
            }
            if (oldVersion < 4) {
                // The group tables first appear at version 4. The IfNotExists variant does not
                // fail when a table is already present.
                TableUtils.createTableIfNotExists(connectionSource, GroupUserInfo.class);
                TableUtils.createTableIfNotExists(connectionSource, GroupMsgList.class);
                TableUtils.createTableIfNotExists(connectionSource, GroupMsgHistory.class);
                String sql = "alter table msgHistory add msgXml varchar default ''";
                sqLiteDatabase.execSQL(sql);
            }
            // All migrations share one try, so an exception in an earlier statement skips every
            // later one. For example, a failed msgXml ALTER means the version 5 columns are never
            // added.
            if(oldVersion < 5) {
                String sql = "alter table msgHistory add ext varchar default ''";
                sqLiteDatabase.execSQL(sql);
                sql = "alter table msgHistory add unread int default 0";
                sqLiteDatabase.execSQL(sql);

                // The defaults give existing rows '' or 0 in the new columns instead of NULL.
                sql = "alter table groupMsgHistory add ext varchar default ''";
                sqLiteDatabase.execSQL(sql);
                sql = "alter table groupMsgHistory add unread int default 0";
                sqLiteDatabase.execSQL(sql);

                sql = "alter table groupMsgList add activityId int default 0";
                sqLiteDatabase.execSQL(sql);
            }
        }
        catch (Exception ex) {
            LogHelper.e(ex);
        }
    }

    @Override
    public void close() {
        // The caches are cleared after the parent close, so a getter called later asks getDao
        // again rather than returning a Dao obtained before closing.
        super.close();
        configDao = null;
        friendListDao = null;
        msgHistoryDao = null;
        msgListDao = null;
        groupMsgListDao = null;
        groupMsgHistoryDao = null;
        groupUserInfoDao = null;
        userInfoDao = null;
        recommendDao = null;
        recGroupDao = null;
    }

    /**
     * Every getter uses the same lazy pattern. The first call builds the Dao with getDao, and
     * later calls return the cached one. If getDao throws SQLException, the field stays null and
     * the next call tries again.
     */
    public Dao<Config, Integer> getConfigDao() throws SQLException {
        if (configDao == null) {
            configDao = getDao(Config.class);
        }
        return configDao;
    }

    public Dao<FriendList, Integer> getFriendListDao() throws SQLException {
        if (friendListDao == null) {
            friendListDao = getDao(FriendList.class);
        }
        return friendListDao;
    }

    public Dao<MsgHistory, Integer> getMsgHistoryDao() throws SQLException {
        if (msgHistoryDao == null) {
            msgHistoryDao = getDao(MsgHistory.class);
        }
        return msgHistoryDao;
    }

    public Dao<MsgList, Integer> getMsgListDao() throws SQLException {
        if (msgListDao == null) {
            msgListDao = getDao(MsgList.class);
        }
        return msgListDao;
    }

    public Dao<GroupMsgList, Integer> getGroupMsgListDao() throws SQLException {
        if (groupMsgListDao == null) {
            groupMsgListDao = getDao(GroupMsgList.class);
        }
        return groupMsgListDao;
    }

    public Dao<GroupMsgHistory, Integer> getGroupMsgHistoryDao() throws SQLException {
        if (groupMsgHistoryDao == null) {
            groupMsgHistoryDao = getDao(GroupMsgHistory.class);
        }
        return groupMsgHistoryDao;
    }

    public Dao<GroupUserInfo, Integer> getGroupUserInfoDao() throws SQLException {
        if (groupUserInfoDao == null) {
            groupUserInfoDao = getDao(GroupUserInfo.class);
        }
        return groupUserInfoDao;
    }

    public Dao<UserInfo, Integer> getUserInfoDao() throws SQLException {
        if (userInfoDao == null) {
            userInfoDao = getDao(UserInfo.class);
        }
        return userInfoDao;
    }

    public Dao<Recommend, Integer> getRecommendDao() throws SQLException {
        if (recommendDao == null) {
            recommendDao = getDao(Recommend.class);
        }
        return recommendDao;
    }

    public Dao<RecGroup, Integer> getRecGroupDao() throws SQLException {
        if (recGroupDao == null) {
            recGroupDao = getDao(RecGroup.class);
        }
        return recGroupDao;
    }
}
