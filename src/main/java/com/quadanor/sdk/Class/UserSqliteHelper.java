/*
 * Keeps the last login as a single row in a private SQLite database. SaveUser replaces any
 * existing row, and GetUserInfo returns the newest row only while its save time is under 30 days
 * old. Both methods get the database from Open, which creates the users table on first use, and
 * close it before returning.
 */
package com.quadanor.sdk.Class;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserSqliteHelper {
	
	private static final String DB_NAME="GMData.db";
	
	/**
	 * The caller owns the returned database and must close it.
	 */
	private static SQLiteDatabase Open(Context context){
		SQLiteDatabase db=context.openOrCreateDatabase(DB_NAME, 
				Context.MODE_PRIVATE, null);
		if(!isTableExists("users",db)){
			db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, UName VARCHAR,Pwd VARCHAR,Ckey VARCHAR,LoginType VARCHAR, logintime VARCHAR)");
		}
		return db;	
	}
	
	public static boolean isTableExists(String tableName,SQLiteDatabase db) {   
		// Any match in sqlite_master counts as existing.
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});   
		if(cursor!=null) {   
			if(cursor.getCount() > 0) {    
				cursor.close();   
				return true;   
			}    
			cursor.close();   
		}   
		return false;   
	}   
	
	public static void SaveUser(String UName,String Pwd,String Ckey,String LoginType,Context context){
		SQLiteDatabase db=Open(context);
		Cursor cursor= db.rawQuery("select id from users", null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				// An empty where clause deletes every row, so the table never holds more than one
				// user.
				db.delete("users","", null);
			}
			cursor.close();
		}
		ContentValues cv = new ContentValues();  
		cv.put("UName", UName);
		cv.put("Pwd", Pwd);
		cv.put("Ckey", Ckey);
		cv.put("LoginType", LoginType);
		// GetUserInfo parses this value as yyyy-MM-dd HH:mm:ss, so the two formats must agree.
		cv.put("logintime", Helper.DateString(Helper.getUTCTime()));
		db.insert("users", null, cv);
		db.close();	
	}

	@SuppressLint("SimpleDateFormat") 
	public static Map<String, String> GetUserInfo(Context context){
		Map<String, String> Result = new HashMap<String, String>();
		
		SQLiteDatabase db=Open(context);
		// Orders by id descending with limit "0,1" (offset 0, one row), so the loop runs at most
		// once.
		Cursor cursor= db.query("users", new String[]{"UName","Pwd","Ckey","LoginType","logintime"}, null, null, null, null, "id desc", "0,1");
		String UName=null;
		String UPwd=null;
		String UCkey=null;
		String LoginType=null;
		String dtEx=null;
		while(cursor.moveToNext())
		{
			UName=cursor.getString(0);
			UPwd=cursor.getString(1);
			UCkey=cursor.getString(2);
			LoginType=cursor.getString(3);
			dtEx=cursor.getString(4);
		}
		cursor.close();
		if(UName!=null)
		{
			try{
				SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dt=sdf.parse(dtEx);
				Date dt1=Helper.getUTCTime();
				// a saved login stays valid for 30 days
				long l1=dt.getTime()+30L*24*60*60*1000;
				long l2=dt1.getTime();
				// l3 is the time left before expiry. A login saved 29 days ago leaves about one
				// day and is returned; at 31 days l3 is negative and the map stays empty.
				long l3=l1-l2;		
				if(l3>0)
				{
					Result.put("UName", UName);
					Result.put("Pwd", UPwd);
					Result.put("Ckey", UCkey);
					Result.put("LoginType", LoginType);
				}
				
			}catch(Exception e){
				// An unparsable logintime is logged and also yields an empty map.
				Log.e("GetUserInfo",e.getMessage());
			}
		}
		
		db.close();
		return Result;
	}
	
}
