/*
 * Drives the game through a simulated phone to check start-up. A first start moves the loading
 * screen through splash, language picker and sound prompt to the menu. After exit, a second start
 * reaches the sound prompt with the chosen language already loaded.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {
    /**
     * The cast throws once the screen has become the menu, so call this only while loading.
     */
    private static LoadingScreen loading() {
        return (LoadingScreen) ObrSW.game.screen;
    }

    @Test
    public void firstStartPicksLanguageThenSoundThenMenuAndLaterStartSkipsPicker() throws Exception {
        Phone.start();
        assertEquals(1, loading().stage);
        Phone.waitFor("menu splash", () -> loading().stage == 2);
        Phone.waitFor("language picker", () -> loading().stage == 3);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameScreen.languageIndex);
        Phone.press(Phone.DOWN);
        // A second DOWN keeps the index at 1, so the picker stops at its last entry rather than
        // wrapping.
        assertEquals("no third language", 1, GameScreen.languageIndex);
        Phone.press(Phone.FIRE);
        assertEquals(4, loading().stage);
        assertEquals(1, GameScreen.loadLanguage());
        //the second language's texts are loaded whole, to the last one
        assertArrayEquals(Phone.text("SPIELEN"), ObrSW.game.font.getGlyphData(2));
        assertArrayEquals(Phone.text("BEENDEN"), ObrSW.game.font.getGlyphData(98));
        // The left soft key turns music on; the right soft key, used below, leaves it off.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(ObrSW.game.gameScreen.musicOn);
        Phone.waitFor("main menu", () -> ObrSW.game.screen instanceof MenuScreen);

        ObrSW.exit();
        // With the index reset to 0, language 1 can only come from the choice made on the first
        // start.
        GameScreen.languageIndex = 0;
        Phone.start();
        Phone.waitFor("sound prompt", () -> loading().stage == 4);
        assertEquals(1, GameScreen.language);
        assertArrayEquals(Phone.text("SPIELEN"), ObrSW.game.font.getGlyphData(2));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(ObrSW.game.gameScreen.musicOn);
        Phone.waitFor("main menu", () -> ObrSW.game.screen instanceof MenuScreen);
    }
}
