/*
 * Empty interface with no members, so implementing it adds no methods.
 */
package com.garbelio.webcam;

public interface ServerMarker {

}
