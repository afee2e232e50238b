/*
 * Single-callback interface; BaseScreen keeps one in its public listener field.
 */
package com.ixlelor.ui;

public interface ValueListener {
    void onAdFinished(int depth);
}
