/*
 * Tests how Animation steps, mirrors and draws frames, using sprites read by field name from a new
 * game that the Phone helper has built and stepped. Each test takes its own sprite from its own
 * game. drawn renders the sprite onto a blank 64 by 40 image at 8, 4 and returns pixel row 20, so
 * a drawn cell shows as blue from x 8 to 39 against white.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game's own sprite sheets, taken from a stopped game. */
public class AnimationTest {

    /**
     * A negative frame draws whatever frame is current through draw; any other value goes through
     * drawFrame with that index.
     */
    private static int[] drawn(Animation a, int frame) {
        Image image = Image.createImage(64, 40);
        Graphics g = image.getGraphics();
        if (frame < 0) {
            a.draw(g, 8, 4);
        } else {
            a.drawFrame(g, 8, 4, frame);
        }
        int[] row = new int[64];
        // Arguments are buffer, offset, scan length, then x, y, width and height, so only the 64
        // pixels of row 20 are copied.
        image.getRGB(row, 0, 64, 0, 20, 64, 1);
        return row;
    }

    @Test
    public void updateStepsToTheNextFrameAndWrapsToTheFirst() {
        Animation blink = (Animation) Phone.get(Phone.stepped(Phone.newGame()), "blink");
        // With a delay of 0, each update moves on one frame, and the cycle seen here runs 1, 2, 1
        // rather than reaching 0.
        blink.setFrameDelay(0);
        blink.setFrame(1);
        blink.update();
        assertEquals(2, blink.getFrame());
        blink.update();
        assertEquals(1, blink.getFrame());
    }

    @Test
    public void mirroringMirrorsTheFrameWithinItsRowOnceAndBack() {
        Animation farmer = (Animation) Phone.get(Phone.stepped(Phone.newGame()), "farmer");
        farmer.setFrame(2);
        farmer.setTransform(8192);
        assertEquals(5, farmer.getFrame());
        // Setting the same transform a second time leaves frame 5 in place, so mirroring is
        // applied once rather than toggled.
        farmer.setTransform(8192);
        assertEquals(5, farmer.getFrame());
        int[] row = drawn(farmer, -1);
        assertEquals(0xff0000ff, row[8]);
        assertEquals(0xff0000ff, row[39]);
        assertEquals(0xffffffff, row[40]);
        // Clearing the transform maps frame 5 back to 2.
        farmer.setTransform(0);
        assertEquals(2, farmer.getFrame());
    }

    @Test
    public void frameZeroDrawsNothingAndAFrameDrawsOnlyItsCell() {
        Animation farmer = (Animation) Phone.get(Phone.stepped(Phone.newGame()), "farmer");
        farmer.setFrame(0);
        // Frame 0 leaves x 8 white, while frame 8 fills exactly columns 8 to 39.
        assertEquals(0xffffffff, drawn(farmer, -1)[8]);
        int[] row = drawn(farmer, 8);
        assertEquals(0xffffffff, row[7]);
        assertEquals(0xff0000ff, row[8]);
        assertEquals(0xff0000ff, row[39]);
        assertEquals(0xffffffff, row[40]);
        assertEquals(0xffffffff, drawn(farmer, 0)[8]);
    }
}
