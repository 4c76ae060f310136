import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the program, from its start as the phone runs it. */
public class JobsTest {

    private static final int UP = -1, DOWN = -2;
    private static final int YELLOW = 0xffff00, WHITE = 0xffffff, GREEN = 0x56cc1c, RED = 0xee4b13;

    @Test
    public void startShowsTheMenuWithTheArrowBobbingAtNew() {
        Phone.start();
        MenuCanvas menu = Phone.menu();
        assertEquals(0x1e1e5a, Phone.pixel(menu, 0, 0));
        assertEquals(YELLOW, Phone.pixel(menu, 42, 80));
        int x = (int) Phone.get(menu, "arrowX");
        Phone.until(() -> (int) Phone.get(menu, "arrowX") != x);
        assertEquals(1, Math.abs((int) Phone.get(menu, "arrowX") - x));
    }

    @Test
    public void upAndDownMoveTheArrowAndStopAtTheEnds() {
        Phone.start();
        MenuCanvas menu = Phone.menu();
        menu.keyPressed(DOWN);
        menu.keyPressed(DOWN);
        menu.keyPressed(DOWN);
        assertEquals(YELLOW, Phone.pixel(menu, 54, 92));
        for (int i = 0; i < 3; i++) {
            menu.keyPressed(UP);
        }
        assertEquals(0, Phone.get(menu, "menuIndex"));
        assertEquals(YELLOW, Phone.pixel(menu, 30, 68));
    }

    @Test
    public void newHandsStageOneAndTheSoundChoiceToTheGame() {
        assertEquals(true, Phone.get(Phone.newGame(), "t"));
        Phone.start();
        MenuCanvas menu = Phone.menu();
        menu.keyPressed(DOWN);
        menu.keyPressed(Phone.RIGHT_SOFT);
        menu.keyPressed(Phone.LEFT_SOFT);
        menu.keyPressed(Phone.RIGHT_SOFT);
        menu.keyPressed(UP);
        Z z = Phone.play();
        assertEquals(1, Phone.get(z, "I"));
        assertEquals(false, Phone.get(z, "t"));
    }

    @Test
    public void continueStartsAtStageOneWhenNothingValidIsSaved() {
        Phone.start();
        Phone.menu().keyPressed(UP);
        assertEquals(1, Phone.get(Phone.play(), "I"));

        Phone.startWithFiles(true);
        RecordHelper.saveRecord("farmerCon.dat", "11");
        Phone.startWithFiles(false);
        Phone.menu().keyPressed(UP);
        assertEquals(1, Phone.get(Phone.play(), "I"));
    }

    @Test
    public void optionsPanelSkipsIndexFourTogglesSoundAndCloses() {
        Phone.start();
        MenuCanvas menu = Phone.menu();
        menu.keyPressed(DOWN);
        menu.keyPressed(Phone.LEFT_SOFT);
        assertEquals(WHITE, Phone.pixel(menu, 20, 50));
        menu.keyPressed(DOWN);
        assertEquals(5, Phone.get(menu, "menuIndex"));
        menu.keyPressed(DOWN);
        menu.keyPressed(DOWN);
        assertEquals(6, Phone.get(menu, "menuIndex"));
        menu.keyPressed(UP);
        menu.keyPressed(UP);
        menu.keyPressed(UP);
        assertEquals(3, Phone.get(menu, "menuIndex"));
        menu.keyPressed(Phone.LEFT_SOFT);
        assertEquals(false, Phone.get(menu, "soundOn"));
        menu.keyPressed(Phone.RIGHT_SOFT);
        assertEquals(false, Phone.get(menu, "optionsOpen"));
        assertEquals(2, Phone.get(menu, "menuIndex"));
    }

    @Test
    public void howToPlayShowsHelpAndItsBackCommandReturnsToTheMenu() {
        Phone.start();
        MenuCanvas menu = Phone.menu();
        Phone.chooseOption(menu, 1);
        HelpForm help = Phone.awaitShown(HelpForm.class);
        Command back = (Command) Phone.get(help, "menuCommand");
        assertEquals("กลับเมนู", back.getLabel());
        help.commandAction(back, help);
        assertEquals(menu, Phone.menu());
    }

    @Test
    public void aboutShowsItsCanvasAndAnyKeyReturnsToTheMenu() {
        Phone.start();
        MenuCanvas menu = Phone.menu();
        Phone.chooseOption(menu, 2);
        AboutCanvas about = Phone.awaitShown(AboutCanvas.class);
        // Painted over a screen of another colour, About leaves none of it.
        Image screen = Image.createImage(128, 128);
        Graphics g = screen.getGraphics();
        g.setColor(GREEN);
        g.fillRect(0, 0, 128, 128);
        Phone.call(about, "paint", g);
        int[] rgb = new int[128 * 128];
        screen.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        for (int colour : rgb) {
            assertNotEquals(GREEN, colour & 0xffffff);
        }
        about.keyPressed(Phone.KEY_8);
        assertEquals(menu, Phone.menu());
    }

    @Test
    public void platformStageWalksMirrorsJumpsPunchesAndShowsHealth() {
        Z z = Phone.newGame();
        Phone.until(() -> (int) Phone.get(z, "posY") == 160);
        z.keyPressed(Phone.KEY_6);
        Phone.until(() -> (int) Phone.get(z, "posX") > 30);
        z.keyReleased(Phone.KEY_6);
        z.keyPressed(Phone.KEY_4);
        assertEquals(8192, Phone.get(Phone.get(z, "farmer"), "transform"));
        z.keyReleased(Phone.KEY_4);
        z.keyPressed(Phone.KEY_2);
        Phone.until(() -> (int) Phone.get(z, "posY") < 150);
        Phone.until(() -> (int) Phone.get(z, "posY") == 160 && (int) Phone.get(z, "velY") == 0);
        z.keyPressed(Phone.KEY_5);
        assertEquals(32, Phone.get(z, "farmerState"));

        Phone.set(z, "health", 9);
        assertEquals(GREEN, Phone.pixel(z, 3, 53 - 8 * 4));
        assertEquals(RED, Phone.pixel(z, 3, 53 - 9 * 4));

        // A call that hides the screen during the fade to the next stage does not stop the fade.
        Phone.set(Phone.stepped(z), "phase", 2);
        Phone.midlet.showScreen(new Form("call"));
        Phone.awaitShown(Form.class);
        Phone.midlet.showScreen(z);
        Phone.awaitStage(Phone.awaitShown(Z.class), 11);
    }

    @Test
    public void boardStageScoresAnswerBOnTheOpponentAndAnswerAOnThePlayer() {
        Z z = Phone.newGame();
        Phone.leavePlatform(z);
        assertEquals(11, Phone.get(z, "I"));
        Phone.boardReady(z);
        z.keyPressed(49 + (int) Phone.get(z, "answerB"));
        Phone.until(() -> (int) Phone.get(z, "energy") == 4);
        assertEquals(GREEN, Phone.pixel(z, 123, 53 - 3 * 4));
        assertEquals(RED, Phone.pixel(z, 123, 53 - 4 * 4));
        Phone.boardReady(z);
        z.keyPressed(49 + (int) Phone.get(z, "answerA"));
        Phone.until(() -> (int) Phone.get(z, "health") == 9);
        assertEquals(4, Phone.get(z, "energy"));
    }

    @Test
    public void demoStageFollowsTheBoardFillsTheScreenAndIgnoresKeys() {
        Z z = Phone.newGame();
        Phone.leavePlatform(z);
        Phone.winBoard(z);
        assertEquals(2, Phone.get(z, "I"));
        Phone.until(() -> (int) Phone.get(z, "fade") == 62);
        assertEquals(0x000000, Phone.pixel(z, 64, 10));
        z.keyPressed(Phone.LEFT_SOFT);
        z.keyPressed(Phone.KEY_6);
        assertEquals(false, Phone.get(z, "paused"));
        assertEquals(0, Phone.get(z, "velX"));
    }

    @Test
    public void pauseMenuResumesRestartsTogglesSoundAndExits() {
        Z z = Phone.newGame();
        FarmerNokia midlet = Phone.midlet;
        z.keyPressed(Phone.LEFT_SOFT);
        assertEquals(WHITE, Phone.pixel(z, 30, 40));
        z.keyPressed(Phone.CENTRE);
        assertEquals(false, Phone.get(z, "paused"));

        Phone.set(z, "health", 3);
        z.keyPressed(Phone.RIGHT_SOFT);
        z.keyPressed(Phone.KEY_8);
        z.keyPressed(Phone.LEFT_SOFT);
        assertEquals(false, Phone.get(z, "paused"));
        assertEquals(10, Phone.get(z, "health"));

        Phone.until(() -> (int) Phone.get(z, "fade") == 62);
        z.keyPressed(Phone.RIGHT_SOFT);
        z.keyPressed(Phone.KEY_8);
        z.keyPressed(Phone.LEFT_SOFT);
        assertEquals(false, Phone.get(z, "t"));
        assertFalse(Phone.playing(z));
        z.keyPressed(Phone.KEY_8);
        z.keyPressed(Phone.KEY_8);
        z.keyPressed(Phone.LEFT_SOFT);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void gameOverWaitsASecondThenAKeySavesAndRestartsStageOne() {
        Z z = Phone.newGame();
        Phone.set(z, "health", 1);
        Phone.set(z, "posX", (int) ((int[]) Phone.get(z, "monsterX"))[0]);
        Phone.until(() -> (long) Phone.get(z, "gameOverTime") > 0);
        z.keyPressed(Phone.KEY_5);
        assertEquals(true, Phone.get(z, "gameOver"));
        Phone.sleep(1000);
        z.keyPressed(Phone.KEY_5);
        assertEquals(false, Phone.get(z, "gameOver"));
        assertEquals(0, Phone.get(z, "posX"));
        assertEquals(10, Phone.get(z, "health"));
    }

    @Test
    public void progressIsSavedOnEachPlatformStageAndContinuedAfterARestart() {
        Phone.startWithFiles(true);
        assertEquals("none", RecordHelper.loadRecord("farmerCon.dat", "none"));
        Z z = Phone.play();
        assertEquals("1", RecordHelper.loadRecord("farmerCon.dat", "none"));
        Phone.leavePlatform(z);
        Phone.winBoard(z);
        assertEquals("2", RecordHelper.loadRecord("farmerCon.dat", "none"));

        Phone.startWithFiles(false);
        Phone.menu().keyPressed(UP);
        assertEquals(2, Phone.get(Phone.play(), "I"));
    }

    @Test
    public void musicOfEachStagePlaysAfterTheFadeAndStopsAtTheExit() throws Exception {
        Z z = Phone.newGame();
        assertTrue(Phone.playing(z));
        assertArrayEquals(music(1), (byte[]) Phone.get(Phone.get(z, "sound"), "data"));
        Phone.set(z, "posX", 2518);
        z.keyPressed(Phone.KEY_6);
        Phone.until(() -> (int) Phone.get(z, "phase") >= 4);
        assertFalse(Phone.playing(z));
        Phone.until(() -> (int) Phone.get(z, "I") == 11 && (int) Phone.get(z, "fade") == 62);
        assertTrue(Phone.playing(z));
        assertArrayEquals(music(5), (byte[]) Phone.get(Phone.get(z, "sound"), "data"));
    }

    private static byte[] music(int n) throws Exception {
        return Files.readAllBytes(Paths.get("src/main/resources/data/m" + n + ".dat"));
    }
}
