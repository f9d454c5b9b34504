package com.pelmevex.android.service.impl;

/**
 * Listener set on an AdControllerLocal.
 */
public interface AdControllerListener {
}
