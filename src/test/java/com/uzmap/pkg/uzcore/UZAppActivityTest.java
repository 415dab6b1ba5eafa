/*
 * Robolectric tests that start UZAppActivity and drive its root window, web view and page client
 * through the JS bridge, the WebViewClient, touches, sensors, broadcasts, keys and the activity
 * lifecycle. Page callbacks are posted to the main looper, so each check idles the looper and then
 * reads the last script the web view evaluated; null means no callback ran. An event fired without
 * data calls its callback with an empty string, as in onTap("");.
 */
package com.uzmap.pkg.uzcore;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.uzmap.pkg.uzcore.UZWebView.WebEvent;
import com.uzmap.pkg.uzcore.uzmodule.PageParam;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.event.EventListener;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class UZAppActivityTest {

	/**
	 * URL of the widget's start page, the packed index.html.
	 */
	private static final String START = "file:///android_asset/widget/index.html";

	private ActivityController<UZAppActivity> controller;
	private UZAppActivity activity;
	private WindowView window;
	private UZWebView web;
	private LegacyController client;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(UZAppActivity.class).setup();
		activity = controller.get();
		// The root window is the first child of the content frame, because onCreate sets it as the
		// content view.
		window = (WindowView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		web = window.getWebView();
		client = (LegacyController) shadowOf(web).getWebViewClient();
	}

	private void listen(String name, String callback) {
		// The bridge posts the registration, so the looper is idled before the test fires
		// anything.
		web.getJsBridge().addEventListener(name, callback);
		shadowOf(getMainLooper()).idle();
	}

	private String page() {
		shadowOf(getMainLooper()).idle();
		return shadowOf(web).getLastEvaluatedJavascript();
	}

	private void touch(int action, float x, float y) {
		// Event times come from the uptime clock, which SystemClock.sleep advances under
		// Robolectric, so the sleeps set the gesture timing.
		web.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private void fling(float dx, float dy) {
		// Down at the origin, move to (dx, dy), up at (2dx, 2dy), 10 ms apart: fling(100, 10)
		// travels 200 px in 20 ms.
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		SystemClock.sleep(10);
		touch(MotionEvent.ACTION_MOVE, dx, dy);
		SystemClock.sleep(10);
		touch(MotionEvent.ACTION_UP, 2 * dx, 2 * dy);
	}

	private void broadcast(String action) {
		// Every broadcast carries level 50 and charging status, which battery events report as
		// level 50 and isPlugged true.
		activity.sendBroadcast(new Intent(action).putExtra("level", 50).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
	}

	private void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private boolean receives(String action) {
		// True while some receiver registered through the application matches the action.
		return shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(action));
	}

	@Test
	public void startPageLoadsWithProgressUntilFinished() throws Exception {
		// Opening the asset fails if index.html is not packed.
		activity.getAssets().open("widget/index.html").close();
		assertEquals(START, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// Starting the page is expected to show the progress dialog and record the page URL, and
		// finishing it dismisses the dialog.
		client.onPageStarted(web, START, null);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("加载中", shadowOf(progress).getTitle());
		assertEquals(START, web.getPageUrl());
		client.onPageFinished(web, START);
		assertFalse(progress.isShowing());
	}

	@Test
	public void evaluateScriptRunsOnUiThread() {
		web.evaluateScript("go();");
		// Nothing runs until the main looper is idled.
		assertNull(shadowOf(web).getLastEvaluatedJavascript());
		assertEquals("go();", page());
	}

	@Test
	public void tapFiresOnlyWithinTimeout() {
		listen("tap", "onTap");
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		// A press held past the tap timeout is not a tap.
		SystemClock.sleep(ViewConfiguration.getTapTimeout() + 1);
		touch(MotionEvent.ACTION_UP, 5, 5);
		assertNull(page());
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		touch(MotionEvent.ACTION_UP, 5, 5);
		assertEquals("onTap(\"\");", page());
	}

	@Test
	public void swipeFiresOnlyForFastDominantAxis() {
		listen("swiperight", "onRight");
		listen("swipeleft", "onLeft");
		// Equal axes have no dominant direction and 5 px is too slow, so neither call fires.
		fling(100, 100);
		fling(5, 0);
		assertNull(page());
		// 100 px across against 10 px down is a fast horizontal swipe, and its sign picks right or
		// left.
		fling(100, 10);
		assertEquals("onRight(\"\");", page());
		fling(-100, 10);
		assertEquals("onLeft(\"\");", page());
	}

	@Test
	public void shakeFiresUntilRemoved() {
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(SensorManager.class));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		listen("shake", "onShake");
		// (9,9,9) is about 1.59 g, under the 2 g threshold; (30,0,0) below is about 3.06 g.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9, 9, 9}).build());
		assertNull(page());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 0, 0}).build());
		assertEquals("onShake(\"\");", page());
		web.getJsBridge().removeEventListener("shake");
		shadowOf(getMainLooper()).idle();
		// Removing the only shake listener also stops the sensor listener.
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void batteryBroadcastsReachPage() {
		listen("batterystatus", "onStatus");
		listen("batterylow", "onLow");
		broadcast(Intent.ACTION_BATTERY_CHANGED);
		// Battery change and battery low both report the level and plug state as JSON.
		assertEquals("onStatus({\"level\":50,\"isPlugged\":true});", page());
		broadcast(Intent.ACTION_BATTERY_LOW);
		assertEquals("onLow({\"level\":50,\"isPlugged\":true});", page());
	}

	@Test
	public void scrollToBottomFiresOnceWithin200ms() {
		listen("scrolltobottom", "onBottom");
		// The first overscroll comes after a 300 ms wait and fires. The second comes right after,
		// within 200 ms, and fires nothing, so mark() stays the last script.
		SystemClock.sleep(300);
		web.onOverScrolled(0, 100, false, true);
		assertEquals("onBottom(\"\");", page());
		web.evaluateScript("mark();");
		web.onOverScrolled(0, 100, false, true);
		assertEquals("mark();", page());
	}

	@Test
	public void keysAndLifecycleReachPage() {
		listen("keyback", "onBack");
		key(KeyEvent.KEYCODE_BACK);
		// A back key the page listens for is consumed, so the activity does not finish.
		assertFalse(activity.isFinishing());
		assertEquals("onBack(\"\");", page());
		listen("keymenu", "onMenu");
		key(KeyEvent.KEYCODE_MENU);
		assertEquals("onMenu(\"\");", page());
		listen("pause", "onPause");
		controller.pause();
		assertEquals("onPause(\"\");", page());
		listen("resume", "onResume");
		controller.resume();
		assertEquals("onResume(\"\");", page());
		web.getJsBridge().removeEventListener("keyback");
		shadowOf(getMainLooper()).idle();
		// With the back listener removed, back falls to default handling and finishes the
		// activity.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void keyListenersKeptOnlyForRootWindowType() {
		// A window of type 1 is not the root: its key listeners fire nothing and never turn on
		// back-key listening.
		WindowView otherWindow = new WindowView(activity, 1, "other", new PageParam(null), new UZWidgetInfo());
		UZWebView other = otherWindow.getWebView();
		other.registerEvent(new EventListener(other, "keyback", "onBack"));
		other.registerEvent(new EventListener(other, "keymenu", "onMenu"));
		other.fireEvent(WebEvent.keyback, null, null);
		other.fireEvent(WebEvent.keymenu, null, null);
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(other).getLastEvaluatedJavascript());
		assertFalse(otherWindow.isListenKeyBack());
	}

	@Test
	public void networkChangeFiresOnlineOrOffline() {
		listen("offline", "onOffline");
		listen("online", "onOnline");
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		// No active network reports offline, and a connected Wi-Fi network reports online.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals("onOffline(\"\");", page());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals("onOnline(\"\");", page());
	}

	@Test
	public void newPageDropsOldListenersAndReceivers() {
		listen("batterystatus", "onStatus");
		assertTrue(receives(Intent.ACTION_BATTERY_CHANGED));
		// With a page in history, starting another page drops the old page's battery receiver and
		// listeners.
		shadowOf(web).pushEntryToHistory(START);
		client.onPageStarted(web, "file:///android_asset/widget/next.html", null);
		assertFalse(receives(Intent.ACTION_BATTERY_CHANGED));
		web.fireEvent(WebEvent.batterystatus, new JSONObject(), null);
		assertNull(page());
	}

	@Test
	public void loadErrorReachesPage() {
		listen("error", "onError");
		// The error code and description reach the page as code and msg.
		client.onReceivedError(web, -2, "host lookup", "http://example.invalid/");
		assertEquals("onError({\"code\":-2,\"msg\":\"host lookup\"});", page());
	}

	@Test
	public void downloadEnqueuesRequestAndHidesProgress() {
		client.onPageStarted(web, START, null);
		// Starting a download hides the progress shown at page start and enqueues a
		// DownloadManager request with the URL and MIME type.
		web.onDownloadStart("http://example.invalid/a.pdf", "UA", null, "application/pdf", 10);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
		assertEquals("http://example.invalid/a.pdf", shadowOf(request).getUri().toString());
		assertEquals("application/pdf", shadowOf(request).getMimeType());
	}

	@Test
	public void childViewsGoOnAndOffWindow() {
		View child = new View(activity);
		// Child views are placed on the window, over the web view, not inside it.
		web.addChildView(child, new FrameLayout.LayoutParams(10, 10), null);
		assertSame(window, child.getParent());
		web.removeChildView(child);
		assertNull(child.getParent());
	}

	@Test
	public void loadsUrlAndDataIgnoringEmpty() {
		// An empty URL and empty data are ignored, which leaves the start page as the last load.
		web.loadUrl2("");
		web.loadData2("");
		assertEquals(START, shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(web).getLastLoadData());
		web.loadUrl2("http://example.invalid/");
		web.loadData2("<p>hi</p>");
		assertEquals("http://example.invalid/", shadowOf(web).getLastLoadedUrl());
		assertEquals("<p>hi</p>", shadowOf(web).getLastLoadData().data);
	}

	@Test(expected = RuntimeException.class)
	public void contextOnlyConstructorThrows() {
		// A web view needs a window type and a handler; built from a context alone, it throws.
		new UZWebView(activity);
	}

	@Test
	public void callParentAnswersOnceWithWindowInfo() {
		UZModuleContext caller = new UZModuleContext(web, "onParent");
		// The parent answers once with its name and empty page parameters, and a later success on
		// the same context is dropped.
		web.callParent(caller);
		assertEquals("onParent({\"name\":\"root\",\"pageParam\":{}});", page());
		caller.success("again", false, false);
		assertEquals("onParent({\"name\":\"root\",\"pageParam\":{}});", page());
		window.showProgress(-1, "wait", null, true);
		// A child's notice hides the parent's modal progress dialog.
		web.notifyParent();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void windowAndPageInfo() {
		assertEquals("root", web.getWindowName());
		assertEquals(0, web.getPageParam().value.length());
		PageParam param = new PageParam(new JSONObject());
		web.setPageParam(param);
		assertSame(param, web.getPageParam());
		// Window-level values come from the window, while the page's own parameters can be
		// replaced.
		assertSame(window.getPageParam(), web.getWindowPageParam());
		assertSame(window.getWidgetInfo(), web.getWidgetInfo());
		// Visual sizes are the window's size in dip.
		assertEquals(UZCoreUtil.pixToDip(window.getWidth()), web.getVisualWidth());
		assertEquals(UZCoreUtil.pixToDip(window.getHeight()), web.getVisualHeight());
	}

	@Test
	public void bounceSwitchesOverScrollMode() {
		web.setBounceEnabled(false);
		assertEquals(View.OVER_SCROLL_NEVER, web.getOverScrollMode());
		web.setBounceEnabled(true);
		assertEquals(View.OVER_SCROLL_ALWAYS, web.getOverScrollMode());
	}

	@Test
	public void updatedPageIsServedInPlaceOfPacked() throws Exception {
		File updated = new File(activity.getFilesDir(), "widget/index.html");
		updated.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(updated);
		writer.write("<p>new</p>");
		writer.close();
		// An updated copy in files/widget/ is served with a MIME type guessed from its name. A
		// page without one yields null, so the packed asset loads.
		WebResourceResponse response = client.shouldInterceptRequest(web, START);
		assertEquals("text/html", response.getMimeType());
		assertEquals('<', response.getData().read());
		assertNull(client.shouldInterceptRequest(web, "file:///android_asset/widget/old.html"));
	}

	@Test
	public void destroyReleasesOnce() {
		listen("batterylow", "onLow");
		// Destroying the activity unregisters receivers, detaches the web view from its window and
		// removes the uzmap interface.
		controller.destroy();
		assertFalse(receives(Intent.ACTION_BATTERY_LOW));
		assertNull(web.getParent());
		assertNull(shadowOf(web).getJavascriptInterface("uzmap"));
		// A second destroy is expected to pass and leave the name, widget info and page URL
		// cleared.
		web.destroy();
		assertNull(web.getWindowName());
		assertNull(web.getWidgetInfo());
		assertEquals("", web.getPageUrl());
	}

	@Test
	public void unknownEventIgnoredAndSecondRegistrationReplaces() {
		listen("nosuch", "onNothing");
		// An unknown name registers the empty event, which is expected to fire nothing.
		web.fireEvent(WebEvent.empty, null, null);
		assertNull(page());
		listen("tap", "first");
		// A second listener for the same event replaces the first.
		listen("tap", "second");
		web.fireEvent(WebEvent.tap, null, null);
		assertEquals("second(\"\");", page());
	}
}
