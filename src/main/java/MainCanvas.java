import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//the full screen canvas that runs the game: one frame every limit ms
public final class MainCanvas extends Canvas implements Runnable {
    //frames since the last reset
    public int ticks = 0;
    //frame time in ms
    public int limit = 30;
    public int state = 0;
    //the canvas is hidden
    public boolean paused = false;
    //the screen that has been started and is painted
    private BaseScreen current;
    //keys pressed since the last frame
    private int[] keys = new int[16];
    /**
     * The queued keys are keys[0] to keys[keyCount - 1], oldest first.
     */
    private int keyCount = 0;

    public MainCanvas() {
        setFullScreenMode(true);
    }

    //runs until a new start of the MIDlet makes another canvas
    public void run() {
        // The loop ends once a later start of the MIDlet has made a different canvas current, so
        // each canvas's thread stops on its own.
        while (ObrSW.game.canvas == this) {
            long start = System.currentTimeMillis();
            // A screen change is seen by reference, so init runs on this thread once per switch,
            // before the new screen gets any key or update.
            BaseScreen next = ObrSW.game.screen;
            if (next != current) {
                next.init();
                current = next;
            }
            //a screen that was replaced gets no more keys and updates
            int key;
            // A key that switches screens leaves the rest in the queue; they reach the new screen
            // after its init on the next frame.
            while (current == ObrSW.game.screen && (key = nextKey()) != 0)
                current.handleKey(key);
            if (current == ObrSW.game.screen)
                current.update();
            // This frame still paints the old screen, because current changes only at the top of
            // the next frame.
            flush();
            ticks++;
            try {
                // Sleeps out the rest of the frame, at least 1 ms. With limit 30, a 12 ms frame
                // sleeps 18 ms and a 40 ms frame sleeps 1 ms.
                Thread.sleep(Math.max(1, limit - (System.currentTimeMillis() - start)));
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * Returns 0 when the queue is empty, so a key code of 0 would end the draining loop.
     */
    private synchronized int nextKey() {
        if (keyCount == 0)
            return 0;
        int key = keys[0];
        keyCount--;
        // Shifts the rest down so the oldest key is always at index 0.
        System.arraycopy(keys, 1, keys, 0, keyCount);
        return key;
    }

    /**
     * Called on the event thread; synchronized with nextKey. Keys beyond 16 in one frame are
     * dropped.
     */
    protected synchronized void keyPressed(int keyCode) {
        if (keyCount < keys.length)
            keys[keyCount++] = keyCode;
    }

    //paints the current screen at once
    public final void flush() {
        // serviceRepaints waits for the paint, so painting never overlaps the next update.
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        if (current != null)
            current.paint(g);
    }

    protected void hideNotify() {
        paused = true;
        // Being hidden counts as background whether or not the system has paused the MIDlet.
        ObrSW.inBackground = true;
        showChanged(true);
    }

    protected void showNotify() {
        paused = false;
        // Shown again, the MIDlet stays in the background while the system pause lasts.
        ObrSW.inBackground = ObrSW.systemPaused;
        showChanged(false);
    }

    /**
     * Before the first frame no screen is current, and this does nothing.
     */
    public final void showChanged(boolean hidden) {
        if (current != null)
            current.onShowChanged(hidden);
    }
}
