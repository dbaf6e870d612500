/*
 * Starts the MIDlet with a More-Games JAD line, then checks that stage 5 shows between the logo's
 * stage 1 and the splash's stage 2, and that right soft on the language picker ends the MIDlet
 * with no language stored.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class MoreGamesTest {
    @Test
    public void moreGamesImageShowsBetweenLogoAndSplashAndRightSoftKeyOnPickerExits() throws Exception {
        Phone.start("More-Games: http://localhost/");
        LoadingScreen loading = (LoadingScreen) ObrSW.game.screen;
        Phone.waitFor("more games image", () -> loading.stage != 1);
        assertEquals(5, loading.stage);
        Phone.waitFor("menu splash", () -> loading.stage == 2);
        Phone.waitFor("language picker", () -> loading.stage == 3);
        assertFalse(Phone.ended());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("nothing stored", -1, GameScreen.loadLanguage());
        assertTrue("MIDlet ended", Phone.ended());
    }
}
