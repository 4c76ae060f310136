/*
 * Checks GameCanvas rules by reading and writing its private fields by name through Phone and
 * advancing the game a given number of ticks with Phone.tick. Most tests start from a new game
 * that Phone has stepped. place puts the farmer in a known state before each check, and the
 * assertions then trace health, lives, monsters, the bonus and the answer board tick by tick.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** The game's rules, stepped one tick at a time with the game loop stopped. */
public class GameCanvasTest {

    /**
     * Reads element i of the int array field named by array, such as monsterX.
     */
    private static int at(GameCanvas game, String array, int i) {
        return ((int[]) Phone.get(game, array))[i];
    }

    /** Puts the farmer standing idle at x, y with no knock-back or invulnerability. */
    private static void place(GameCanvas game, int x, int y) {
        Phone.set(game, "posX", x);
        Phone.set(game, "posY", y);
        Phone.set(game, "velX", 0);
        Phone.set(game, "velY", 0);
        Phone.set(game, "farmerState", 11);
        Phone.set(game, "invulnerable", false);
    }

    @Test
    public void stagesFollowOneElevenTwo() {
        GameCanvas game = Phone.stepped(Phone.newGame());
        // Forcing phase 2 and ticking 9 times must advance the stage and reset phase to 0. The
        // stages run 1, then 11, then 2, with 31 settling ticks before each next stage.
        for (int next : new int[] {11, 2}) {
            Phone.set(game, "phase", 2);
            Phone.tick(game, 9);
            assertEquals(next, Phone.get(game, "stage"));
            assertEquals(0, Phone.get(game, "phase"));
            Phone.tick(game, 31);
        }
    }

    @Test
    public void theMapIsReadWholeFromAStreamThatGivesOneByteARead() throws Exception {
        Phone.start();
        // The class is loaded through Phone.withSmallReads, so loadMap's stream yields one byte
        // per read and loadMap must keep reading until the whole map is in.
        Object game = Phone.withSmallReads("GameCanvas").getConstructor(FarmerNokia.class, MenuCanvas.class)
                .newInstance(Phone.midlet, Phone.menu());
        Phone.call(game, "loadMap", 1);
        byte[] map1 = Files.readAllBytes(Paths.get("src/main/resources/data/map1.dat"));
        byte[][] map = (byte[][]) Phone.get(game, "map");
        // The map is 16 rows of 160 bytes, taken from the file in row order.
        for (int row = 0; row < 16; row++) {
            assertArrayEquals(Arrays.copyOfRange(map1, row * 160, row * 160 + 160), map[row]);
        }
    }

    @Test
    public void farmerLandsOnTheFloorAndAPitCostsABarOrALifeAndRestartsAtTheLeftEdge() {
        GameCanvas game = Phone.stepped(Phone.newGame());
        place(game, 100, 0);
        // Dropped from y 0, the farmer lands within 40 ticks at y 160 with vertical speed 0.
        Phone.tick(game, 40);
        assertEquals(160, Phone.get(game, "posY"));
        assertEquals(0, Phone.get(game, "velY"));

        ((boolean[]) Phone.get(game, "monsterDead"))[0] = true;
        place(game, 320, 160);
        Phone.tick(game, 40);
        // Falling at x 320 costs one bar, 10 down to 9, and restarts at x 0.
        assertEquals(9, Phone.get(game, "health"));
        assertEquals(0, Phone.get(game, "posX"));
        assertEquals(false, ((boolean[]) Phone.get(game, "monsterDead"))[0]);

        // At 1 bar with one spare life, the pit uses up the life and refills to 5 bars instead of
        // ending the game.
        Phone.set(game, "health", 1);
        Phone.set(game, "extraLives", 1);
        place(game, 320, 160);
        Phone.tick(game, 40);
        assertEquals(0, Phone.get(game, "extraLives"));
        assertEquals(5, Phone.get(game, "health"));
        assertEquals(0, Phone.get(game, "posX"));
        assertEquals(false, Phone.get(game, "gameOver"));

        // At 1 bar with no lives left, the pit ends the game.
        Phone.set(game, "health", 1);
        place(game, 320, 160);
        Phone.tick(game, 40);
        assertEquals(true, Phone.get(game, "gameOver"));
    }

    @Test
    public void aMonsterCostsOneBarWithKnockBackUnlessTheFarmerFlickers() {
        GameCanvas game = Phone.stepped(Phone.newGame());
        // Standing on monster 0 costs one bar, sets state 61 and knocks the farmer left at speed
        // 2. On the next tick the farmer is still touching the monster, yet the health stays at 9.
        place(game, at(game, "monsterX", 0), at(game, "monsterY", 0));
        Phone.tick(game, 1);
        assertEquals(9, Phone.get(game, "health"));
        assertEquals(61, Phone.get(game, "farmerState"));
        assertEquals(-2, Phone.get(game, "velX"));
        Phone.tick(game, 1);
        assertEquals(9, Phone.get(game, "health"));

        place(game, at(game, "monsterX", 0), at(game, "monsterY", 0));
        // Invulnerability that starts now stops the touch from costing a bar.
        Phone.set(game, "invulnerable", true);
        Phone.set(game, "invulnerableStart", System.currentTimeMillis());
        Phone.tick(game, 1);
        assertEquals(9, Phone.get(game, "health"));
    }

    @Test
    public void aPunchThrowsOffOnlyAMonsterInReachOfTheFacedSide() {
        GameCanvas game = Phone.stepped(Phone.newGame());
        int x = at(game, "monsterX", 0), y = at(game, "monsterY", 0);
        // In state 31 with an attack under way, a monster 40 pixels to the farmer's left is not
        // hit, but one 40 pixels to the right is.
        place(game, x + 40, y);
        Phone.set(game, "farmerState", 31);
        Phone.set(game, "attacking", true);
        Phone.tick(game, 1);
        assertEquals(false, ((boolean[]) Phone.get(game, "monsterDead"))[0]);

        place(game, x - 40, y);
        Phone.set(game, "farmerState", 31);
        Phone.set(game, "attacking", true);
        Phone.tick(game, 1);
        assertEquals(true, ((boolean[]) Phone.get(game, "monsterDead"))[0]);
        // The struck monster takes direction 4. After 40 ticks its type is 0 and the farmer still
        // has all 10 bars.
        assertEquals(4, at(game, "monsterDir", 0));
        Phone.tick(game, 40);
        assertEquals(0, at(game, "monsterType", 0));
        assertEquals(10, Phone.get(game, "health"));
    }

    @Test
    public void theBonusGivesALifeUpToTwoAndALifeBuysFiveBars() {
        GameCanvas game = Phone.stepped(Phone.newGame());
        int bonusX = (int) Phone.get(game, "bonusX"), bonusY = (int) Phone.get(game, "bonusY");
        // Taking the bonus adds a life and sets bonusX to -1. Afterwards the screen shows red at
        // 100, 10 and black at 118, 10.
        place(game, bonusX, bonusY);
        Phone.tick(game, 1);
        assertEquals(1, Phone.get(game, "extraLives"));
        assertEquals(-1, Phone.get(game, "bonusX"));
        assertEquals(0xff0000, Phone.pixel(game, 100, 10));
        assertEquals(0x000000, Phone.pixel(game, 118, 10));

        // Restoring the bonus when the farmer already has 2 lives leaves the count at 2.
        Phone.set(game, "bonusX", bonusX);
        Phone.set(game, "extraLives", 2);
        place(game, bonusX, bonusY);
        Phone.tick(game, 1);
        assertEquals(2, Phone.get(game, "extraLives"));

        // A monster hit at 1 bar spends a life: 2 lives become 1 and health becomes 5.
        Phone.set(game, "health", 1);
        place(game, at(game, "monsterX", 0), at(game, "monsterY", 0));
        Phone.tick(game, 1);
        assertEquals(5, Phone.get(game, "health"));
        assertEquals(1, Phone.get(game, "extraLives"));
        assertEquals(false, Phone.get(game, "gameOver"));
    }

    @Test
    public void aBoardCellScoresOnceThenThePieceBouncesAndANewRoundBegins() {
        GameCanvas game = Phone.newGame();
        // The farmer is taken off the platform before stepping so the answer board is in play.
        Phone.leavePlatform(game);
        Phone.stepped(game);
        // 49 is the MIDP key code for the 1 key, so 49 + n presses key n + 1. Right after the key
        // event, before any tick, the pressed flag for that index is still false.
        game.keyPressed(49 + (int) Phone.get(game, "answerB"));
        assertEquals(false, ((boolean[]) Phone.get(game, "pressed"))[(int) Phone.get(game, "answerB")]);
        Phone.tick(game, 60);
        int wrong = 0;
        // Picks the lowest index that is neither answer, for a wrong press.
        while (wrong == (int) Phone.get(game, "answerA") || wrong == (int) Phone.get(game, "answerB")) {
            wrong++;
        }
        game.keyPressed(49 + wrong);
        Phone.tick(game, 1);
        // A wrong press selects nothing, while pressing answerB gives selected 2.
        assertEquals(0, Phone.get(game, "selected"));

        game.keyPressed(49 + (int) Phone.get(game, "answerB"));
        Phone.tick(game, 1);
        assertEquals(2, Phone.get(game, "selected"));
        boolean bounced = false;
        // Ticks until the selection clears, at most 60 times, and records whether the piece speed
        // ever went negative.
        for (int i = 0; i < 60 && (int) Phone.get(game, "selected") != 0; i++) {
            Phone.tick(game, 1);
            bounced |= (int) Phone.get(game, "pieceVel") < 0;
        }
        assertTrue(bounced);
        // After the round, energy is 4, piece 1 is back at y -16, the two new answers differ and
        // the wrong key's flag is cleared.
        assertEquals(4, Phone.get(game, "energy"));
        assertEquals(-16, at(game, "pieceY", 1));
        assertNotEquals(Phone.get(game, "answerA"), Phone.get(game, "answerB"));
        assertEquals(false, ((boolean[]) Phone.get(game, "pressed"))[wrong]);

        // With energy at 1, one more correct answer moves the game to phase 1.
        Phone.set(game, "energy", 1);
        Phone.tick(game, 8);
        game.keyPressed(49 + (int) Phone.get(game, "answerB"));
        Phone.tick(game, 20);
        assertEquals(1, Phone.get(game, "phase"));
    }
}
