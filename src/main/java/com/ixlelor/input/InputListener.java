/*
 * Marker interface with no methods; InputHandler.setListener accepts one.
 */
package com.ixlelor.input;

public interface InputListener {

}
