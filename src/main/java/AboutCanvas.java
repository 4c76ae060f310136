/*
 * Shows a static credits screen. paint clears the canvas to white and writes left-aligned rows in
 * a small system font, and any key hands the display back to the menu canvas it was given.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class AboutCanvas extends Canvas {

    // อ็อบเจ็คเต์ MIDLet
    private FarmerNokia midlet = null;
    

    private MenuCanvas menu = null;

    public AboutCanvas(FarmerNokia obj, MenuCanvas menuo) {

        midlet = obj;
        menu = menuo;
        
    }

    protected final void paint(Graphics g) {

        // เทสี
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        Font font = Font.getFont(Font.FACE_SYSTEM ,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        g.setColor(0x000000);
        g.setFont(font);
        // Anchor 0 draws each string from its top-left corner, so the rows at y 0, 12, 24, 36 and
        // 60 step down the screen.
        g.drawString("FarmerMan", 0, 0, 0);
        g.drawString("สงวนลิขสิทธิ์ 2546  ของ", 0, 12, 0);
        g.drawString("Example Games Co.,Ltd. ", 0, 24, 0);
        g.drawString("All rights reserved.", 0, 36, 0);
        g.drawString("www.examplegames.example", 0, 60, 0);
        
    }

    /**
     * Every key code returns to the menu, whichever key it is.
     */
    protected final void keyPressed(int keyCode) {

        midlet.showScreen(menu);
    }
}
