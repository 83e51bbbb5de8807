/*
 * Robolectric tests drive MyActivity's WebView by calling its WebViewClient and WebChromeClient
 * callbacks directly, then inspect shadows for loaded URLs, started intents, dialogs and log
 * lines. setUp builds a fully created activity for every test. Tests that need the network first
 * call startPortal, which points the JVM's HTTP proxy at a local PortalServer so the app's portal
 * requests land there; tearDown stops it. JPushInterface calls are checked through the lines they
 * log.
 */
package com.example.wangdaimishu;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest
{
	private static final String INDEX_URL = "http://m.loanportal.example/index.php?r=user/default/index&s=1";
	private static final String APK = "http://m.loanportal.example/app.apk";

	private ActivityController<MyActivity> controller;
	private MyActivity activity;
	private WebView webView;
	private WebViewClient client;
	private PortalServer portal;

	@Before
	public void setUp()
	{
		controller = Robolectric.buildActivity(MyActivity.class).setup();
		activity = controller.get();
		webView = (WebView) activity.findViewById(R.id.webView);
		client = shadowOf(webView).getWebViewClient();
	}

	@After
	public void tearDown()
	{
		if (portal != null) portal.stop();
	}

	private void startPortal(String version, boolean must) throws Exception
	{
		// AsyncTask background work now runs inline on the calling thread, so a portal request
		// finishes inside the call that starts it; anything posted back to the main looper still
		// needs idling.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the OS pick a free port, which getPort reads back for the proxy setting.
		portal = new PortalServer(0, version, "修复若干问题", must, APK);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(portal.getPort()));
	}

	private void finishPage(String url)
	{
		// Both cookies are set before the page is reported finished; the tests expect uid 42 to be
		// taken from them once a non-login page finishes.
		CookieManager.getInstance().setCookie(url, "uid=42");
		CookieManager.getInstance().setCookie(url, "sid=x");
		client.onPageFinished(webView, url);
	}

	private AlertDialog updateDialog()
	{
		finishPage(INDEX_URL);
		// Advances the paused main looper's clock by ten seconds, running any tasks that come due
		// in that time; getLatestAlertDialog then gives the newest AlertDialog, or null if none
		// was shown in this test.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private AlertDialog click(int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted to the main looper; the clicked dialog is returned
		// so callers can check it afterwards.
		shadowOf(getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void startLoadsIndexInWebView()
	{
		assertEquals(INDEX_URL, shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		// The long-click listener must report the event as consumed.
		assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
		// The first JPush log line must be init, carrying the app's package name.
		assertEquals("init com.example.wangdaimishu", ShadowLog.getLogsForTag("JPushInterface").get(0).msg);
	}

	@Test
	public void progressDialogShowsWhileLoading()
	{
		client.onPageStarted(webView, INDEX_URL, null);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("载入数据中，请稍后...", shadowOf(dialog).getMessage());
		assertTrue(dialog.isShowing());
		client.onPageFinished(webView, INDEX_URL);
		assertFalse(dialog.isShowing());

		// A second page start shows the dialog again; destroying the activity mid-load must
		// dismiss it.
		client.onPageStarted(webView, INDEX_URL, null);
		controller.pause().stop().destroy();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void portalLinksStayInsideOthersOpenOutside()
	{
		// A portal link is loaded in the same WebView and starts no activity.
		assertTrue(client.shouldOverrideUrlLoading(webView, INDEX_URL + "#news"));
		assertEquals(INDEX_URL + "#news", shadowOf(webView).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The portal domain appears only in the query string, yet the link must open outside
		// through an ACTION_VIEW intent, and the WebView's last URL stays unchanged.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.example.com/?loanportal.example"));
		assertEquals(INDEX_URL + "#news", shadowOf(webView).getLastLoadedUrl());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.example.com/?loanportal.example", intent.getDataString());

		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://pay"));
	}

	@Test
	public void backAsksBeforeExit()
	{
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		// The negative button closes the exit prompt and leaves the activity running; the positive
		// one below finishes it.
		AlertDialog dialog = click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("退出", shadowOf(dialog).getTitle());
		assertEquals("是否退出软件?", shadowOf(dialog).getMessage());
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loadErrorOpensErrorScreen()
	{
		// A host-lookup failure must finish the activity and start ErrorActivity, which shows the
		// error description it receives through the intent.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", INDEX_URL);
		assertTrue(activity.isFinishing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
		assertEquals("net::ERR_NAME_NOT_RESOLVED", ((TextView) error.findViewById(R.id.errorMsg)).getText().toString());
	}

	@Test
	public void alertShowsUncancellableDialog()
	{
		// A one-element array lets the anonymous receiver record the result.
		final boolean[] confirmed = new boolean[1];
		JsResult result = new JsResult(new JsResult.ResultReceiver()
		{
			@Override
			public void onJsResultComplete(JsResult result)
			{
				confirmed[0] = result.getResult();
			}
		});
		// Returning true means the app shows its own dialog; its ok button must confirm the
		// JsResult, and the dialog cannot be cancelled.
		assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, INDEX_URL, "已保存", result));
		AlertDialog dialog = click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("已保存", shadowOf(dialog).getMessage());
		assertEquals("ok", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertFalse(shadowOf(dialog).isCancelable());
		assertTrue(confirmed[0]);
	}

	@Test
	public void loggedInPageRegistersDevice() throws Exception
	{
		startPortal("1.0", false);
		// On the login page no setAlias is logged (one JPush line, init only) and the uid stays
		// "0".
		finishPage("http://m.loanportal.example/index.php?r=user/default/login");
		assertEquals(1, ShadowLog.getLogsForTag("JPushInterface").size());
		assertEquals("0", ((MyApp) activity.getApplication()).getUid());

		// Two finishes of the index page give one setAlias 42 and exactly one device registration
		// with the portal.
		finishPage(INDEX_URL);
		finishPage(INDEX_URL);
		assertEquals("setAlias 42", ShadowLog.getLogsForTag("JPushInterface").get(1).msg);
		assertEquals("42", ((MyApp) activity.getApplication()).getUid());
		assertEquals(Arrays.asList("42"), portal.uids);
	}

	@Test
	public void updateCheckOffersNewVersionOnce() throws Exception
	{
		startPortal("2.0", false);
		finishPage(INDEX_URL);
		AlertDialog dialog = updateDialog();
		assertEquals("发现新版本：2.0", shadowOf(dialog).getTitle());
		assertEquals("修复若干问题", shadowOf(dialog).getMessage());
		assertEquals("以后再说", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// By the time the update dialog shows, the portal has recorded two device registrations
		// for uid 42.
		assertEquals(Arrays.asList("42", "42"), portal.uids);
		click(DialogInterface.BUTTON_POSITIVE);
		// Accepting starts an intent whose data is the release's apk URL.
		assertEquals(APK, shadowOf(activity).getNextStartedActivity().getDataString());

		// Another page finish and ten-second idle add no device registration: the list stays at
		// two entries.
		updateDialog();
		assertEquals(2, portal.uids.size());
	}

	@Test
	public void forcedUpdateCannotBePutOff() throws Exception
	{
		startPortal("2.0", true);
		// A release marked must hides the put-off button, so the update cannot be declined.
		assertEquals(View.GONE, updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void noUpdateDialogAfterExit() throws Exception
	{
		startPortal("2.0", false);
		// An activity finished before the check runs must show no update dialog.
		activity.finish();
		assertNull(updateDialog());
	}

	@Test
	public void noUpdateDialogForCurrentVersion() throws Exception
	{
		startPortal("1.0", false);
		assertNull(updateDialog());
	}

	@Test
	public void noUpdateDialogWhenPortalIsDown() throws Exception
	{
		startPortal("2.0", false);
		// With the portal stopped the request fails, and the app must show no dialog rather than
		// crash.
		portal.stop();
		assertNull(updateDialog());
	}
}
