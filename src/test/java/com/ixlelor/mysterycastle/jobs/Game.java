package com.ixlelor.mysterycastle.jobs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.ixlelor.mysterycastle.Actor;
import com.ixlelor.mysterycastle.CastleScreen;
import com.ixlelor.mysterycastle.device.Device;
import com.ixlelor.render.PrefsStore;
import com.ixlelor.ui.BaseScreen;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The game started as the README's start does, on the shared Device, and what the job tests look at. */
class Game {

    /**
     * State values are compared against CastleScreen's private "state" field. Tap points are
     * pixels of a 720 by 1280 screen, which is the size keys() divides into thirds.
     */
    static final int MAP = 10, GRID = 20, PLAY = 0, LINES = 1, CARDS = 2, TITLE = 3, CREDITS = 60, HELP = 70,
            BOARD = 80, WON = 90, LOST = 91, POSTER = 92, HINT = 93, QUIT = 95;
    // menu items (the in-level menu: Levels, Music, Hint, Restart, Continue; on the help screen: Music, Help,
    // Website, Close), dialog buttons
    static final int[] LEVELS = { 70, 744 }, MUSIC = { 70, 862 }, HINTS = { 70, 976 }, RESTART = { 70, 1094 },
            CONTINUE = { 70, 1210 }, BOARD_ITEM = { 70, 976 }, SITE = { 70, 1094 }, LEFT = { 68, 1210 },
            RIGHT = { 650, 1210 }, OK = { 238, 736 }, CANCEL = { 482, 736 }, DONE = { 360, 720 },
            RETRY = { 360, 715 }, QUIT_OK = { 250, 720 }, QUIT_CANCEL = { 470, 720 }, POSTER_OK = { 130, 797 };

    final Device d;
    final CastleScreen screen;
    final List<String> ads = new ArrayList<>();  // "ad n": slot n showed an ad, "n": its turn passed without one
    private final List<MediaPlayer> players = new ArrayList<>();
    private Bitmap shot;

    /** Starts the game and returns at once (the loading screens are still to come). */
    Game() {
        // This must be set before Device.start, so every MediaPlayer the game creates, the first
        // theme included, lands in players. music() only sees players added here.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        d = Device.start();
        screen = (CastleScreen) d.view;
    }

    /** Starts the game and waits for the castle map. */
    static Game start() {
        Game g = new Game();
        // Loading can take up to 40 s. The extra 600 ms passes before the ad listener is replaced.
        g.waitState(MAP, 40000);
        g.d.waitMs(600);
        BaseScreen ad = (BaseScreen) peek(g.screen, "ads");
        // Each turn is recorded as "ad n" or "n", then the slot is reported finished at once, so
        // the game goes on without a real ad.
        ad.setListener(slot -> {
            g.ads.add((ad.isShowing() ? "ad " : "") + slot);
            g.screen.onAdFinished(slot);
        });
        return g;
    }

    /** Saved data from an earlier session: completed rooms of castle 0 and the three bytes of the prefs file. */
    static void saved(int[] doneRooms, byte[] prefs) {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor e = app.getSharedPreferences("MysteryCastle", Context.MODE_PRIVATE).edit();
        for (int room : doneRooms) {
            // Rooms are 1-based here but stages are 0-based in the keys: room 1 writes
            // "castle0/stage0/completed".
            e.putInt("castle0/stage" + (room - 1) + "/completed", 1);
        }
        // commit() writes synchronously, so the values are stored before a Device started
        // afterwards reads them.
        e.commit();
        if (prefs != null) {
            PrefsStore.save(app, "prefs", prefs);
        }
    }

    // the one look at private members: CastleScreen's state, level, ad loader and SoundPool
    static Object peek(Object o, String name) {
        try {
            // getDeclaredField sees only the object's own class, not its superclasses. A wrong
            // name fails the test as an AssertionError.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int state() {
        return (Integer) peek(screen, "state");
    }

    void waitFor(String what, long ms, BooleanSupplier done) {
        // The timeout is wall-clock time, polled every 20 ms. The failure message carries the
        // current state to show where the game stopped.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited " + ms + " ms for " + what + "; state " + state());
            }
            d.waitMs(20);
        }
    }

    /** Waits for the state and for its fade-in to end (buttons are dead while the screen fades). */
    void waitState(int state, long ms) {
        waitFor("state " + state, ms, () -> state() == state && !screen.leftFade.isRunning());
    }

    void tap(int[] p) {
        d.tap(p[0], p[1]);
    }

    void tap(int x, int y) {
        d.tap(x, y);
    }

    /** Taps the keypad cells of the help screen: 1 2 3 / 4 5 6 / 7 8 9 over the whole screen. */
    void keys(int... cells) {
        for (int c : cells) {
            // Cell 5 gives x = 1 * 240 + 120 = 360 and y = 1 * 427 + 213 = 640, the middle of the
            // screen.
            d.tap((c - 1) % 3 * 240 + 120, (c - 1) / 3 * 427 + 213);
        }
    }

    /** Opens the menu with the bottom left button and waits until it is up. */
    void menu() {
        tap(LEFT);
        waitFor("the menu", 3000, () -> screen.menu.isFull());
    }

    /** From a level: takes a hint through the menu and its confirmation, and waits for the hint card. */
    void hint() {
        menu();
        tap(HINTS);
        waitState(HINT, 3000);
        d.waitMs(800);
        tap(OK);
        waitState(CARDS, 3000);
    }

    /** Steps Monty (U, D, L, R): swipes again while the board drops the swipe, until he moves. */
    void go(String dirs) {
        for (char c : dirs.toCharArray()) {
            int x = Actor.player.tileX, y = Actor.player.tileY;
            // Up to 10 swipes, each given up to 40 * 20 = 800 ms to move the player before the
            // next one.
            for (int i = 0; i < 10 && at(x, y); i++) {
                d.swipe(c == 'U' ? "up" : c == 'D' ? "down" : c == 'L' ? "left" : "right");
                for (int t = 0; t < 40 && at(x, y); t++) {
                    d.waitMs(20);
                }
            }
            if (at(x, y)) {
                fail("Monty did not step " + c + " from " + x + "," + y);
            }
        }
    }

    static boolean at(int x, int y) {
        return Actor.player.tileX == x && Actor.player.tileY == y;
    }

    /** From the map (fresh view): opens castle 0 and waits for its level grid. */
    void openCastle0() {
        tap(360, 230);
        waitState(GRID, 15000);
        d.waitMs(500);
    }

    /** From the grid: starts room n (1-based). */
    void room(int n) {
        // Rooms 1-4 sit on the row at y 275 and rooms 5-8 at y 478. Room 6 taps x 283, y 478.
        tap(new int[] { 128, 283, 437, 591 }[(n - 1) % 4], n > 4 ? 478 : 275);
        waitState(PLAY, 5000);
    }

    /** Taps on while the state is the given one (typed lines, cards). */
    void tapThrough(int state) {
        // At most 80 taps, 100 ms apart. It returns even if the state has not changed, so callers
        // assert the state afterwards.
        for (int i = 0; i < 80 && state() == state; i++) {
            tap(360, 640);
            d.waitMs(100);
        }
    }

    /** The last frame on the screen. */
    Bitmap shot() {
        try {
            byte[] png = Files.readAllBytes(d.screenshot("job").toPath());
            // Kept in the field so that bright, lit, dialogAt and count read this same frame. It
            // is null until the first shot().
            shot = BitmapFactory.decodeByteArray(png, 0, png.length);
            return shot;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Pixels of the last shot in the box whose channels all pass min (bright text on dark ground). */
    int bright(int x1, int y1, int x2, int y2, int min) {
        return count(x1, y1, x2, y2, min, true);
    }

    /** Pixels of the last shot in the box with a channel of at least min (text of any colour on black). */
    int lit(int x1, int y1, int x2, int y2, int min) {
        return count(x1, y1, x2, y2, min, false);
    }

    private int count(int x1, int y1, int x2, int y2, int min, boolean all) {
        int n = 0;
        // Every second pixel in both directions, so a count covers about a quarter of the box. x2
        // and y2 are exclusive.
        for (int y = y1; y < y2; y += 2) {
            for (int x = x1; x < x2; x += 2) {
                int c = shot.getPixel(x, y);
                // The colour is ARGB; alpha is ignored.
                int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                // With all, the darkest channel must reach min; without it, the brightest.
                n += (all ? Math.min(r, Math.min(g, b)) : Math.max(r, Math.max(g, b))) >= min ? 1 : 0;
            }
        }
        return n;
    }

    /** The grid's marks for rooms 1-6 in a new shot: O done, G open, X locked. */
    String marks() {
        shot();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Sample points are x 110, 265, 420 and 575, on y 290 for rooms 1-4 and y 494 for
            // rooms 5-6. Room 5 reads x 110, y 494.
            int c = shot.getPixel(110 + i % 4 * 155, i < 4 ? 290 : 494);
            int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
            // Any other colour gives '?', so an unexpected mark fails the string comparison.
            s.append(r > 200 && g > 150 && b < 100 ? 'O' : g > 150 && r < 100 ? 'G' : r == g && g == b ? 'X' : '?');
        }
        return s.toString();
    }

    /** Whether the pixel of the last shot is the dark purple of a dialog's panel. */
    boolean dialogAt(int x, int y) {
        int c = shot.getPixel(x, y);
        // The panel colour has green below 10, red above 25, and red equal to blue.
        return (c >> 8 & 255) < 10 && (c >> 16 & 255) > 25 && (c >> 16 & 255) == (c & 255);
    }

    /** The raw resource id of the music that plays, 0 for none. */
    int music() {
        // The short wait lets a start or stop that was just triggered take effect. The first
        // STARTED player found wins.
        d.waitMs(20);
        for (MediaPlayer p : players) {
            ShadowMediaPlayer s = shadowOf(p);
            if (s.getState() == ShadowMediaPlayer.State.STARTED) {
                return s.getSourceResId();
            }
        }
        return 0;
    }

    void waitMusic(int id) {
        waitFor("music " + id, 3000, () -> music() == id);
    }

    /** How many sound effects the game's SoundPool has played. */
    int sounds() {
        SoundPool pool = (SoundPool) peek(peek(screen, "soundPlayer"), "pool");
        File dir = new File(d.activity.getFilesDir(), "sound");
        int n = 0;
        // Only sound files named 0 to 19 under files/sound are counted.
        for (int i = 0; i < 20; i++) {
            n += shadowOf(pool).getPathPlaybacks(new File(dir, "" + i).getPath()).size();
        }
        return n;
    }

    /** A counter saved through the broadcast receiver, 0 when missing. */
    int saved(String key) {
        // The 50 ms wait lets the receiver's write land before the read.
        d.waitMs(50);
        return d.activity.getSharedPreferences("MysteryCastle", Context.MODE_PRIVATE).getInt(key, 0);
    }

    /** The prefs file: sound on, lives (the poster counter), last castle. */
    byte[] prefs() {
        return PrefsStore.load(d.activity, "prefs");
    }

    /** The data of the next activity the game started, null if none. */
    String started() {
        d.waitMs(50);
        // getNextStartedActivity consumes the intent, so a second call sees the following one or
        // null.
        Intent i = shadowOf(d.activity).getNextStartedActivity();
        return i == null ? null : i.getDataString();
    }
}
