package com.ixlelor.mysterycastle.device;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.ixlelor.mysterycastle.ResourceIds;
import com.ixlelor.mysterycastle.complete.MainActivity;
import com.ixlelor.render.GameSurfaceView;

/**
 * The device's part: starts MainActivity on a 720x1280 surface, lets the game's own thread draw, and sends it
 * touches, the back key and pause/resume. Needs Robolectric with NATIVE graphics (see robolectric.properties).
 */
public class Device {

    public static final int WIDTH = 720, HEIGHT = 1280;
    /**
     * Every music resource that can be handed to MediaPlayer.create.
     */
    private static final int[] MUSIC = { ResourceIds.theme, ResourceIds.boss_fight, ResourceIds.finale,
            ResourceIds.castle0m, ResourceIds.castle1m, ResourceIds.castle2m, ResourceIds.castle3m,
            ResourceIds.castle5m };

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final GameSurfaceView view;
    private final Screen screen = new Screen();
    private long clock = System.currentTimeMillis();

    public static Device start() {
        return new Device();
    }

    private Device() {
        // the device's decoder knows every music file (MediaPlayer.create names it android.resource://package/id)
        for (int id : MUSIC) {
            // Each track is given a 60 s length and no prepare delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + RuntimeEnvironment.getApplication().getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = (GameSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Set before the surface callbacks, so the game thread draws into Screen.
        view.surfaceHolder = screen;
        showSurface();
    }

    private void showSurface() {
        synchronized (screen) {
            view.surfaceCreated(screen);
            view.surfaceChanged(screen, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        }
    }

    /** Runs a script: one command a line; blank lines and lines starting with # are skipped. */
    public void run(String script) throws IOException {
        for (String line : script.split("\n")) {
            String[] w = line.trim().split("\\s+");
            // A blank line splits to a single empty word, which this check skips.
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            switch (w[0]) {
                case "tap": tap(num(w, 1), num(w, 2)); break;
                // Without a sixth word, the drag takes 300 ms.
                case "drag": drag(num(w, 1), num(w, 2), num(w, 3), num(w, 4), w.length > 5 ? num(w, 5) : 300); break;
                case "swipe": swipe(w[1]); break;
                case "wait": waitMs(num(w, 1)); break;
                case "back": back(); break;
                case "pause": pause(); break;
                case "resume": resume(); break;
                case "screenshot": screenshot(w[1]); break;
                default: throw new IllegalArgumentException("unknown command: " + line);
            }
        }
    }

    private static int num(String[] w, int i) {
        return Integer.parseInt(w[i]);
    }

    /** Lets the game thread run for ms (real time) while the main looper does its work. */
    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                // Sleeps at most 5 ms and never a negative time. The loop runs at least once, so
                // waitMs(0) still idles once.
                Thread.sleep(Math.min(5, Math.max(0, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        } while (System.currentTimeMillis() < end);
    }

    /** Brings the main looper's clock up to real time and runs the work that is due. */
    private void idle() {
        long now = System.currentTimeMillis();
        // The main looper's clock only moves when told to. This advances it by the real time
        // passed since the last call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
    }

    public void tap(int x, int y) {
        // An 80 ms press with no moves.
        drag(x, y, x, y, 80);
    }

    /** A finger down at (x1,y1), moving to (x2,y2) in ms, then up; the game gets a frame to see each step. */
    public void drag(int x1, int y1, int x2, int y2, int ms) {
        idle();
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x1, y1);
        // One move every 16 ms, placed by linear integer interpolation. A 200 ms drag sends 12
        // moves, at t = 16..192.
        for (int t = 16; t < ms; t += 16) {
            waitMs(16);
            if (x1 != x2 || y1 != y2) {
                touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * t / ms, y1 + (y2 - y1) * t / ms);
            }
        }
        waitMs(16);
        touch(down, MotionEvent.ACTION_UP, x2, y2);
        // The 50 ms gives the game frames to send the release.
        waitMs(50);
    }

    private void touch(long down, int action, int x, int y) {
        // Every event of one gesture shares its down time.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A quick flick over half the screen; the direction is where the finger goes. */
    public void swipe(String direction) {
        // Each swipe covers half the screen: up and down move 640 of 1280 rows, left and right 360
        // of 720 columns.
        int cx = WIDTH / 2, cy = HEIGHT / 2, dx = WIDTH / 4, dy = HEIGHT / 4;
        switch (direction) {
            case "up": drag(cx, cy + dy, cx, cy - dy, 200); break;
            case "down": drag(cx, cy - dy, cx, cy + dy, 200); break;
            case "left": drag(cx + dx, cy, cx - dx, cy, 200); break;
            case "right": drag(cx - dx, cy, cx + dx, cy, 200); break;
            default: throw new IllegalArgumentException("swipe " + direction);
        }
    }

    public void back() {
        activity.onBackPressed();
    }

    /** The app goes to the background: the activity pauses and stops, and its surface goes away. */
    public void pause() {
        // Mirrors a real device: the activity pauses, then stops, then the surface goes away.
        controller.pause().stop();
        view.surfaceDestroyed(screen);
    }

    public void resume() {
        controller.restart().resume();
        showSurface();
    }

    /** Ends the game thread as a lost surface would (the activity is not destroyed: onDestroy exits the JVM). */
    public void close() {
        view.surfaceDestroyed(screen);
    }

    /** Writes the last frame the game posted to target/screenshots/name.png. */
    public File screenshot(String name) throws IOException {
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        // Held so the PNG is never taken from a frame half drawn.
        screen.lock.lock();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            screen.lock.unlock();
        }
        return file;
    }

    /** A WIDTH x HEIGHT surface that keeps the last posted frame; like a 60 Hz display, one frame per 16 ms at most. */
    private static class Screen implements SurfaceHolder {
        final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final ReentrantLock lock = new ReentrantLock();
        long posted;

        public Canvas lockCanvas() {
            try {
                // Waits until 16 ms have passed since the last post. An interrupt returns null, so
                // no frame is drawn.
                Thread.sleep(Math.max(0, posted + 16 - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return null;
            }
            // Held from here until unlockCanvasAndPost, which is what blocks screenshot during a
            // frame.
            lock.lock();
            // Paired with restoreToCount(1), which drops any clip or transform the frame left
            // behind.
            canvas.save();
            return canvas;
        }

        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        public void unlockCanvasAndPost(Canvas c) {
            canvas.restoreToCount(1);
            posted = System.currentTimeMillis();
            lock.unlock();
        }

        public Rect getSurfaceFrame() {
            return new Rect(0, 0, WIDTH, HEIGHT);
        }

        /**
         * Callbacks are no-ops: Device calls the view's surface methods itself.
         */
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
        public boolean isCreating() { return false; }
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
        public Surface getSurface() { return null; }
    }
}
