import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.fail;

//starts the real MIDlet in headless MicroEmulator, as the phone does, and presses its keys
final class Phone {
    /**
     * Key codes given to keyPressed; STAR is 42, the code of '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

    /**
     * Lets conditions throw the checked exceptions of reflection.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    static {
        try {
            //record stores are files under a home of this JVM's own, so they outlive a restart
            System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toString());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    //a phone with no record stores and a new VM's statics
    static void newPhone() throws Exception {
        //the MIDlet that runs saves as it ends, before its stores go
        if (ObrSW.game != null && !ended())
            ObrSW.exit();
        // Deletes each record store file under ~/.microemulator; if the folder is missing,
        // listFiles returns null and nothing is deleted.
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++)
            for (File store : suites[i].listFiles())
                store.delete();
        // Resets the statics that a new VM would start with.
        Settings.hasSave = false;
        GameScreen.languageIndex = 0;
        GameScreen.language = 0;
    }

    //starts the MIDlet with the suite's JAD and extra JAD lines, ending the one that runs
    static void start(String... jadLines) throws Exception {
        if (ObrSW.game != null && !ended())
            ObrSW.exit();
        //a new VM's flag, until the store is read
        Settings.hasSave = false;
        // A temporary JAD in target: the suite's JAD followed by the extra lines, each ending in a
        // newline.
        File jad = File.createTempFile("ObrSW", ".jad", new File("target"));
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(Paths.get("target/ObrSW.jad")), "UTF-8"));
        for (String line : jadLines)
            out.write(line + "\n");
        out.close();
        // The file RMS keeps the stores in the home set above, so they survive a restart.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "ObrSW", "--propertiesjad", jad.getPath()});
    }

    static MenuScreen newPhoneToMenu() throws Exception {
        newPhone();
        start();
        return toMenu();
    }

    //goes from the start to the main menu with music on, picking the first language if asked
    static MenuScreen toMenu() throws Exception {
        waitFor("language picker or sound prompt", () -> ObrSW.game.screen instanceof LoadingScreen
                && ((LoadingScreen) ObrSW.game.screen).stage >= 3 && ((LoadingScreen) ObrSW.game.screen).stage <= 4);
        // The language picker, stage 3, shows only while no language is stored.
        if (((LoadingScreen) ObrSW.game.screen).stage == 3)
            press(LEFT_SOFT);
        waitFor("sound prompt", () -> ((LoadingScreen) ObrSW.game.screen).stage == 4);
        // LEFT_SOFT answers yes to sound.
        press(LEFT_SOFT);
        waitFor("main menu", () -> ObrSW.game.screen instanceof MenuScreen && ((MenuScreen) ObrSW.game.screen).state == 30);
        return (MenuScreen) ObrSW.game.screen;
    }

    //a new phone, then a new game from the main menu's first item, at the wheel
    static SlotGameScreen newGame() throws Exception {
        newPhoneToMenu();
        press(FIRE);
        SlotGameScreen slot = ObrSW.game.slotScreen;
        // A new game goes through a ConfirmScreen and lands at the wheel, scene 20.
        waitFor("wheel", () -> ObrSW.game.screen instanceof ConfirmScreen && slot.sceneId == 20);
        return slot;
    }

    static void atWheel(SlotGameScreen slot) throws Exception {
        waitFor("wheel", () -> slot.sceneId == 20 && slot.inputEnabled);
    }

    //spins the wheel, landing on the field of the scene given
    static void land(SlotGameScreen slot, int scene) throws Exception {
        atWheel(slot);
        // Together these make the spin land on the field of this scene.
        slot.fallbackScene = (byte) scene;
        slot.forcedScene = true;
        //a fast wheel turns for the shortest time
        waitFor("fast wheel", () -> (Integer) get(slot, "speedStep") >= 8);
        press(FIRE);
        waitFor("landing", () -> slot.sceneId != 20 && slot.sceneId != 21 && slot.sceneId != 25);
        // Cleared after the landing, so later spins are random.
        slot.forcedScene = false;
    }

    //waits until the game takes keys, then moves its cursor to the cell and presses fire
    static void pick(SlotGameScreen slot, int cell) throws Exception {
        waitFor("input", () -> slot.inputEnabled && !slot.showingMessage);
        // One key moves the selection by one cell.
        while ((Integer) get(slot, "selection") < cell)
            press(RIGHT);
        while ((Integer) get(slot, "selection") > cell)
            press(LEFT);
        press(FIRE);
    }

    static void press(int... keys) throws Exception {
        // Each key waits at least three frames, 90 ms at limit 30, so a frame has drained it
        // before the next is pressed.
        for (int key : keys) {
            ObrSW.game.canvas.keyPressed(key);
            //one frame takes the key
            Thread.sleep(Math.max(60, 3 * ObrSW.game.canvas.limit));
        }
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Polls every 10 ms and fails after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception {
        // Only fields declared on the owner's own class are found, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked; a wrong type fails at the caller.
        return (T) field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    //paints the screen as the canvas does, into an image of the screen's size
    static void paint() {
        // Paints on the test thread into a 128 x 160 image.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 160);
        ObrSW.game.screen.paint(image.getGraphics());
    }

    static boolean ended() {
        // The context is null once the MIDlet has ended.
        return org.microemu.MIDletBridge.getMIDletContext(ObrSW.game) == null;
    }

    static byte[] text(String s) {
        return BitmapFont.encodeText(s);
    }
}
