/*
 * Shows the loan site inside a WebView and links it to the device. onCreate starts JPush and loads
 * the index page. MyWebViewClient keeps in-site links inside the WebView and sends all other links
 * to outside apps. After each page finishes loading, the uid is read from the cookie and set as
 * the JPush alias; if it differs from the uid held in MyApp, it is also sent to the
 * device-register URL. The first such page also schedules a single upgrade check, guarded by a
 * flag in MyApp. The back key asks whether to quit and never steps back through the page history.
 */
package com.example.wangdaimishu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.api.JPushInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MyActivity extends Activity
{
	/**
	 * The server's "version" is compared to this with plain string equality, so any difference,
	 * higher or lower, brings up the upgrade prompt.
	 */
	private final String CURRENT_VERSION = "1.0";
	private final String INDEX_URL = "http://m.loanportal.example/index.php?r=user/default/index&s=1";
	private final String UPGRADE_URL = "http://m.loanportal.example/index.php?r=user/api/upgrade";
	private final String DEVICE_REGISTER_URL = "http://m.loanportal.example/index.php?r=user/api/device";
	
	private MyApp myApp;
	private WebView webView;
	/**
	 * One dialog is reused for every page load: onPageStarted shows it, and onPageFinished and
	 * onDestroy dismiss it.
	 */
	private ProgressDialog mDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		mDialog = new ProgressDialog(this);
		
		myApp = (MyApp)getApplication();
		
		JPushInterface.init(this); // 初始化 JPush 
		
		init();
	}
	@Override
	protected void onDestroy()
	{
		// Dismissed here so the progress dialog is not left attached to the window of a destroyed
		// activity.
		if (mDialog.isShowing()) mDialog.dismiss();
		super.onDestroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init()
	{
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setSavePassword(false);
		// Returning true consumes every long press, so the WebView's default long-press handling
		// never runs.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webView.setInitialScale(39);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.requestFocus();
		webView.loadUrl(INDEX_URL);
		webView.setWebViewClient(new MyWebViewClient());
		
		webView.setWebChromeClient(new MyWebChromeClient());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bResult = false;
		// Back always opens the exit prompt and is always consumed; it never goes back through the
		// WebView's history.
		if(keyCode==KeyEvent.KEYCODE_BACK) 
		{
			// 判断是否退出程序
			confirmExit();
			bResult = true;
		}
		else
		{
			bResult = super.onKeyDown(keyCode, event);
		}
		
		return bResult;
	}
	
	//判断是否退出程序
	public void confirmExit()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("退出");
		ad.setMessage("是否退出软件?");
		ad.setPositiveButton("是", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int i)
			{
				finish();
			}
		});
		ad.setNegativeButton("否",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int i)
			{
				
			}
		});
		ad.show();
	}
	
	class UpgradeTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Stays null if the request or the parsing fails, and onPostExecute treats null as nothing
		 * to show.
		 */
		JSONObject json = null;
		Context context;
		
		public UpgradeTask(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				String response = HttpUtils.httpGetString(UPGRADE_URL);
				json = new JSONObject(response);
				
				// This line runs only after the upgrade response has parsed as JSON, so a
				// JSONException also skips this device registration.
				String uid = myApp.getUid();
				String requestUrl = DEVICE_REGISTER_URL + "&uid=" + uid;
				HttpUtils.doHttpGet(requestUrl);
			}
			catch(RuntimeException e)
			{
				
			}
			catch(JSONException e)
			{
				
			}
			return null;
		}
		protected void onPostExecute(Void result)
		{
			// The isFinishing check keeps a dialog from being shown on an activity that is already
			// closing.
			if (json != null && !isFinishing())
			{
				try
				{
					final String version = json.getString("version");
					final String desc = json.getString("desc");
					// When must is true the update is required: there is no "later" button and the
					// dialog can't be cancelled, so only the update button closes it.
					Boolean must = json.getBoolean("must");
					if (!version.equals(CURRENT_VERSION))
					{
						AlertDialog.Builder ad = new AlertDialog.Builder(MyActivity.this);
						ad.setTitle("发现新版本：" + version);
						ad.setMessage(desc);
						ad.setPositiveButton("立即更新", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int i)
							{
								try
								{
									// The apk URL is read only when the button is pressed; if the
									// key is missing, the stack trace is printed and nothing
									// opens.
									Uri uri = Uri.parse(json.getString("apk"));
									Intent intent = new Intent(Intent.ACTION_VIEW,uri);
									startActivity(intent);
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}									
							}
						});
						if( !must )
						{
							ad.setNegativeButton("以后再说",new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int i)
								{
									
								}
							});
						}
						ad.setCancelable(!must);
						ad.show();
					}
				}
				catch (JSONException e)
				{
				}
			}
		}
	}
	
	class RegisterDeviceTask extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... uid)
		{
			// Only the first argument is used; registerDevice always passes exactly one uid.
			String registerUrl = DEVICE_REGISTER_URL + "&uid=" + uid[0];
			HttpUtils.doHttpGet(registerUrl);
			return null;
		}
	}
	
	class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A dot is added in front so a bare "loanportal.example" host also passes the suffix
			// test. For example, m.loanportal.example becomes .m.loanportal.example and stays in
			// the WebView, as do 192.168.x.x addresses. Any other host goes to an outside viewer.
			String host = "." + Uri.parse(url).getHost();
			if(host.endsWith(".loanportal.example")||host.startsWith(".192.168."))
			{
				view.loadUrl(url);
			}
			else 
			{
				Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try
				{
					// If no app can handle the URL, the exception is ignored and the tap does
					// nothing.
					startActivity(in);
				}
				catch (ActivityNotFoundException e)
				{
				}
			}
			// Always true, so the WebView never loads the URL by itself; in-site URLs were already
			// loaded above.
			return true;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			mDialog.setMessage("载入数据中，请稍后...");
			mDialog.show();
		}
		@Override
	    public void onPageFinished(WebView view, String url)
		{
			if (mDialog.isShowing())
			{
				mDialog.dismiss();			
			}
			
			// Login and register pages return before the cookie is read, so no uid is taken from
			// them.
			if(url.contains("default/login") || url.contains("default/register"))
			{
				return;
			}
			
			CookieManager cookieManager = CookieManager.getInstance();
			String CookieStr = cookieManager.getCookie(url);
			Log.e("webview", url);

			String uid = null;
			
			try
			{
				// Takes the digits between "uid=" and a semicolon; for example "a=1; uid=42; b=2"
				// gives 42.
				Pattern pattern = Pattern.compile("uid=(\\d+);");
				Matcher matcher = pattern.matcher(CookieStr);
				if (matcher.find()) 
				{
					uid = matcher.group(1);
					// The alias is set again on every matched page, even when the uid hasn't
					// changed.
					JPushInterface.setAlias(getApplicationContext(), uid, null); // 设置 Alias
					
					// MyApp's uid starts as "0", so within one process each new uid is registered
					// only once.
					if(!uid.equals(myApp.getUid()))
					{
						myApp.setUid(uid);
						registerDevice(uid);
					}
					
					if(!myApp.getIsCheckUpdate())
					{
						// 10 秒之后检查更新
						myApp.setIsCheckUpdate(true);
						new Handler().postDelayed(new Runnable()
						{
							@Override  
				            public void run() 
							{
								UpgradeTask upgradeTask = new UpgradeTask(MyActivity.this);
								upgradeTask.execute();						 
							}								  
						},10000);
					}
				}
			}
			catch(Exception e)
			{
			}
	    }
		private void registerDevice(String uid)
		{
			RegisterDeviceTask task = new RegisterDeviceTask();
			task.execute(uid);
		}
		@Override
	    public void onReceivedError(WebView view, int errorCode,
	            String description, String failingUrl)
		{
	        // Any load error replaces this activity with ErrorActivity, which shows the WebView's
	        // description. finish() closes this activity, so it is not left behind the error
	        // screen.
	        Intent intent = new Intent (MyActivity.this, ErrorActivity.class);
	        Bundle bundle = new Bundle();
	        bundle.putString("errorMsg", description);
	        intent.putExtras(bundle);
	        startActivity(intent);
	        finish();
	    }
	}
	
	class MyWebChromeClient extends WebChromeClient
	{
		@Override
	    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
	        // A native dialog is used instead of the default JS alert. It can't be cancelled, so
	        // result.confirm() runs only through the button, and that releases the page's alert()
	        // call.
	        new AlertDialog.Builder(MyActivity.this).setMessage(message).setPositiveButton("ok",
	                new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which)
	            {
	                result.confirm();
	            }
	        }).setCancelable(false).create().show();

	        // Returning true tells the WebView that this alert has been handled here.
	        return true;
	    }
	}
}
