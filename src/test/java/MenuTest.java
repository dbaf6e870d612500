/*
 * Drives the main menu and its screens by key presses, on a new phone in each test. It reads
 * MenuScreen's state number and its private cursor by reflection. The states reached are 30 main
 * menu, 31 options, 32 high scores, 35 help, 36 about and 37 exit popup. The tests also check the
 * music flag, the stored language, the font's text after a language switch, and that the exit
 * popup ends the MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest {
    private static int cursor(MenuScreen menu) throws Exception {
        return (Integer) Phone.get(menu, "cursor");
    }

    @Test
    public void upAndDownWrapRoundTheFiveItems() throws Exception {
        MenuScreen menu = Phone.newPhoneToMenu();
        Phone.paint();
        // UP from item 0 wraps round to item 4, and DOWN from 4 wraps back to 0
        Phone.press(Phone.UP);
        assertEquals(4, cursor(menu));
        Phone.press(Phone.DOWN);
        assertEquals(0, cursor(menu));
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, cursor(menu));
    }

    @Test
    public void optionsToggleMusicAndSwitchLanguage() throws Exception {
        MenuScreen menu = Phone.newPhoneToMenu();
        // UP reaches the last item, options, and left soft opens it
        Phone.press(Phone.UP, Phone.LEFT_SOFT);
        assertEquals(31, menu.state);
        Phone.paint();
        // FIRE on the first option turns music off, and left soft turns it on again
        Phone.press(Phone.FIRE);
        assertFalse(ObrSW.game.gameScreen.musicOn);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(ObrSW.game.gameScreen.musicOn);
        // the third option opens state 40; DOWN and right soft leave it with no language stored
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(40, menu.state);
        Phone.paint();
        Phone.press(Phone.DOWN, Phone.RIGHT_SOFT);
        assertEquals(31, menu.state);
        assertEquals("nothing stored", 0, GameScreen.loadLanguage());
        // picking the second language stores index 1 and rewrites the font's text, so glyph entry
        // 24 now holds MUSIK
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(31, menu.state);
        assertEquals(1, GameScreen.loadLanguage());
        assertArrayEquals(Phone.text("MUSIK"), ObrSW.game.font.getGlyphData(24));
        // the option below leads back to the main menu
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(30, menu.state);
    }

    @Test
    public void highScoresGoBackToMenuOrStartAGame() throws Exception {
        MenuScreen menu = Phone.newPhoneToMenu();
        // the second item opens high scores; on a new phone the first name is empty
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(32, menu.state);
        assertEquals("", ObrSW.game.slotScreen.recordNames[0][0]);
        Phone.paint();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(30, menu.state);
        // DOWN and FIRE open high scores again, and left soft there starts a game, which shows as
        // a ConfirmScreen
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        Phone.waitFor("game", () -> ObrSW.game.screen instanceof ConfirmScreen);
    }

    @Test
    public void helpLeadsToAboutAndBack() throws Exception {
        MenuScreen menu = Phone.newPhoneToMenu();
        // the third item is help; left soft opens about and right soft comes back
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(35, menu.state);
        Phone.paint();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(36, menu.state);
        // the label is read from the JAD's MIDlet-Version
        assertEquals("the MIDlet's version", "1.0.0", ObrSW.label);
        Phone.paint();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(35, menu.state);
        // two left softs lead from help back to the main menu
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        assertEquals(30, menu.state);
    }

    @Test
    public void trophyShelfOpensEmptyAndGoesBack() throws Exception {
        Phone.newPhoneToMenu();
        // UP twice reaches the fourth item, the trophy shelf: a GridScreen in state 41 whose first
        // slot is empty (-1)
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitFor("trophy shelf", () -> ObrSW.game.screen instanceof GridScreen);
        assertEquals((byte) 41, (byte) (Byte) Phone.get(ObrSW.game.screen, "state"));
        assertEquals(-1, ObrSW.game.slotScreen.recordKeys[0]);
        Phone.paint();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("main menu", () -> ObrSW.game.screen instanceof MenuScreen);
    }

    @Test
    public void exitPopupGoesBackOrEndsTheMIDlet() throws Exception {
        MenuScreen menu = Phone.newPhoneToMenu();
        // right soft on the menu opens the exit popup; right soft closes it and left soft ends the
        // MIDlet
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(37, menu.state);
        Phone.paint();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(30, menu.state);
        Phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        assertTrue(Phone.ended());

        // restarted on the same stores, FIRE on the first item goes straight to a game because
        // nothing was saved to continue
        Phone.start();
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        assertTrue("no saved game to continue", ObrSW.game.screen instanceof ConfirmScreen);
    }
}
