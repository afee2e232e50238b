/*
 * Contract for an input source: Android touch and key events go in, and axis values and pressed
 * keys are read back.
 */
package com.ixlelor.input;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface InputHandler {

    float getAxis(int axixId);

    boolean isPressed(int keycode);

    void reset();

    boolean onTouch(MotionEvent me);

    boolean onKeyDown(int keyCode, KeyEvent msg);

    boolean onKeyUp(int keyCode, KeyEvent msg);

    void setListener(InputListener listener);

}
