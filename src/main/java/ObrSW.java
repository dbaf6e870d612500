/*
 * Runs the MIDlet's life cycle. The first startApp builds the font, the game screens and the
 * canvas, reads the saved state into the slot screen, and starts the canvas thread on a
 * LoadingScreen; a later startApp only tells the current screen it is shown again. pauseApp and
 * the canvas's hide and show notices set the two static flags that screens read. destroyApp writes
 * the slot screen's state to the record store before stopping the game screen. The one instance is
 * reached through the static game field, which MainCanvas.run also checks to know its loop is
 * still the live one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

//the MIDlet: creates the font, the screens and the canvas that runs them
public final class ObrSW extends MIDlet {
    /**
     * set by the constructor; the canvas loop keeps running only while this object's canvas is the
     * canvas that runs it, so a later start with a new canvas ends the old loop
     */
    public static ObrSW game;
    //the MIDlet or its canvas is in the background
    public static boolean inBackground = false;
    //the MIDlet is paused by the system
    public static boolean systemPaused = false;
    //the version shown in the About text
    public static String label;

    public BitmapFont font;
    public GameScreen gameScreen;
    public SlotGameScreen slotScreen;
    public MainCanvas canvas;
    public BaseScreen screen;
    public Random random;

    public ObrSW() {
        game = this;
    }

    protected void startApp() {
        systemPaused = false;
        inBackground = false;
        // canvas is null only on the first start; a start after pauseApp keeps every object and
        // only resumes the current screen
        if (canvas == null) {
            label = GameScreen.readAppProperty("MIDlet-Version");
            font = new BitmapFont("/font.bin");
            gameScreen = new GameScreen();
            random = new Random();
            slotScreen = new SlotGameScreen();
            //the saved state is read into a started game, left as no game under way
            slotScreen.start(23, (byte) 0);
            // when the store or its record is missing, the exception is swallowed and the freshly
            // started game is what stays
            load();
            canvas = new MainCanvas();
            // the first screen the canvas starts: the thread started next sees it as a new screen
            // and calls its init
            screen = new LoadingScreen();
            new Thread(canvas).start();
        } else
            canvas.showChanged(false);
        // called on every start, so the canvas becomes current again after a pause
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        systemPaused = true;
        // showNotify later sets inBackground back from systemPaused, so a canvas shown while the
        // MIDlet is still paused stays in the background
        inBackground = true;
        canvas.showChanged(true);
    }

    protected void destroyApp(boolean unconditional) {
        // exit also comes here, so ending from the menu saves the same way as a destroy by the
        // system
        save();
        gameScreen.stopAndReset();
    }

    public static void exit() {
        // notifyDestroyed does not make the system call destroyApp, so exit calls it itself to get
        // the save
        game.destroyApp(true);
        game.notifyDestroyed();
    }

    //--------------------------------------------------------------------------------------
    //				SAVED STATE
    //--------------------------------------------------------------------------------------
    public final void save() {
        RecordStore rs = null;
        try {
            // the state goes to memory first, so the store is opened only once the bytes are
            // complete
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            slotScreen.saveState(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore("ObrSWData", true);
            // the store keeps one record with id 1: the first save adds it and each later save
            // overwrites it
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
        } catch (Exception ex) {
        }
        // the close is tried apart from the write, so a failed write still closes an opened store;
        // when the open failed, rs is null and the close throws into the empty catch
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private void load() {
        RecordStore rs = null;
        try {
            // false: a missing store is not created; the open throws and the started game is left
            // as it is
            rs = RecordStore.openRecordStore("ObrSWData", false);
            slotScreen.loadState(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));
        } catch (Exception ex) {
        }
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
