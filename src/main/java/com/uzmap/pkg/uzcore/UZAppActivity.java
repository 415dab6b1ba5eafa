/*
 * Starting activity that builds the root window (type 0, named root, empty page parameters) and
 * loads the widget's index.html into its web view. It then relays device signals to that page as
 * WebEvents: connectivity broadcasts become online or offline, the back and menu keys become
 * keyback and keymenu, and pause and resume keep their names. Every relay goes through the root
 * window's UZWebView, so onCreate must have set rootWindow before any of them runs.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.uzmap.pkg.uzcore.UZWebView.WebEvent;
import com.uzmap.pkg.uzcore.external.sensor.ShakeDetector;
import com.uzmap.pkg.uzcore.uzmodule.PageParam;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

/**
 * The start: opens the root window on the widget's index.html.
 */
public class UZAppActivity extends Activity {

	/**
	 * Main-looper handler behind the delayed runOnUiThread overload.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private WindowView rootWindow;

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When there is no active network, the null NetworkInfo counts as offline instead of
			// failing.
			NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			boolean connected = info != null && info.isConnected();
			getWebView().setNetworkAvailable(connected);
			getWebView().fireEvent(connected ? WebEvent.online : WebEvent.offline, null, null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ShakeDetector keeps the application context from here, and it needs that context before
		// any detector starts.
		ShakeDetector.init(this);
		rootWindow = new WindowView(this, 0, "root", new PageParam(null), new UZWidgetInfo());
		setContentView(rootWindow);
		getWebView().setLoading(true);
		getWebView().loadUrl2(rootWindow.getWidgetInfo().getDomain() + "index.html");
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private UZWebView getWebView() {
		return rootWindow.getWebView();
	}

	public void runOnUiThread(Runnable action, long delay) {
		handler.postDelayed(action, delay);
	}

	public int getVisualWidth(boolean dip) {
		// For example, at density 2.0 a window 1080 px wide reports 540.
		return dip ? UZCoreUtil.pixToDip(rootWindow.getWidth()) : rootWindow.getWidth();
	}

	public int getVisualHeight(boolean dip) {
		return dip ? UZCoreUtil.pixToDip(rootWindow.getHeight()) : rootWindow.getHeight();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the page listens for it; otherwise default handling runs and
		// finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && rootWindow.isListenKeyBack()) {
			getWebView().fireEvent(WebEvent.keyback, null, null);
			return true;
		}
		// Menu fires to the page but still falls through to default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			getWebView().fireEvent(WebEvent.keymenu, null, null);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getWebView().fireEvent(WebEvent.pause, null, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWebView().fireEvent(WebEvent.resume, null, null);
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before the web view is destroyed, so no later broadcast
		// reaches a destroyed view.
		unregisterReceiver(networkReceiver);
		getWebView().destroy();
		super.onDestroy();
	}
}
