/*
 * Static helpers for the SDK's server calls. They cover a form-encoded UTF-8 POST that returns the
 * response body, or an empty string on any exception, a check for a connected active network,
 * random alphanumeric strings, and a UTC timestamp with its text form. The methods share no state
 * beyond the fixed alphabet. getUTCTime's shifted Date shows UTC wall time only when it is
 * formatted in the default zone, as DateString does.
 */
package com.quadanor.sdk.Class;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class Helper {

	/**
	 * 62 characters, each drawn with equal chance by nextInt(62).
	 */
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/**
	 * 以POST提交表單(UTF-8)，返回回應內容；出錯時返回空字串
	 */
	public static String HTTPClient_POST(String url, List<BasicNameValuePair> params) {
		try {
			StringBuilder form = new StringBuilder();
			for (BasicNameValuePair param : params) {
				// '&' goes only between pairs, so two params give "a=1&b=2" and no params give an
				// empty body.
				if (form.length() > 0) {
					form.append('&');
				}
				// URLEncoder turns a space into '+', as form encoding expects, so "a b" is sent as
				// "a+b".
				form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Asking for output makes HttpURLConnection send a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			// getInputStream throws for 4xx and 5xx statuses, so those answers also come back as
			// the empty string.
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			Log.e("HTTPClient_POST", String.valueOf(e));
			return "";
		}
	}

	/**
	 * 是否已連接網路
	 */
	public static boolean checkNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no active network.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 由大小寫字母和數字組成的隨機字串
	 */
	public static String randomString(int length) {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * 當前的UTC時間
	 */
	public static Date getUTCTime() {
		Calendar cal = Calendar.getInstance();
		// Subtracts the zone and DST offsets so the local rendering shows UTC. At 20:00 in a UTC+8
		// zone the Date formats as 12:00, though its epoch value is no longer the current instant.
		cal.add(Calendar.MILLISECOND, -(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));
		return cal.getTime();
	}

	public static String DateString(Date date) {
		// Formats in the default zone on a 24-hour clock, which together with getUTCTime yields
		// UTC wall time. A new formatter per call keeps this usable from several threads at once.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
