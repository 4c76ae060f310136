import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** The game's rules, stepped one tick at a time with the game loop stopped. */
public class ZTest {

    private static int at(Z z, String array, int i) {
        return ((int[]) Phone.get(z, array))[i];
    }

    /** Puts the farmer standing idle at x, y with no knock-back or invulnerability. */
    private static void place(Z z, int x, int y) {
        Phone.set(z, "posX", x);
        Phone.set(z, "posY", y);
        Phone.set(z, "velX", 0);
        Phone.set(z, "velY", 0);
        Phone.set(z, "farmerState", 11);
        Phone.set(z, "invulnerable", false);
    }

    @Test
    public void stagesFollowOneElevenTwo() {
        Z z = Phone.stepped(Phone.newGame());
        for (int next : new int[] {11, 2}) {
            Phone.set(z, "phase", 2);
            Phone.tick(z, 9);
            assertEquals(next, Phone.get(z, "I"));
            assertEquals(0, Phone.get(z, "phase"));
            Phone.tick(z, 31);
        }
    }

    @Test
    public void theMapIsReadWholeFromAStreamThatGivesOneByteARead() throws Exception {
        Phone.start();
        Object z = Phone.withSmallReads("Z").getConstructor(FarmerNokia.class, MenuCanvas.class)
                .newInstance(Phone.midlet, Phone.menu());
        Phone.call(z, "loadMap", 1);
        byte[] map1 = Files.readAllBytes(Paths.get("src/main/resources/data/map1.dat"));
        byte[][] map = (byte[][]) Phone.get(z, "map");
        for (int row = 0; row < 16; row++) {
            assertArrayEquals(Arrays.copyOfRange(map1, row * 160, row * 160 + 160), map[row]);
        }
    }

    @Test
    public void farmerLandsOnTheFloorAndAPitCostsABarOrALifeAndRestartsAtTheLeftEdge() {
        Z z = Phone.stepped(Phone.newGame());
        place(z, 100, 0);
        Phone.tick(z, 40);
        assertEquals(160, Phone.get(z, "posY"));
        assertEquals(0, Phone.get(z, "velY"));

        ((boolean[]) Phone.get(z, "monsterDead"))[0] = true;
        place(z, 320, 160);
        Phone.tick(z, 40);
        assertEquals(9, Phone.get(z, "health"));
        assertEquals(0, Phone.get(z, "posX"));
        assertEquals(false, ((boolean[]) Phone.get(z, "monsterDead"))[0]);

        Phone.set(z, "health", 1);
        Phone.set(z, "extraLives", 1);
        place(z, 320, 160);
        Phone.tick(z, 40);
        assertEquals(0, Phone.get(z, "extraLives"));
        assertEquals(5, Phone.get(z, "health"));
        assertEquals(0, Phone.get(z, "posX"));
        assertEquals(false, Phone.get(z, "gameOver"));

        Phone.set(z, "health", 1);
        place(z, 320, 160);
        Phone.tick(z, 40);
        assertEquals(true, Phone.get(z, "gameOver"));
    }

    @Test
    public void aMonsterCostsOneBarWithKnockBackUnlessTheFarmerFlickers() {
        Z z = Phone.stepped(Phone.newGame());
        place(z, at(z, "monsterX", 0), at(z, "monsterY", 0));
        Phone.tick(z, 1);
        assertEquals(9, Phone.get(z, "health"));
        assertEquals(61, Phone.get(z, "farmerState"));
        assertEquals(-2, Phone.get(z, "velX"));
        Phone.tick(z, 1);
        assertEquals(9, Phone.get(z, "health"));

        place(z, at(z, "monsterX", 0), at(z, "monsterY", 0));
        Phone.set(z, "invulnerable", true);
        Phone.set(z, "invulnerableStart", System.currentTimeMillis());
        Phone.tick(z, 1);
        assertEquals(9, Phone.get(z, "health"));
    }

    @Test
    public void aPunchThrowsOffOnlyAMonsterInReachOfTheFacedSide() {
        Z z = Phone.stepped(Phone.newGame());
        int x = at(z, "monsterX", 0), y = at(z, "monsterY", 0);
        place(z, x + 40, y);
        Phone.set(z, "farmerState", 31);
        Phone.set(z, "attacking", true);
        Phone.tick(z, 1);
        assertEquals(false, ((boolean[]) Phone.get(z, "monsterDead"))[0]);

        place(z, x - 40, y);
        Phone.set(z, "farmerState", 31);
        Phone.set(z, "attacking", true);
        Phone.tick(z, 1);
        assertEquals(true, ((boolean[]) Phone.get(z, "monsterDead"))[0]);
        assertEquals(4, at(z, "monsterDir", 0));
        Phone.tick(z, 40);
        assertEquals(0, at(z, "monsterType", 0));
        assertEquals(10, Phone.get(z, "health"));
    }

    @Test
    public void theBonusGivesALifeUpToTwoAndALifeBuysFiveBars() {
        Z z = Phone.stepped(Phone.newGame());
        int goalX = (int) Phone.get(z, "goalX"), goalY = (int) Phone.get(z, "goalY");
        place(z, goalX, goalY);
        Phone.tick(z, 1);
        assertEquals(1, Phone.get(z, "extraLives"));
        assertEquals(-1, Phone.get(z, "goalX"));
        assertEquals(0xff0000, Phone.pixel(z, 100, 10));
        assertEquals(0x000000, Phone.pixel(z, 118, 10));

        Phone.set(z, "goalX", goalX);
        Phone.set(z, "extraLives", 2);
        place(z, goalX, goalY);
        Phone.tick(z, 1);
        assertEquals(2, Phone.get(z, "extraLives"));

        Phone.set(z, "health", 1);
        place(z, at(z, "monsterX", 0), at(z, "monsterY", 0));
        Phone.tick(z, 1);
        assertEquals(5, Phone.get(z, "health"));
        assertEquals(1, Phone.get(z, "extraLives"));
        assertEquals(false, Phone.get(z, "gameOver"));
    }

    @Test
    public void aBoardCellScoresOnceThenThePieceBouncesAndANewRoundBegins() {
        Z z = Phone.newGame();
        Phone.leavePlatform(z);
        Phone.stepped(z);
        z.keyPressed(49 + (int) Phone.get(z, "answerB"));
        assertEquals(false, ((boolean[]) Phone.get(z, "pressed"))[(int) Phone.get(z, "answerB")]);
        Phone.tick(z, 60);
        int wrong = 0;
        while (wrong == (int) Phone.get(z, "answerA") || wrong == (int) Phone.get(z, "answerB")) {
            wrong++;
        }
        z.keyPressed(49 + wrong);
        Phone.tick(z, 1);
        assertEquals(0, Phone.get(z, "selected"));

        z.keyPressed(49 + (int) Phone.get(z, "answerB"));
        Phone.tick(z, 1);
        assertEquals(2, Phone.get(z, "selected"));
        boolean bounced = false;
        for (int i = 0; i < 60 && (int) Phone.get(z, "selected") != 0; i++) {
            Phone.tick(z, 1);
            bounced |= (int) Phone.get(z, "pieceVel") < 0;
        }
        assertTrue(bounced);
        assertEquals(4, Phone.get(z, "energy"));
        assertEquals(-16, at(z, "pieceY", 1));
        assertNotEquals(Phone.get(z, "answerA"), Phone.get(z, "answerB"));
        assertEquals(false, ((boolean[]) Phone.get(z, "pressed"))[wrong]);

        Phone.set(z, "energy", 1);
        Phone.tick(z, 8);
        z.keyPressed(49 + (int) Phone.get(z, "answerB"));
        Phone.tick(z, 20);
        assertEquals(1, Phone.get(z, "phase"));
    }
}
