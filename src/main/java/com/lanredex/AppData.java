/*
 * Stores app values as text in a second key-value SQLite table, AppData, with the same GMKey and
 * GMValue columns and the same database name as AppConfig, but with no caching and no server sync.
 * set writes the toString form of any object, updating an existing row or inserting a new one; get
 * returns the newest row's value, or "" when that value is null.
 */
package com.lanredex;

import android.content.ContentValues;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppData {
    private static AppData appdata;
    private static String TableName = "AppData";
    /**
     * Creates the shared instance from SDKApp.mContext on the first call only.
     */
    public static AppData init(){
        if(appdata==null){
            appdata = new AppData(SDKApp.mContext);
        }
        return appdata;
    }

    //初始化
    public AppData(Context _mContext){
        mContext = _mContext;
        Fields = new ContentValues();
        Fields.put("GMKey", "TEXT");
        Fields.put("GMValue", "TEXT");
    }

    private static ContentValues Fields; //表字段定义
    private Context mContext;  //上下文

    public SqliteBase getDB(){
        return new SqliteBase(mContext, comm.getSqliteDBName(mContext), TableName, Fields);
    }

    /**
     * Values are stored as o.toString(), so an Integer 5 comes back from get as "5"; true means
     * the Update or Insert result was above zero.
     */
    public boolean set(String key, Object o){
        SqliteBase db = getDB();
        boolean isExistKey = ExistsKey(key);
        long pk = 0;
        if(isExistKey){
            ContentValues rfields = new ContentValues();
            rfields.put("GMValue", o.toString());
            pk = db.Update("GMKey=?", new String[]{String.valueOf(key)}, rfields);
        }else{
            ContentValues rfields = new ContentValues();
            rfields.put("GMKey", key);
            rfields.put("GMValue", o.toString());
            pk = db.Insert(rfields);
        }
        if(pk <= 0){
            return false;
        }
        return true;
    }

    //根据键取值
    public String get(String key){
        SqliteBase db = getDB();
        // 单引号转义，防止键值破坏SQL条件
        Map<String, String> map = db.getOne("GMValue", String.format("GMKey='%s'", String.valueOf(key).replace("'", "''")), "ID Desc");
        String result = map.get("GMValue");
        return result==null?"":result;
    }

    private boolean ExistsKey(String key){
        SqliteBase db = getDB();
        if(db.Exists(String.format("GMKey='%s'", String.valueOf(key).replace("'", "''")))){
            return true;
        }
        return false;
    }

    /**
     * Every stored GMKey with its GMValue.
     */
    public Map<String, String> getAll(){
        SqliteBase db = getDB();
        Map<String, String> map = new HashMap<String, String>();//新建Map对象
        List<Map<String, String>> list = db.getList(db.GetFieldsString(), null, null, null);
        for(int i = 0; i < list.size(); i++){
            map.put(list.get(i).get("GMKey"), list.get(i).get("GMValue"));
        }
        return map;
    }
}
