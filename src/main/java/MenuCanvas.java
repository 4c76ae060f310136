/*
 * Full-screen main menu that also hosts an options overlay and hands over to the game canvas. Key
 * presses move menuIndex and act on the soft keys. A thread started in showNotify makes the arrow
 * blink and repaints until done becomes 1. It then passes the chosen speed and sound setting to
 * the game canvas and shows it. One field tracks both lists: main entries are indices 0 to 2,
 * option entries 3, 5 and 6.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas implements Runnable {

    // อ็อบเจ็กต์ Midlet
    private FarmerNokia midlet = null;

    // หน้าจอถัดไป
    private GameCanvas nextScreen = null;

    // หน้าจอชื่อเกม
    private TitleGame titleGame = null;

    // ระบุตำแหน่ง menu
    private int menuIndex;

    // เก็บว่าปิดหน้าจอหรือยัง 0 ยังไม่ปิด
    private int done;
   
    // ตำแหน่ง x ของรูปลูกศร
    private int arrowX;
    
    // รูปหลัก
    private Image background;
    
    // ตัวหนังสือ
    private Font font;

    // รูปลูกศร
    private Image arrow;

    // สำหรับตรวจสอบเวลา ในการเคลื่อนไหว
    private long lastBlink;

    // เก็บว่าเปิดเสียงอยู่หรือไม่
    private boolean soundOn;
    // เก็บว่ากำลังเลือก options อยู่หรือไม่
    private boolean optionsOpen;
    private boolean fontLoaded;
    // เก็บความเร็ว
    private int speed;
    
    private HelpForm helpForm;
    
    // constructor รับอ็อบเจ๊กต์ midlet
    public MenuCanvas(FarmerNokia obj, TitleGame tg) {

        midlet = obj;
        optionsOpen = false;
        fontLoaded = false;
        soundOn = true;
        done = 0;
        ResourceReader binReader = new ResourceReader();
        byte[] data = null;

        // Both menu images are cut out of one resource file by byte offset and length through
        // createImage.
        data = binReader.read("/data/data1.dat");
        background = Image.createImage(data, 9504, 6126);

        arrow = Image.createImage(data, 15630, 255);

        menuIndex = 1;
        // Index 1 and x 39 agree, since arrowX is 27 plus 12 per index.
        arrowX = 39;

       // The saved value is clamped to 1..4, so the default "0" returned when no record exists
       // becomes 1.
       speed = Integer.parseInt(RecordHelper.loadRecord("farmerCon.dat","0"));
       if(speed > 4 || speed < 1)
            speed = 1;
        binReader = null;
        data = null;
        
        helpForm = new HelpForm("Help", midlet, this);

    }

    // รับการกดปุ่น
    protected final void keyPressed(int keyCode) {

        // equivalent game action for the keyCode that has been pressed
        int gameAction = getGameAction(keyCode);
        // ถ้าอยู่ในภาวะเปิด option อยู่ และกดปุ่ม right soft key
        // ให้ปิดเมนูไปก่อน
        if (keyCode == -7 && optionsOpen == true) {

            // The right soft key closes the options overlay and leaves the selection on the
            // Options entry, index 2.
            optionsOpen = false;
            menuIndex = 2;

        } // ตรวจสอบว่ากดปุ่ม soft key ซ้ายหรือขวาหรือไม่
        // ถ้าเป็นให้นำ index ไทยกัน เพื่อทำงาน
        else if (keyCode == -6 || keyCode == -7) {

            
            switch (menuIndex) {

                // Index 0 starts with the saved speed, while index 1 resets speed to 1. Both end
                // the loop in run().
                case 0:

                    done = 1;
                    break;

                case 1:
                    done = 1;
                    speed = 1;
                    break;
                    
                case 2:  // ทำงานในเมนูหลัก ออฟชั่น

                    optionsOpen = true;
                    menuIndex = 3;
                    break;

                case 3:  // เปิดปิดเสียง
                    soundOn = !soundOn;
                    
                    break;

                case 5:  // เมนู how to play

                    midlet.showScreen(helpForm);
                    break;

                case 6:
                    // A new about canvas is made on each visit and holds this menu for the way
                    // back.
                    midlet.showScreen(new AboutCanvas(midlet, this));
                    break;

            }

        } // ตรวจสอบว่ากดปุ่มเล่อน UP หรือไม่
        else if (gameAction == UP) {

            // ถ้ายู่ในออฟชั่น ให้ย้าย menu เป็นเพียง 3 ช่อง
            if (optionsOpen) {

                // In options the selection runs 3, 5, 6. Stepping up from 5 passes through 4,
                // which is pushed on to 3.
                if (menuIndex > 3) {
                    menuIndex--;
                }

                if (menuIndex == 4) {
                    menuIndex = 3;
                }

            } // ถ้าอยู่ในหน้าหลัก ก็ให้หยุดที่เมนูแรก
            else {

                if (menuIndex > 0) {
                    menuIndex--;
                }
                // Moving the selection resets the blink base: indices 0, 1 and 2 give x 27, 39 and
                // 51.
                arrowX = 27 + (menuIndex * 12);

            }

        } // ตรวจสอบว่ากดปุ่มเล่อน DOWN หรือไม่
        else if (gameAction == DOWN) {

            // ถ้ายู่ในออฟชั่น
            if (optionsOpen) {

                if (menuIndex < 6) {
                    menuIndex++;
                }

                // Stepping down from 3 lands on 4 and skips on to 5, so 4 is never left selected.
                if (menuIndex == 4) {
                    menuIndex = 5;
                }

            } // ถ้าอยู่ในหน้าหลัก ก็ให้หยุดที่ ออฟชั่น
            else {

                if (menuIndex < 2) {
                    menuIndex++;
                }
                arrowX = 27 + (menuIndex * 12);

            }

        }
        repaint();

    }

    // ตัวจวาดรูป
    protected final void paint(Graphics g) {

        // ถ้าปิดหน้าจอแล้วไม่ต้องวาด
        if (done == 1) {

            // Once done is 1, run() releases the images, so paint stops drawing them.
            return;
        }

        if (!(optionsOpen))
        {
            g.drawImage( background, 0, 0, 0);
            g.drawImage( arrow, arrowX, 67 + (menuIndex * 12),
            0);
            
        } else {

            // ใส่พื้นหลังเข้า
            g.drawImage( background, 0, 0, 0);
            // A white rectangle with a black one 2 pixels inside gives the overlay a white frame.
            g.setClip(13, 37, 101,76);
            g.setColor(0xffffff);
            g.fillRect(13, 37, 101,76);
            g.setColor(0x000000);
            g.fillRect(15, 39, 97,72);
            font = Font.getFont(Font.FACE_SYSTEM ,Font.STYLE_BOLD,Font.SIZE_SMALL);
            g.setColor(0xffffff);
            g.setFont(font);
                if(soundOn){
                    g.drawString("เสียง", 31, 45, Graphics.TOP | Graphics.LEFT);
                    g.drawString("เปิด", 73, 45, Graphics.TOP | Graphics.LEFT);
                }else{
                    g.drawString("เสียง", 31, 45, Graphics.TOP | Graphics.LEFT);
                    g.drawString("ปิด", 73, 45, Graphics.TOP | Graphics.LEFT);
                }
            
            
                // Labels sit at y 45, 75 and 90. The selection box at 3 plus 15 per index lands at
                // 48, 78 and 93 for indices 3, 5 and 6.
                g.drawString("วิธีเล่น", 31, 75, Graphics.TOP | Graphics.LEFT);
                g.drawString("ผู้จัดทำ", 31, 90, Graphics.TOP | Graphics.LEFT);
            // สีกล่อง
            g.setColor(0xffffff);

            // จวาดกล่อง
            g.fillRect(18,  3+(menuIndex * 15), 10, 10);

        }

    }

    public final void run() {

        // Polls done every 20 ms on the thread started in showNotify.
        while (done == 0) {

            // ตรวจดูเวลา เพื่อความแน่นอน
            if ((System.currentTimeMillis() - lastBlink > 500)) {
                // ให้ทำการเปลี่ยนตำแหน่งลูกศร
                if (arrowX == 27 || arrowX == 39 || arrowX == 51) {

                    // On a base position (27, 39 or 51) the arrow moves one pixel right, and the
                    // next 500 ms tick moves it back.
                    arrowX++;
                } else {

                    arrowX--;
                }

                lastBlink = System.currentTimeMillis();
            }
            repaint();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {

            }
        }
        // ปิดหน้าจอ
        background = null;
        arrow = null;
        // stage is set before startGame is called, and soundOn after it, both before the game
        // canvas is shown.
        nextScreen.stage = speed;
        nextScreen.startGame();
        nextScreen.soundOn = soundOn;
        midlet.showScreen(nextScreen);

    }

    // สำหรับเริ่มต้นทำงาน
    protected final void showNotify() {
        
        titleGame = null;
        if (nextScreen == null) {
            // nextScreen and the menu thread are created only once. Returning from help or about
            // keeps the same thread, so only one hands over to nextScreen.
            nextScreen = new GameCanvas(midlet, this);
            new Thread(this).start();  // เริ่ม Thread
        }
        // Each time the menu becomes visible, including after help or about, it reopens on the
        // main list at index 1.
        optionsOpen = false;
        menuIndex = 1;                // เลือกเมนูไว้ที่ New
        arrowX = 39;

    }
}
