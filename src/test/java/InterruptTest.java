/*
 * Checks what the game does when the phone hides the canvas or pauses or destroys the MIDlet.
 * Making a Form current acts as an incoming call, and the MicroEmulator bridge calls pauseApp,
 * startApp and destroyApp directly. A proxy built by reflection is set as the game screen's player
 * and records the name of each method called on it, so the tests read stop, close and start from
 * that list.
 */
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

import static org.junit.Assert.*;

public class InterruptTest {
    //the calls that reach the music player
    private final List<String> calls = new ArrayList<String>();

    //puts a player of the track given, in the state given, in place of the one the phone has no sound for
    private void music(final int state) throws Exception {
        // cleared each time, so a check sees only the calls made after this player was set
        calls.clear();
        // one proxy answers both interfaces: getControl returns the proxy itself, so a volume
        // lookup reaches the same recorder; getState reports the state given, int methods return 0
        // and the rest return null
        Object player = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Player.class, VolumeControl.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("getState"))
                        return state;
                    return method.getName().equals("getControl") ? proxy : method.getReturnType() == int.class ? 0 : null;
                });
        Phone.set(ObrSW.game.gameScreen, "player", player);
        Phone.set(ObrSW.game.gameScreen, "currentTrack", (byte) 0);
    }

    private static void hide() throws Exception {
        // another displayable made current makes the canvas's hideNotify run, which sets paused
        Display.getDisplay(ObrSW.game).setCurrent(new Form("call"));
        Phone.waitFor("hidden", () -> ObrSW.game.canvas.paused);
    }

    private static void show() throws Exception {
        Display.getDisplay(ObrSW.game).setCurrent(ObrSW.game.canvas);
        Phone.waitFor("shown", () -> !ObrSW.game.canvas.paused);
    }

    @Test
    public void menuMusicStopsWhileHiddenOrPausedAndPlaysAgain() throws Exception {
        Phone.newPhoneToMenu();
        // a playing player must be closed once the menu is hidden
        music(Player.STARTED);
        hide();
        assertTrue(ObrSW.inBackground);
        assertTrue(calls.contains("close"));
        // a prefetched player must be started again once the canvas is shown
        music(Player.PREFETCHED);
        show();
        assertFalse(ObrSW.inBackground);
        assertTrue(calls.contains("start"));

        music(Player.STARTED);
        // the bridge's pauseApp sets systemPaused and must also close the music
        org.microemu.MIDletBridge.getMIDletAccess(ObrSW.game).pauseApp();
        assertTrue(ObrSW.systemPaused);
        assertTrue(calls.contains("close"));
        music(Player.PREFETCHED);
        org.microemu.MIDletBridge.getMIDletAccess(ObrSW.game).startApp();
        assertFalse(ObrSW.systemPaused);
        assertTrue(calls.contains("start"));

        music(Player.STARTED);
        org.microemu.MIDletBridge.getMIDletAccess(ObrSW.game).destroyApp(true);
        assertTrue("destroyed, the music stops", calls.contains("close"));
    }

    @Test
    public void gameStopsInItsPauseMenuAndWaitsThere() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        music(Player.STARTED);
        hide();
        // hiding a running game opens its pause menu and stops the music, not closes it
        assertTrue(SlotGameScreen.menuOpen);
        assertTrue(calls.contains("stop"));
        music(Player.PREFETCHED);
        show();
        // after show, a key leaves the pause menu open and nothing calls start: the game waits
        // there
        Phone.press(Phone.DOWN);
        assertTrue("waits in the pause menu", SlotGameScreen.menuOpen);
        assertFalse(calls.contains("start"));
        // right soft closes the pause menu
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(SlotGameScreen.menuOpen);

        // a system pause opens the menu again; the game stays at the wheel, scene 20
        org.microemu.MIDletBridge.getMIDletAccess(ObrSW.game).pauseApp();
        assertTrue(SlotGameScreen.menuOpen);
        org.microemu.MIDletBridge.getMIDletAccess(ObrSW.game).startApp();
        Phone.press(Phone.DOWN);
        assertTrue(SlotGameScreen.menuOpen);
        assertEquals(20, slot.sceneId);
    }

    @Test
    public void logoAndSplashWaitWhileThePhoneIsHidden() throws Exception {
        Phone.newPhone();
        Phone.start();
        hide();
        // 3.5 seconds would take the logo stage on if it were shown, but stage 1 holds while the
        // canvas is hidden
        Thread.sleep(3500);
        assertEquals(1, ((LoadingScreen) ObrSW.game.screen).stage);
        show();
        Phone.waitFor("menu splash", () -> ((LoadingScreen) ObrSW.game.screen).stage == 2);
    }
}
