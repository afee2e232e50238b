package com.ixlelor.ui;

public interface ValueListener {
    void onValueChanged(int depth);
}
