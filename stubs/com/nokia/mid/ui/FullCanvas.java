/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves: a Canvas that
 * takes the whole screen, so the game draws 176x208 and reads the soft keys as key codes -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
