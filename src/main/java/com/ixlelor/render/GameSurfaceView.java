/*
 * Runs a game loop on its own thread for a SurfaceView. surfaceCreated starts the thread,
 * surfaceDestroyed stops and joins it, and each pass of run locks the canvas, lets the subclass
 * update, tick and draw, then posts the frame. Touch events go to an attached InputHandler when
 * one is set, or else to sixteen TouchPointer slots indexed by pointer id, which the loop updates
 * once per frame. The constructor sorts the device into density, screen-size and memory indices
 * that subclasses read from public fields. Frame work and surfaceChanged both synchronize on the
 * surface holder, so viewBounds and resolutionClass cannot change in the middle of a frame.
 */
package com.ixlelor.render;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;

import java.lang.reflect.Method;

import com.ixlelor.input.InputHandler;
import com.ixlelor.input.InputListener;

public abstract class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback, InputListener, Runnable {
	/**
	 * These thresholds ascend. The reverse scans in the constructor and in surfaceChanged pick the
	 * index of the largest value not above the measured density or width, or -1 when it is below
	 * the first value.
	 */
	private static final int[] widthBreakpoints = { 240, 480, 800, 1200 };
	private static final int[] densityBreakpoints = { 120, 160, 240, 320 };
	private static final int[] screenSizeLevels = {
		Configuration.SCREENLAYOUT_SIZE_SMALL,
		Configuration.SCREENLAYOUT_SIZE_NORMAL,
		Configuration.SCREENLAYOUT_SIZE_LARGE,
		Configuration.SCREENLAYOUT_SIZE_XLARGE,
	};
	
	public SurfaceHolder surfaceHolder;
	public int screenLayoutIndex;
	public int resolutionClass;
	public int frameDelta;
	/**
	 * pendingAction is -1 while nothing is queued; handleBack sets it to 0 and the loop consumes
	 * it. transitionTime counts down by frame time and, while positive, selects the overlay in
	 * place of the frame.
	 */
	private int transitionTime, pendingAction;
	public Rect viewBounds;
	private Thread thread;
	public String versionName;
	public AssetManager assets;
	public Resources resources;
	public float density;
	public int densityIndex;
	public int memoryClass, largeMemoryClass;
	public boolean hardwareAccelerated;
	public boolean paused, needsStart;
	public int tapTimeout, touchSlop;
	/**
	 * Volatile because surfaceDestroyed clears it on the thread delivering surface callbacks while
	 * run polls it on the loop thread.
	 */
	private volatile boolean running;
	private TouchPointer[] touchPointers;
	public InputHandler controller;
	public long lastFrameTime;
	
	public GameSurfaceView(Context context) {
		super(context);
		frameDelta = 0;
		transitionTime = 0;
		pendingAction = -1;
		try {
			String name = context.getPackageName();
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(name, 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		memoryClass = am.getMemoryClass();
		resources = context.getResources();
		assets = context.getAssets();
		density = resources.getDisplayMetrics().densityDpi;
		int screenSize = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Scans down from the top breakpoint: densityDpi 200 fails 320 and 240 and passes 160, so
		// densityIndex is 1. Below 120 the scan ends at -1.
		for (densityIndex = densityBreakpoints.length; --densityIndex >= 0 && density < densityBreakpoints[densityIndex];);
		// Leaves the index of the matching size level, or -1 when the layout size is none of the
		// four.
		for (screenLayoutIndex = screenSizeLevels.length; --screenLayoutIndex >= 0 && screenSize != screenSizeLevels[screenLayoutIndex];);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// There is one slot per pointer id, and onTouchEvent indexes this array directly with
		// MotionEvent pointer ids, so ids are expected in 0..15.
		touchPointers = new TouchPointer[16];
		for (int i = 0; i < 16; ++i)
			touchPointers[i] = new TouchPointer(this, i);
		tapTimeout = ViewConfiguration.getTapTimeout();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setFocusable(true);
		setFocusableInTouchMode(true);
		try {  // looked up reflectively, not present on every platform version
			// If the first lookup throws, the second is skipped too, and both fields keep their
			// defaults of 0 and false.
			Method getLargeMemoryClass = am.getClass().getMethod("getLargeMemoryClass");
			largeMemoryClass = (Integer) getLargeMemoryClass.invoke(am);
			Method isHardwareAccelerated = super.getClass().getMethod("isHardwareAccelerated");
			hardwareAccelerated = (Boolean) isHardwareAccelerated.invoke(this);
		} catch (Exception e1) {}
	}
	
	public static void drawBitmap(Canvas g, Bitmap bitmap, int dx, int dy) {
		g.drawBitmap(bitmap, dx, dy, null);
	}
	
	/**
	 * Anchor bits are 8 (right) or 2 (center) horizontally and 0x20 (bottom) or 1 (center)
	 * vertically; the edge bit wins when both are set. A 40x20 bitmap with align 3 at (100, 50) is
	 * drawn at (80, 40).
	 */
	public static void drawBitmapAligned(Canvas g, Bitmap bitmap, int ax, int ay, int align) {
		if ((align & 0xa) > 0) {  // horizontal anchor: 8 right edge, 2 center
			int width = bitmap.getWidth();
			if ((align & 8) > 0)
				ax -= width;
			else if ((align & 2) > 0)
				ax -= width >> 1;
		}
		if ((align & 0x21) > 0) {  // vertical anchor: 0x20 bottom edge, 1 center
			int height = bitmap.getHeight();
			if ((align & 0x20) > 0)
				ay -= height;
			else if ((align & 1) > 0)
				ay -= height >> 1;
		}
		drawBitmap(g, bitmap, ax, ay);
	}
	
	public void requestStart() {
		needsStart = true;
	}
	
	public void setTransitionTime(int value) {
		transitionTime = value;
	}
	
	public abstract void drawFrame(Canvas g);
	public abstract void onDrawOverlay(Canvas g);
	public abstract void onStart();
	public abstract void onUpdate(int delta);
	public abstract void onTick(int delta);
	public abstract void onTouchGesture(int type, Point p, Point moved, int id);
	public abstract void onPanelEvent(int panelId, int action);
	
	public void cancelInput() {
		for (int i = 0; i < 16; ++i)
			touchPointers[i].clear();
	}

	public void clipToBounds(Canvas g) {
		g.clipRect(viewBounds, Region.Op.REPLACE);
	}

	/**
	 * Only queues the request; the render thread turns it into onPanelEvent(1, -1) on its next
	 * pass, under the holder lock.
	 */
	public void handleBack() {
		pendingAction = 0;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		return super.dispatchKeyEvent(e);
	}

	/**
	 * True if any of the sixteen pointer slots is currently pressed.
	 */
	@Override
	public boolean isPressed() {
		boolean result = false;
		for (int i = 0; i < 16; ++i)
			result |= touchPointers[i].isPressed();
		return result;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent e) {
		if (controller != null && controller.onTouch(e)) return true;
		return super.onGenericMotionEvent(e);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (controller != null && controller.onKeyDown(keyCode, e)) return true;
		return super.onKeyDown(keyCode, e);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent e) {
		if (controller != null && controller.onKeyUp(keyCode, e)) return true;
		return super.onKeyUp(keyCode, e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// With a controller attached, touches are left to it and this view reports the event as
		// unhandled.
		if (controller != null)
			return false;
		int action = e.getActionMasked();
		int pointerCount = e.getPointerCount();
		// Time since the first finger of the gesture went down, passed to the release calls.
		int duration = (int) (e.getEventTime() - e.getDownTime());
		switch (action) {
			case MotionEvent.ACTION_DOWN:	// Drop through
			case MotionEvent.ACTION_POINTER_DOWN:
				// Every pointer still down is pressed again, not only the new one, so press sees
				// pointers that are already held.
				for (int i = 0; i < pointerCount; ++i) {
					int pid = e.getPointerId(i);
					touchPointers[pid].press(e.getX(i), e.getY(i));
				}
				break;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < pointerCount; ++i) {
					int pid = e.getPointerId(i);
					touchPointers[pid].move(e.getX(i), e.getY(i));
				}
				break;
			case MotionEvent.ACTION_POINTER_UP: {
					// Only the pointer that lifted is released, found through the action index;
					// the others stay pressed.
					int i = e.getActionIndex();
					int pid = e.getPointerId(i);
					touchPointers[pid].releaseAt(duration, e.getX(i), e.getY(i));
				}
				break;
			case MotionEvent.ACTION_UP:  // Drop through
			case MotionEvent.ACTION_CANCEL:
				// The last finger up or a cancel releases all sixteen slots at once.
				for (int i = 0; i < 16; ++i)
					touchPointers[i].release(duration);
				break;
			default:
		}
		return true;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
	}
	
	@Override
	public void run() {
		while (running) {
			Canvas canvas = null;
			try {
				// onStart is retried on every pass while the keyguard restricts input, and the
				// flag clears only after onStart has run.
				if (needsStart) {
				    KeyguardManager kgm = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
				    if (!kgm.inKeyguardRestrictedInputMode()) {
						onStart();
						needsStart = false;
				    }
				}
				// While paused no canvas is locked, but updates and ticks still run, so game state
				// keeps advancing.
				if (!paused)
					canvas = surfaceHolder.lockCanvas(null);
				synchronized (surfaceHolder) {
					if (pendingAction >= 0) {
						onPanelEvent(1, -1);
						pendingAction = -1;
					}
					if (controller == null){
						for (int i = 0; i < 16; ++i)
							touchPointers[i].update();
					}
					// onUpdate receives the delta measured on the previous pass, because
					// frameDelta is recomputed only below; onTick gets the fresh value.
					onUpdate(frameDelta);
					if (controller != null) controller.setListener(this);
					long systemTime = System.currentTimeMillis();
					// On the very first pass lastFrameTime is 0, so frameDelta keeps its initial 0
					// instead of the span since the epoch.
					if (lastFrameTime != 0)
						frameDelta = (int) (systemTime - lastFrameTime);
					lastFrameTime = systemTime;
					if (transitionTime > 0) {
						transitionTime -= frameDelta;
					}
					onTick(frameDelta);
					if (canvas != null) {
						try {
							// A positive transitionTime draws the overlay in place of the frame.
							// Drawing errors are printed and the frame is still posted.
							if (transitionTime > 0)
								onDrawOverlay(canvas);
							else
								drawFrame(canvas);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Posting in finally returns every locked canvas to the surface even when a
				// callback throws.
				if (canvas != null)
					surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
	public void setController(InputHandler controller) {
		this.controller = controller;
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		synchronized (surfaceHolder) {
			viewBounds = new Rect(0, 0, width, height);
			// Same reverse scan as the density index: width 720 fails 1200 and 800 and passes 480,
			// giving resolutionClass 1.
			for (resolutionClass = widthBreakpoints.length; --resolutionClass >= 0 && width < widthBreakpoints[resolutionClass];);
		}
	}
		
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread is made on each surface creation, since surfaceDestroyed joins the previous
		// one and drops it.
		thread = new Thread(this);
		running = true;
		thread.start();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		// Clearing the flag first lets the loop finish its pass and exit. The join repeats through
		// interrupts, so this method does not return while the loop thread may still lock the
		// canvas.
		running = false;
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}
		thread = null;
	}
}
