/*
 * Client for the SDK's account and payment web API. Every call builds a cmd=N query string, passes
 * it through JDEncrypt.HashEncrypt, and posts the result as the single form field Hash with
 * Helper.HTTPClient_POST. It then reads a JSON reply in which code 0 means success and data or msg
 * carries the payload. Account calls go to SDKConfig.UserAPIURL, while purchase and log calls go
 * to SDKConfig.PayAPIURL. Calls made after login read the Ckey from the user row kept by
 * UserSqliteHelper, so they send nothing until a login younger than 30 days has been saved there.
 */
package com.quadanor.sdk.Class;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Instance methods keep no state between calls: each call builds its own JDEncrypt and result map,
 * and all except LogWeb make the request on the caller's thread.
 */
public class APIHelper {

	public static int REG_ResultCode = 100;

	/**
	  * 用户登录
	  * @param UserName 登录帐号
	  * @param Pwd 登录密码
	  * @param extra 预留字段
	  */
	 public Map<String, String> GMLogin(String UserName, String Pwd, String extra) {
			// The map starts at isSuccess=false, so an early exit, a server error or an exception
			// all return a failure; callers should test isSuccess rather than look for an Error
			// key.
			Map<String, String> result = new HashMap<String, String>();
			result.put("isSuccess", "false");
		 try{
			 // The password goes out only as its upper-cased JDEncrypt.MD5 digest, and extra is
			 // Base64-encoded; username is inserted as given.
			 final String content = String.format("cmd=1&username=%s&pwd=%s&extra=%s",
		 				UserName,
		 				JDEncrypt.MD5(Pwd).toUpperCase(),
		 				JDEncrypt.Base64EnCoding(extra));
			 
			 JDEncrypt jd=new JDEncrypt();
			 final String Hash=jd.HashEncrypt(content);
			 List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			 params.add(new BasicNameValuePair("Hash", Hash));
			 String tmp=Helper.HTTPClient_POST(SDKConfig.UserAPIURL, params);
			 JSONObject json=new JSONObject(tmp);
			 int code = json.getInt("code");
			 // On code 0, data holds the Ckey that later calls send to identify the user. This
			 // method does not store it; saving it through UserSqliteHelper is left to the caller.
			 if (code == 0) {
				result.put("isSuccess", "true");
				result.put("Ckey", json.getString("data"));
			} else {
					result.put("Error", "error" + json.getString("msg"));
			}
		 }catch(Exception e){
			 Log.e("LoginGM", e.getMessage());
			 result.put("Error", "error:" + e.getMessage());
		}
		 return result;
	 }
	 
	/**
	 * 用户注册
	 * @param UserName 注册帐号
	 * @param Pwd 注册密码
	 * @param regtype 注册类型
	 * @param extra 预留字段
	 */
	 public Map<String, String> GMRegister(String UserName, String Pwd,RegType regtype, String extra) {
			Map<String, String> result = new HashMap<String, String>();
			result.put("isSuccess", "false");
		 try{
		 // Same exchange as GMLogin but with cmd=2. regtype is formatted through RegType.toString,
		 // so 快速注册 is sent as regtype=1001. Unlike GMLogin, the MD5 digest of the password is not
		 // upper-cased.
		 final String content = String.format("cmd=2&username=%s&pwd=%s&regtype=%s&extra=%s",
					UserName,JDEncrypt.MD5(Pwd),regtype, JDEncrypt.Base64EnCoding(extra));
		 
			 JDEncrypt jd=new JDEncrypt();
			 String Hash=jd.HashEncrypt(content);
			 List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			 params.add(new BasicNameValuePair("Hash", Hash));
			 String tmp= Helper.HTTPClient_POST(SDKConfig.UserAPIURL, params);
			 JSONObject json=new JSONObject(tmp);
			 int code = json.getInt("code");
			 if (code == 0) {
				result.put("isSuccess", "true");
				// A successful registration returns a Ckey in data, just as login does.
				result.put("Ckey", json.getString("data"));
			} else {
					result.put("Error", "error" + json.getString("msg"));
			}
		 }catch(Exception e){
			 Log.e("GMRegister",e.getMessage());
			 result.put("Error", "error:" + e.getMessage());
		}
		 return result; 
	 }
	/**
	 * Facebook用户登录GM网
	 * @param FBId Facebook用户ID
	 */

	 public Map<String, String> FacebookLoginGM(String FBId, String nickName,  String extra) {
			Map<String, String> result = new HashMap<String, String>();
			result.put("isSuccess", "false");
		 try{
		 // cmd=3 identifies the user only by the Facebook ID and nickname, and no password is
		 // sent; only extra is Base64-encoded.
		 final String content = String.format("cmd=3&id=%s&nickname=%s&extra=%s",
		 				FBId,
		 				nickName,
		 				JDEncrypt.Base64EnCoding(extra));
		 
			 JDEncrypt jd=new JDEncrypt();
			 String Hash=jd.HashEncrypt(content);
			 List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			 params.add(new BasicNameValuePair("Hash", Hash));
			 String tmp= Helper.HTTPClient_POST(SDKConfig.UserAPIURL, params);
			 JSONObject json=new JSONObject(tmp);
			 int code = json.getInt("code");
			 if (code == 0) {
				result.put("isSuccess", "true");
				result.put("Ckey", json.getString("data"));
			} else {
					result.put("Error", "error" + json.getString("msg"));
			}
		 }catch(Exception e){
			 // Here a failure is only logged, so the result keeps isSuccess=false with no Error
			 // entry.
			 Log.e("FacebookLoginGM",e.getMessage());
		}
		 return result; 
	 }
	 
	/**
	 * 用于获取GM网用户游戏币
	 */
	 public String GetUserGMMoney(Context context) {
		 // Returns the server's data string as the balance, and "0" when no user is stored, when
		 // the code is not 0, or when anything throws, since the catch below discards every
		 // exception.
		 String GMMoney="0";
		 try{
			 Map<String, String> User = UserSqliteHelper.GetUserInfo(context);
			 // GetUserInfo returns an empty map when no row exists or the saved login is over 30
			 // days old. In that case no request is made, here and in every method that follows
			 // the same pattern.
			 if(User.size()!=0)
			 {
				 final String Ckey=User.get("Ckey");
				 final String content = String.format("cmd=12&ckey=%s",
								Ckey);
				 JDEncrypt jd=new JDEncrypt();
				 String Hash=jd.HashEncrypt(content);
				 List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				 params.add(new BasicNameValuePair("Hash", Hash));
				 String tmp= Helper.HTTPClient_POST(SDKConfig.UserAPIURL, params);
				 JSONObject json=new JSONObject(tmp);
				 int code = json.getInt("code");
				 if (code == 0) {
					GMMoney=json.getString("data");
				}
			 }
			}catch(Exception e){
			}
		 return GMMoney;
	 }
	 
	/**
	 * 游戏内购买
	 * @param Sid 场景Id
	 * @param ItemCode 充值点
	 * @param extra 透传字段
	 */
	 public Map<String, String> GamePay(String Sid, String ItemCode, String extra,Context context) {
			Map<String, String> result = new HashMap<String, String>();
			result.put("isSuccess", "false");
		 try{
			 // With no valid stored user, nothing is sent and the result stays isSuccess=false
			 // without an Error key.
			 Map<String, String> User = UserSqliteHelper.GetUserInfo(context);
			 if(User.size()!=0)
			 {
				 final String Ckey=User.get("Ckey");
				 final String content = String.format("cmd=13&ckey=%s&sid=%s&itemcode=%s&extra=%s",
							Ckey,Sid,ItemCode,
			 				JDEncrypt.Base64EnCoding(extra));
				 JDEncrypt jd=new JDEncrypt();
				 String Hash=jd.HashEncrypt(content);
				 List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				 params.add(new BasicNameValuePair("Hash", Hash));
				 String tmp= Helper.HTTPClient_POST(SDKConfig.PayAPIURL, params);
				 JSONObject json=new JSONObject(tmp);
				 int code = json.getInt("code");
				 if (code == 0) {
					result.put("isSuccess", "true");
					// For this command data is a JSON object rather than a string; its Reward and
					// GMMoney values are formatted into the text returned under msg.
					JSONObject data=json.getJSONObject("data");
					result.put("msg",String.format("\u5132\u503c\u6210\u529f\uff0c\u7372\u5f97\u52a0\u78bc\u734e\u52f5%s,\u5171\u7372\u5f97\u904a\u6232\u5e63[%s]?",data.getString("Reward"),data.getString("GMMoney")));
				} else {
					result.put("Error", "error" + json.getString("msg"));
				}
			 }
			}catch(Exception e){
				result.put("Error", "error:" + e.getMessage());
			}
		 return result;
	 }
	 
	 
	/**
	 * Google支付第一步，获取订单
	 * @param Sid 场景Id
	 * @param ItemCode 充值点
	 * @param extra 透传字段
	 */
	 public Map<String,String> GooglePay_Step1(String Sid, String ItemCode, String extra, Context context){
		 Map<String,String> result= new HashMap<String,String>();
		 result.put("isSuccess","false");
		 try{
			 Map<String, String> User = UserSqliteHelper.GetUserInfo(context);
			 if(User.size()!=0)
			 {
				 String Ckey=User.get("Ckey");
				 // cmd=7 asks the pay endpoint to open an order for this item and scene.
				 final String content=String.format("cmd=7&ckey=%s&sid=%s&itemcode=%s&extra=%s", Ckey,Sid,ItemCode,
						 JDEncrypt.Base64EnCoding(extra));
				 JDEncrypt jd=new JDEncrypt();
				 String Hash=jd.HashEncrypt(content);
				 List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				 params.add(new BasicNameValuePair("Hash", Hash));
				 String tmp= Helper.HTTPClient_POST(SDKConfig.PayAPIURL, params);
				 JSONObject json=new JSONObject(tmp);
				 int code = json.getInt("code");
				 if (code == 0) {
					result.put("isSuccess", "true");
					// GooglePay_Step2 must send back the OrderSN returned here, together with the
					// purchase's verification data.
					result.put("OrderSN", json.getString("data"));
				} else {
					result.put("Error", "error" + json.getString("msg"));
				}
			 }
		 }catch(Exception e){
			 Log.e("GooglePay_Step1",e.getMessage());
			 result.put("Error","error:"+e.getMessage());
		 
		 }
		 return result;
	 }
	 
 	/**
 	 *  Google支付第二步，通知服务器支付结果
 	 * @param Sid 场景Id
 	 * @param ItemCode 充值点
 	 * @param extra 透传字段
 	 */
	 public Map<String,String> GooglePay_Step2(String Sid, String ItemCode,String OrderSN,String verifydata,String extra, Context context){
		 Map<String,String> result= new HashMap<String,String>();
		 result.put("isSuccess","false");
		 try{
			 Map<String, String> User = UserSqliteHelper.GetUserInfo(context);
			 if(User.size()!=0)
			 {
				 String Ckey=User.get("Ckey");
				 // cmd=8 reports the purchase. OrderSN is expected to come from GooglePay_Step1,
				 // and verifydata is sent as given while extra is Base64-encoded.
				 final String content=String.format("cmd=8&ckey=%s&sid=%s&itemcode=%s&ordersn=%s&verifydata=%s&extra=%s", Ckey,Sid,ItemCode,OrderSN,verifydata,
						 JDEncrypt.Base64EnCoding(extra));
				 JDEncrypt jd=new JDEncrypt();
				 String Hash=jd.HashEncrypt(content);
				 List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				 params.add(new BasicNameValuePair("Hash", Hash));
				 String tmp= Helper.HTTPClient_POST(SDKConfig.PayAPIURL, params);
				 JSONObject json=new JSONObject(tmp);
				 int code = json.getInt("code");
				 // Success carries no data, so only isSuccess changes.
				 if (code == 0) {
					result.put("isSuccess", "true");
				} else {
					result.put("Error", "error" + json.getString("msg"));
				}
			 } 
		 }catch(Exception e){
			 Log.e("GooglePay_Step2",e.getMessage());
			 result.put("Error","error:"+e.getMessage());
		 }
		 return result;
	 }
	 
	  public static void LogWeb(final String mType,final String msg,final Context context)
	  {
		 // Neither mType nor msg is encoded. The query string is built on the caller's thread,
		 // before the worker starts.
		 final String content=String.format("cmd=9&mType=%s&msg=%s",mType,msg);
		 // Each call starts a new thread that posts to PayAPIURL and discards the response, so
		 // nothing about the outcome reaches the caller.
		 new Thread(new Runnable()
		 {public void run() 
		 {	
			JDEncrypt jd=new JDEncrypt();
		 	String Hash=jd.HashEncrypt(content);
		 	List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		 	params.add(new BasicNameValuePair("Hash", Hash));
		 	 Helper.HTTPClient_POST(SDKConfig.PayAPIURL, params);
		 	}
		 }).start();
	 }
	
	/**
	 * MyCard支付第一步，获取授权码
	 * @param Sid 场景Id
	 * @param ItemCode 充值点
	 * @param extra 透传字段
	 */
	 public Map<String,String> MyCard_Step1(String Sid, String ItemCode, String extra,Context context){
		 Map<String,String> result= new HashMap<String,String>();
		 result.put("isSuccess","false");
		 try{
			 Map<String, String> User = UserSqliteHelper.GetUserInfo(context);
			 if(User.size()!=0)
			 {
				 String Ckey=User.get("Ckey");
				 // cmd=10. On success, data is returned as AuthCode.
				 final String content=String.format("cmd=10&ckey=%s&sid=%s&itemcode=%s&extra=%s", Ckey,Sid,ItemCode,
						 JDEncrypt.Base64EnCoding(extra));
				 JDEncrypt jd=new JDEncrypt();
				 String Hash=jd.HashEncrypt(content);
				 List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				 params.add(new BasicNameValuePair("Hash", Hash));
				 String tmp= Helper.HTTPClient_POST(SDKConfig.PayAPIURL, params);
				 JSONObject json=new JSONObject(tmp);
				 int code = json.getInt("code");
				 if (code == 0) {
					result.put("isSuccess", "true");
					result.put("AuthCode", json.getString("data"));
				} else {
					result.put("Error", "error" + json.getString("msg"));
				}
			 }
		 }catch(Exception e){
			 // Failures here are returned under Error but are not logged.
			 result.put("Error","error:"+e.getMessage());
		 }
		 return result;
	 }

	/**
	 *  MyCard支付第二步，提交验证数据并获取交易序号
	 * @param Sid 场景Id
	 * @param ItemCode 充值点
	 * @param verifydata 验证数据
	 * @param extra  透传字段
	 */
	 public Map<String,String> MyCard_Step2(String Sid, String ItemCode,String verifydata,String extra, Context context){
		 Map<String,String> result= new HashMap<String,String>();
		 result.put("isSuccess","false");
		 try{
			 Map<String, String> User = UserSqliteHelper.GetUserInfo(context);
			 if(User.size()!=0)
			 {
				 String Ckey=User.get("Ckey");
				 // cmd=11 sends verifydata as given; only extra is Base64-encoded.
				 final String content=String.format("cmd=11&ckey=%s&sid=%s&itemcode=%s&verifydata=%s&extra=%s", Ckey,Sid,ItemCode,verifydata,
						 JDEncrypt.Base64EnCoding(extra));
				 JDEncrypt jd=new JDEncrypt();
				 String Hash=jd.HashEncrypt(content);
				 List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				 params.add(new BasicNameValuePair("Hash", Hash));
				 String tmp= Helper.HTTPClient_POST(SDKConfig.PayAPIURL, params);
				 JSONObject json=new JSONObject(tmp);
				 int code = json.getInt("code");
				 if (code == 0) {
					result.put("isSuccess", "true");
					// data is an object: its FacTradeSeq is returned as GMOrderSN and its TradeSeq
					// under the same name.
					JSONObject data=json.getJSONObject("data");
					result.put("GMOrderSN", data.getString("FacTradeSeq"));
					result.put("TradeSeq", data.getString("TradeSeq"));
				} else {
					result.put("Error", "error" + json.getString("msg"));
				}
			 }
		 }catch(Exception e){
			 Log.e("GooglePay_Step2",e.getMessage());
			 result.put("Error","error:"+e.getMessage());
		 }
		 return result;
	 }

	 /**
	  * 获取CSC网址
	  */
	 public static String GetCSCUrl(Context context)
	 {
		 // The address is fixed, and context is not read.
		 return "https://www.sdkvendor.example/about/gocsc.aspx";
	 }

	/**
	 * 获取SHA1 KeyHash
	 * @param PackageName 指定包名,如需获取自身SHA1，填空即可
	 */
	public static String PrintKeyHash(Context context,String PackageName) {
		 String Result="";
	    try {
	    	// Only an empty string, not null, selects the calling app's own package.
	    	if("".equals(PackageName))
	    	{
	    		PackageName=context.getPackageName();
	    	}
	        PackageInfo info = context.getPackageManager().getPackageInfo(PackageName,PackageManager.GET_SIGNATURES);
	        // Each signing certificate is hashed with "SHA" (SHA-1) and Base64-encoded. Every hash
	        // is logged, but with several signatures only the last one is returned.
	        for (Signature signature : info.signatures) {
	        	MessageDigest md = MessageDigest.getInstance("SHA");
	        	md.update(signature.toByteArray());
	        	// Base64.DEFAULT wraps its output, so the returned hash ends with a newline.
	        	Result=Base64.encodeToString(md.digest(), Base64.DEFAULT);
	        	Log.d("KeyHash:", Result);
	        }
	       } catch (PackageManager.NameNotFoundException e) {
	    	   Log.d("KeyHash:", "wrong1");
	    	   // On failure the exception message is returned in place of a hash, in the same
	    	   // String.
	    	   Result=e.getMessage();
	       } catch (NoSuchAlgorithmException e) {
	    	   Log.d("KeyHash:", "wrong2");
	    	   Result=e.getMessage();
	       }
	       return Result;
	}
   
	/**
	 * 注册方式
	 */
	public enum RegType{
		/**
		 * Each type carries the numeric code the register call sends; toString yields that code,
		 * which is what GMRegister's %s inserts.
		 */
		账密注册(1000),
		快速注册(1001),
		手机注册(1002);
		
		private int nCode;
		
		private RegType(int _nCode){
			this.nCode=_nCode;
		}
		@Override
		public String toString(){
			return String.valueOf(nCode);
		}
	}
}
