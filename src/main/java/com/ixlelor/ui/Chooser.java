/*
 * Takes a Tag listener and answers per-index ownership and product queries.
 */
package com.ixlelor.ui;

public interface Chooser {
    void setListener( Tag creature);

    boolean isOwned( int index);

    boolean hasProduct( int index);
}
