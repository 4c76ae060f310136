// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas in full-screen mode, so the soft keys reach keyPressed as -6 and -7. Number keys 2, 4,
 * 5, 6 and 8 give UP, LEFT, FIRE, RIGHT and DOWN, as on the phone's keypad.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM5:
                return FIRE;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            default:
                return super.getGameAction(keyCode);
        }
    }
}
