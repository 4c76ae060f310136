/*
 * A text form describing the game's controls, with one Back command that returns to the shared
 * menu canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form implements CommandListener {
    
    private Command menuCommand = new Command("กลับเมนู", Command.BACK, 1);

    private FarmerNokia midlet = null;
    

    // อ็อบเจ็คต์เมนู
    private MenuCanvas menu = null;

    
    public HelpForm(String title, FarmerNokia obj, MenuCanvas menu)
    {
           super(title);
           midlet = obj;
           this.menu = menu;
           // The form listens to its own commands, so commandAction has only the Back command to
           // check.
           addCommand(menuCommand);
           append("กดปุ่มเพื่อบังตัวละครให้ไปถึงจุดหมายกดปุ่มตัวเลข 4 และ 6 "
                   + "เพื่อบังคับตัวละครไปทางซ้ายและขวากดปุ่มตัวเลข 5 "
                   + "เพื่อต่อยศัตรูกดปุ่มตัวเลข 2 เพื่อกระโดด *หมายเหตุ เวลากระโดดให้กดปุ่มกระโดดเพียงครั้งเดียวแล้วกดปุ่มทิศทางต่อในทันทีจะสามารถกระโดดได้ไกลที่สุดเมื่อเล่นไปถึงตอนท้ายของแต่ละฉากจะมีการต่อสู้กับหัวหน้าฉากนั้นๆโดยให้กดปุ่มตัวเลขตามที่ปรากฎอยู่บนจอ");
           
           setCommandListener(this);
    }
    
    
     /**
      * Returning to the same MenuCanvas instance fires its showNotify, which resets the selection
      * without starting a second menu thread.
      */
     public final void commandAction(Command command, Displayable displayable) {

        if (command == menuCommand) {
            // เมื่อกดหลังจากอ่านวิธีเล่นแล้ว
            // ให้กลับหน้าหลัก
            midlet.showScreen(menu);
        }
    }
   
}
