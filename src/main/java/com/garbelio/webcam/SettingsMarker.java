package com.garbelio.webcam;

/**
 * Marker type; ServerEventDispatcher casts its host to Rolling.
 */
public interface SettingsMarker {}
