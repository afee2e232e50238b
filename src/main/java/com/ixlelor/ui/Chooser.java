package com.ixlelor.ui;

public interface Chooser {
    void setTarget( Tag creature);

    boolean isSelected( int index);

    boolean isEnabled( int index);
}
