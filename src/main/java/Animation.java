/*
 * Cuts one sprite-sheet image into a grid of equal cells and draws one cell at a time. The public
 * methods number frames from 1, row by row, while the frame field stores them from 0. update()
 * steps through the frames on a timer and wraps back to firstFrame. draw() and drawFrame() clip to
 * a single cell and shift the whole sheet under it.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {

    private Image image;
    private int frame;
    private int frameWidth;
    private int frameHeight;
    private int rows;
    private int columns;
    private int firstFrame;
    private int frameCount;
    private int transform;
    private long frameDelay;
    private long lastFrameTime;
    
    public Animation() {

        transform = 0;
        frameDelay = 33;
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * v is the column count and g the row count, and the cell size is the image size divided by
     * each. For example, a 64x32 sheet with v 4 and g 2 gives 16x16 cells and eight frames.
     * lastFrameTime stays 0, so the first update() advances at once.
     */
    public Animation(byte[] data, int start, int len, int v, int g) {

        image = Image.createImage(data, start, len);
         columns  = v;
         rows = g;
        frame = 0;
        transform = 0;
        frameDelay = 33;
        firstFrame = 1;
        frameCount = columns * rows;
        frameWidth = image.getWidth() / columns;
        frameHeight = image.getHeight() / rows;
    }

    public Animation(String filename, int v, int g) {

        try {

            image = Image.createImage(filename);

        } catch (IOException e) {

            System.out.println("Error No file " + e.getMessage() + filename);
        }

        columns  = v;
        rows = g;
        frame = 0;
        transform = 0;
        frameDelay = 33;
        firstFrame = 1;
        frameCount = columns * rows;
        frameWidth = image.getWidth() / columns;
        frameHeight = image.getHeight() / rows;
    }

    public final void setFrameDelay(long milliseconds) {

        frameDelay = milliseconds;
    }

    /**
     * setFrame(0) stores -1, which draw() treats as nothing to draw.
     */
    public final void setFrame(int f) {

        frame = f - 1;
    }

    public final int getFrame() {

        return (frame + 1);
    }

    public final void update() {

        if (System.currentTimeMillis() - lastFrameTime >= frameDelay) {

            if (frame < frameCount - 1) {

                frame++;
            } else {

                // After the last cell the frame wraps to firstFrame, not necessarily to the first
                // cell.
                frame = firstFrame - 1;
            }

            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * A changed transform reverses the frame index within the columns: with 4 columns, frame 0
     * becomes 3. It also recomputes the loop start and length from the old values.
     */
    public final void setTransform(int trans) {

        if (trans != transform) {

            int old_frameCount = frameCount;
            frame++;
            frame = columns - frame;
            frameCount = columns - firstFrame + 1;
            firstFrame = (columns - old_frameCount) + 1;
        }
        
        transform = trans;
    }

    public final void draw(Graphics g, int x, int y) {

        if (frame == -1) {

            return;
        }

        g.clipRect(x, y, frameWidth, frameHeight);

        // Shifting the sheet left and up puts the wanted cell under the clip. With 4 columns and
        // 16-pixel cells, frame 5 draws the sheet at x-16 and one cell height above y. clipRect
        // only narrows the clip, so the caller resets it before drawing elsewhere.
        int xp = x - ((frame % columns) * frameWidth);
        int yp = y - ((frame / columns)* frameHeight);

        if (transform != 0) {
            
            // A non-zero transform goes through the Nokia DirectGraphics call, which takes the
            // manipulation as its last argument.
            DirectUtils.getDirectGraphics(g).drawImage(image, xp, yp,0,transform);
        } else {
            
            g.drawImage(image, xp, yp, 0);
        }
    }
    
    public final void drawFrame(Graphics g, int x, int y, int Frame) {

        int f = Frame -1;
        
        if (f == -1) {

            return;
        }

        g.clipRect(x, y, frameWidth, frameHeight);

        int xp = x - ((f % columns) * frameWidth);
        int yp = y - ((f / columns)* frameHeight);

        if (transform != 0) 
        {
            
            DirectUtils.getDirectGraphics(g).drawImage(image, xp, yp,0,transform);
        } else 
        {
            
            g.drawImage(image, xp, yp, 0);
        }
    }
    
}
