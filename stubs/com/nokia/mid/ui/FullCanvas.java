/*
 * Stand-in for the Nokia UI API's FullCanvas (a handset vendor SDK class that is not served on
 * Maven Central). It answers only what the game uses: a Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
