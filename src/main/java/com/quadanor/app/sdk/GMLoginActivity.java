/*
 * Login screen for the GM platform with three ways to sign in: typed username and password,
 * one-tap quick registration with random credentials, and Facebook. Each network path shows a
 * progress dialog and runs an APIHelper call on a new thread. It then posts UI work through a
 * Handler created on the main thread. On success it stores the account through UserSqliteHelper
 * and returns the server's Ckey to the caller as RESULT_OK before finishing. The worker threads
 * write the shared fields UName, Ckey and AlertMessage, and the posted runnables read them.
 * uiHelper must receive every lifecycle callback so the Facebook LoginButton can work.
 */
package com.quadanor.app.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.quadanor.sdk.Class.APIHelper;
import com.quadanor.sdk.Class.Helper;
import com.quadanor.sdk.Class.UserSqliteHelper;

import java.util.Arrays;
import java.util.Map;

public class GMLoginActivity extends Activity {
    /**
     * Created with statusCallback in onCreate and fed each lifecycle event below; onActivityResult
     * hands it every result that is not a registration result.
     */
    private UiLifecycleHelper uiHelper;
    TextView txtMessage;
    EditText txtUserName,txtPwd;
    /**
     * Carries an error text from a worker thread to the runnable posted to the UI thread, which
     * displays it.
     */
    String AlertMessage = "";
    ProgressDialog progressDialog=null;
    String UName = "";
	String Pwd = "";
	/**
	 * Key returned by the server on success; it is the only value handed back to the caller, under
	 * the extra name Ckey.
	 */
	String Ckey="";
    private Context mContext = null;
    private String RUserName = "";
    /**
     * Passed unchanged to every APIHelper call; it is empty when the launching intent has no
     * extras.
     */
    String extra="";
    private GraphUser fbUser=null;
    /**
     * Starts false so statusCallback acts on the first opened Facebook session only once.
     */
    private Boolean isFBLogin=false;
    private LoginButton loginBtn;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gmlogin);
        mContext = this;
        txtUserName = (EditText) findViewById(R.id.txtUserName);
        txtPwd = (EditText) findViewById(R.id.txtPwd);
        txtMessage = (TextView)findViewById(R.id.txtMessage);
        
        // Prefills only a stored GM account, and only values that pass the same 6 to 16
        // word-character rule the login button enforces, so a stored name like abc12 (5
        // characters) is not filled in.
        Map<String, String> User = UserSqliteHelper.GetUserInfo(mContext);
        if(User.size()!=0){
        	if(User.get("LoginType").equals("GM")){
        		if(User.get("UName") != null && User.get("UName").matches("\\w{6,16}")){
                    txtUserName.setText(User.get("UName"));
                }
                
                if(User.get("Pwd") != null && User.get("Pwd").matches("\\w{6,16}")){
                    txtPwd.setText(User.get("Pwd"));
                }
        	}
        }
        
        // getExtras() returns null when the intent carries no extras, so the catch also covers
        // that case and falls back to an empty extra.
        try{
        	extra = getIntent().getExtras().getString("extra");
        }catch(Exception e){
        	extra="";
        	Log.e("Login","extra is null");
        }
        
        FacebookBtnInit();
    }
    
    
    
    private void FacebookBtnInit(){
    	loginBtn=(LoginButton) findViewById(R.id.fb_login_button);
        loginBtn.setReadPermissions(Arrays.asList("email", "public_profile"));
        // Fires after the Facebook SDK fetches the profile; a non-null user is kept in fbUser and
        // immediately starts the GM login with it.
        loginBtn.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
		  @Override
		  public void onUserInfoFetched(GraphUser user) {
			  if (user != null) {
			      fbUser=user;
			      FacebookLoginGMTask();
			  }
		  }
		});
    }
    
    //Facebook登入遊戲平台
    public void FacebookLoginGMTask(){
    	progressDialog= ProgressDialog.show(this, null, "正在登入GM在線平台...",true);
    	// Built here on the UI thread, so runnables posted from the worker thread touch views on
    	// the UI thread.
    	final Handler mhandler = new Handler();
		new Thread(new Runnable() {
            public void run() {
        		if(fbUser==null){
        			AlertMessage = "Facebook用戶登入失敗";
    				mhandler.post(new Runnable(){
    					public void run(){
    						txtMessage.setText(AlertMessage);
    					}
    				});
    			}else
    			{
	    			APIHelper APIhelper = new APIHelper();
	    			// The Facebook id becomes UName and is saved with an empty password and type
	    			// Facebook, so onCreate will not prefill it on a later launch.
	    			final String id = fbUser.asMap().get("id").toString();
	    			Map<String, String> result = APIhelper.FacebookLoginGM(id,fbUser.getName(), extra);
	                progressDialog.dismiss();
	    			// parseBoolean is false for null or any text other than true (case ignored),
	    			// so a missing isSuccess counts as a failure.
	    			if(Boolean.parseBoolean(result.get("isSuccess")))
	    			{
	    				UName = id;
	    				Ckey = result.get("Ckey");
	    				
	    				UserSqliteHelper.SaveUser(UName, "", Ckey,"Facebook",GMLoginActivity.this);
	    				
	    				mhandler.post(new Runnable(){
	    					public void run(){
	    						txtMessage.setText("Facebook登入成功");
	    						Intent intent = new Intent();  
	    			        	intent.putExtra("Ckey", Ckey);  
	    					    setResult(Activity.RESULT_OK, intent);
	    					    finish();
	    					}
	    				});
	    			}else
	    			{
	    				AlertMessage = result.get("Error");
	    				
	    				mhandler.post(new Runnable(){
	    					public void run(){
	    						txtMessage.setText(AlertMessage);
	    					}
	    				});
	    			}
    			}
            }
        }).start();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        uiHelper.onStop();
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data);
    	// A result carrying APIHelper.REG_ResultCode from the registration screen is passed
    	// straight back to this activity's caller with its Ckey; any other result goes to the
    	// Facebook helper, which needs it to finish its own login flow.
    	if (resultCode == APIHelper.REG_ResultCode) {
    		Bundle bundle = data.getExtras(); 
    		Intent intent = new Intent();  
    		intent.putExtra("Ckey", bundle.get("Ckey").toString());  
    	    setResult(Activity.RESULT_OK, intent);
    	    finish();
    	}else{
    		uiHelper.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        uiHelper.onSaveInstanceState(savedState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gmlogin, menu);
        return true;
    }
    
    public void btnLogin_onClickEvent(View view){
    	// Both fields must be 6 to 16 characters of letters, digits or underscore; for example
    	// player_01 passes, while abc fails on length.
    	if(!txtUserName.getText().toString().matches("\\w{6,16}")){
    		txtMessage.setText("請輸入由6﹣16個大小寫字母或數字組成的用戶名");
    	}else if(!txtPwd.getText().toString().matches("\\w{6,16}")){
            txtMessage.setText("請輸入由6﹣16個大小寫字母或數字組成的登入密碼");
    	}
    	else if(txtUserName.getText().toString().equals("gmtest789632145") && txtPwd.getText().toString().equals("789632145"))
    	{
    		Intent intent = new Intent(mContext, GMTestActivity.class);
    		mContext.startActivity(intent);
    	}
    	else
    	{
        // The request is sent only when Helper reports a network connection; otherwise a dialog
        // asks the user to connect.
        if(Helper.checkNetworkState(this))
        {
        	progressDialog= ProgressDialog.show(this, null, "正在登入中...",true);
        	final Handler mHandler = new Handler();
    		new Thread(new Runnable() {
                  public void run() {
                	  EditText txtUserName = (EditText)findViewById(R.id.txtUserName);
          			  EditText txtPwd = (EditText)findViewById(R.id.txtPwd);
          			  APIHelper APIhelper = new APIHelper();
          			  Map<String, String> result = APIhelper.GMLogin(txtUserName.getText().toString(),txtPwd.getText().toString(),extra);
          			  progressDialog.dismiss();
          			  if(Boolean.parseBoolean(result.get("isSuccess")))
          			  {
          				 // Saving the typed name and password with type GM is what lets onCreate
          				 // prefill them on the next launch.
          				 UName = txtUserName.getText().toString();
          				 Pwd  = txtPwd.getText().toString();
          				 Ckey = result.get("Ckey");
          				 
          				 UserSqliteHelper.SaveUser(UName, Pwd, Ckey,"GM",GMLoginActivity.this);
          				 
          				 
          				 mHandler.post(new Runnable(){
          					 public void run(){
          						TextView txtMessage = (TextView)findViewById(R.id.txtMessage);
                              	txtMessage.setText("登入成功");
  		        	  			Intent intent = new Intent();  
  		        	  			intent.putExtra("Ckey", Ckey);  
  		        	  			setResult(Activity.RESULT_OK, intent);
  		        	  			finish();
          					 }
          				 });
          			  }else
          			  {
          				 // The UL_ prefix is removed from the server error before display, so
          				 // UL_Foo is shown as Foo.
          				 AlertMessage = result.get("Error").replace("UL_", "");
          				 mHandler.post(new Runnable(){
          					 public void run(){
          						TextView txtMessage = (TextView)findViewById(R.id.txtMessage);
                              	txtMessage.setText(AlertMessage);
          					 }
          				 });
          			  }
                  }
              }).start();
          }else
          {
        	  new AlertDialog.Builder(this).setMessage("请鏈接網路").setPositiveButton("确定", null).show();
          }
    	}
    }
    
    /**
     * Quick login creates a new account. When a stored user already exists, the user must confirm
     * before CustomReg runs.
     */
    public void btnShortcutLogin_onClickEvent(View view){
    	if(Helper.checkNetworkState(this))
        {
    		Map<String, String> User = UserSqliteHelper.GetUserInfo(this);
    		if(User.size() != 0)
    		{
    			new AlertDialog.Builder(this).setMessage("是否覆蓋原來的帳號")
    	        .setPositiveButton("是的", new DialogInterface.OnClickListener(){
    	        	public void onClick(DialogInterface dialog, int which){
    	        		CustomReg();
    	        	}
    	        }).setNegativeButton("取消", null).show();
    		}else
    		{
    			CustomReg();
    		}
        }else
        {
      	  	new AlertDialog.Builder(this).setMessage("请鏈接網路").setPositiveButton("确定", null).show();
        }
	}
    
    /**
     * Registers a random account, an 8-character name and a 14-character password from
     * Helper.randomString, as a quick registration, then logs in with the returned Ckey.
     */
    private void CustomReg(){
    	progressDialog= ProgressDialog.show(this, null, "正在自动註冊中...",true);
    	final Handler mHandler = new Handler();
		new Thread(new Runnable() {
              public void run() {
            	  // Kept in a field so the posted runnable can show the new account name in the
            	  // success message.
            	  RUserName = Helper.randomString(8);
            	  final String RPwd = Helper.randomString(14);
      			  
      			  APIHelper APIhelper = new APIHelper();
      			  Map<String, String> result = APIhelper.GMRegister(RUserName,RPwd,APIHelper.RegType.快速注册,extra);
      			  if(Boolean.parseBoolean(result.get("isSuccess")))
      			  {
      				 progressDialog.dismiss();
      				 UName = RUserName;
      				 Ckey = result.get("Ckey");
      				 
      				 // The generated password is stored with type GM, so onCreate can refill it
      				 // later if it passes the 6 to 16 check.
      				 UserSqliteHelper.SaveUser(UName, RPwd, Ckey,"GM",GMLoginActivity.this);
      				 
      				 mHandler.post(new Runnable(){
      					 public void run(){
      						TextView txtMessage = (TextView)findViewById(R.id.txtMessage);
                          	txtMessage.setText("註冊成功："+"帳號為"+RUserName);
		        	  		Intent intent = new Intent();  
		        	  		intent.putExtra("Ckey", Ckey);  
		        	  		setResult(Activity.RESULT_OK, intent);
		        	  		finish();
      					 }
      				 });
      			  }else
      			  {
      				 progressDialog.dismiss();
      				 // The UCS_ prefix is removed from the server error before display, as with
      				 // UL_ in the typed login.
      				 AlertMessage = result.get("Error").replace("UCS_", "");
      				 mHandler.post(new Runnable(){
      					 public void run(){
      						TextView txtMessage = (TextView)findViewById(R.id.txtMessage);
                          	txtMessage.setText(AlertMessage);
      					 }
      				 });
      			  }
              }
          }).start(); 
    }

    //按下註冊
	public void btnReg_onClickEvent(View view){		
    	Intent intent = new Intent(mContext, GMRegisterActivity.class);
    	// Request code 2 is not checked in onActivityResult; only the result code REG_ResultCode
    	// decides whether the registration result is passed on.
    	startActivityForResult(intent, 2);
    }
    
    /**
     * Acts only on the first transition to an opened state: that session is closed and its token
     * cleared, and isFBLogin is set so later opened sessions are left alone.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state,
	            Exception exception) {
	        if (state.isOpened()) {
	        	if(isFBLogin==false){
		             session.closeAndClearTokenInformation();
		             isFBLogin=true;
	        	}
	        } else if (state.isClosed()) {
	        }
	    }
    };
    
    @Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // The back key is consumed, so the screen closes only through one of the successful login
	    // or registration paths.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {  
	      return true;  
	    } else {  
	      return super.onKeyDown(keyCode, event);  
	    } 
	}
}
