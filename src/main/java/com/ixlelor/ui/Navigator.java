package com.ixlelor.ui;

public interface Navigator {
    void openDialog(String string);

    void open();

    void navigateTo(String target);
}
