/*
 * Defines a MIDlet whose start, pause and destroy callbacks all do nothing.
 */
package com.solviza.packaging.platform;

import javax.microedition.midlet.MIDlet;

public class EventQueueMIDlet extends MIDlet {
    public void destroyApp(boolean unconditional) {
    }

    public void startApp() {
    }

    public void pauseApp() {
    }
}
