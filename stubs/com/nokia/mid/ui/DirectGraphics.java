/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui): the one flag and the one drawing call the game
 * uses. DirectUtils.getDirectGraphics hands out the working implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
