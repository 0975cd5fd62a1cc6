/*
 * Keeps the local list of accounts that have signed in, in a SQLite table named Users whose column
 * types live in the static Fields map. Every method opens a fresh SqliteBase through getDB, and
 * rows are matched by UserName. Save inserts or refreshes a row and stamps LoginTime. The row with
 * the latest LoginTime counts as the current login, and the getters and SaveRoleInfo rely on that
 * ordering.
 */
package com.lanredex.sdk;

import android.content.ContentValues;
import android.content.Context;

import com.lanredex.SDKApp;
import com.lanredex.SqliteBase;
import com.lanredex.comm;

import java.util.List;
import java.util.Map;

/**
 * 用户表管理(保存用户登录的各种渠道信息，帐号)
 */
public class Users {

    private Context mContext;
    private static String TableName = "Users";
    /**
     * Static schema rebuilt by each constructor; getDB passes it to SqliteBase together with the
     * table name.
     */
    private static ContentValues Fields;

    private static Users users;

    public Users(Context context) {
        mContext = context;
        Fields = new ContentValues();
        Fields.put("UserId", "INTEGER");
        Fields.put("UserSign", "TEXT");
        Fields.put("UserKey", "TEXT");
        Fields.put("UserName", "TEXT");
        Fields.put("Password", "TEXT");
        Fields.put("RegType", "INTEGER");
        Fields.put("FBId", "TEXT");
        Fields.put("FBEmail", "TEXT");
        Fields.put("FBTokenforbusiness", "TEXT");
        Fields.put("RoleId", "TEXT");
        Fields.put("RoleName", "TEXT");
        Fields.put("RoleLevel", "TEXT");
        Fields.put("AddTime", "INTEGER");
        Fields.put("LoginTime", "INTEGER");
    }

    /**
     * Always uses SDKApp.mContext; other code may still construct Users directly with its own
     * context.
     */
    public static Users init() {
        if (users == null)
            users = new Users(SDKApp.mContext);
        return users;
    }

    private SqliteBase getDB() {
        return new SqliteBase(mContext, comm.getSqliteDBName(mContext), TableName, Fields);
    }

    /**
     * 保存用户登录记录
     */
    public void Save(final ContentValues fields) {
        if (!fields.containsKey("UserName"))
            return;
        // 单引号转义，避免拼接进SQL时出错
        String where = String.format("UserName = '%s'",
                String.valueOf(fields.get("UserName")).replace("'", "''"));
        // With the quote doubling, a UserName of O'Neil gives the clause UserName = 'O''Neil'.
        // Update binds the raw name as an argument instead.
        SqliteBase sqlitebase = getDB();
        // The caller's ContentValues is changed in place. An existing row gets a new LoginTime but
        // keeps its AddTime, while a new row gets both set to the current time.
        if (sqlitebase.Exists(where)) {
            // 更新字段
            fields.put("LoginTime", System.currentTimeMillis());
            sqlitebase.Update("UserName=?", new String[]{String.valueOf(fields.get("UserName"))},
                    fields);
        } else {
            // 添加记录
            fields.put("AddTime", System.currentTimeMillis());
            fields.put("LoginTime", System.currentTimeMillis());
            sqlitebase.Insert(fields);
        }
    }

    /**
     * 保存当前登录角色信息
     *
     * @param RoleName  角色名
     * @param RoleLevel 角色级别
     */
    public void SaveRoleInfo(String RoleName, int RoleLevel) {
        // Does nothing when no row exists. Otherwise it overwrites only RoleName and RoleLevel on
        // the latest-login row, matched by that row's UserName.
        Map<String, String> user = getCurrentLogin("");
        if (user == null || user.size() <= 0)
            return;
        final ContentValues fields = new ContentValues();
        fields.put("RoleName", RoleName);
        fields.put("RoleLevel", RoleLevel);
        getDB().Update("UserName=?", new String[]{String.valueOf(user.get("UserName"))}, fields);
    }

    /**
     * 获取当前登陆用户信息
     */
    public Map<String, String> getCurrentLogin(String where) {
        // A null filter is treated as no filter. The LoginTime descending order puts the newest
        // login first.
        if (where == null)
            where = "";
        SqliteBase sqlite = getDB();

        return sqlite.getOne(sqlite.GetFieldsString(), where, "LoginTime Desc");
    }

    /**
     * 获取当前登陆用户ID
     */
    public long getLoginUserId() {
        long userId = 0;
        Map<String, String> user = getCurrentLogin("");
        if (user != null && user.size() > 0) {
            String uid = user.get("UserId");
            if (uid != null && !uid.equals("") && uid.length() != 0) {
                // An absent or empty UserId gives 0, and a non-numeric one makes Long.parseLong
                // throw NumberFormatException.
                userId = Long.parseLong(uid);
            }
        }
        return userId;
    }

    /**
     * 获取当前登陆用户名
     */
    public String getLoginUserName() {
        String UserName = "";
        Map<String, String> user = getCurrentLogin("");
        if (user != null && user.size() > 0) {
            UserName = user.get("UserName");
            if (UserName == null)
                UserName = "";
        }
        return UserName;
    }

    /**
     * 获取当前登陆用户Key
     */
    public String getLoginUserKey() {
        String UserKey = "";
        // The always-true "1=1" filter selects the same rows as the empty filter that the other
        // getters pass.
        Map<String, String> user = getCurrentLogin("1=1");
        if (user != null && user.size() > 0) {
            UserKey = user.get("UserKey");
            if (UserKey == null)
                UserKey = "";
        }
        return UserKey;
    }

    /**
     * 获取保存的登陆过用户列表
     *
     * @param regType 注册方式
     * @param limit   最大数
     */
    public List<Map<String, String>> getUserList(int regType, int limit) {
        String where = "";
        // A regType of 0 or less means no filter; 3 gives " RegType=3 ". The limit is passed to
        // getList as text.
        if (regType > 0)
            where = " RegType=" + regType + " ";
        SqliteBase sqlite = getDB();
        return sqlite.getList(sqlite.GetFieldsString(), where, "LoginTime Desc", limit + "");
    }

    /**
     * 获取用户登录key
     *
     * @param userName 用户名
     */
    String GetUserKey(String userName) {
        // 读取 用户Key
        SqliteBase sqlitebase = getDB();
        String where = String.format("UserName='%s'", String.valueOf(userName).replace("'", "''"));
        // Ordering by ID descending means that, for duplicate names, the most recently inserted
        // row's key is returned.
        Map<String, String> map = sqlitebase.getOne("UserKey", where, "ID Desc");
        return map.get("UserKey");
    }

    /**
     * 删除用户本地保存的登录信息
     */
    public boolean deleteUserLogin(String UserName) {

        SqliteBase sqliteBase = getDB();
        // Null or empty names return false without deleting anything; otherwise the result is true
        // when at least one row was removed.
        if (UserName == null || UserName == "" || UserName.length() == 0) {
            return false;
        }
        int deletedRows = sqliteBase.Delete("UserName=?", new String[]{UserName});
        return deletedRows != 0;
    }

    /**
     * 根据用户名删除密码
     */
    public void RemovePassword(String UserName) {
        SqliteBase sqlitebase = getDB();
        ContentValues values = new ContentValues();
        values.put("Password", "");
        // Blanks the stored password but keeps the row, so the account still appears in
        // getUserList.
        sqlitebase.Update("UserName=?", new String[]{UserName}, values);
    }


}
