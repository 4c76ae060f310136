import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuCanvasTest {

    @Test
    public void aGameStartedAfterVisitingAboutAndHelpRunsAndTakesKeys() {
        Phone.start();
        MenuCanvas menu = Phone.menu();
        menu.keyPressed(-2);
        menu.keyPressed(Phone.RIGHT_SOFT);
        menu.keyPressed(-2);
        menu.keyPressed(-2);
        menu.keyPressed(Phone.LEFT_SOFT);
        Phone.awaitShown(AboutCanvas.class).keyPressed(Phone.KEY_5);
        menu = Phone.menu();
        menu.keyPressed(-2);
        menu.keyPressed(Phone.RIGHT_SOFT);
        menu.keyPressed(-2);
        menu.keyPressed(Phone.LEFT_SOFT);
        HelpForm help = Phone.awaitShown(HelpForm.class);
        help.commandAction((javax.microedition.lcdui.Command) Phone.get(help, "menuCommand"), help);

        Z z = Phone.play();
        Phone.sleep(300);
        assertEquals(true, Phone.get(z, "running"));
        assertEquals(false, Phone.get(z, "paused"));
        z.keyPressed(Phone.KEY_6);
        Phone.until(() -> (int) Phone.get(z, "posX") > 20);
    }
}
