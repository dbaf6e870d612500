/*
 * Forwards each canvas callback to the shared SlotGameScreen in ObrSW.game: init starts it with 20
 * and the chosen game flag, update and paint forward every frame, and key codes are translated to
 * the slot screen's five-key scheme. Going to the background pauses the slot screen and the game
 * screen's music; coming back resumes nothing, so play stays paused.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//the screen that plays SlotGameScreen: a new game (0) or the saved one (1)
final class ConfirmScreen extends BaseScreen {
    private final byte newGame;

    ConfirmScreen(byte newGame) {
        this.newGame = newGame;
    }

    protected final void init() {
        ObrSW.game.slotScreen.start(20, newGame);
    }

    protected final void onShowChanged(boolean hidden) {
        if (hidden) {
            ObrSW.game.slotScreen.pause();
            ObrSW.game.gameScreen.pauseMusic();
        }
    }

    protected final void update() {
        ObrSW.game.slotScreen.update();
    }

    //SlotGameScreen's keys: 0 up, 1 left, 2 fire, 3 right, 4 down
    protected final void handleKey(int keyCode) {
        SlotGameScreen slot = ObrSW.game.slotScreen;
        // Code -7 toggles the slot screen's menu whatever inputEnabled says, so the menu can
        // always be opened or closed.
        if (keyCode == -7) {
            if (SlotGameScreen.menuOpen)
                slot.resume();
            else
                slot.pause();
            return;
        }
        int key = -1;
        if (keyCode == -6)
            key = 2;
        else {
            // getGameAction throws for codes with no game action; such keys, and actions without a
            // case, leave key at -1 and are dropped.
            try {
                switch (ObrSW.game.canvas.getGameAction(keyCode)) {
                    case Canvas.UP:
                        key = 0;
                        break;
                    case Canvas.LEFT:
                        key = 1;
                        break;
                    case Canvas.FIRE:
                        key = 2;
                        break;
                    case Canvas.RIGHT:
                        key = 3;
                        break;
                    case Canvas.DOWN:
                        key = 4;
                        break;
                }
            } catch (Exception ex) {
            }
        }
        // With the menu closed, keys reach the slot screen only while it accepts input.
        if (key != -1 && (SlotGameScreen.menuOpen || slot.inputEnabled))
            slot.handleKey(key);
    }

    protected final void paint(Graphics g) {
        ObrSW.game.slotScreen.paint(g);
    }
}
