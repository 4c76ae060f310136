/*
 * MIDlet entry point: it builds the menu canvas up front and routes every screen change through
 * showScreen.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class FarmerNokia extends MIDlet {

    private Display display = null;
    private TitleGame titleGame = null;
    private MenuCanvas menu = null;

    public FarmerNokia() {
        
        menu = new MenuCanvas(this, titleGame);
    }

    public final void startApp() {
        if(display==null) {

            // display is fetched only on the first start, and showScreen relies on it being set.
            display = Display.getDisplay(this);
        }
         
            DeviceControl.setLights(0, 100);
        
        // The menu is shown again on every startApp.
        showScreen(menu);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void showScreen(Displayable d) {

        display.setCurrent(d);
    }
}
