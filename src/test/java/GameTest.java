/*
 * Plays the slot game on the emulated phone from start to finish. Each test starts a new game at
 * the wheel, forces a landing on a chosen scene with Phone.land, drives that scene's minigame with
 * key presses, and checks the score, the spins and the scene reached back at the wheel. Private
 * fields such as the card and tile arrays, the cursor and the wheel's track are read by
 * reflection. For the cherry slot and the dice, the MIDlet's shared Random is replaced so the
 * outcomes are fixed. Phone.paint calls along the way run each scene's paint code into an image in
 * memory without checking pixels.
 */
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.*;

public class GameTest {
    //a random source whose numbers the test chooses: the first ones, then the last one again
    private static Random numbers(final int... values) {
        // only the no-argument nextInt is overridden; once the values run out it repeats the last
        // one, so numbers(5, 7) gives 5, 7, 7, 7 and numbers(2) gives 2 every time
        return new Random() {
            private int calls = 0;

            public int nextInt() {
                return values[Math.min(calls++, values.length - 1)];
            }
        };
    }

    private static int sceneOfField(int position) {
        // position 0 reads steps[0]; any other position counts back from index 28 by half the
        // position, so position 10 reads steps[28 - 5] = steps[23]
        int field = Track.steps[position == 0 ? 0 : 28 - (position >> 1)];
        // field values 0 to 3 share scene 15, the memory game, which is why landing on 2 or 0
        // below shows scene 15
        return field <= 3 ? 15 : field;
    }

    @Test
    public void newGameHasTwentySpinsAndScrollsTheIntro() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        assertEquals(20, slot.spinsLeft);
        assertEquals(0, slot.score);
        assertEquals(29, slot.tickerText);
        int offset = (Integer) Phone.get(slot, "textOffset");
        // the intro text moves to smaller offsets as it scrolls; the wait ends once it has dropped
        // by more than 20 from the value read
        Phone.waitFor("scrolling", () -> (Integer) Phone.get(slot, "textOffset") < offset - 20);
        Phone.paint();
    }

    @Test
    public void spinMovesTheWheelAndStartsTheFieldItLandsOn() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        int speed = (Integer) Phone.get(slot, "speedStep");
        // the speed bar changes by itself at the wheel, so a change shows that frames run before
        // fire is pressed
        Phone.waitFor("speed bar", () -> (Integer) Phone.get(slot, "speedStep") != speed);
        Phone.press(Phone.FIRE);
        // the sleep in press covers the frame that takes fire, so the spin scene 21 is already set
        // here
        assertEquals(21, slot.sceneId);
        Phone.paint();
        // 21 and 25 belong to the wheel's turn; any other scene is the landed field's own
        Phone.waitFor("landing", () -> slot.sceneId != 21 && slot.sceneId != 25);
        assertEquals(19, slot.spinsLeft);
        Track track = Phone.get(slot, "track");
        assertTrue(track.position != 0);
        // the scene reached must be the one sceneOfField derives from the landed position
        assertEquals(sceneOfField(track.position), slot.sceneId);
        Phone.paint();
    }

    @Test
    public void extraSpinsBonusAndNothingGoBackToTheWheel() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        // a spin costs one and this field gives two: 20 - 1 + 2
        Phone.land(slot, 4);
        Phone.paint();
        Phone.atWheel(slot);
        assertEquals(19 + 2, slot.spinsLeft);
        // 21 - 1 + 3 = 23
        Phone.land(slot, 5);
        Phone.atWheel(slot);
        assertEquals(20 + 3, slot.spinsLeft);
        // field 8 gives nothing: 23 - 1 = 22 and no points
        Phone.land(slot, 8);
        Phone.paint();
        Phone.atWheel(slot);
        assertEquals(22, slot.spinsLeft);
        assertEquals(0, slot.score);
        Phone.land(slot, 6);
        Phone.atWheel(slot);
        assertTrue(slot.hasBonus);
        // this spin still costs one: 22 - 1 = 21
        assertEquals("first bonus gives no spin", 21, slot.spinsLeft);
        //the bonus doubles the next prize: the choice's 3500 points
        Phone.land(slot, 16);
        Phone.paint();
        Phone.waitFor("input", () -> slot.inputEnabled);
        // DOWN moves from the choice's first item, the spins, to the points; the bonus doubles
        // 3500 to 7000 and is used up
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.atWheel(slot);
        assertEquals(7000, slot.score);
        assertFalse(slot.hasBonus);
    }

    @Test
    public void memoryPairWinsTheFieldsPrizeAndLastPairOpensTheChoice() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        // field 2 opens memory with 500 points waiting
        Phone.land(slot, 2);
        assertEquals(15, slot.sceneId);
        assertEquals(500, slot.pendingPoints);
        byte[] cards = Phone.get(slot, "cardValues");
        int first = -1, second = -1;
        // -1 marks the two face-down cards of one pair; the loop keeps the first and the last cell
        // holding it
        for (int i = 0; i < 16; i++)
            if (cards[i] == -1)
                if (first == -1)
                    first = i;
                else
                    second = i;
        Phone.pick(slot, first);
        Phone.paint();
        // RIGHT between the picks moves the cursor while one card is open; pick then walks on to
        // the second cell
        Phone.press(Phone.RIGHT);
        Phone.pick(slot, second);
        Phone.atWheel(slot);
        assertEquals(500, slot.score);
        // a matched card turns from -1 to 1, so the sign tells shown cards from hidden ones
        assertEquals(1, cards[first]);

        Phone.land(slot, 0);
        slot.shuffleTiles();
        // first is the first card not shown yet, second the next cell with the same value
        for (first = 0; cards[first] > 0; first++)
            ;
        for (second = first + 1; cards[second] != cards[first]; second++)
            ;
        Phone.pick(slot, first);
        Phone.pick(slot, second);
        Phone.waitFor("choice of prizes", () -> slot.sceneId == 16);
        // shifting a negative byte right by 7 gives -1, so cell 0 is face down again once the
        // pairs are dealt anew
        assertEquals("all pairs dealt again", -1, cards[0] >> 7);
    }

    @Test
    public void memoryMissesEndTheRoundWithNothing() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        Phone.land(slot, 3);
        byte[] cards = Phone.get(slot, "cardValues");
        // each of the eight rounds picks cell 0 and a cell with another value, so every pair of
        // picks is a miss
        for (int miss = 0; miss < 8; miss++) {
            int other = 1;
            while (cards[other] == cards[0])
                other++;
            Phone.pick(slot, 0);
            Phone.pick(slot, other);
        }
        Phone.atWheel(slot);
        assertEquals(0, slot.score);
    }

    @Test
    public void pairsPayTheValueOfTheMatchingTiles() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        Phone.land(slot, 7);
        byte[] tiles = Phone.get(slot, "tileValues");
        int first = 0, second = 1;
        while (tiles[second] != tiles[first])
            second++;
        // hidden tile values run from -1 to -5 and pick the prize, e.g. -3 reads index 2, paying
        // 1250
        int prize = new int[]{10, 250, 1250, 2500, 5000}[-tiles[first] - 1];
        Phone.pick(slot, first);
        // cell 0 turns positive once the first pick has flipped it
        Phone.waitFor("flip", () -> tiles[0] > 0);
        Phone.paint();
        Phone.pick(slot, second);
        Phone.atWheel(slot);
        assertEquals(prize, slot.score);
    }

    @Test
    public void groupsPayEveryPickLeftAfterTheFourLuckyTiles() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        Phone.land(slot, 10);
        byte[] tiles = Phone.get(slot, "tileValues");
        int wrong = 0;
        // -1 marks the four lucky tiles; wrong is the first cell that is not one of them
        while (tiles[wrong] == -1)
            wrong++;
        Phone.pick(slot, wrong);
        // one wrong pick and the four lucky ones use five picks, so the score is 150 for each of
        // the 11 left
        for (int i = 0; i < 16; i++)
            if (tiles[i] == -1)
                Phone.pick(slot, i);
        Phone.paint();
        Phone.atWheel(slot);
        assertEquals(150 * (16 - 5), slot.score);
    }

    @Test
    public void luckyTilePaysEveryPickLeft() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        Phone.land(slot, 11);
        int lucky = (Byte) Phone.get(slot, "luckyIndex");
        // a miss on any cell but the lucky one, then the lucky cell: two picks used, paying 100
        // for each of the 14 left
        Phone.pick(slot, lucky == 0 ? 1 : 0);
        Phone.paint();
        Phone.pick(slot, lucky);
        Phone.atWheel(slot);
        assertEquals(100 * (16 - 2), slot.score);
    }

    @Test
    public void ladderClimbsOnAPrizeAndEndsOnLose() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        Phone.land(slot, 12);
        Phone.waitFor("input", () -> slot.inputEnabled);
        Phone.paint();
        Phone.waitFor("prize lit", () -> (Integer) Phone.get(slot, "selection") == 0);
        // the selection moves by itself; waiting for 0 and then 1 presses fire just after the
        // prize is lit
        Phone.waitFor("prize lit", () -> (Integer) Phone.get(slot, "selection") == 1);
        Phone.press(Phone.FIRE);
        // fire on the prize climbs one step to tier 4, with 100 waiting
        Phone.waitFor("one step up", () -> (Byte) Phone.get(slot, "tier") == 4);
        assertEquals(100, slot.pendingPoints);
        Phone.waitFor("lose lit", () -> (Integer) Phone.get(slot, "selection") == 1);
        Phone.waitFor("lose lit", () -> (Integer) Phone.get(slot, "selection") == 0);
        // fire on lose ends the ladder, and the 100 already reached is still paid
        Phone.press(Phone.FIRE);
        Phone.atWheel(slot);
        assertEquals(100, slot.score);
    }

    @Test
    public void cherrySlotPaysThreeCherriesOnceInFiveSpins() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        Phone.land(slot, 13);
        //the first spin's nine symbols are cherries, then every symbol is 0, 2 or 4 in turn
        ObrSW.game.random = new Random() {
            private int calls = 0;

            public int nextInt() {
                // calls is read after the increment, so the first nine calls give 1 and then calls
                // 10, 11 and 12 give 2, 4 and 0 in turn
                return calls++ < 9 ? 1 : calls % 3 * 2;
            }
        };
        // only the first of the five spins has three cherries, so 2500 is the whole score
        for (int spin = 0; spin < 5; spin++) {
            // fire counts only once the slot takes keys on a bonus spin with no message shown
            Phone.waitFor("spin " + spin, () -> slot.inputEnabled && slot.bonusSpin && !slot.showingMessage);
            Phone.press(Phone.FIRE);
            Phone.paint();
        }
        Phone.atWheel(slot);
        assertEquals(2500, slot.score);
    }

    @Test
    public void diceEachRowPaysItsPipsTimesItsRow() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        Phone.land(slot, 14);
        ObrSW.game.random = numbers(2);
        for (int row = 1; row <= 3; row++) {
            // the score below expects three pips on every row: 300 + 600 + 900 = 1800
            Phone.waitFor("input", () -> slot.inputEnabled && !slot.showingMessage);
            Phone.press(Phone.FIRE);
            Phone.paint();
            if (row < 3) {
                Phone.waitFor("die " + row, () -> slot.inputEnabled);
                // DOWN moves to the next row's die after each of the first two rolls
                Phone.press(Phone.DOWN);
            }
        }
        Phone.atWheel(slot);
        assertEquals(3 * 100 + 3 * 200 + 3 * 300, slot.score);
    }

    @Test
    public void choiceGivesSpinsOrTheCherrySlot() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        Phone.land(slot, 16);
        Phone.waitFor("input", () -> slot.inputEnabled);
        // fire on the first item takes the spins: 19 + 3
        Phone.press(Phone.FIRE);
        Phone.atWheel(slot);
        assertEquals(19 + 3, slot.spinsLeft);
        Phone.land(slot, 16);
        Phone.waitFor("input", () -> slot.inputEnabled);
        // UP then FIRE takes the cherry slot, scene 13, in place of the spins
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitFor("cherry slot", () -> slot.sceneId == 13);
    }

    @Test
    public void noSpinsLeftEndsTheGame() throws Exception {
        SlotGameScreen slot = Phone.newGame();
        // with one spin left, landing on nothing uses it; the game ends at scene 23 and goes on to
        // name entry at 24
        slot.spinsLeft = 1;
        Phone.land(slot, 8);
        Phone.waitFor("game over", () -> slot.sceneId == 23);
        assertEquals(0, slot.spinsLeft);
        Phone.paint();
        Phone.waitFor("name entry", () -> slot.sceneId == 24);
    }
}
