// Stand-in for the Nokia UI API's FullCanvas (no registry serves com.nokia.mid.*): a Canvas that
// asks for the whole screen through MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand is not refused here.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
