package com.ixlelor.render.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixlelor.ui.Storage;

/**
 * Counters kept in SharedPreferences. Writes are sent as broadcasts with the action
 * "<packageName>.BROADCAST" and stored in onReceive. Because sendBroadcast is asynchronous, a read
 * right after a write may still see the old value.
 */
public class CounterStore extends BroadcastReceiver
        implements Storage {

    private Context context;
    private String prefsName;
    private String broadcastPrefix;

    private int mode = Context.MODE_PRIVATE;

    public CounterStore(Context context, String name, String packageName) {
        this.context = context;
        this.prefsName = name;
        this.broadcastPrefix = packageName;
    }

    /**
     * Sets only the preferences name; context and the broadcast prefix stay null. Such an instance
     * can receive broadcasts, since onReceive uses the context passed to it. Methods that use the
     * stored context need the other constructor.
     */
    public CounterStore(String name) {
        this.prefsName = name;
    }

    @Override
    public void clear() {

    }

    /**
     * Call this method to clear a single counter.
     *
     * @param name name of the counter
     */
    @Override
    public void removeKey(String name) {
        Intent i = new Intent();
        i.setAction(broadcastPrefix + ".BROADCAST");
        i.putExtra("CLEAR", name);
        context.sendBroadcast(i);
    }

    /**
     * Broadcasts a new value for a counter. The receiver stores it only if it
     * is greater than the stored value.
     *
     * @param name  key
     * @param value new value
     */
    @Override
    public void putInt(String name, int value) {
        Intent i = new Intent();
        i.setAction(broadcastPrefix + ".BROADCAST");
        // Encoded as "name=value". onReceive splits at the first '=', so counter names must not
        // contain '='.
        i.putExtra("PUT", name + "=" + value);
        context.sendBroadcast(i);
    }

    /**
     * Reads the state of a counter and returns the value.
     *
     * @param name name of the counter
     */
    @Override
    public int getInt(String name) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, mode);
        return settings.getInt(name, 0);
    }

    /**
     * Adds the argument to the counter's previous value and broadcasts the
     * result. A missing counter counts as zero.
     *
     * @param name  name of the counter
     * @param delta change value
     * @return new value of the counter
     */
    public int add(String name, int delta) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, mode);
        // onReceive keeps only larger values. A negative delta therefore returns the lowered value
        // but leaves the stored one unchanged.
        int value = settings.getInt(name, 0) + delta;
        putInt(name, value);
        return value;
    }

    /**
     * Increments the counter's previous value by one. A missing counter counts
     * as zero.
     *
     * @param name name of the counter
     * @return new value of the counter
     */
    @Override
    public int increment(String name) {
        return add(name, 1);
    }

    /**
     * Checks if counter exists and value is greater than zero.
     *
     * @param name name of the counter
     * @return {@code true} if counter value > 0
     */
    @Override
    public boolean containsKey(String name) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, mode);
        return (settings.getInt(name, 0) > 0);
    }

    /**
     * Broadcasts the counter's current value again if it is greater than zero.
     *
     * @param name name of the counter
     */
    @Override
    public void flagEntry(String name) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, mode);
        int value = settings.getInt(name, 0);
        if (value > 0) {
            putInt(name, value);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, mode);
        SharedPreferences.Editor editor = settings.edit();
        String put = intent.getStringExtra("PUT");
        if (put != null) {
            int i = put.indexOf('=');
            // The PUT extra must contain '='. Otherwise indexOf gives -1 and substring throws.
            String key = put.substring(0, i);
            int oldValue = settings.getInt(key, 0);
            int newValue = Integer.parseInt(put.substring(i + 1));
            // Stored values only grow; an equal or smaller value is dropped. Only a CLEAR removes
            // a counter, after which it reads as 0 again.
            if (newValue > oldValue) {
                editor.putInt(key, newValue);
                editor.commit();
            }
        }
        // One intent may carry both extras. PUT is applied before CLEAR, and each commits on its
        // own.
        String clear = intent.getStringExtra("CLEAR");
        if (clear != null) {
            editor.remove(clear);
            editor.commit();
        }
    }

}
