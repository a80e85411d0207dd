/*
 * Hosts a WebView inside a ratio-based layout, acts as its chrome client, and overlays plugin
 * fragment views positioned by fractions of the container size. dispatchCommand turns numeric
 * commands into adding, moving, removing or showing plugin views, each stored in the fragments map
 * under a "name:uid" key and attached through the support FragmentManager. JS alerts and confirms
 * share one dialog and one pending result, which finishDialog resolves and clears; it runs before
 * a new alert is shown and from every button or cancel callback. TouchWebView filters touches
 * against registered regions and reports the rest to the page script through the static
 * currentActivity.
 */
package com.prisavik.ucang;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.toumetis.plugin.Plugin;

import webengine.WebEngineSetup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements both dialog listeners so that this instance receives the button clicks and the
 * back-button cancel of the alert and message dialogs it builds.
 */
public class WebViewContainer extends WebChromeClient implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	private final wrapper owner;
    /**
     * Raw map from a "name:uid" key to a PluginHolder; addPluginView fills it and removePluginView
     * empties it.
     */
    private final Map fragments;
	/**
	 * The JS result waiting on the open alert or confirm; finishDialog resolves it once and then
	 * sets it to null.
	 */
	private JsResult pendingResult;
	private AlertDialog dialog;

	/**
	 * Static so the static TouchWebView can post scripts; each constructor overwrites it, so
	 * scripts go to the owner of the container built most recently.
	 */
	private static wrapper currentActivity;

	protected String tag;
    protected int messageId;
    protected int containerId;
    protected RatioLayout container;
	protected TouchWebView webView;

	protected String url;
	protected String title;

	protected boolean ready;

    public WebViewContainer(wrapper c, String t, int id) {
		owner = c;
		currentActivity = owner;
        fragments = new HashMap();
        containerId = id;
        container = new RatioLayout(c);
        container.setId(containerId);
		webView = new TouchWebView(c);

		// Third-party cookies are accepted for this WebView.
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebChromeClient(this);
        tag = t;

		// Ratios 0, 0, 1, 1 make the WebView cover the whole container; it is child 0, so plugin
		// views added later draw above it.
		webView.setLayoutParams(new RatioLayoutParams(0, 0, 1, 1));

        container.addView(webView);
    }

	/**
	 * Pairs the FrameLayout that hosts a plugin fragment with a visibility flag.
	 */
	private static class PluginHolder {
		ViewGroup view;
		boolean visible;

		PluginHolder(ViewGroup v, boolean b) {
			view = v;
			visible = b;
		}
	}

	static class TouchWebView extends WebView {

		/**
		 * The previous action and its flag let a move or release be recognised as the continuation
		 * of an earlier down or move.
		 */
		int lastAction;
		/**
		 * Fractional position of the last ACTION_DOWN, checked against the regions while a gesture
		 * continues.
		 */
		float downX;
		float downY;
		private boolean consumeTouch;
		private wrapper.NavRect[] regions;
		boolean touchDown = false;
		boolean hasLastAction = false;

		public TouchWebView(Context c) {
			super(c);
			initSettings(c);
		}

		private void initSettings(Context ctxt) {
			WebEngineSetup.setup(ctxt);
		}

		/**
		 * When b is true every touch reaches the WebView; null rects turn the filtering off
		 * entirely.
		 */
		void setTouchRegions(boolean b, wrapper.NavRect[] rects) {
			consumeTouch = b;
			regions = rects;
		}

		// Touches outside the registered regions are reported to the page script instead of the WebView.
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			wrapper.NavRect[] rects = regions;

			if (rects != null) {
				int l[] = new int[2];
				getLocationOnScreen(l);

				// Converts to fractions of the view size. For example, raw x 300, view left 100
				// and width 800 give 0.25; regions are tested in this space.
				float x = (event.getRawX() - l[0]) / (float) getWidth();
				float y = (event.getRawY() - l[1]) / (float) getHeight();

				boolean intersected = false;
				boolean consume = consumeTouch;

				// A move or release continuing a gesture that started inside a region keeps going to the WebView.
				boolean forceIntersection = false;

				if (hasLastAction) {
					forceIntersection = (lastAction == MotionEvent.ACTION_DOWN || lastAction == MotionEvent.ACTION_MOVE) &&
							  (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP);
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = x; downY = y;
					touchDown = true;
				}

				// Only flags are set, so region order does not matter. consume marks the current
				// point as inside any region, and intersected marks a continuing gesture whose
				// down point was inside one.
				for (int i = rects.length - 1; i >= 0; --i) {
					wrapper.NavRect n = rects[i];
					if (forceIntersection && touchDown) {
						if (n.contains(downX, downY)) {
							intersected = true;
						}
					}
					if (n.contains(x, y)) {
						consume = true;
					}
				}

				// Trace: a down inside a region sets consume and goes to the WebView; a following
				// move outside has forceIntersection true and the down point inside, so forward is
				// true and the drag stays in the WebView.
				boolean forward = intersected && !consume;

				lastAction = event.getAction();
				hasLastAction = true;

				if (!consume && !forward) {
					// Scales the fraction to dp, so 0.25 × viewWidthDp 400 gives 100, and calls
					// tmts.responseTriggered only if the page defined it; returning false leaves
					// the event unhandled by the WebView.
					String js = String.format("if (window.tmts && tmts.responseTriggered) {tmts.responseTriggered(%d, %d)};",
							(int) (x * currentActivity.viewWidthDp),
							(int) (y * currentActivity.viewHeightDp));

					currentActivity.postScript(js);
					return false;
				}
			}
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Position and size are fractions of the parent; the inherited pixel width and height start at
	 * 0 and are set by RatioLayout.onMeasure.
	 */
	static class RatioLayoutParams extends ViewGroup.LayoutParams {

		public double widthRatio, heightRatio, xRatio, yRatio;

		public RatioLayoutParams(double rxPos, double ryPos, double rwidth, double rheight) {
			super(0, 0);

			xRatio = rxPos;
			yRatio = ryPos;
			widthRatio = rwidth;
			heightRatio = rheight;
		}
	}

	static class RatioLayout extends ViewGroup {

		public RatioLayout(Context c) {
			super(c);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int parentWidth = r - l;
			int parentHeight = b - t;

			for (int i = 0; i < getChildCount(); ++i) {
				View child = getChildAt(i);
				LayoutParams l_ = child.getLayoutParams();

				// Children without layout params are neither measured nor laid out.
				if (l_ != null) {
					if (l_ instanceof RatioLayoutParams) {
						RatioLayoutParams rp = (RatioLayoutParams) l_;

						// Right and bottom come from summed ratios, so with width 1000, x 0.25 and
						// width 0.5 the child spans 250 to 750, and neighbours sharing a ratio
						// edge meet exactly.
						child.layout((int) Math.round(parentWidth * rp.xRatio),
								(int) Math.round(parentHeight * rp.yRatio),
								(int) Math.round(parentWidth * (rp.xRatio + rp.widthRatio)),
								(int) Math.round(parentHeight * (rp.yRatio + rp.heightRatio)));
					} else {
						// Children with other params are centred at their measured size.
						int width = child.getMeasuredWidth();
						int height = child.getMeasuredHeight();

						int xPos = (parentWidth - width) / 2;
						int yPos = (parentHeight - height) / 2;

						child.layout(xPos, yPos, xPos + width, yPos + height);
					}
				}
			}
		}

		@Override
		protected void onMeasure(int w, int h) {
			// Sets this layout's own size from the specs before the children are sized against it.
			super.onMeasure(w, h);

			int parentWidth = getMeasuredWidth();
			int parentHeight = getMeasuredHeight();

			for (int i = 0; i < getChildCount(); ++i) {
				View child = getChildAt(i);
				LayoutParams l_ = child.getLayoutParams();
				int wSpec, hSpec;

				if (l_ != null) {
					if (l_ instanceof RatioLayoutParams) {
						RatioLayoutParams rp = (RatioLayoutParams) l_;

						// Writes the pixel size back into the params; for example, height 1080 and
						// heightRatio 0.5 give 540, passed as an EXACTLY spec.
						rp.width = (int) Math.round(parentWidth * rp.widthRatio);
						rp.height = (int) Math.round(parentHeight * rp.heightRatio);
							wSpec = MeasureSpec.makeMeasureSpec(rp.width, MeasureSpec.EXACTLY);
						hSpec = MeasureSpec.makeMeasureSpec(rp.height, MeasureSpec.EXACTLY);

					} else {
						// UNSPECIFIED lets the child pick its own size, which onLayout then
						// centres.
						wSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.UNSPECIFIED);
						hSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED);
					}

					child.measure(wSpec, hSpec);
				}
			}
		}
	}

	/**
	 * Pending transactions run first so findFragmentById sees earlier commits; the fragment
	 * replaces any already in that container, otherwise it is added, and its tag lets
	 * removePluginView find it later.
	 */
	private void attachFragment(int fragId, String identifier, Fragment f) {
		FragmentManager fm = owner.getSupportFragmentManager();
		fm.executePendingTransactions();
		FragmentTransaction tx = fm.beginTransaction();
		if (owner.getSupportFragmentManager().findFragmentById(fragId) != null) {
			tx.replace(fragId, f, identifier);
		} else
			tx.add(fragId, f, identifier);
		tx.commit();
	}

	/**
	 * finishDialog(false) first cancels any earlier pending result and dismisses its dialog, so
	 * only one JS dialog exists at a time; returning true tells the WebView the app shows the
	 * dialog itself.
	 */
	boolean showAlertDialog(String titleText, String text, boolean isConfirm, JsResult result) {
		Log.d("prisavik", text);

		this.finishDialog(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(owner);

		builder.setMessage(text);
		builder.setTitle(titleText);
		builder.setCancelable(true);
		builder.setOnCancelListener(this);
		builder.setPositiveButton("OK", this);
		if (isConfirm) {
			builder.setNegativeButton("Cancel", this);
		}
		this.pendingResult = result;
		this.dialog = builder.create();
		// Touching outside does not close it; only the buttons or back, all routed to
		// finishDialog, end it and resolve the result.
		this.dialog.setCanceledOnTouchOutside(false);
		this.dialog.show();

		return true;
	}

	/**
	 * Does nothing if the plugin name is unknown or the plugin returns no fragment. A negative
	 * index appends the view on top; otherwise it is inserted at that child position.
	 */
	void addPluginView(String pluginName, String uid, double rxPos, double ryPos,
					   double rwidth, double rheight, int index, String key,
					   int id) {
		if (owner.plugins.containsKey(pluginName)) {
			Fragment fragment = ((Plugin) owner.plugins.get(pluginName)).getView(uid);
			if (fragment != null) {

				FrameLayout view = new FrameLayout(owner);
				view.setLayoutParams(new RatioLayoutParams(rxPos, ryPos, rwidth, rheight));
				view.setId(id);

				if (index >= 0) {
					container.addView(view, index);
				} else {
					container.addView(view);
				}

				fragments.put(key, new PluginHolder(view, true));

				attachFragment(id, key, fragment);
			}
		}
	}

	/**
	 * Can be called repeatedly, because both fields are nulled; true confirms the result and false
	 * cancels it. A failed dismiss is logged, and the dialog reference is cleared in any case.
	 */
	public void finishDialog(boolean which) {
		if (this.pendingResult != null) {
			if (which) {
				this.pendingResult.confirm();
			} else {
				this.pendingResult.cancel();
			}
			this.pendingResult = null;
		}
		if (this.dialog != null) {
			try {
				this.dialog.dismiss();
			} catch (IllegalArgumentException iae) {
				Log.v("prisavik", "WebViewContainer finishDialog -> Error dismissing mDialog. Continuing anyway ...");
			} finally {
				this.dialog = null;
			}
		}
	}

	boolean showMessageDialog(String text) {
		Log.d("prisavik", text);

		// Shown only when no dialog of this container and no progress dialog of the wrapper
		// instance is open; false tells the caller nothing was shown.
		if (this.dialog == null && wrapper.getInstance().progressDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(owner);

			builder.setMessage(text);
			builder.setCancelable(false);
			builder.setPositiveButton("OK", this);
			// With no pending result, OK simply dismisses through finishDialog.
			this.pendingResult = null;
			this.dialog = builder.show();

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Codes: 0 adds, 1 removes, 2 moves or resizes, and 3 shows the view when rxPos is nonzero and
	 * hides it otherwise; other codes are ignored. For name "map" and uid "7" the key is "map:7".
	 */
	void dispatchCommand(int command, String name, String uid, double rxPos, double ryPos, double rwidth, double rheight, int index, int id) {
		String key = name + ":" + uid;
		switch (command) {
			case 0:
				addPluginView(name, uid, rxPos, ryPos, rwidth, rheight, index, key, id);
				break;
			case 2:
				updateLayoutParams(key, rxPos, ryPos, rwidth, rheight);
				break;
			case 1:
				removePluginView(key);
				break;
			case 3:
				setPluginVisible(key, rxPos != 0);
		}
	}

	/**
	 * Unknown keys are ignored. The fragment is removed by tag if the manager still has it, then
	 * the holder leaves the map and its view leaves the container.
	 */
	void removePluginView(String key) {
		if (fragments.containsKey(key)) {
		 	FragmentManager fm = owner.getSupportFragmentManager();
		 	Fragment fr = fm.findFragmentByTag(key);

		 	if (fr != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fr);
				ft.commit();
			}

			ViewGroup vg = ((PluginHolder) fragments.remove(key)).view;
			container.removeView(vg);
		}
	}

	void removeAllPluginViews() {
		// Iterates over a copy because removePluginView changes the map during the loop.
		for (Object e: new ArrayList(fragments.entrySet())) {
			removePluginView((String) ((Map.Entry) e).getKey());
		}
	}

	void updateLayoutParams(String key, double rxPos, double ryPos, double rwidth, double rheight) {
		PluginHolder ph = (PluginHolder) fragments.get(key);
		if (ph != null) {
			// New params replace the old ones, and setLayoutParams requests a new layout that
			// applies the new ratios.
			ph.view.setLayoutParams(new RatioLayoutParams(rxPos, ryPos, rwidth, rheight));
		}
	}

	void setRegions(boolean b, wrapper.NavRect[] rects) {
		webView.setTouchRegions(b, rects);
	}

	void setPluginVisible(String key, boolean visible) {
		PluginHolder ph = (PluginHolder) fragments.get(key);
		if (ph != null) {
			// GONE hides the view without removing the fragment or the map entry.
			ph.view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		finishDialog(false);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		finishDialog(which == DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Errors and warnings are logged as "source(line): message" and reported as handled; other
	 * levels return false and get the default handling.
	 */
	@Override
	public boolean onConsoleMessage(ConsoleMessage cmsg) {
		boolean isError = false;
		if (cmsg.messageLevel() == ConsoleMessage.MessageLevel.ERROR || cmsg.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
			isError = true;
			StringBuilder sb = new StringBuilder(cmsg.sourceId());
			sb.append("(");
			sb.append(cmsg.lineNumber());
			sb.append("): ");
			sb.append(cmsg.message());

			switch (cmsg.messageLevel()) {
				case ERROR:
					Log.e("prisavik", sb.toString());
					break;
				case WARNING:
					Log.w("prisavik", sb.toString());
			}
		}

		return isError;
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
	}

	/**
	 * Passing false as the last argument means the choice is not retained for the origin.
	 */
	@Override
	public void onGeolocationPermissionsShowPrompt(final java.lang.String origin, final android.webkit.GeolocationPermissions.Callback callback) {
		new AlertDialog.Builder(owner)
				.setMessage(origin + " wants to use your location.")
				.setCancelable(false)
				.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) { callback.invoke(origin, true, false); }
				})
				.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) { callback.invoke(origin, false, false); }
				})
				.show();
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return showAlertDialog("Alert", message, false, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		return showAlertDialog("Confirm", message, true, result);
	}

	@Override
	public void onPermissionRequest(final PermissionRequest request) {
		// Requested resources are granted only when the user allows it.
		new AlertDialog.Builder(owner)
				.setMessage(request.getOrigin() + " wants to use: " + android.text.TextUtils.join(", ", request.getResources()))
				.setCancelable(false)
				.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) { request.grant(request.getResources()); }
				})
				.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) { request.deny(); }
				})
				.show();
	}

	/**
	 * The intent comes from the WebView's own parameters; if no activity can handle it, a toast is
	 * shown and false tells the WebView the chooser was not opened.
	 */
	@Override
	public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		Intent intent = fileChooserParams.createIntent();
		try {
			owner.launchFileChooser(intent, filePathCallback);
			return true;
		} catch (ActivityNotFoundException e) {
			Toast.makeText(owner, "Cannot open file chooser", Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Gives a 10×10 ARGB_8888 bitmap, which starts fully transparent, when the platform has no
	 * default poster.
	 */
	@Override
	public Bitmap getDefaultVideoPoster() {
		if (super.getDefaultVideoPoster() == null) {
			return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		} else {
			return super.getDefaultVideoPoster();
		}
	}

}
