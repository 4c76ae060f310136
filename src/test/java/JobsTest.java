/*
 * Runs each job of the game end to end through Phone, which starts FarmerNokia in a headless
 * MicroEmulator, presses key codes on the current screen and reads results back as pixels painted
 * into a fresh 128x128 image or as private fields read by reflection. The menu and the game
 * animate on their own threads, so changes are awaited with Phone.until, which polls every 5 ms
 * and fails after 10 s. Phone.start gives a new in-memory record store, while startWithFiles keeps
 * stores in files so saved progress survives a restart.
 */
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

    /**
     * Raw key codes handed straight to keyPressed for the up and down keys; Phone.chooseOption
     * presses the same -2 to move down.
     */
    private static final int UP = -1, DOWN = -2;
    /**
     * Colours as 0xRRGGBB, the form Phone.pixel returns once it has masked off alpha.
     */
    private static final int YELLOW = 0xffff00, WHITE = 0xffffff, GREEN = 0x56cc1c, RED = 0xee4b13;

    @Test
    public void startShowsTheMenuWithTheArrowBobbingAtNew() {
        Phone.start();
        MenuCanvas menu = Phone.menu();
        assertEquals(0x1e1e5a, Phone.pixel(menu, 0, 0));
        assertEquals(YELLOW, Phone.pixel(menu, 42, 80));
        int x = (int) Phone.get(menu, "arrowX");
        // The arrow moves on its own, so the test polls for any change of arrowX; that change must
        // then be exactly one pixel.
        Phone.until(() -> (int) Phone.get(menu, "arrowX") != x);
        assertEquals(1, Math.abs((int) Phone.get(menu, "arrowX") - x));
    }

    @Test
    public void upAndDownMoveTheArrowAndStopAtTheEnds() {
        Phone.start();
        MenuCanvas menu = Phone.menu();
        // The menu opens on index 1 with its arrow at 42,80, and entries sit 12 pixels apart both
        // ways: index 0 at 30,68 and index 2 at 54,92. Three downs therefore stop on 2, and the
        // third press changes nothing.
        menu.keyPressed(DOWN);
        menu.keyPressed(DOWN);
        menu.keyPressed(DOWN);
        assertEquals(YELLOW, Phone.pixel(menu, 54, 92));
        for (int i = 0; i < 3; i++) {
            menu.keyPressed(UP);
        }
        // Three ups from index 2 need only two steps; the third finds index 0 already at the top.
        assertEquals(0, Phone.get(menu, "menuIndex"));
        assertEquals(YELLOW, Phone.pixel(menu, 30, 68));
    }

    @Test
    public void newHandsStageOneAndTheSoundChoiceToTheGame() {
        // A game started without touching the options has sound on, so the false checked below
        // comes from the panel.
        assertEquals(true, Phone.get(Phone.newGame(), "soundOn"));
        Phone.start();
        MenuCanvas menu = Phone.menu();
        menu.keyPressed(DOWN);
        // With the arrow on index 2, the right soft key opens the options panel at Sound (index
        // 3). The left one then switches sound off, the right one closes the panel back on 2, and
        // UP returns to New, which play starts.
        menu.keyPressed(Phone.RIGHT_SOFT);
        menu.keyPressed(Phone.LEFT_SOFT);
        menu.keyPressed(Phone.RIGHT_SOFT);
        menu.keyPressed(UP);
        GameCanvas game = Phone.play();
        assertEquals(1, Phone.get(game, "stage"));
        assertEquals(false, Phone.get(game, "soundOn"));
    }

    @Test
    public void continueStartsAtStageOneWhenNothingValidIsSaved() {
        Phone.start();
        // UP from New reaches Continue, which begins at stage 1 when the memory store is empty.
        Phone.menu().keyPressed(UP);
        assertEquals(1, Phone.get(Phone.play(), "stage"));

        // The file store outlives the restart two lines down. 11 is the board stage's number, yet
        // Continue still starts at stage 1, so that saved value is not taken as a place to resume.
        Phone.startWithFiles(true);
        RecordHelper.saveRecord("farmerCon.dat", "11");
        Phone.startWithFiles(false);
        Phone.menu().keyPressed(UP);
        assertEquals(1, Phone.get(Phone.play(), "stage"));
    }

    @Test
    public void optionsPanelSkipsIndexFourTogglesSoundAndCloses() {
        Phone.start();
        MenuCanvas menu = Phone.menu();
        menu.keyPressed(DOWN);
        // The left soft key on index 2 opens the options panel, whose white fill shows at 20,50.
        menu.keyPressed(Phone.LEFT_SOFT);
        assertEquals(WHITE, Phone.pixel(menu, 20, 50));
        // Index 4 is passed over: one down goes from Sound at 3 straight to 5. Index 6 is the last
        // entry, so further downs stay on it.
        menu.keyPressed(DOWN);
        assertEquals(5, Phone.get(menu, "menuIndex"));
        menu.keyPressed(DOWN);
        menu.keyPressed(DOWN);
        assertEquals(6, Phone.get(menu, "menuIndex"));
        // Going up skips 4 the same way, from 6 to 5 to 3, and the third press stops at 3.
        menu.keyPressed(UP);
        menu.keyPressed(UP);
        menu.keyPressed(UP);
        assertEquals(3, Phone.get(menu, "menuIndex"));
        menu.keyPressed(Phone.LEFT_SOFT);
        assertEquals(false, Phone.get(menu, "soundOn"));
        // The right soft key closes the panel and puts the arrow back on entry 2, the one that
        // opened it.
        menu.keyPressed(Phone.RIGHT_SOFT);
        assertEquals(false, Phone.get(menu, "optionsOpen"));
        assertEquals(2, Phone.get(menu, "menuIndex"));
    }

    @Test
    public void howToPlayShowsHelpAndItsBackCommandReturnsToTheMenu() {
        Phone.start();
        MenuCanvas menu = Phone.menu();
        // One down from Sound, past the skipped index 4, picks index 5.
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
        // Painting onto an all-green image means any pixel About leaves unpainted would still read
        // green.
        Phone.call(about, "paint", g);
        int[] rgb = new int[128 * 128];
        screen.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        for (int colour : rgb) {
            // getRGB gives ARGB, so alpha is masked off before comparing.
            assertNotEquals(GREEN, colour & 0xffffff);
        }
        about.keyPressed(Phone.KEY_8);
        assertEquals(menu, Phone.menu());
    }

    @Test
    public void platformStageWalksMirrorsJumpsPunchesAndShowsHealth() {
        GameCanvas game = Phone.newGame();
        // Waits until the farmer stands at posY 160, the height a jump later has to return to.
        Phone.until(() -> (int) Phone.get(game, "posY") == 160);
        game.keyPressed(Phone.KEY_6);
        Phone.until(() -> (int) Phone.get(game, "posX") > 30);
        game.keyReleased(Phone.KEY_6);
        game.keyPressed(Phone.KEY_4);
        // Key 4 sets the farmer's transform to 8192, the manipulation that
        // DirectGraphics.drawImage draws mirrored.
        assertEquals(8192, Phone.get(Phone.get(game, "farmer"), "transform"));
        game.keyReleased(Phone.KEY_4);
        game.keyPressed(Phone.KEY_2);
        // Smaller y is higher, so the farmer must rise above 150. It must then land back at 160
        // with no vertical speed before the next key is pressed.
        Phone.until(() -> (int) Phone.get(game, "posY") < 150);
        Phone.until(() -> (int) Phone.get(game, "posY") == 160 && (int) Phone.get(game, "velY") == 0);
        game.keyPressed(Phone.KEY_5);
        assertEquals(32, Phone.get(game, "farmerState"));

        // Health is drawn at x 3 in 4-pixel steps up from y 53. With 9, y 21 (53 - 8*4) falls in
        // the ninth step and is green, while y 17 (53 - 9*4) falls in the tenth and is red.
        Phone.set(game, "health", 9);
        assertEquals(GREEN, Phone.pixel(game, 3, 53 - 8 * 4));
        assertEquals(RED, Phone.pixel(game, 3, 53 - 9 * 4));

        // A call that hides the screen during the fade to the next stage does not stop the fade.
        Phone.set(Phone.stepped(game), "phase", 2);
        // The loop is stopped before phase is set, so it cannot overwrite the value. The stage
        // reaches 11 below only if showing the game again runs the loop once more.
        Phone.midlet.showScreen(new Form("call"));
        Phone.awaitShown(Form.class);
        Phone.midlet.showScreen(game);
        Phone.awaitStage(Phone.awaitShown(GameCanvas.class), 11);
    }

    @Test
    public void boardStageScoresAnswerBOnTheOpponentAndAnswerAOnThePlayer() {
        GameCanvas game = Phone.newGame();
        Phone.leavePlatform(game);
        assertEquals(11, Phone.get(game, "stage"));
        Phone.boardReady(game);
        // Key code 49 is key 1, so 49 plus a zero-based answer index presses that answer's key.
        game.keyPressed(49 + (int) Phone.get(game, "answerB"));
        Phone.until(() -> (int) Phone.get(game, "energy") == 4);
        // Energy uses the same 4-pixel steps at x 123. With 4 left, y 41 (53 - 3*4) is green and y
        // 37 (53 - 4*4) is red.
        assertEquals(GREEN, Phone.pixel(game, 123, 53 - 3 * 4));
        assertEquals(RED, Phone.pixel(game, 123, 53 - 4 * 4));
        Phone.boardReady(game);
        // Answer A instead costs the player one health point and leaves the opponent's energy
        // unchanged.
        game.keyPressed(49 + (int) Phone.get(game, "answerA"));
        Phone.until(() -> (int) Phone.get(game, "health") == 9);
        assertEquals(4, Phone.get(game, "energy"));
    }

    @Test
    public void demoStageFollowsTheBoardFillsTheScreenAndIgnoresKeys() {
        GameCanvas game = Phone.newGame();
        Phone.leavePlatform(game);
        Phone.winBoard(game);
        assertEquals(2, Phone.get(game, "stage"));
        // Fade 62 marks the end of the fade-in, the same value Phone.play waits for.
        Phone.until(() -> (int) Phone.get(game, "fade") == 62);
        assertEquals(0x000000, Phone.pixel(game, 64, 10));
        // On this stage, neither the left soft key, which pauses elsewhere, nor key 6, which
        // walks, has any effect.
        game.keyPressed(Phone.LEFT_SOFT);
        game.keyPressed(Phone.KEY_6);
        assertEquals(false, Phone.get(game, "paused"));
        assertEquals(0, Phone.get(game, "velX"));
    }

    @Test
    public void pauseMenuResumesRestartsTogglesSoundAndExits() {
        GameCanvas game = Phone.newGame();
        FarmerNokia midlet = Phone.midlet;
        // The left soft key pauses the game and paints the white pause panel; the centre key
        // resumes.
        game.keyPressed(Phone.LEFT_SOFT);
        assertEquals(WHITE, Phone.pixel(game, 30, 40));
        game.keyPressed(Phone.CENTRE);
        assertEquals(false, Phone.get(game, "paused"));

        Phone.set(game, "health", 3);
        // The right soft key, one down and the left soft key choose restart. Health set to 3 comes
        // back as 10, and the game is no longer paused.
        game.keyPressed(Phone.RIGHT_SOFT);
        game.keyPressed(Phone.KEY_8);
        game.keyPressed(Phone.LEFT_SOFT);
        assertEquals(false, Phone.get(game, "paused"));
        assertEquals(10, Phone.get(game, "health"));

        // The restart fades in again. After it, the same three keys switch sound off and stop the
        // music instead of restarting.
        Phone.until(() -> (int) Phone.get(game, "fade") == 62);
        game.keyPressed(Phone.RIGHT_SOFT);
        game.keyPressed(Phone.KEY_8);
        game.keyPressed(Phone.LEFT_SOFT);
        assertEquals(false, Phone.get(game, "soundOn"));
        assertFalse(Phone.playing(game));
        // The panel stays open after the sound choice. Two more downs and the left soft key reach
        // the exit, after which the emulator no longer reports this MIDlet as current.
        game.keyPressed(Phone.KEY_8);
        game.keyPressed(Phone.KEY_8);
        game.keyPressed(Phone.LEFT_SOFT);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void gameOverWaitsASecondThenAKeySavesAndRestartsStageOne() {
        GameCanvas game = Phone.newGame();
        Phone.set(game, "health", 1);
        // Placing the farmer on the first monster's x with 1 health left ends the game, which sets
        // gameOverTime.
        Phone.set(game, "posX", (int) ((int[]) Phone.get(game, "monsterX"))[0]);
        Phone.until(() -> (long) Phone.get(game, "gameOverTime") > 0);
        // A key pressed within the first second is ignored.
        game.keyPressed(Phone.KEY_5);
        assertEquals(true, Phone.get(game, "gameOver"));
        // After a second, a key restarts stage 1 from x 0 with health back at 10.
        Phone.sleep(1000);
        game.keyPressed(Phone.KEY_5);
        assertEquals(false, Phone.get(game, "gameOver"));
        assertEquals(0, Phone.get(game, "posX"));
        assertEquals(10, Phone.get(game, "health"));
    }

    @Test
    public void progressIsSavedOnEachPlatformStageAndContinuedAfterARestart() {
        Phone.startWithFiles(true);
        // A freshly deleted file store has no progress record, so the default comes back.
        assertEquals("none", RecordHelper.loadRecord("farmerCon.dat", "none"));
        GameCanvas game = Phone.play();
        // Starting a new game saves stage 1 at once, and reaching stage 2 through the board saves
        // 2.
        assertEquals("1", RecordHelper.loadRecord("farmerCon.dat", "none"));
        Phone.leavePlatform(game);
        Phone.winBoard(game);
        assertEquals("2", RecordHelper.loadRecord("farmerCon.dat", "none"));

        Phone.startWithFiles(false);
        Phone.menu().keyPressed(UP);
        // After a restart that keeps the files, Continue resumes at the saved stage 2.
        assertEquals(2, Phone.get(Phone.play(), "stage"));
    }

    @Test
    public void musicOfEachStagePlaysAfterTheFadeAndStopsAtTheExit() throws Exception {
        GameCanvas game = Phone.newGame();
        assertTrue(Phone.playing(game));
        assertArrayEquals(music(1), (byte[]) Phone.get(Phone.get(game, "sound"), "data"));
        // This is two pixels short of 2520, so one step right ends the stage. Music stops once
        // phase reaches 4 and plays again with m5.dat after stage 11 has faded in.
        Phone.set(game, "posX", 2518);
        game.keyPressed(Phone.KEY_6);
        Phone.until(() -> (int) Phone.get(game, "phase") >= 4);
        assertFalse(Phone.playing(game));
        Phone.until(() -> (int) Phone.get(game, "stage") == 11 && (int) Phone.get(game, "fade") == 62);
        assertTrue(Phone.playing(game));
        assertArrayEquals(music(5), (byte[]) Phone.get(Phone.get(game, "sound"), "data"));
    }

    private static byte[] music(int n) throws Exception {
        // The path is relative to the working directory the tests run in.
        return Files.readAllBytes(Paths.get("src/main/resources/data/m" + n + ".dat"));
    }
}
