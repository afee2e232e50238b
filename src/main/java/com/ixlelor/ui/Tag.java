/*
 * Marker interface with no methods; Chooser.setListener takes one.
 */
package com.ixlelor.ui;

public interface Tag {

}
