// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws through the MIDP 2.0 Graphics it wraps. Manipulation 8192 (FLIP_HORIZONTAL) mirrors the
 * image in place; 0 draws it as it is.
 */
public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = manipulation == 8192 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
