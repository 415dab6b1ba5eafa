/*
 * Hosts a page inside an app window and turns its touches, over-scrolls, battery broadcasts and
 * shakes into WebEvent notifications. Page progress, lifecycle callbacks, downloads and child
 * views are passed on to the WindowHandler. registerEvent stores one listener per event and
 * switches on the matching source: the tap or fling flag, a battery receiver or the shake
 * detector. fireEvent then looks up that listener and calls its success method. The constructor
 * does not call initWebView, which builds the page helper, download handler, controller and
 * bridge, so it must run before any method that uses them. destroy releases the sources and
 * references, and many methods check destroyed before touching them.
 */
package com.uzmap.pkg.uzcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.DownloadListener;

import com.uzmap.pkg.uzcore.external.SdkVersion;
import com.uzmap.pkg.uzcore.external.sensor.ShakeDetector;
import com.uzmap.pkg.uzcore.external.sensor.ShakeListener;
import com.uzmap.pkg.uzcore.external.layout.WebViewBase;
import com.uzmap.pkg.uzcore.uzmodule.JsBridge;
import com.uzmap.pkg.uzcore.uzmodule.PageParam;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.event.EventListener;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.util.WeakHashMap;

import org.json.JSONObject;

public class UZWebView extends WebViewBase implements DownloadListener {

	/**
	 * Each constant keys at most one listener in the listeners map, so there is one subscriber per
	 * event kind.
	 */
	public enum WebEvent {
		empty, pause, resume, online, offline, batterylow, batterystatus, scrolltobottom, viewappear, keyback, keymenu, viewdisappear, tap, shake, error, swipeleft, swiperight, swipeup, swipedown, noticeclicked
	}

	/**唯一标识符*/
   	private int instanceId;
   	/**窗口类型*/
   	private int windowType;
	/**
	 * Receives progress, lifecycle and child-view calls; it is set to null in destroy, so callers
	 * guard on destroyed first.
	 */
	private WindowHandler windowHandler;

	private PageHelper pageHelper;

	private ShakeDetector shakeDetector;
	private BatteryReceiver batteryReceiver;
	private BatteryLowReceiver batteryLowReceiver;

	/**
	 * Starts at construction time, so a scroll-to-bottom within 200 ms of creation is dropped by
	 * onScrolledToBottom.
	 */
	private long lastScrollTime = SystemClock.uptimeMillis();
	/**
	 * Set on ACTION_DOWN and compared against the ACTION_UP time to decide whether a tap happened.
	 */
	private long touchDownTime;
	/**
	 * Obtained lazily on the first touch and recycled once a fling has been measured, so each
	 * gesture after a fling gets a fresh tracker.
	 */
	private VelocityTracker velocityTracker;

	/**
	 * Shared by all instances and post-incremented, so the first view gets id -1, the second 0,
	 * and so on.
	 */
	static int instanceCounter = -1;
	/**
	 * Read once when the class loads; converts pixel velocities and content height between pixels
	 * and density-independent units.
	 */
	static float density = DeviceInfo.getInstance().density;

	private JsBridge jsBridge;
	private PageParam pageParam;

	/**
	 * A later registration for the same event replaces the earlier listener.
	 */
	private WeakHashMap<WebEvent, EventListener> listeners;

	/**
	 * Set when any swipe event is registered; handleTouchUp only measures velocity while it is
	 * true.
	 */
	private boolean flingPending;

	/**
	 * Set while a tap listener is registered; without it, touch-ups never produce tap events.
	 */
	private boolean tapPending;
	private LegacyController pageController;

	private DownloadHandler downloadHandler;

	private String pageUrl;

	private UZAppActivity activity;

	private boolean loading;

	public UZWebView(Context context) {
		super(context);
		// Always throws, so every instance must come through the three-argument constructor.
		throw new RuntimeException("can not access!");
	}

	public UZWebView(int inType, Context context, WindowHandler inWin) {
		super(context);
		
		this.windowHandler = inWin;
		this.windowType = inType;

		// The context must be a UZAppActivity, otherwise this cast throws ClassCastException.
		this.activity = (UZAppActivity) context;

		this.listeners = new WeakHashMap<WebEvent, EventListener>(15);
		
		setDownloadListener(this);

		this.instanceId = instanceCounter++;
	}

	protected void initWebView() {
		setLayoutAnimation(null);
		setAnimation(null);

		// Starts the page with navigator.onLine reporting offline until the network state is set
		// elsewhere.
		setNetworkAvailable(false);
		
		this.pageHelper = new PageHelper(this);
		this.pageHelper.init();
		
		this.downloadHandler = new DownloadHandler();
		this.downloadHandler.attachActivity(activity);
		setDownloadHandler(this.downloadHandler);

		// Below API 11 the legacy controller is used
		if (SdkVersion.SDK_INT < 11) {
			pageController = new LegacyController();
		} else {
			pageController = new ModernController();
		}

		// The res flag and domain go to both the controller and the bridge so both resolve
		// resources the same way.
		UZWidgetInfo widgetInfo = getWidgetInfo();
		pageController.attachActivity(activity);
		boolean isRes = widgetInfo.res;
		String domain = widgetInfo.getDomain();
		pageController.setResource(isRes, domain);
		pageController.setSmartUpdate(widgetInfo.smartUpdate);
		this.setPageController(pageController);

		this.jsBridge = new JsBridge();
		jsBridge.attach(this, isRes, domain);
		
		// setWebContentsDebuggingEnabled exists only from API 19, hence the guard.
		if (SdkVersion.SDK_INT >= 19) {
			setWebContentsDebuggingEnabled(false);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (destroyed) {
			return false;
		}

		// The superclass handles the event first so the page still scrolls; the tracker then
		// records every event, including the down.
		final boolean handled = super.onTouchEvent(ev);
		if (velocityTracker == null) {
			this.velocityTracker = VelocityTracker.obtain();
		}
		this.velocityTracker.addMovement(ev);
		final int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchDownTime = SystemClock.uptimeMillis();
			requestFocusIfNeeded();
			break;

		case MotionEvent.ACTION_CANCEL:
			// CANCEL and UP report the event as consumed whatever the superclass returned.
			return true;

		case MotionEvent.ACTION_UP:
			handleTouchUp();
			return true;
		}
		return handled;
	}

	private void requestFocusIfNeeded() {
		if (!isFocused()) {
			requestFocus();
		}
	}

	private void handleTouchUp() {
		// A tap fires only if the finger lifts within the tap timeout; with a 100 ms timeout, a
		// down at 5000 and up at 5080 gives 80 ms elapsed and fires tap.
		if (isTapPending()) {
			final int timeout = ViewConfiguration.getTapTimeout();
			final long currentTime = SystemClock.uptimeMillis();
			final long timeElapsed = currentTime - touchDownTime;
			if (timeElapsed <= timeout) {
				fireEvent(WebEvent.tap, null, null);
			}
		}
		if (isFlinging()) {
			computeFling();
		}
	}

	/**
	 * Converts the tracked velocity to density-independent units and dispatches swipe events.
	 */
	private boolean computeFling() {
		// Units of 1000 give pixels per second; dividing by density gives dp per second, so 3000
		// px/s at density 2 becomes 1500.
		velocityTracker.computeCurrentVelocity(1000);
		final float velocityX = velocityTracker.getXVelocity();
		final float velocityY = velocityTracker.getYVelocity();
		final float xSpeed = velocityX / density;
		final float ySpeed = velocityY / density;

		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}

		// The result is always false, because dispatchFling never returns anything else.
		return dispatchFling((int) xSpeed, (int) ySpeed);
	}

	/**
	 * A swipe needs more than 1000 dp/s along one axis and that axis must be strictly faster;
	 * x=1500, y=-400 fires swiperight, x=800, y=1200 fires swipedown, and equal speeds fire
	 * nothing.
	 */
	private boolean dispatchFling(int xSpeed, int ySpeed) {
		int absYSpeed, absXSpeed;
		absYSpeed = ySpeed < 0 ? -ySpeed : ySpeed;
		absXSpeed = xSpeed < 0 ? -xSpeed : xSpeed;
		int threshold = 1000;
		if (xSpeed > threshold && absXSpeed > absYSpeed) {
			onSwipeRight();
		} else if (xSpeed < -threshold && absXSpeed > absYSpeed) {
			onSwipeLeft();
		}
		if (ySpeed > threshold && absYSpeed > absXSpeed) {
			onSwipeDown();
		} else if (ySpeed < -threshold && absYSpeed > absXSpeed) {
			onSwipeUp();
		}
		return false;
	}

	/**
	 * Runs the script on the UI thread.
	 * @param script
	 */
	public void evaluateScript(final String script) {
		// After destroy the activity is null, so scripts are silently dropped.
		if (activity != null) {
			Runnable evaluate = new Runnable(){
				@Override
				public void run() {
					// From API 19 evaluateJavascript is used; older versions run the script as a
					// javascript: URL instead.
					if (SdkVersion.SDK_INT >= 19) {
						evaluateJavascript(script, null);
					} else {
						loadUrl("javascript:" + script);
					}
				}
			};
			activity.runOnUiThread(evaluate, 0);
		}
	}

	public boolean isWindowType(int inType) {
		return inType == windowType;
	}

	public void setBounceEnabled(boolean animated) {
		this.pageHelper.setBounceEnabled(animated);
	}

	protected void onPageStarted(UZWebView webview, String url) {
		if (destroyed) {
			return;
		}
		// The progress indicator appears only when the loading flag was set beforehand.
		if (webview.isLoading()) {
			windowHandler.showProgress(-1, "加载中",
					null, false);
		}
		
		// The bridge is reset only once the history holds at least one entry.
		if (webview.copyBackForwardList().getSize() > 0) {
			this.jsBridge.reset();
		}
		
		// Every page start drops all listeners so the new page must register again; clearing the
		// map does not stop receivers or the shake detector, which stay until unregisterEvent or
		// destroy.
		this.listeners.clear();
		// Only window type 0 forwards page starts, while onPageFinished forwards for every type.
		if (isWindowType(0)) {
			windowHandler.onPageStarted(webview, url);
		}
	}

	protected void onPageFinished(UZWebView webview, String url) {
		if (destroyed) {
			return;
		}
		windowHandler.onPageFinished(webview, url);
	}

	public int getInstanceId() {
		return instanceId;
	}

	public JsBridge getJsBridge() {
		return jsBridge;
	}

	public int getVisualWidth() {
		return activity.getVisualWidth(true);
	}

	public int getVisualHeight() {
		return activity.getVisualHeight(true);
	}

	public boolean isFlinging() {
		return flingPending;
	}

	public void setFlinging(boolean flag) {
		this.flingPending = flag;
	}

	public boolean isTapPending() {
		return tapPending;
	}

	public void setTapPending(boolean flag) {
		this.tapPending = flag;
	}

	public void setLoading(boolean flag) {
		this.loading = flag;
	}

	public boolean isLoading() {
		return loading;
	}

	public int getWidthDip() {
	    return UZCoreUtil.pixToDip(getWidth());
	}

	public int getHeightDip() {
	    return UZCoreUtil.pixToDip(getHeight());
	}

	/**
	 * Registers a listener for an event raised by this web view.
	 * @param listener
	 */
	public void registerEvent(EventListener listener) {
		// Invalid listeners are ignored entirely; keyback and keymenu on a window that is not type
		// 0 return before being stored.
		if (!listener.isValid()) {
			return;
		}
		switch (listener.event) {
		case batterylow:
			registerBatteryLowReceiver();
			break;
		case batterystatus:
			registerBatteryReceiver();
			break;
		case keyback:
			if (!isWindowType(0)) {
				return;
			}
			windowHandler.setListenKeyBack(true);
			break;
		case keymenu:
			if (!isWindowType(0)) {
				return;
			}
			break;
		case tap:
			setTapPending(true);
			break;
		case shake:
			startShake();
			break;
		case swipeleft:
		case swiperight:
		case swipeup:
		case swipedown:
			setFlinging(true);
			break;
		default:
			break;
		}
		// Stored only after its source has been switched on.
		this.listeners.put(listener.event, listener);
	}

	public void unregisterEvent(WebEvent event) {
		if (event == null) {
			return;
		}
		// Nothing happens unless a listener is stored, so the sources are only switched off for
		// events that were registered.
		final EventListener listener = this.listeners.get(event);
		if (listener != null) {
			this.listeners.remove(event);
			switch (event) {
			case batterylow:
				unregisterBatteryLowReceiver();
				break;
			case batterystatus:
				unregisterBatteryReceiver();
				break;
			case keyback:
				if (isWindowType(0)) {
					windowHandler.setListenKeyBack(false);
				}
				break;
			case tap:
				setTapPending(false);
				break;
			case shake:
				stopShake();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Notifies the listener registered for the event, if any.
	 * @param event
	 * @param jsonValue
	 * @param url
	 */
	protected void fireEvent(WebEvent event, JSONObject jsonValue, String url) {
		final EventListener listener = this.listeners.get(event);
		if (listener != null) {
			if (jsonValue != null) {
				listener.success(jsonValue, false);
			} else {
				listener.success(url, false, false);
			}
		}
	}

	private void startShake() {
		// Created once; repeated shake registrations reuse the running detector. start is posted
		// to the view's queue, so detection begins after this call returns.
		if (this.shakeDetector == null) {
			this.shakeDetector = new ShakeDetector();
			this.shakeDetector.setShakeListener(new ShakeListener() {
				@Override
				public void onShake() {
					fireEvent(WebEvent.shake, null, null);
				}
			});
			
			post(new Runnable(){
				@Override
				public void run() {
					shakeDetector.start();
				}
			});
			
		}
	}

	private void stopShake() {
		if (this.shakeDetector != null) {
			// unregisterEvent removes the listener before calling back into stopShake, so the
			// nested call finds no listener and returns, and no loop forms.
			this.shakeDetector.stop();
			unregisterEvent(WebEvent.shake);
		}
		this.shakeDetector = null;
	}

	private void registerBatteryReceiver() {
		// The receiver instance is reused, and ACTION_BATTERY_CHANGED is sticky, so registering
		// delivers the current battery state right away.
		if (this.batteryReceiver == null) {
			batteryReceiver = new BatteryReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		activity.registerReceiver(this.batteryReceiver, filter);
	}

	private void unregisterBatteryReceiver() {
		// Setting the field to null makes a second call do nothing.
		if (this.batteryReceiver != null) {
			activity.unregisterReceiver(this.batteryReceiver);
			this.batteryReceiver = null;
		}
	}

	private void registerBatteryLowReceiver() {
		if (this.batteryLowReceiver == null) {
			this.batteryLowReceiver = new BatteryLowReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_LOW);
		activity.registerReceiver(this.batteryLowReceiver, filter);
	}

	private void unregisterBatteryLowReceiver() {
		if (this.batteryLowReceiver != null) {
			activity.unregisterReceiver(this.batteryLowReceiver);
			this.batteryLowReceiver = null;
		}
	}

	private class BatteryLowReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (!Intent.ACTION_BATTERY_LOW.equals(action)) {
				return;
			}
			// Missing extras default to status 1 and level 0; isPlugged is true only when the
			// status equals charging.
			int status = intent.getIntExtra("status", 1);
			int level = intent.getIntExtra("level", 0);
			boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
			JSONObject json = new JSONObject();
			try {
				json.put("level", level);
				json.put("isPlugged", isCharging);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The JSON is non-null, so the listener receives it and the empty url is unused.
			fireEvent(WebEvent.batterylow, json, "");
		}
	}

	private class BatteryReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String intentAction = intent.getAction();
			if (!Intent.ACTION_BATTERY_CHANGED.equals(intentAction)) {
				return;
			}
			int status = intent.getIntExtra("status", 1);
			int level = intent.getIntExtra("level", 0);
			boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
			JSONObject json = new JSONObject();
			try {
				json.put("level", level);
				json.put("isPlugged", isCharging);
			} catch (Exception e) {
				e.printStackTrace();
			}
			fireEvent(WebEvent.batterystatus, json, "");
		}
	}
	
	private void onSwipeLeft() {
		fireEvent(WebEvent.swipeleft, null, null);
	}

	private void onSwipeRight() {
		fireEvent(WebEvent.swiperight, null, null);
	}

	/**
	 * Vertical swipe hooks are protected so subclasses can override them; the horizontal ones are
	 * private.
	 */
	protected void onSwipeUp() {
		fireEvent(WebEvent.swipeup, null, null);
	}

	protected void onSwipeDown() {
		fireEvent(WebEvent.swipedown, null, null);
	}
	
	public void addChildView(View child, ViewGroup.LayoutParams params, String fixedOn) {
		if (!destroyed) {
			windowHandler.addChildView(child, params, fixedOn);
		}
	}

	public void removeChildView(View child) {
		if (!destroyed) {
			windowHandler.removeChildView(child);
		}
	}

	/**
	 * Null or empty urls and destroyed views are ignored.
	 */
	protected void loadUrlSafely(String url) {
		if (!destroyed && !TextUtils.isEmpty(url)) {
			loadUrl(url);
		}
	}

	public void loadUrl2(String url) {
		if (!destroyed && !TextUtils.isEmpty(url)) {
			loadUrl(url);
		}
	}
	
	public void loadData2(String inData) {
		if (!destroyed && !TextUtils.isEmpty(inData)) {
			loadData(inData, "text/html", "UTF-8");
		}
	}

	public int getType() {
		return windowType;
	}

	public WindowHandler getWindowHandler() {
		return windowHandler;
	}

	public String getWindowName() {
		return destroyed ? null : windowHandler.getWindowName();
	}

	public String getPageUrl() {
		// Returns an empty string after destroy, but may be null before setPageUrl is called.
		return destroyed ? "" : pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public PageParam getWindowPageParam() {
		return destroyed ? null : windowHandler.getPageParam();
	}

	public void setPageParam(PageParam pageParam) {
		this.pageParam = pageParam;
	}

	public PageParam getPageParam() {
		// While alive this never returns null, falling back to a new empty PageParam.
		return destroyed ? null : (pageParam == null ? new PageParam(null) : pageParam);
	}

	public UZWidgetInfo getWidgetInfo() {
		return destroyed ? null : windowHandler.getWidgetInfo();
	}

	public void callParent(UZModuleContext args) {
		// Assumes the parent is a WindowView; any other parent type throws ClassCastException.
		WindowView parentView = (WindowView) getParent();
		if (parentView != null) {
			parentView.callFromChild(args);
		}
	}

	public void notifyParent() {
		WindowView parentView = (WindowView) getParent();
		if (parentView != null) {
			parentView.notifyFromChild();
		}
	}

	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		// Hides progress only if loading was flagged, since a download replaces the page load.
		if (isLoading()) {
			windowHandler.hideProgress();
		}
		downloadHandler.download(activity, url, userAgent, contentDisposition, mimetype, contentLength);
	}

	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		// A clamped vertical over-scroll with positive scrollY means the bottom edge, as clamping
		// at the top leaves scrollY at 0.
		if (clampedY && scrollY > 0) {
			onScrolledToBottom();
		} else {
			// Scrolled exactly to the end of the content counts as the bottom
			int realViewHeight = scrollY + getHeight();
			// Content height is in CSS pixels; 1000 at density 2 gives 2000, so a view 800 high
			// scrolled to 1200 matches and counts as the bottom.
			int contentHeight = (int) (getContentHeight() * density);
			if (contentHeight == realViewHeight) {
				onScrolledToBottom();
			}
		}
	}

	protected void onScrolledToBottom() {
		final long now = SystemClock.uptimeMillis();
		final long timeElapsed = now - lastScrollTime;
		// The timestamp updates even when suppressed, so calls at 1000, 1100 and 1250 fire at most
		// once, at 1000.
		lastScrollTime = now;
		if (timeElapsed <= 200) {
			return;
		}
		fireEvent(WebEvent.scrolltobottom, null, "");
	}

	public void destroy() {
		// Repeated calls return here, so receivers are unregistered and the bridge detached only
		// once.
		if (destroyed) {
			return;
		}
		this.destroyed = true;

		// Sources stop before references are cleared so no broadcast or shake reaches a
		// half-torn-down view.
		stopShake();
		unregisterBatteryReceiver();
		unregisterBatteryLowReceiver();

		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
		// Requires initWebView to have run, since jsBridge is created there.
		jsBridge.detach(this);
		if (SdkVersion.SDK_INT >= 18) {
			// On API 18 and later the page is replaced with a blank one before the superclass
			// destroy.
			loadUrl("about:blank");
		}
		
		jsBridge = null;
		windowHandler = null;
		pageHelper = null;
		activity = null;
		super.destroy();
	}
}
