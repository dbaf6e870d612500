/*
 * Covers the records the slot screen keeps and the saved game. The high score table has ten rows,
 * with names in recordNames[0] and score strings in recordNames[1]. The trophy shelf has 24 slots
 * in recordKeys and recordScores, where -1 marks an empty slot, and Settings.hasSave marks a saved
 * game. Each test fills these arrays directly and ends or leaves a game with the keys a player
 * would use. It then restarts the MIDlet on the same record stores with Phone.start to check what
 * was saved and loaded. GridScreen state 40 offers a new trophy and 41 is the shelf; MenuScreen
 * state 34 asks whether to continue.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class RecordsTest {
    //plays a game on to its end with the score given, landing on "nothing" with the last spin
    private static void endGame(SlotGameScreen slot, int score) throws Exception {
        // one spin left and a landing on nothing (scene 8) use the last spin, so the game ends at
        // scene 23 with this score
        slot.score = score;
        slot.spinsLeft = 1;
        Phone.land(slot, 8);
        Phone.waitFor("game over", () -> slot.sceneId == 23);
    }

    private static GridScreen trophy() throws Exception {
        Phone.waitFor("trophy", () -> ObrSW.game.screen instanceof GridScreen);
        return (GridScreen) ObrSW.game.screen;
    }

    private static byte state(GridScreen grid) throws Exception {
        return (Byte) Phone.get(grid, "state");
    }

    @Test
    public void nameAndScoreEnterTheTableAtTheirPlaceAndTheTableKeepsTen() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        // scores run from 1000 down to 100 in steps of 100, so 550 belongs at row 5, between 600
        // and 500, and pushes out the last row's 100
        for (int row = 0; row < 10; row++) {
            slot.recordNames[0][row] = "P" + row;
            slot.recordNames[1][row] = String.valueOf(1000 - row * 100);
        }
        endGame(slot, 550);
        Phone.waitFor("name entry", () -> slot.sceneId == 24);
        Phone.paint();
        // FIRE with no letters keeps name entry open
        Phone.press(Phone.FIRE);
        assertEquals("an empty name is not taken", 24, slot.sceneId);
        // UP once gives A and twice gives B in the next place; the moves that follow leave the
        // text as AB
        Phone.press(Phone.UP, Phone.RIGHT, Phone.UP, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.RIGHT);
        assertEquals("AB", slot.subScreen.getText());
        Phone.paint();
        Phone.press(Phone.FIRE);
        trophy();
        assertEquals("AB", slot.recordNames[0][5]);
        assertEquals("550", slot.recordNames[1][5]);
        // the old rows move down one: P5 goes to row 6 and the row with 200 becomes the last
        assertEquals("P5", slot.recordNames[0][6]);
        assertEquals("P8", slot.recordNames[0][9]);
        assertEquals("200", slot.recordNames[1][9]);
    }

    @Test
    public void lowScoreGetsATrophyThatStaysOnTheShelfAfterARestart() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        // every row holds 900, so 120 is too low for the table and name entry is skipped
        for (int row = 0; row < 10; row++)
            slot.recordNames[1][row] = "900";
        endGame(slot, 120);
        GridScreen grid = trophy();
        assertEquals("no name entry", 23, slot.sceneId);
        assertEquals(40, state(grid));
        byte type = (Byte) Phone.get(grid, "itemType");
        // types 9 to 11 are the trophies for a low score
        assertTrue("a low score's trophy", type >= 9 && type <= 11);
        Phone.paint();
        // left soft puts the offered trophy in the first empty slot and shows the shelf
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(41, state(grid));
        assertEquals(type, slot.recordKeys[0]);
        assertEquals(120, slot.recordScores[0]);
        Phone.paint();

        // restarted on the same stores, the shelf and the table come back, while hasSave stays
        // false because the game had ended
        Phone.start();
        Phone.toMenu();
        assertEquals(type, ObrSW.game.slotScreen.recordKeys[0]);
        assertEquals(120, ObrSW.game.slotScreen.recordScores[0]);
        assertEquals("900", ObrSW.game.slotScreen.recordNames[1][9]);
        assertFalse(Settings.hasSave);
    }

    @Test
    public void topScoreTrophyOnAFullShelfReplacesTheHighestTypeAndSkipLeavesItOff() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        // a full shelf of type 5 with scores 0 to 23, and one type 11 at slot 7
        for (int i = 0; i < 24; i++) {
            slot.recordKeys[i] = 5;
            slot.recordScores[i] = i;
        }
        slot.recordKeys[7] = 11;
        endGame(slot, 45000);
        Phone.waitFor("name entry", () -> slot.sceneId == 24);
        // UP and FIRE enter a one-letter name
        Phone.press(Phone.UP, Phone.FIRE);
        GridScreen grid = trophy();
        assertEquals(0, (byte) (Byte) Phone.get(grid, "itemType"));
        // on a full shelf the highest type, 11 at slot 7, is taken off and the later trophies move
        // down one, so slot 7 holds score 8 and the new one goes in last, at 23
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(8, slot.recordScores[7]);
        assertEquals(0, slot.recordKeys[23]);
        assertEquals(45000, slot.recordScores[23]);
        for (int i = 0; i < 24; i++)
            assertTrue(slot.recordKeys[i] != 11);

        byte[] shelf = slot.recordKeys.clone();
        // left soft on the shelf starts a new game
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("new game", () -> ObrSW.game.screen instanceof ConfirmScreen && slot.sceneId == 20);
        endGame(slot, 36000);
        Phone.waitFor("name entry", () -> slot.sceneId == 24);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(1, (byte) (Byte) Phone.get(trophy(), "itemType"));
        // 36000 gets type 1; right soft skips it and shows the shelf with nothing changed
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(41, state(trophy()));
        assertArrayEquals("skipped", shelf, slot.recordKeys);
    }

    @Test
    public void shelfMovesOverTrophiesRemovesWithStarAndGoesBack() throws Exception {
        Phone.newPhoneToMenu();
        SlotGameScreen slot = ObrSW.game.slotScreen;
        // six trophies of types 0 to 5 with scores 0 to 5000
        for (int i = 0; i < 6; i++) {
            slot.recordKeys[i] = (byte) i;
            slot.recordScores[i] = 1000 * i;
        }
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        GridScreen grid = trophy();
        // a row of the shelf holds four slots: RIGHT goes to 1 and DOWN to 5
        Phone.press(Phone.RIGHT, Phone.DOWN);
        assertEquals(5, (byte) (Byte) Phone.get(grid, "selected"));
        // slot 9 is empty, so DOWN keeps 5 selected
        Phone.press(Phone.DOWN);
        assertEquals("no trophy below", 5, (byte) (Byte) Phone.get(grid, "selected"));
        Phone.press(Phone.UP, Phone.LEFT);
        assertEquals(0, (byte) (Byte) Phone.get(grid, "selected"));
        Phone.press(Phone.RIGHT);
        byte[][] hint = Phone.get(grid, "hintLines");
        //type 1: "SILVER CUP FOR 1000 POINTS"
        assertArrayEquals(Phone.text("SILVER CUP FOR 1000 POINTS"), BitmapFont.concat(BitmapFont.concat(hint[0], hint[1], (byte) 5), hint[2], (byte) 5));
        Phone.paint();
        // STAR takes off the selected trophy at slot 1; the later ones move down and the last
        // filled slot empties
        Phone.press(Phone.STAR);
        assertEquals(2, slot.recordKeys[1]);
        assertEquals(-1, slot.recordKeys[5]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("main menu", () -> ObrSW.game.screen instanceof MenuScreen);

        //in German the cup's word fills the line; the letter at the cut starts the next line
        Phone.press(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        // after the removal, slot 1 holds type 2
        Phone.press(Phone.RIGHT);
        hint = Phone.get(trophy(), "hintLines");
        //type 2: "BRONZEPOKAL FUER 2000 PUNKTE"
        assertArrayEquals(Phone.text("BRONZEPOKA"), hint[0]);
        assertArrayEquals(Phone.text("L FUER"), hint[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("main menu", () -> ObrSW.game.screen instanceof MenuScreen);

        // with a save flagged, left soft on the shelf asks whether to continue before a game
        // starts
        Settings.hasSave = true;
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        GridScreen shelf = trophy();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("continue?", 34, state(shelf));
        Phone.paint();
        // a yes continues the saved game and clears the flag
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("saved game", () -> ObrSW.game.screen instanceof ConfirmScreen);
        assertFalse(Settings.hasSave);
    }

    @Test
    public void savedGameContinuesAfterARestartWithItsScoreSpinsBonusWheelAndCards() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        // landing on the bonus field spends a spin: 19 left, with the bonus on
        Phone.land(slot, 6);
        Phone.atWheel(slot);
        slot.score = 1234;
        Track track = Phone.get(slot, "track");
        int position = track.position;
        byte[] cards = ((byte[]) Phone.get(slot, "cardValues")).clone();
        // card 3 is flipped in the live array too, so the saved cards differ from a new deal
        cards[3] = (byte) -cards[3];
        ((byte[]) Phone.get(slot, "cardValues"))[3] = cards[3];
        // the pause menu's second item saves the game and leaves to the main menu
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("main menu", () -> ObrSW.game.screen instanceof MenuScreen);
        assertTrue(Settings.hasSave);

        Phone.start();
        MenuScreen menu = Phone.toMenu();
        Phone.press(Phone.FIRE);
        // with a save, FIRE on the first item asks whether to continue
        assertEquals("continue?", 34, menu.state);
        Phone.paint();
        Phone.press(Phone.LEFT_SOFT);
        SlotGameScreen loaded = ObrSW.game.slotScreen;
        Phone.waitFor("saved game", () -> ObrSW.game.screen instanceof ConfirmScreen && loaded.sceneId == 20);
        assertEquals(1234, loaded.score);
        assertEquals(19, loaded.spinsLeft);
        assertTrue(loaded.hasBonus);
        assertEquals(position, ((Track) Phone.get(loaded, "track")).position);
        assertArrayEquals(cards, (byte[]) Phone.get(loaded, "cardValues"));
    }

    @Test
    public void closingThePhoneSavesARemovedTrophyAndAGameLeftInALanding() throws Exception {
        Phone.newPhoneToMenu();
        SlotGameScreen slot = ObrSW.game.slotScreen;
        slot.recordKeys[0] = 3;
        slot.recordKeys[1] = 4;
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        trophy();
        // STAR takes off slot 0's trophy, so type 4 moves to slot 0
        Phone.press(Phone.STAR, Phone.RIGHT_SOFT);
        Phone.waitFor("main menu", () -> ObrSW.game.screen instanceof MenuScreen);
        // the exit popup's left soft ends the MIDlet, and destroyApp saves the shelf
        Phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        assertTrue(Phone.ended());

        Phone.start();
        Phone.toMenu();
        SlotGameScreen next = ObrSW.game.slotScreen;
        assertEquals("removed", 4, next.recordKeys[0]);
        assertEquals(-1, next.recordKeys[1]);
        Phone.press(Phone.FIRE);
        Phone.atWheel(next);
        next.score = 700;
        // landing on the ladder spends a spin: 20 to 19
        Phone.land(next, 12);
        assertEquals(19, next.spinsLeft);
        //the phone ends the MIDlet inside the prize ladder
        ObrSW.exit();

        //started and ended again without playing, then continued
        Phone.start();
        Phone.toMenu();
        // this start loads what the start before it saved on its exit, so the game must outlast a
        // save made without play
        Phone.start();
        MenuScreen menu = Phone.toMenu();
        Phone.press(Phone.FIRE);
        assertEquals("continue?", 34, menu.state);
        Phone.press(Phone.LEFT_SOFT);
        SlotGameScreen loaded = ObrSW.game.slotScreen;
        Phone.waitFor("saved game", () -> ObrSW.game.screen instanceof ConfirmScreen && loaded.sceneId == 20);
        assertEquals(700, loaded.score);
        assertEquals("the ladder's spin given back once", 20, loaded.spinsLeft);
    }

    @Test
    public void pauseMenuSavesOnlyAtTheWheelAndNewGameDropsTheSave() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        Phone.land(slot, 16);
        // away from the wheel, the pause menu's save item shows text 43 and saves nothing
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertTrue(SlotGameScreen.menuOpen);
        assertEquals("only at the wheel", 43, slot.menuText);
        Phone.paint();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertFalse(SlotGameScreen.menuOpen);
        // right soft and FIRE on the pause menu's first item turn the music off
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
        assertFalse("music off", ObrSW.game.gameScreen.musicOn);
        // UP twice and FIRE leave to the main menu without a save
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitFor("main menu", () -> ObrSW.game.screen instanceof MenuScreen);
        assertFalse(Settings.hasSave);

        Phone.press(Phone.FIRE);
        Phone.atWheel(slot);
        slot.score = 99;
        // at the wheel, the same save item does save
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("main menu", () -> ObrSW.game.screen instanceof MenuScreen);
        // on the continue question, right soft declines and starts a new game, which clears the
        // score and the save
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        Phone.waitFor("new game", () -> ObrSW.game.screen instanceof ConfirmScreen && slot.sceneId == 20);
        assertEquals(0, slot.score);
        assertFalse(Settings.hasSave);
    }
}
