/*
 * Keeps purchase orders in a local SQLite table and tracks each one from creation to confirmation.
 * startListener inserts a row with Status 0, PurchaseSuccess stores the channel's verification
 * data and sets Status 1, USE sets the USE flag and Remove deletes the row. clear drops rows still
 * at Status 0, while checkAbnormalOrder and AbnormalOrder count and fetch rows at Status 1. Every
 * operation builds a fresh SqliteBase from the column map filled in the constructor.
 */
package com.lanredex.tools;

import android.content.ContentValues;
import android.content.Context;

import com.lanredex.SDKApp;
import com.lanredex.SqliteBase;
import com.lanredex.comm;

import java.util.Map;

public class Comm_Order {
	
	private static Comm_Order _this = null;
	/**
	 * Creates the shared instance on the first call with SDKApp.mContext as it is then, and
	 * returns that same instance on later calls.
	 */
	public static Comm_Order init(){
		if (_this == null) {
			_this = new Comm_Order(SDKApp.mContext);
		}
		return _this;
	}

	private static String TableName = "OrderData";
	/**
	 * Maps each column name to its SQLite type name and is handed to SqliteBase as the table
	 * layout; it is static, so each construction rebuilds it for all instances.
	 */
	private static ContentValues Fields;
	private Context mContext;

	public Comm_Order(Context context) {
		mContext=context;
		Fields = new ContentValues();
		Fields.put("UserId", "TEXT");
		Fields.put("Status", "INTEGER");
		Fields.put("USE", "INTEGER");
		Fields.put("ItemCode", "TEXT");
		Fields.put("OrderSN", "TEXT");
		Fields.put("GameOrderSN", "TEXT");
		Fields.put("ChannelOrderSN", "TEXT");
		Fields.put("VerifyJSON", "TEXT");
		Fields.put("PurchaseToken", "TEXT");
		Fields.put("ChannelOrderSN", "TEXT");
		Fields.put("ServerId", "TEXT");
		Fields.put("RoleId", "TEXT");
		Fields.put("RoleName", "TEXT");
		Fields.put("RoleLevel", "TEXT");
		Fields.put("handleCount", "INTEGER");
		Fields.put("AddTime", "INTEGER");
	}
	public SqliteBase getDB(){
		return new SqliteBase(mContext, comm.getSqliteDBName(mContext), TableName, Fields);
	}
	
	public void clear(){
		getDB().Delete("Status=0");
	}
	public int checkAbnormalOrder(){
		return getDB().Count("Status=1");
	}
	public Map<String, String> AbnormalOrder(int ID) {
		SqliteBase DB = getDB();
		// The ID bound lets a caller step through Status 1 rows by passing a row id to start from.
		return DB.getOne(DB.GetFieldsString(), "Status=1 And ID>="+ID, "ID");
	}
	
	/**
	 * Channel fields start as empty strings because PurchaseSuccess fills them later; Status, USE
	 * and handleCount all start at 0, and the method returns DB.Insert's result.
	 */
	public long startListener(String userId, String ItemCode,String OrderSN, String GameOrderSN, String ServerId,String RoleId,String RoleName, int RoleLevel  ){
		long result = 0;
		SqliteBase DB = getDB();
		ContentValues cv = new ContentValues();
		cv.put("UserId", userId);
		cv.put("Status", 0);
		cv.put("USE", 0);
		cv.put("ItemCode", ItemCode);
		cv.put("OrderSN", OrderSN);
		cv.put("GameOrderSN", GameOrderSN);
		cv.put("ChannelOrderSN", "");
		cv.put("VerifyJSON", "");
		cv.put("PurchaseToken", "");
		cv.put("ServerId", ServerId);
		cv.put("RoleId", RoleId);
		cv.put("RoleName", RoleName);
		cv.put("RoleLevel", RoleLevel);
		cv.put("handleCount", 0);
		cv.put("AddTime", comm.getUTCTimeStamp());
		result = DB.Insert(cv);
		return result;
	}
	public long PurchaseSuccess(String OrderSN, String ChannelOrderSN,String VerifyJSON,String PurchaseToken ){
		long result = 0;
		SqliteBase DB = getDB();
		ContentValues cv = new ContentValues();
		cv.put("ChannelOrderSN", ChannelOrderSN);
		cv.put("VerifyJSON", VerifyJSON);
		cv.put("PurchaseToken", PurchaseToken);
		cv.put("Status", 1);
		// Matches on OrderSN through a bound argument, so every row with that order number is
		// updated.
		result = DB.Update("OrderSN=?", new String[] { OrderSN }, cv);
		return result;
	}
	
	public int Remove(String OrderSN){
		SqliteBase DB = getDB();
		return DB.Delete("OrderSN=?", new String[] { OrderSN });
	}
	
	public long USE(String OrderSN){
		long result = 0;
		SqliteBase DB = getDB();
		ContentValues cv = new ContentValues();
		cv.put("USE", 1);
		result = DB.Update("OrderSN=?", new String[] { OrderSN }, cv);
		return result;
	}
	
	public void AddhandleCount(String OrderSN){
		// getOne takes a raw where clause, so single quotes in OrderSN are doubled; if no row
		// matches nothing is written, otherwise a stored "2" becomes 3.
		Map<String, String> map_data = getDB().getOne("handleCount", "OrderSN='"+String.valueOf(OrderSN).replace("'", "''")+"'", "ID");
		if (map_data!=null&&map_data.size()!=0) {
			AddhandleCount(OrderSN, Integer.valueOf(map_data.get("handleCount"))+1);
		}
	}
	/**
	 * Overwrites the count with the given value rather than adding to it.
	 */
	public void AddhandleCount(String OrderSN, int handleCount){
		SqliteBase DB = getDB();
		ContentValues cv = new ContentValues();
		cv.put("handleCount", handleCount);
		DB.Update("OrderSN=?", new String[] { OrderSN }, cv);
	}
	
	public String getPurchaseToken(String OrderSN){
		// Returns an empty string when no row has this OrderSN.
		Map<String, String> map_data = getDB().getOne("PurchaseToken", "OrderSN='"+String.valueOf(OrderSN).replace("'", "''")+"'", "ID");
		if (map_data!=null&&map_data.size()!=0) {
			return map_data.get("PurchaseToken").toString();
		}
		return "";
	}
}
