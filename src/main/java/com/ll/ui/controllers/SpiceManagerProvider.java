/*
 * Supplies the RoboSpice SpiceManager that controllers use for network requests.
 */
package com.ll.ui.controllers;

import com.octo.android.robospice.SpiceManager;

public interface SpiceManagerProvider {
    public SpiceManager getSpiceManager();
}
