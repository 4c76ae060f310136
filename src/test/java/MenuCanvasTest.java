/*
 * Visits About and then How to play, returning to the menu from each. It then checks that a game
 * started afterwards keeps its loop running, is not paused and moves the farmer right on key 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuCanvasTest {

    @Test
    public void aGameStartedAfterVisitingAboutAndHelpRunsAndTakesKeys() {
        Phone.start();
        Phone.chooseOption(Phone.menu(), 2);
        Phone.awaitShown(AboutCanvas.class).keyPressed(Phone.KEY_5);
        Phone.chooseOption(Phone.menu(), 1);
        HelpForm help = Phone.awaitShown(HelpForm.class);
        help.commandAction((javax.microedition.lcdui.Command) Phone.get(help, "menuCommand"), help);

        GameCanvas game = Phone.play();
        Phone.sleep(300);
        assertEquals(true, Phone.get(game, "running"));
        assertEquals(false, Phone.get(game, "paused"));
        game.keyPressed(Phone.KEY_6);
        Phone.until(() -> (int) Phone.get(game, "posX") > 20);
    }
}
