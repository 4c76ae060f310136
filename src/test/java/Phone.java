import static org.junit.Assert.fail;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts FarmerNokia in MicroEmulator headless, as the phone does, presses the phone's keys on the
 * screens it shows and reads what they show or hold.
 */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CENTRE = -5;
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    static FarmerNokia midlet;

    /** Starts the program with a new, empty record store in memory. */
    static FarmerNokia start() {
        return launch("memory");
    }

    /**
     * Starts the program with its record stores in files under user.home (target/home), so that
     * they outlive the program; fresh deletes them first.
     */
    static FarmerNokia startWithFiles(boolean fresh) {
        if (fresh) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        return launch("file");
    }

    private static FarmerNokia launch(String rms) {
        // A program started before goes on in this JVM: its game loop is stopped first.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet && shown() instanceof GameCanvas) {
            set(shown(), "running", false);
        }
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "FarmerNokia"});
        midlet = (FarmerNokia) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static Displayable shown() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static <T> T awaitShown(Class<T> type) {
        until(() -> type.isInstance(shown()));
        return type.cast(shown());
    }

    static MenuCanvas menu() {
        return awaitShown(MenuCanvas.class);
    }

    /** A soft key on the menu's current entry, then the game once its fade-in is over. */
    static GameCanvas play() {
        menu().keyPressed(RIGHT_SOFT);
        GameCanvas game = awaitShown(GameCanvas.class);
        until(() -> (int) get(game, "fade") == 62);
        return game;
    }

    /** A new game from a fresh start, running, past its fade-in. */
    static GameCanvas newGame() {
        start();
        return play();
    }

    /** Stops the game loop, so that the test steps the game itself with tick. */
    static GameCanvas stepped(GameCanvas game) {
        set(game, "running", false);
        sleep(40);
        return game;
    }

    static void tick(GameCanvas game, int times) {
        for (int i = 0; i < times; i++) {
            call(game, "update");
        }
    }

    /** Opens the options panel and chooses, with the left soft key, the entry downs below Sound. */
    static void chooseOption(MenuCanvas menu, int downs) {
        menu.keyPressed(-2);
        menu.keyPressed(LEFT_SOFT);
        for (int i = 0; i < downs; i++) {
            menu.keyPressed(-2);
        }
        menu.keyPressed(LEFT_SOFT);
    }

    /** Walks the farmer past x 2520 on a platform stage and waits for the next stage. */
    static void leavePlatform(GameCanvas game) {
        set(game, "posX", 2518);
        game.keyPressed(KEY_6);
        awaitStage(game, 11);
    }

    /** On a board stage: waits for the board, then takes the opponent's last energy bar. */
    static void winBoard(GameCanvas game) {
        boardReady(game);
        set(game, "energy", 1);
        game.keyPressed(49 + (int) get(game, "answerB"));
        awaitStage(game, 2);
    }

    /** Waits until the game has loaded the stage and counts down its fade-in. */
    static void awaitStage(GameCanvas game, int stage) {
        until(() -> (int) get(game, "stage") == stage && (int) get(game, "fade") < 60);
    }

    static void boardReady(GameCanvas game) {
        until(() -> (int) get(game, "slideY") == 48 && ((int[]) get(game, "pieceY"))[1] == 0);
    }

    static boolean playing(GameCanvas game) {
        return (boolean) get(get(game, "sound"), "playing");
    }

    /** The colour the screen shows at x, y, as 0xRRGGBB. */
    static int pixel(Displayable screen, int x, int y) {
        Image image = Image.createImage(128, 128);
        call(screen, "paint", image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * The program's class of that name, loaded anew by a loader whose resource streams give one
     * byte a read, as some phones' streams give fewer bytes than asked for.
     */
    static Class<?> withSmallReads(String name) throws Exception {
        ClassLoader parent = Phone.class.getClassLoader();
        byte[] code = Files.readAllBytes(Paths.get("target/classes/" + name + ".class"));
        return new ClassLoader(parent) {
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                return n.equals(name) ? defineClass(n, code, 0, code.length) : super.loadClass(n, resolve);
            }

            public InputStream getResourceAsStream(String n) {
                return new FilterInputStream(parent.getResourceAsStream(n)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        }.loadClass(name);
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
