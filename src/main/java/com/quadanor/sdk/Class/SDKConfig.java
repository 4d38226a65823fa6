/*
 * Holds the API endpoints and game identifiers. getConfig joins the identifiers and a device
 * description into one query fragment.
 */
package com.quadanor.sdk.Class;

import android.os.Build;

public class SDKConfig  {

	//GMAPI地址
	protected static String UserAPIURL="https://mobileapi.sdkvendor.example:888/Android/userapi.ashx";
	protected static String PayAPIURL="https://mobileapi.sdkvendor.example:888/PayAPI.ashx";
	
	/**
	 * 游戏固定服务ID
	 */
	protected static String APIKey="YOUR_API_KEY";

	
	/**
	 * 游戏发行商ID
	 */
	protected static String cid="YOUR_CID";
	
	/**
	 * 游戏GID
	 */
	protected static String gid="YOUR_GID";
	
	/**
	 * 游戏版本号
	 */
	protected static String version="3";
	
	public static String getConfig(){
		// sys has no space before the release, so model X on release 10 gives sys=X Android10.
		String sys=String.format("gid=%s&cid=%s&version=%s&sys=%s",gid,cid,version,Build.MODEL+" Android"+Build.VERSION.RELEASE);
    	return sys;
    }
	
}
