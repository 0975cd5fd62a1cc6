/*
 * Wraps one SQLite table for the SDK: the constructor creates it from a field map, and each read
 * or write opens the named database, runs one statement and closes it in a finally block, so no
 * connection is kept between calls. Reads go through getList, which builds the SELECT text from
 * optional pieces; getOne builds on it, and Exists builds on the COUNT(*) query. Where text for
 * reads, Count and the one-argument Delete is placed into the SQL as given, while Update and the
 * two-argument Delete can bind arguments to ? placeholders.
 */
package com.lanredex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One table of the SDK database: an ID primary key plus the given fields (name -> SQL type),
 * created when absent. Each call opens the database and closes it again. Rows come back as maps of
 * column name to text, NULL as "".
 */
public class SqliteBase {
    /**
     * Used only to open the database by name on each call.
     */
    private final Context mContext;
    private final String DBName;
    private final String TableName;
    /**
     * Field name to SQL column type, kept so GetFieldsString lists the same columns the table was
     * created with.
     */
    private final ContentValues Fields;

    public SqliteBase(Context context, String dbName, String tableName, ContentValues fields) {
        mContext = context;
        DBName = dbName;
        TableName = tableName;
        Fields = fields;
        SQLiteDatabase db = open();
        try {
            // IF NOT EXISTS lets repeated constructions run without error, and an existing table
            // keeps its columns even when Fields differ. Example: table Users with {Name: TEXT}
            // gives CREATE TABLE IF NOT EXISTS "Users" (ID INTEGER PRIMARY KEY AUTOINCREMENT,
            // "Name" TEXT).
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + TableName + "\" (ID INTEGER PRIMARY KEY AUTOINCREMENT");
            for (String key : Fields.keySet()) {
                sql.append(", \"").append(key).append("\" ").append(Fields.getAsString(key));
            }
            db.execSQL(sql.append(")").toString());
        } finally {
            db.close();
        }
    }

    private SQLiteDatabase open() {
        return mContext.openOrCreateDatabase(DBName, Context.MODE_PRIVATE, null);
    }

    /**
     * A blank or whitespace-only piece counts as absent, so its clause is left out of the SQL.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * "ID" and every field, comma separated.
     */
    public String GetFieldsString() {
        StringBuilder sb = new StringBuilder("ID");
        for (String key : Fields.keySet()) {
            sb.append(",\"").append(key).append("\"");
        }
        return sb.toString();
    }

    public List<Map<String, String>> getList(String fields, String where, String order, String limit) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        SQLiteDatabase db = open();
        try {
            // Example: fields null, where "RegType=1", order "ID DESC", limit "1" gives SELECT *
            // FROM "Users" WHERE RegType=1 ORDER BY ID DESC LIMIT 1.
            String sql = "SELECT " + (isEmpty(fields) ? "*" : fields) + " FROM \"" + TableName + "\""
                    + (isEmpty(where) ? "" : " WHERE " + where)
                    + (isEmpty(order) ? "" : " ORDER BY " + order)
                    + (isEmpty(limit) ? "" : " LIMIT " + limit);
            Cursor cursor = db.rawQuery(sql, null);
            try {
                while (cursor.moveToNext()) {
                    Map<String, String> row = new HashMap<String, String>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String value = cursor.getString(i);
                        // SQL NULL becomes "", so callers cannot tell NULL from an empty text
                        // value.
                        row.put(cursor.getColumnName(i), value == null ? "" : value);
                    }
                    list.add(row);
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return list;
    }

    /**
     * The first row in the given order, or an empty map when there is none.
     */
    public Map<String, String> getOne(String fields, String where, String order) {
        List<Map<String, String>> list = getList(fields, where, order, "1");
        return list.isEmpty() ? new HashMap<String, String>() : list.get(0);
    }

    public long Insert(ContentValues values) {
        SQLiteDatabase db = open();
        try {
            // Returns the new row ID, or -1 when the insert fails, as SQLiteDatabase.insert does.
            return db.insert("\"" + TableName + "\"", null, values);
        } finally {
            db.close();
        }
    }

    public int Update(String where, String[] whereArgs, ContentValues values) {
        SQLiteDatabase db = open();
        try {
            // Returns the count of rows changed; whereArgs fill the ? placeholders in where.
            return db.update("\"" + TableName + "\"", values, where, whereArgs);
        } finally {
            db.close();
        }
    }

    public int Delete(String where) {
        return Delete(where, null);
    }

    public int Delete(String where, String[] whereArgs) {
        SQLiteDatabase db = open();
        try {
            return db.delete("\"" + TableName + "\"", where, whereArgs);
        } finally {
            db.close();
        }
    }

    public int Count(String where) {
        SQLiteDatabase db = open();
        try {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM \"" + TableName + "\"" + (isEmpty(where) ? "" : " WHERE " + where), null);
            try {
                // A query with no row gives 0.
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    public boolean Exists(String where) {
        return Count(where) > 0;
    }
}
