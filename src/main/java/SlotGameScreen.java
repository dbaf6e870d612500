/*
 * Runs a board game in which the player stops a bouncing speed meter to move a token round a
 * 56-position track, then plays the minigame or reward chosen by the square it lands on. The
 * single state number sceneId is shared by three entry points: handleKey reacts to key codes,
 * update advances timed logic from the shared tick counter ObrSW.game.canvas.ticks, and paint
 * redraws only the screen parts whose bits are set in dirtyFlags, so state changes also reset
 * those bits. A turn runs from scene 20 (meter) to 21 (token moving) to 25 (landing), where
 * setScene prepares the landed scene; minigames build up pendingPoints, and resolveRound counts
 * them into score before changeScene returns to 20. When spinsLeft reaches zero the flow goes to
 * scene 23 and, for a high score, to 24 for name entry. saveState and loadState must write and
 * read fields in exactly the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class SlotGameScreen implements CoordTables {

    /**
     * Points for a matched pair in scene 7, indexed by tile value minus one. shufflePairs deals
     * values 1 to 5, so matching two tiles of value 3 adds PAIR_PAY[2] = 1250 to pendingPoints.
     */
    private static final int[] PAIR_PAY = {
        10, 250, 1250, 2500, 5000
    };

    /**
     * Rung labels for scene 12, top row first. The payouts in update follow the same order: tier 1
     * adds 1500 and tier 5 adds 100. paint highlights row tier minus one, so the climb starts on
     * the bottom row, labelled 100.
     */
    private static final String[] LADDER_LABELS = {
        "1500", "750", "500", "250", "100"
    };

    /**
     * Sub-states of scene 12. PHASE_SPIN lets the highlight alternate between the two columns.
     * PHASE_WAIT begins when fire is pressed and lasts until update settles the result; handleKey
     * ignores every key while phase is PHASE_WAIT.
     */
    private static final byte PHASE_SPIN = 0;
    private static final byte PHASE_WAIT = 1;

    /**
     * Top y of the first row of every 4x4 board; rows are 20 pixels apart. The field is static,
     * but each constructor recomputes it from the font's row height.
     */
    private static int gridTop;

    /**
     * Y for board titles: one pixel plus one text row above gridTop.
     */
    private static int titleY;

    /**
     * Current state of the screen's state machine; -1 until start is called. Values 0 to 3 never
     * stay stored, because setScene maps them to 15.
     */
    public int sceneId = -1;

    /**
     * Turns remaining. The token moves only while this is above zero; scene 20 switches to the
     * game-over scene 23 when it reaches zero.
     */
    public int spinsLeft;

    public int score;

    /**
     * Points won in the current round but not yet banked. resolveRound moves them into score in
     * steps of 100, or 25 for small memory-game stakes, and a held bonus doubles them first.
     */
    public int pendingPoints;

    /**
     * Highlighted pause-menu row, 0 to 3; up and down wrap around.
     */
    private int menuIndex = 0;

    /**
     * X position of the scrolling ticker text. setTicker starts it at 128, and update moves it
     * left by 4 each call, or 8 in fast scenes.
     */
    private int textOffset;

    /**
     * Position of the speed meter, 0 to 9. advanceSpeed bounces it while scene 20 waits; the value
     * at the fire press selects the frame time, the step count in Track.thresholds and the spin
     * sound.
     */
    private int speedStep;

    /**
     * Tick counter captured by pause and restored by resume, so timed sequences continue where
     * they stopped.
     */
    private int savedTimer;

    /**
     * Cursor whose meaning depends on the scene: 0 or 1 for the scene-12 column, 1 to 3 for the
     * rows of scenes 14 and 16, and 0 to 15 for a board cell, with -1 meaning no cursor.
     */
    private int selection;

    /**
     * Die face being shown during a scene-14 roll, 0 to 5, drawn as symbolStep + 1 pips.
     */
    private byte symbolStep;

    /**
     * Per-scene counter: the active ladder rung in scene 12 (5 down to 0), spins already taken in
     * scene 13 (0 to 5), and completed face cycles during a scene-14 roll.
     */
    private byte tier;

    /**
     * Payout of the last scene-13 spin, from computeBonus. paint shows it in the info box while
     * the reels are visible.
     */
    private int roundWin = 0;

    /**
     * Face index, 0 to 5, on which the current scene-14 roll will stop.
     */
    private int targetValue;

    /**
     * Track steps taken so far in scene 21; movement ends when it reaches
     * Track.thresholds[speedStep].
     */
    private int stepProgress = 0;

    private byte phase = PHASE_SPIN;

    /**
     * Scene that replaces the landed square's scene in scene 25, but only when forcedScene is also
     * true.
     */
    public byte fallbackScene = -1;

    /**
     * Three scene-14 rows. A negative value means the row has not been rolled, 0 means its die is
     * rolling, and 1 to 6 is the face rolled.
     */
    private byte[] slotValues;

    /**
     * Encoded remaining-turns text drawn by paint. It is rebuilt wherever spinsLeft changes, with
     * a different trailing glyph when the count is exactly one.
     */
    public byte[] spinsText;

    /**
     * Scroll offsets of the three blurred reel strips in scene 13. update adds each reel's speed
     * and wraps values above 67 back to 13.
     */
    private int[] reelX = {22, 32, 42};

    /**
     * Y of the top symbol of each scene-13 reel. It only moves once the reel's speed is 9 or less,
     * and the speeds 9 down to 1 add up to 45, so -18 ends at 27, the top edge of the reel window.
     */
    private int[] reelY = {-18, -18, -18};
    /**
     * Current scene-13 reel speeds, counting down from 22 to 0. A reel has stopped when its speed
     * is 0.
     */
    private byte[] reelSpeed = {22, 22, 22};
    /**
     * Number of ticks between speed decrements for each reel. Starting with 1, 2 and 3 makes the
     * reels stop from left to right.
     */
    private int[] reelPeriod = {1, 2, 3};

    /**
     * Scene-13 symbols as [row][reel], each 0 to 4; row 1 is the payline that computeBonus scores.
     */
    private byte[][] symbolGrid = {
        {-1, -1, -1},
        {-1, -1, -1},
        {-1, -1, -1}
    };

    /**
     * Blink toggle and busy marker. drawInfoBar hides pendingPoints while it is true, so toggling
     * it each update makes the number flash; in scene 16 it also blocks keys and the cursor frame.
     */
    public boolean busy = false;

    /**
     * Held bonus. resolveRound spends it by doubling the next positive payout outside the memory
     * game, and landing on scene 6 grants it.
     */
    public boolean hasBonus = false;

    /**
     * Set when resolveRound spends the bonus on a doubling. saveState restores hasBonus from it,
     * so a save taken mid-payout keeps the bonus.
     */
    public boolean bonusPending = false;

    /**
     * Blink state of the bonus marker while resolveRound flashes it before doubling.
     */
    public boolean bonusHidden = false;

    /**
     * Works together with fallbackScene in scene 25.
     */
    public boolean forcedScene = false;

    /**
     * Read in this class only by paint, where it decides whether the left soft-key label
     * leftKeyText is drawn.
     */
    public boolean inputEnabled = true;

    /**
     * Static, so every instance shares it. While true, handleKey only drives the pause menu and
     * update does nothing.
     */
    public static boolean menuOpen = false;

    public boolean roundOver = false;

    private boolean speedDown;

    /**
     * Scene-13 flag: true while waiting for the next spin press, false while the reels turn.
     */
    public boolean bonusSpin = true;

    /**
     * Intro pause after entering a scene. Keys are ignored, and update clears the flag after 20
     * ticks (3 in scene 15).
     */
    public boolean showingMessage = false;

    /**
     * Intro-icon state of scenes 7, 10, 11, 12 and 16. Keys are ignored and paint shows the
     * scene's icon until update clears the flag after 20 ticks.
     */
    private boolean specialMode = false;

    /**
     * Scene-12 variant: a shorter canvas.limit of 15 instead of 25, and a fire press that leaves
     * the ticker running. Cleared when the ladder round ends.
     */
    public boolean lowStake = false;

    // Bit mask of the screen parts that still have to be repainted.
    public int dirtyFlags = 511;

    /**
     * Menu row that was highlighted before the last move; paint passes it to drawMenuItems so only
     * the changed rows are redrawn.
     */
    public int savedMenuIndex = 0;

    /**
     * Text index of the scrolling ticker, or -1 when no ticker is shown.
     */
    public int tickerText = -1;

    /**
     * Text index of the left soft-key label.
     */
    public int leftKeyText = 93;

    public int menuText = -1;

    /**
     * Name-entry screen for scene 24, created on first use and reset on later uses.
     */
    public InfoScreen subScreen = null;

    private Track track = null;

    private BitmapFont textRenderer;

    private GameScreen spriteRenderer;

    /**
     * High-score table: [0][i] holds the names and [1][i] holds the scores as decimal strings,
     * best first. An empty string marks a free slot.
     */
    public String[][] recordNames = new String[2][10];

    /**
     * Only initialised to -1 and 0 here, and written and read by saveState and loadState; 24
     * entries each.
     */
    public byte[] recordKeys = new byte[24];

    public int[] recordScores = new int[24];

    /**
     * Number of mismatched pairs in the current scene-15 board; at 8 the board ends and play
     * returns to the track.
     */
    public byte matchCount;

    /**
     * Set when a scene-15 match is of value 2; drawBoard then shows the special result instead of
     * the points.
     */
    public boolean revealed;

    /**
     * Flashing state of the matched pair in scene 7; drawBoard hides the pair's values while it is
     * true.
     */
    public boolean blink;

    /**
     * Scene-7 flip animation in progress; moveCursor refuses to move the cursor until checkMatches
     * finishes it.
     */
    public boolean pendingFlip;

    /**
     * The sixteen scene-15 memory cards, eight pairs valued 1 to 8. A negative value is face down
     * and a positive value is face up. The deck lasts for the whole game: fillTiles only re-deals
     * it for a new game or after all pairs are found.
     */
    private byte[] cardValues;

    /**
     * Board for scenes 7, 10 and 11, using the same sign rule as cardValues. It is re-dealt by
     * resetGrid each time one of those scenes starts.
     */
    private byte[] tileValues;

    public byte firstPick;

    public byte secondPick;

    /**
     * Cards removed from the scene-15 deck, two per match; 16 means the deck is cleared.
     */
    private byte pairCount;

    /**
     * Winning cell in scene 11.
     */
    private byte luckyIndex;

    /**
     * Countdown steps already paid after a scene-10 or scene-11 win.
     */
    private byte attempts;

    /**
     * Starts at 16 and drops by one per flip in scenes 10 and 11, so it equals the cells still
     * face down. That many countdown steps are paid after a win.
     */
    private byte maxAttempts;

    public byte matches;

    /**
     * Stake of the current scene-15 board, copied from pendingPoints by resetGrid and drawn in
     * large digits when a pair is found.
     */
    private int bonusAmount;

    /**
     * Frames of the scene-7 flip animation; it selects the sprite row, 20 pixels per frame.
     */
    private byte flipTimer;

    /**
     * Wall-clock time of the last winning flip in scenes 10 and 11; the countdown waits until 2000
     * ms have passed since then.
     */
    public long lastClickTime;

    /**
     * Clears the high-score tables, caches the shared font and sprite renderer, and derives the
     * board layout. ObrSW.game must already hold both objects.
     */
    public SlotGameScreen() {
        cardValues = null;
        lastClickTime = 0L;

        for (byte entry = 0; entry < 24; entry++) {
            recordScores[entry] = 0;
            recordKeys[entry] = -1;
        }

        for (int row = 0; row < 10; row++) {
            recordNames[0][row] = "";
            recordNames[1][row] = "";
        }

        textRenderer = ObrSW.game.font;
        spriteRenderer = ObrSW.game.gameScreen;
        // Centres the board band below the title text row. With a row height of 10 this gives (110
        // - 10 - 12 - 80 - 2) / 2 + 4 + 2 + 10 + 2 = 3 + 18 = 21, so the board rows start at 21,
        // 41, 61 and 81, and titleY is 21 - 1 - 10 = 10.
        gridTop = (110 - textRenderer.rowHeightAt(1) - 12 - 80 - 2) / 2 + 4 + 2 + textRenderer.rowHeightAt(1) + 2;
        titleY = gridTop - 1 - textRenderer.rowHeightAt(1);
    }

    /**
     * Enters the given scene with per-turn state cleared. A newGame of 0 starts a fresh game; any
     * other value keeps score, spinsLeft, hasBonus, the track and the card deck as they are, for
     * example after loadState.
     */
    public final void start(int scene, byte newGame) {
        selection = 0;
        leftKeyText = 93;
        speedStep = 0;
        pendingPoints = 0;
        roundWin = 0;
        phase = PHASE_SPIN;
        sceneId = scene;
        dirtyFlags = 511;

        // Only a fresh game resets the score and gives 20 turns.
        if (newGame == 0) {
            score = 0;
            spinsLeft = 20;
            hasBonus = false;
        }

        roundOver = false;
        speedDown = false;
        bonusHidden = false;
        menuOpen = false;
        showingMessage = false;
        specialMode = false;
        inputEnabled = true;
        tickerText = -1;
        menuText = -1;

        if (spinsLeft == 1) {
            spinsText = BitmapFont.concat(BitmapFont.encodeText("" + spinsLeft),
                    textRenderer.getGlyphData(28), (byte) 5);
        } else {
            spinsText = BitmapFont.concat(BitmapFont.encodeText("" + spinsLeft),
                    textRenderer.getGlyphData(27), (byte) 5);
        }

        // The track is created once. A resumed game keeps its position, while a fresh game resets
        // it.
        if (track == null) {
            track = new Track();
        } else if (newGame == 0) {
            track.reset();
        }

        initTiles(newGame);
        // Recreated on each start, so scene-14 rows never carry over between games.
        slotValues = new byte[3];

        if (newGame == 0) {
            setTicker(29, 128, false);
            return;
        }

        setTicker(9, 128, false);
    }

    /**
     * Key codes as used here: 0 up, 1 left, 2 fire, 3 right and 4 down. The pause menu takes
     * priority; otherwise keys reach the current scene only when no message, intro, result wait or
     * finished round is showing.
     */
    public final void handleKey(int key) {
        if (menuOpen) {
            switch (key) {
                case 0:
                    savedMenuIndex = menuIndex;
                    // Resetting to 511 and clearing bits 0, 6, 4, 7, 1 and 8 leaves bits 2, 3 and
                    // 5, so dirtyFlags becomes 44 and the next paint only redraws the changed menu
                    // rows.
                    dirtyFlags = 511;
                    setDirty(0, false);
                    setDirty(6, false);
                    setDirty(4, false);
                    setDirty(7, false);
                    setDirty(1, false);
                    setDirty(8, false);
                    menuIndex--;

                    // Moving up from row 0 wraps to row 3.
                    if (menuIndex < 0) {
                        menuIndex = 3;
                        return;
                    }

                    break;
                case 2:
                    dirtyFlags = 511;

                    // Menu rows: 0 toggles music, 1 saves and quits, 2 quits without saving, 3
                    // resumes.
                    switch (menuIndex) {
                        case 0:
                            spriteRenderer.musicOn = !spriteRenderer.musicOn;
                            return;
                        case 1:
                            // Saving is only offered in scene 20, between turns; in any other
                            // scene the row shows a message and plays a sound instead.
                            if (sceneId != 20) {
                                menuText = 43;
                                spriteRenderer.playMusic((byte) 6, false);
                                return;
                            }

                            // hasSave must be set before ObrSW.game.save, because saveState writes
                            // it first. Changing to scene 23 clears the ticker before the menu
                            // screen replaces this one.
                            Settings.hasSave = true;
                            ObrSW.game.save();
                            changeScene(23);
                            ObrSW.game.screen = new MenuScreen();
                            spriteRenderer.playMusic((byte) 0, true);
                            menuText = -1;
                            ObrSW.game.canvas.limit = 30;
                            return;
                        case 2:
                            menuText = -1;
                            Settings.hasSave = false;
                            changeScene(23);
                            ObrSW.game.screen = new MenuScreen();
                            spriteRenderer.playMusic((byte) 0, true);
                            ObrSW.game.canvas.limit = 30;
                            return;
                        case 3:
                            menuText = -1;
                            resume();
                            return;
                        default:
                            return;
                    }
                case 4:
                    savedMenuIndex = menuIndex;
                    dirtyFlags = 511;
                    setDirty(0, false);
                    setDirty(6, false);
                    setDirty(4, false);
                    setDirty(7, false);
                    setDirty(1, false);
                    setDirty(8, false);
                    menuIndex = (menuIndex + 1) % 4;
                    return;
                default:
                    break;
            }

            return;
        }

        // Keys are dropped while a message, a ladder result, a finished round or an intro icon is
        // on screen.
        if (!showingMessage && phase != PHASE_WAIT && !roundOver && !specialMode) {
            switch (sceneId) {
                // These reward scenes have no input; update returns to scene 20 after 20 ticks.
                case 4:
                case 5:
                case 6:
                case 8:
                    return;
                case 7:
                case 10:
                case 11:
                case 15:
                    moveCursor(key);
                    return;
                // Fire stops the ladder highlight. update then reads selection one tick later to
                // decide between climbing and stopping.
                case 12:
                    if (key == 2) {
                        phase = PHASE_WAIT;
                        ObrSW.game.canvas.ticks = 0;

                        if (!lowStake) {
                            setTicker(-1, 0, true);
                            return;
                        }
                    }

                    break;
                case 13:
                    // Fire starts a new spin only between spins and before the fifth one.
                    // randomizeSymbols deals the result before the reels move, and tier counts the
                    // spin.
                    if (bonusSpin && tier < 5) {
                        if (key == 2) {
                            randomizeSymbols();
                            tier++;
                            setTicker(-1, 0, true);
                            inputEnabled = false;
                            bonusSpin = !bonusSpin;
                            return;
                        }

                        break;
                    }

                    return;
                case 14:
                    // Ignores every key while the selected row's die is rolling.
                    if (slotValues[selection - 1] == 0) {
                        return;
                    }

                    switch (key) {
                        case 0:
                            // Up from row 1 wraps to row 3.
                            selection--;

                            if (selection <= 0) {
                                selection = 3;
                            }

                            break;
                        case 2:
                            if (slotValues[selection - 1] > 0) {
                                return;
                            }

                            // Only an unrolled row can start rolling. The row is marked 0
                            // (rolling), and ticks is set to 1 so update's even-tick stepping
                            // starts one tick later.
                            if (slotValues[selection - 1] < 0) {
                                slotValues[selection - 1] = 0;
                                symbolStep = 0;
                                targetValue = Math.abs(ObrSW.game.random.nextInt()) % 6;
                                tier = 0;
                                ObrSW.game.canvas.ticks = 1;
                                inputEnabled = false;
                            }

                            break;
                        case 4:
                            // Down cycles 1, 2, 3, 1: (3 + 1) % 4 is 0, which is then bumped to 1.
                            selection = (selection + 1) % 4;

                            if (selection == 0) {
                                selection = 1;
                            }

                            break;
                        default:
                            break;
                    }

                    return;
                case 16:
                    if (!roundOver && !busy) {
                        switch (key) {
                            case 0:
                                selection--;

                                if (selection <= 0) {
                                    selection = 3;
                                }

                                // Clearing bits 0, 6, 4, 7 and 8 gives dirtyFlags 46, so paint
                                // redraws only the option frames, not the whole panel.
                                dirtyFlags = 511;
                                setDirty(0, false);
                                setDirty(6, false);
                                setDirty(4, false);
                                setDirty(7, false);
                                setDirty(8, false);
                                return;
                            // Confirms the choice. Option 2 queues 3500 points for resolveRound,
                            // option 1 adds three turns, and option 3 is acted on in update, which
                            // opens the slot game.
                            case 2:
                                ObrSW.game.canvas.ticks = 0;
                                roundOver = true;
                                busy = true;
                                inputEnabled = false;
                                dirtyFlags = 511;

                                if (selection == 2) {
                                    pendingPoints = 3500;
                                    return;
                                }

                                if (selection == 1) {
                                    spriteRenderer.playMusic((byte) 8, false);
                                    spinsLeft += 3;
                                    spinsText = BitmapFont.concat(BitmapFont.encodeText("" + spinsLeft),
                                            textRenderer.getGlyphData(27), (byte) 5);
                                }

                                return;
                            case 4:
                                selection = (selection + 1) % 4;

                                if (selection == 0) {
                                    selection = 1;
                                }

                                dirtyFlags = 511;
                                setDirty(0, false);
                                setDirty(6, false);
                                setDirty(4, false);
                                setDirty(8, false);
                                setDirty(7, false);
                                return;
                            default:
                                return;
                        }
                    }

                    return;
                // Fire launches the token. The current meter value fixes the frame time and,
                // through update, the number of steps.
                case 20:
                    switch (key) {
                        case 2:
                            if (spinsLeft > 0) {
                                stepProgress = 0;
                                // Keeps the position before the move; the same save is made in
                                // setScene and changeScene.
                                track.savedPosition = track.position;
                                ObrSW.game.canvas.limit = Track.frameTimes[speedStep];
                                ObrSW.game.canvas.ticks = 0;
                                sceneId = 21;

                                track.multiplier = 1;

                                inputEnabled = false;
                                setTicker(30, 128, true);
                                spriteRenderer.releasePlayer();
                                playSpinSound(true);
                            }

                            break;
                        default:
                            break;
                    }

                    return;
                // Fire with a non-blank name stores the record and opens the high-score grid; any
                // other key, including fire on a blank name, goes to the text-entry screen.
                case 24:
                    if (subScreen != null) {
                        if (key == 2 && !"".equals(subScreen.getText().trim())) {
                            saveRecord(subScreen.getText());
                            ObrSW.game.screen = new GridScreen((byte) 40, pickRank(), score);
                            return;
                        }

                        subScreen.handleKey(key);
                        return;
                    }

                    break;
                default:
                    break;
            }

            return;
        }
    }

    /**
     * Advances timed logic for the current scene. It relies on ticks being reset to 0 whenever a
     * timed step starts, so comparisons such as ticks > 20 measure time since that reset.
     */
    public final void update() {
        if (menuOpen) {
            return;
        }

        if (showingMessage) {
            if (ObrSW.game.canvas.ticks > 20 || sceneId == 15 && ObrSW.game.canvas.ticks > 3) {
                showingMessage = false;
                inputEnabled = true;
            }

            return;
        }

        // The ticker scrolls twice as fast while a round pays out, while the token moves and while
        // scene 13 waits for a spin.
        if (tickerText != -1) {
            textOffset -= 4;

            if (roundOver || sceneId == 21 || bonusSpin && sceneId == 13) {
                textOffset -= 4;
            }
        }

        switch (sceneId) {
            case 4:
            case 5:
                if (ObrSW.game.canvas.ticks > 20) {
                    changeScene(20);
                    return;
                }

                break;
            case 6:
                if (ObrSW.game.canvas.ticks > 20) {
                    changeScene(20);
                    return;
                }

                break;
            case 7:
            case 10:
            case 11:
                // Clears the intro icon after 20 ticks; checkMatches then runs the board logic for
                // these scenes.
                if (specialMode && ObrSW.game.canvas.ticks > 20) {
                    inputEnabled = true;
                    specialMode = false;
                }

                checkMatches();
                return;
            case 8:
                if (ObrSW.game.canvas.ticks > 20) {
                    changeScene(20);
                    return;
                }

                break;
            case 12:
                if (roundOver) {
                    resolveRound();
                    return;
                }

                if (specialMode && ObrSW.game.canvas.ticks > 20) {
                    inputEnabled = true;
                    specialMode = false;
                }

                // One tick after the fire press, column 0 loses and column 1 banks the current
                // rung's points. From tick 4 the ladder either ends or climbs one rung.
                if (phase == PHASE_WAIT) {
                    if (ObrSW.game.canvas.ticks == 1) {
                        if (selection == 0) {
                            inputEnabled = false;
                            spriteRenderer.playMusic((byte) 6, false);
                            return;
                        }

                        spriteRenderer.releasePlayer();
                        spriteRenderer.playMusic((byte) 7, false);

                        // Points add up across the climb: a player who wins at every rung collects
                        // 100 + 250 + 500 + 750 + 1500 = 3100.
                        switch (tier) {
                            case 1:
                                pendingPoints += 1500;
                                break;
                            case 2:
                                pendingPoints += 750;
                                break;
                            case 3:
                                pendingPoints += 500;
                                break;
                            case 4:
                                pendingPoints += 250;
                                break;
                            case 5:
                                pendingPoints += 100;
                                break;
                            default:
                                break;
                        }

                        return;
                    }

                    // A loss ends the round with the points banked so far. A win moves tier one
                    // rung up, and passing tier 1 ends the round at the top.
                    if (ObrSW.game.canvas.ticks > 3) {
                        if (selection == 0) {
                            ObrSW.game.canvas.limit = 30;
                            roundOver = true;
                            phase = PHASE_SPIN;
                            dirtyFlags = 511;
                            lowStake = false;
                        } else {
                            tier--;

                            if (tier <= 0) {
                                ObrSW.game.canvas.limit = 30;
                                roundOver = true;
                                inputEnabled = false;
                                dirtyFlags = 511;
                                lowStake = false;
                            } else {
                                selection = (selection + 1) % 2;
                            }

                            phase = PHASE_SPIN;
                        }

                        ObrSW.game.canvas.ticks = 0;
                        dirtyFlags = 511;
                        return;
                    }

                    break;
                }

                // Alternates the highlighted column every tier ticks, so the lower the tier
                // number, the faster it alternates: every 5 ticks on the first rung and every tick
                // on the last.
                if (tier != 0 && ObrSW.game.canvas.ticks % tier == 0 && phase == PHASE_SPIN) {
                    selection = (selection + 1) % 2;
                    return;
                }

                break;
            case 13:
                if (roundOver) {
                    resolveRound();
                    return;
                }

                // Ends the slot game 16 ticks after the fifth spin has been re-armed.
                if (bonusSpin) {
                    if (tier == 5 && ObrSW.game.canvas.ticks == 16) {
                        roundOver = true;
                        ObrSW.game.canvas.ticks = 0;
                        return;
                    }

                    break;
                }

                // Each reel scrolls its strip by its speed. Once the speed is 9 or less, the
                // landing symbols also slide down by the same amount.
                for (byte reel = 0; reel < 3; reel++) {
                    reelX[reel] += reelSpeed[reel];

                    if (reelSpeed[reel] <= 9) {
                        reelY[reel] += reelSpeed[reel];
                    }

                    // Slows the reel by one every reelPeriod ticks. Reel 0 loses one each tick and
                    // stops at tick 22; its period is then handed to the next reel, so reel 1 also
                    // slows every tick from then on.
                    if (ObrSW.game.canvas.ticks % reelPeriod[reel] == 0 && reelSpeed[reel] > 0) {
                        reelSpeed[reel]--;

                        if (reelSpeed[reel] == 0 && reel < 2) {
                            reelPeriod[reel + 1] = reelPeriod[reel];
                        }

                        // When the last reel stops, the payline is scored and paid into
                        // pendingPoints, and ticks is reset so the next steps can be timed from
                        // here.
                        if (reel == 2 && reelSpeed[reel] == 0) {
                            roundWin = computeBonus();
                            busy = true;

                            if (roundWin > 0) {
                                spriteRenderer.playMusic((byte) 7, false);
                            } else {
                                spriteRenderer.playMusic((byte) 6, false);
                            }

                            pendingPoints += roundWin;
                            ObrSW.game.canvas.limit = 30;
                            ObrSW.game.canvas.ticks = 0;
                        }
                    } else if (ObrSW.game.canvas.ticks == 10 && reel == 2 && reelSpeed[reel] == 0) {
                        bonusSpin = true;
                        inputEnabled = true;
                        busy = false;
                        roundWin = 0;
                        ObrSW.game.canvas.ticks = 0;

                        if (tier == 5) {
                            inputEnabled = false;
                        }

                        setTicker(46 + tier, 128, true);
                    } else if (reel == 2 && reelSpeed[reel] == 0 && ObrSW.game.canvas.ticks % 2 == 0) {
                        busy = !busy;
                    }

                    if (reelX[reel] > 67) {
                        reelX[reel] = 13;
                    }
                }

                return;
            case 14: {
                int filled = 0;

                // Counts rows that already hold a rolled face.
                for (byte slot = 0; slot < 3; slot++) {
                    if (slotValues[slot] > 0) {
                        filled++;
                    }
                }

                if (roundOver) {
                    resolveRound();
                    return;
                }

                // All three dice rolled ends the round on the next update.
                if (filled >= 3) {
                    ObrSW.game.canvas.ticks = 0;
                    roundOver = true;
                    inputEnabled = false;
                    return;
                }

                // Every second tick the rolling die shows its next face; tier counts each time the
                // face index wraps to 0.
                if (ObrSW.game.canvas.ticks % 2 == 0 && tier < 3 && slotValues[selection - 1] == 0) {
                    if (symbolStep == 0) {
                        tier++;
                    }

                    symbolStep = (byte) ((symbolStep + 1) % 6);

                    // A roll stops on targetValue during its second pass over the faces, so at
                    // least one full cycle is shown. The row pays face times row number times 100:
                    // a 4 on row 3 adds 1200.
                    if (tier >= 2 && symbolStep == targetValue) {
                        slotValues[selection - 1] = (byte) (symbolStep + 1);
                        pendingPoints += (symbolStep + 1) * selection * 100;
                        spriteRenderer.playMusic((byte) 7, false);

                        // After the third die stops, selection 0 leaves no row highlighted.
                        if (filled + 1 >= 3) {
                            selection = 0;
                            inputEnabled = false;
                            return;
                        }

                        inputEnabled = true;
                        return;
                    }
                }

                break;
            }
            case 15:
                checkMatches();
                return;
            case 16:
                if (specialMode && ObrSW.game.canvas.ticks > 20) {
                    inputEnabled = true;
                    specialMode = false;
                }

                // After a choice, option 2 pays out through resolveRound. The others blink for 10
                // ticks, then option 1 returns to the track and option 3 opens the slot game.
                if (roundOver) {
                    if (selection == 2) {
                        resolveRound();
                        busy = !busy;
                        return;
                    }

                    if (ObrSW.game.canvas.ticks < 10) {
                        busy = !busy;
                        return;
                    }

                    busy = false;

                    switch (selection) {
                        case 1:
                            roundOver = false;
                            changeScene(20);
                            return;
                        case 2:
                            return;
                        case 3:
                            sceneId = 13;
                            setScene(sceneId);
                            break;
                        default:
                            break;
                    }
                }

                break;
            // While turns remain the meter bounces once per update; with none left the game ends.
            case 20:
                if (spinsLeft > 0) {
                    advanceSpeed();
                    return;
                }

                changeScene(23);
                spriteRenderer.playMusic((byte) 5, false);
                ObrSW.game.canvas.ticks = 0;
                return;
            case 21:
                // Once the token has taken Track.thresholds[speedStep] steps, it has landed, and
                // scene 25 applies the square.
                if (stepProgress >= Track.thresholds[speedStep]) {
                    sceneId = 25;
                    ObrSW.game.canvas.limit = 30;
                    ObrSW.game.canvas.ticks = 0;
                    playSpinSound(false);
                    return;
                }

                // The track wraps at 56, so position 54 plus 3 steps becomes 1.
                track.position = (track.position + track.multiplier) % 56;
                stepProgress += track.multiplier;

                // In the last fifth of the run, canvas.limit grows on each step, by 20 for meter
                // values above 3 and by 15 otherwise. For a threshold of 30 this starts after step
                // 24, and the step size returns to 1.
                if (stepProgress > Track.thresholds[speedStep] * 4 / 5) {
                    if (speedStep > 3) {
                        ObrSW.game.canvas.limit += 20;
                    } else {
                        ObrSW.game.canvas.limit += 15;
                    }

                    track.multiplier = 1;
                    return;
                }

                break;
            case 23:
                if (ObrSW.game.canvas.ticks > 20) {
                    // After 20 ticks on the game-over icon, a score that earns a table entry opens
                    // name entry; otherwise the high-score grid is shown directly. The save is
                    // invalidated in both cases.
                    if (hasLowerScore()) {
                        sceneId = 24;

                        if (subScreen == null) {
                            subScreen = new InfoScreen("", 1, (byte) 12);
                        } else {
                            subScreen.reset();
                        }

                        leftKeyText = 85;
                    } else {
                        ObrSW.game.screen = new GridScreen((byte) 40, pickRank(), score);
                    }

                    Settings.hasSave = false;
                    return;
                }

                break;
            case 24:
                subScreen.update();
                return;
            case 25:
                // Landing uses up the turn here, before setScene adds any turns.
                spinsLeft--;

                if (spinsLeft == 1) {
                    spinsText = BitmapFont.concat(BitmapFont.encodeText("" + spinsLeft),
                            textRenderer.getGlyphData(28), (byte) 5);
                } else {
                    spinsText = BitmapFont.concat(BitmapFont.encodeText("" + spinsLeft),
                            textRenderer.getGlyphData(27), (byte) 5);
                }

                stepProgress = 0;

                if (track.position == 0) {
                    sceneId = Track.steps[0];
                } else {
                    // Two adjacent positions share one entry of Track.steps: position 10 reads
                    // index 28 - 5 = 23, position 55 reads index 1, and position 1 reads index 28.
                    // Position 0 alone reads index 0.
                    sceneId = Track.steps[28 - (track.position >> 1)];
                }

                if (fallbackScene != -1 && forcedScene) {
                    sceneId = fallbackScene;
                }

                dirtyFlags = 511;
                setScene(sceneId);
                return;
            default:
                break;
        }
    }

    // Clearing toggles the bit, so callers reset dirtyFlags to 511 first.
    private void setDirty(int bit, boolean on) {
        if (!on) {
            dirtyFlags ^= 1 << bit;
            return;
        }

        dirtyFlags |= 1 << bit;
    }

    /**
     * Moves the meter one step in its current direction and reverses at the ends, giving 0, 1,
     * ..., 9, 8, ..., 0, 1, and so on.
     */
    private void advanceSpeed() {
        if (speedDown) {
            speedStep--;

            if (speedStep <= 0) {
                speedDown = false;
                return;
            }
        } else {
            speedStep++;

            if (speedStep >= 9) {
                speedDown = true;
            }
        }
    }

    /**
     * Draws layer by layer, each layer guarded by its dirtyFlags bit: 0 background and meter, 1
     * track, 2 board or menu, 4 score, 6 soft keys, 7 turn count, 8 full board redraw. Several
     * branches then lower bits so the next frame redraws less.
     */
    public final void paint(Graphics g) {
        if ((dirtyFlags & 1) == 1) {
            spriteRenderer.drawImage(g, (byte) 7, 0, 0, Graphics.TOP | Graphics.LEFT);

            if (sceneId == 20) {
                textRenderer.activeSet = 0;
                textRenderer.drawGlyphAt(g, 93, 64, 56, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // The track is only drawn in scenes that show it, or behind an overlay such as the menu, a
        // message or an intro icon.
        if ((menuOpen || showingMessage || specialMode
                || sceneId == 24 || sceneId == 23
                || sceneId == 25 || sceneId == 20 || sceneId == 21
                || sceneId == 5 || sceneId == 6
                || sceneId == 4 || sceneId == 8)
                && (dirtyFlags >> 1 & 1) == 1) {
            track.drawTrack(g, sceneId);
        }

        g.setClip(0, 0, 128, 160);

        if (tickerText != -1 && !menuOpen) {
            // When the background was not repainted, only the ticker strip is restored from the
            // background image before the text is redrawn.
            if ((dirtyFlags & 1) != 1) {
                spriteRenderer.drawSprite(g, (byte) 7, 0, 122, 128,
                        textRenderer.rowHeightAt(0), 0, 122, Graphics.TOP | Graphics.LEFT);
            }

            textRenderer.activeSet = 0;
            textRenderer.drawGlyphAt(g, tickerText, textOffset, 122, Graphics.TOP | Graphics.LEFT);
        }

        if (menuOpen) {
            if ((dirtyFlags >> 2 & 1) != 1) {
                return;
            }

            // With bit 8 clear, only the menu rows that changed are redrawn.
            if ((dirtyFlags >> 8 & 1) != 1) {
                spriteRenderer.drawMenuItems(g, (byte) 0, menuIndex, menuText, savedMenuIndex);
            } else {
                spriteRenderer.drawMenu(g, (byte) 0, menuIndex, menuText);
            }

            spriteRenderer.drawIndexedText(g, 90, 88, 160, Graphics.LEFT | Graphics.BOTTOM);
            spriteRenderer.drawIndexedText(g, 85, 0, 160, Graphics.LEFT | Graphics.BOTTOM);
            // Clearing bits 0, 6, 4, 8, 2, 7 and 1 leaves dirtyFlags at 40. Bit 2 is then off, so
            // later frames return early until a menu key raises it again.
            dirtyFlags = 511;
            setDirty(0, false);
            setDirty(6, false);
            setDirty(4, false);
            setDirty(8, false);
            setDirty(2, false);
            setDirty(7, false);
            setDirty(1, false);
            return;
        }

        textRenderer.activeSet = 0;

        if ((dirtyFlags >> 7 & 1) == 1) {
            textRenderer.drawString(g, spinsText, 62, 90, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Clears the score box before drawing, since the number can change width.
        if ((dirtyFlags >> 4 & 1) == 1) {
            g.setColor(3881787);
            g.fillRect(92, 116 - (textRenderer.baselineAt(0) >> 1), 32, textRenderer.baselineAt(0));
            textRenderer.drawString(g, BitmapFont.encodeText(score + ""), 108, 116, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (hasBonus && !bonusHidden && (dirtyFlags & 1) == 1) {
            g.setColor(0);
            g.fillRoundRect(55, 94, 14, 6, 5, 5);
            textRenderer.activeSet = 0;
            textRenderer.drawGlyphAt(g, 31, 62, 92, Graphics.TOP | Graphics.HCENTER);
        }

        // The meter marker is 5 pixels wide per step: step 0 sits at x 38 and step 9 at x 83.
        // While the token moves, the soft-key labels are left undrawn.
        if ((dirtyFlags & 1) == 1) {
            g.setColor(0);
            g.fillRect(38 + speedStep * 5, 35, 5, 8);
            g.setColor(5930192);
            g.fillRect(38 + speedStep * 5 + 1, 36, 3, 6);

            if (sceneId == 21) {
                setDirty(6, false);
            }
        }

        if (showingMessage) {
            drawIcon(g, 21);
            return;
        }

        if (sceneId != 23 && sceneId != 24 && !showingMessage
                && sceneId != 25 && ((dirtyFlags >> 6 & 1) == 1
                || (dirtyFlags & 1) == 1)) {
            spriteRenderer.drawIndexedText(g, 6, 88, 160, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (inputEnabled && sceneId != 25 && sceneId != 23 && sceneId != 24
                && (dirtyFlags >> 6 & 1) == 1) {
            spriteRenderer.drawIndexedText(g, leftKeyText, 0, 160, Graphics.LEFT | Graphics.BOTTOM);
        }

        switch (sceneId) {
            case 4:
                drawIcon(g, sceneId);
                break;
            case 5:
                drawIcon(g, sceneId);
                break;
            case 6:
                drawIcon(g, sceneId);
                break;
            case 7:
                if (specialMode) {
                    drawIcon(g, sceneId);
                    break;
                }

                drawInfoBar(g);

                if ((dirtyFlags >> 2 & 1) == 1) {
                    drawBoard(g);
                }

                break;
            case 8:
                drawIcon(g, sceneId);
                break;
            case 10:
                if (specialMode) {
                    drawIcon(g, sceneId);
                    break;
                }

                drawInfoBar(g);

                if ((dirtyFlags >> 2 & 1) == 1) {
                    drawBoard(g);
                }

                break;
            case 11:
                if (specialMode) {
                    drawIcon(g, sceneId);
                    break;
                }

                drawInfoBar(g);

                if ((dirtyFlags >> 2 & 1) == 1) {
                    drawBoard(g);
                }

                break;
            // Draws the ladder: a left column of rung labels and a right column with one glyph per
            // rung. With bit 8 set the whole panel is repainted; otherwise only the current rung
            // changes colour.
            case 12:
                if (specialMode) {
                    drawIcon(g, sceneId);
                    return;
                }

                drawInfoBar(g);

                if ((dirtyFlags >> 2 & 1) != 1) {
                    return;
                }

                if ((dirtyFlags >> 8 & 1) == 1) {
                    fillBackground(g, 3160959);
                    g.setColor(15658734);
                    g.drawRect(40, 6, 47, 97);
                    g.setColor(16365056);
                    g.fillRect(41, 7, 46, 96);
                }

                for (byte slot = 0; slot < 5; slot++) {
                    int slotY = 16 + slot * 16;

                    // The current rung is the row where slot + 1 equals tier, or row 0 when tier
                    // is 0; the highlighted column shows where the alternation currently rests.
                    if (selection == 1
                            && (slot + 1 == tier || slot == tier && tier == 0)) {
                        g.setColor(5888601);
                        g.fillRoundRect(18, slotY, 44, 13, 10, 10);
                    } else if (slot + 1 == tier || slot == tier && tier == 0
                            || (dirtyFlags >> 8 & 1) == 1) {
                        g.setColor(3180592);
                        g.fillRoundRect(18, slotY, 44, 13, 10, 10);
                    }

                    if (slot + 1 == tier || slot == tier && tier == 0
                            || (dirtyFlags >> 8 & 1) == 1) {
                        textRenderer.activeSet = 1;
                        textRenderer.drawString(g,
                                BitmapFont.encodeText(LADDER_LABELS[slot]),
                                40, slotY + 6, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    if (selection == 0
                            && (slot + 1 == tier || slot == tier && tier == 0)) {
                        System.out.println("55555555555555555555555");
                        g.setColor(16741996);
                        g.fillRoundRect(66, slotY, 44, 13, 10, 10);
                    } else if (slot + 1 == tier || slot == tier && tier == 0
                            || (dirtyFlags >> 8 & 1) == 1) {
                        System.out.println("66666666666666666666666666");
                        g.setColor(12600376);
                        g.fillRoundRect(66, slotY, 44, 13, 10, 10);
                    }

                    if (slot + 1 == tier || slot == tier && tier == 0
                            || (dirtyFlags >> 8 & 1) == 1) {
                        System.out.println("777777777777777777777777");
                        textRenderer.activeSet = 1;
                        textRenderer.drawGlyphAt(g, 60, 88, slotY + 6, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                // Leaves dirtyFlags at 110 (bits 1, 2, 3, 5 and 6), so later frames repaint only
                // the active rung instead of the whole ladder.
                dirtyFlags = 511;
                setDirty(0, false);
                setDirty(4, false);
                setDirty(8, false);
                setDirty(7, false);
                break;
            // Redrawn in full every frame. Between spins a static picture is shown; while
            // spinning, each reel is drawn inside a 25 by 40 window starting at y 27.
            case 13: {
                fillBackground(g, 7733366);
                g.setColor(10197677);
                g.fillRect(4, 4, 120, textRenderer.rowHeightAt(0));
                g.setColor(3574326);
                g.fillRect(16, 4, 96, textRenderer.rowHeightAt(0));
                textRenderer.activeSet = 1;
                textRenderer.drawString(g, BitmapFont.encodeText("cherry triple"), 64, 4, Graphics.TOP | Graphics.HCENTER);

                if (bonusSpin) {
                    drawInfoBar(g);
                    spriteRenderer.drawSprite(g, (byte) 14, 64, 21, 120, 60, 0, 0, Graphics.TOP | Graphics.HCENTER);
                    textRenderer.activeSet = 1;
                    textRenderer.drawGlyphAt(g, 45, 64, 98, Graphics.HCENTER | Graphics.BOTTOM);
                    return;
                }

                g.setColor(5995988);
                g.fillRect(0, 110, 54, 11);
                g.setColor(0);
                g.fillRoundRect(2, 112, 37, 8, 0, 0);
                textRenderer.activeSet = 0;
                textRenderer.drawString(g, BitmapFont.encodeText(roundWin + ""), 20, 116, Graphics.HCENTER | Graphics.VCENTER);
                spriteRenderer.drawSprite(g, (byte) 14, 64, 21, 120, 66, 0, 60, Graphics.TOP | Graphics.HCENTER);
                int clipTop = 0;
                int clipHeight = 0;

                for (byte reel = 0; reel < 3; reel++) {
                    // Once a reel has slowed to 9 or less, its three landing symbols are drawn
                    // from the symbol strip, offset by symbol index times 13, and clipped so
                    // nothing shows above y 27. At reelY -18 every row lies above the window and
                    // is clipped to height 0.
                    if (reelSpeed[reel] <= 9) {
                        for (byte row = 0; row < 3; row++) {
                            int rowTop = reelY[reel] + row * 13;
                            clipTop = 27 > rowTop ? 27 : rowTop;
                            clipHeight = rowTop + 13 - 27 > 13 ? 13 : rowTop + 13 - 27;

                            if (clipHeight < 0 || reelY[reel] + row * 13 + 13 < 27) {
                                clipHeight = 0;
                            }

                            g.setClip(17 + reel * 35, clipTop, 25, clipHeight);
                            spriteRenderer.drawImage(g, (byte) 13, 17 + reel * 35 + 12,
                                    reelY[reel] + row * 13 - symbolGrid[row][reel] * 13, Graphics.TOP | Graphics.HCENTER);
                        }

                        // Fills the part of the window below the landed rows with the strip image.
                        // At the final reelY of 27 the rows end at 66, leaving a 1-pixel strip.
                        clipTop += clipHeight;
                        g.setClip(17 + reel * 35, clipTop, 25, 40 - (clipTop - 27));
                        spriteRenderer.drawImage(g, (byte) 13, 17 + reel * 35 + 12, clipTop, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        // At high speed the strip scrolls at reelX. A second copy, anchored at its
                        // bottom, fills the gap above once reelX passes 40.
                        clipTop = 27;
                        clipHeight = 40;
                        g.setClip(17 + reel * 35, 27, 25, 40);
                        spriteRenderer.drawImage(g, (byte) 13, 17 + reel * 35 + 12, reelX[reel], Graphics.TOP | Graphics.HCENTER);

                        if (reelX[reel] > 40) {
                            spriteRenderer.drawImage(g, (byte) 13, 17 + reel * 35 + 12, reelX[reel], Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }
                }

                g.setClip(0, 0, 128, 160);
                break;
            }
            case 14: {
                drawInfoBar(g);

                if ((dirtyFlags >> 2 & 1) != 1) {
                    return;
                }

                fillBackground(g, 8933472);
                int count = 0;

                // Rows sit 29 pixels apart from y 13, each labelled with its multiplier of 100,
                // 200 or 300 and drawn as unrolled, rolling or rolled.
                for (byte slot = 0; slot < 3; slot++) {
                    int rowY = 13 + slot * 29;
                    textRenderer.activeSet = 1;
                    textRenderer.drawString(g,
                            BitmapFont.encodeText("x " + (slot + 1) * 100), 86,
                            rowY + (26 - textRenderer.baselineAt(1) >> 1), Graphics.TOP | Graphics.HCENTER);

                    if (slotValues[slot] > 0) {
                        drawDots(g, slotValues[slot], 34, rowY);
                    } else if (slotValues[slot] == 0) {
                        drawDots(g, symbolStep + 1, 34, rowY);
                    } else {
                        spriteRenderer.drawSprite(g, (byte) 8, 34, rowY, 27, 26, 58, 88, Graphics.TOP | Graphics.LEFT);
                    }

                    // The row frame is drawn only while the row is idle and the round is still
                    // open.
                    if (slot == selection - 1 && slotValues[slot] != 0 && !roundOver) {
                        g.setColor(16776960);
                        g.drawRect(32, rowY - 2, 28, 27);
                    }
                }

                break;
            }
            case 15:
                if (!specialMode) {
                    drawBoard(g);
                }

                break;
            case 16:
                if (specialMode) {
                    drawIcon(g, sceneId);
                    break;
                }

                if ((dirtyFlags >> 2 & 1) != 1) {
                    return;
                }

                if ((dirtyFlags >> 8 & 1) == 1) {
                    fillBackground(g, 3497109);
                }

                if ((dirtyFlags >> 8 & 1) == 1) {
                    textRenderer.activeSet = 1;
                    textRenderer.drawGlyphAt(g, 63, 64, titleY, Graphics.TOP | Graphics.HCENTER);
                }

                System.out.println("--------------");

                for (byte slot = 0; slot < 3; slot++) {
                    int rowY = 22 + slot * 26;

                    // Without a full redraw, only the three frames are redrawn, in the highlight
                    // colour for the selected option and the background colour for the rest, so
                    // moving the cursor erases the old frame.
                    if ((dirtyFlags >> 8 & 1) != 1) {
                        if (slot == selection - 1 && !busy) {
                            g.setColor(13144072);
                            g.drawRect(4, rowY - 1, 118, 24);
                        } else {
                            g.setColor(3497109);
                            g.drawRect(4, rowY - 1, 118, 24);
                        }
                    } else {
                        if (slot == selection - 1 && !busy) {
                            g.setColor(13144072);
                            g.drawRect(4, rowY - 1, 118, 24);
                        }

                        g.setColor(10336);
                        g.fillRect(5, rowY, 118, 24);
                        g.setClip(6, rowY + 3, 25, 19);
                        spriteRenderer.drawImage(g, (byte) 12, 6, rowY + 3 - slot * 19, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, 128, 160);
                        textRenderer.activeSet = 1;

                        switch (slot) {
                            case 0:
                                textRenderer.drawGlyphAt(g, 64, 32, rowY + 5, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:
                                textRenderer.drawGlyphAt(g, 65, 32, rowY + 5, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 2:
                                textRenderer.drawGlyphAt(g, 94, 32, rowY + 2, Graphics.TOP | Graphics.LEFT);
                                textRenderer.drawGlyphAt(g, 66, 32, rowY + 9, Graphics.TOP | Graphics.LEFT);
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Leaves dirtyFlags at 62 (bits 1 to 5), so the panel is not repainted again until
                // bit 8 is raised.
                dirtyFlags = 511;
                setDirty(0, false);
                setDirty(6, false);
                setDirty(7, false);
                setDirty(8, false);
                break;
            case 21:
            case 25:
                drawIcon(g, 21);
                break;
            case 23:
                drawIcon(g, 23);
                break;
            case 24:
                if (subScreen != null) {
                    subScreen.paint(g);
                }

                break;
            default:
                break;
        }

        // While a round pays out outside scene 16, each frame clears bits 2, 0 and 7, giving 378:
        // the score, the track and the soft keys keep updating, but the board is not repainted.
        if ((dirtyFlags >> 2 & 1) == 1 && roundOver && sceneId != 16) {
            dirtyFlags = 511;
            setDirty(2, false);
            setDirty(0, false);
            setDirty(7, false);
        }
    }

    /**
     * Resets per-round state, then configures the scene. Ticks are reset to 0, so every timed
     * check in update counts from here.
     */
    private void setScene(int scene) {
        setTicker(-1, 0, true);
        pendingPoints = 0;
        roundWin = 0;
        busy = false;
        roundOver = false;
        bonusHidden = false;
        showingMessage = false;
        inputEnabled = false;
        specialMode = false;
        leftKeyText = 85;
        dirtyFlags = 511;
        ObrSW.game.canvas.ticks = 0;

        switch (scene) {
            // Squares 0 to 3 all become the memory game, with stakes of 100, 250, 500 or 750;
            // pendingPoints must be set before resetGrid(15) copies it into bonusAmount.
            case 0:
                pendingPoints = 100;
                scene = 15;
                resetGrid(15);
                showingMessage = true;
                setTicker(53, 128, true);
                break;
            case 1:
                pendingPoints = 250;
                scene = 15;
                resetGrid(15);
                showingMessage = true;
                setTicker(53, 128, true);
                break;
            case 2:
                pendingPoints = 500;
                scene = 15;
                resetGrid(15);
                showingMessage = true;
                setTicker(53, 128, true);
                break;
            case 3:
                pendingPoints = 750;
                scene = 15;
                resetGrid(15);
                showingMessage = true;
                setTicker(53, 128, true);
                break;
            // Adds two turns, but scene 25 has already used one, so the net gain is one, matching
            // the "+1" that drawIcon shows.
            case 4:
                spinsLeft += 2;
                spinsText = BitmapFont.concat(BitmapFont.encodeText("" + spinsLeft),
                        textRenderer.getGlyphData(27), (byte) 5);
                setTicker(41, 128, true);
                leftKeyText = 93;
                track.savedPosition = track.position;
                break;
            case 5:
                spinsLeft += 3;
                spinsText = BitmapFont.concat(BitmapFont.encodeText("" + spinsLeft),
                        textRenderer.getGlyphData(27), (byte) 5);
                setTicker(42, 128, true);
                leftKeyText = 93;
                track.savedPosition = track.position;
                break;
            case 6:
                // A second bonus while one is held turns into one extra turn, which again only
                // offsets the turn used on landing.
                if (hasBonus) {
                    setTicker(36, 128, true);
                    spinsLeft++;
                    spinsText = BitmapFont.concat(BitmapFont.encodeText("" + spinsLeft),
                            textRenderer.getGlyphData(27), (byte) 5);
                } else {
                    setTicker(38, 128, true);
                }

                hasBonus = true;
                leftKeyText = 93;
                track.savedPosition = track.position;
                break;
            case 7:
                resetGrid(scene);
                specialMode = true;
                setTicker(58, 128, true);
                break;
            case 8:
                setTicker(37, 128, true);
                leftKeyText = 93;
                track.savedPosition = track.position;
                break;
            case 10:
                resetGrid(scene);
                specialMode = true;
                setTicker(70, 128, true);
                break;
            case 11:
                resetGrid(scene);
                specialMode = true;
                setTicker(72, 128, true);
                break;
            // The ladder starts on the bottom rung with the highlight in the winning column.
            case 12:
                tier = 5;
                selection = 1;
                phase = PHASE_SPIN;

                if (lowStake) {
                    ObrSW.game.canvas.limit = 15;
                } else {
                    ObrSW.game.canvas.limit = 25;
                }

                specialMode = true;
                setTicker(61, 128, true);
                break;
            case 13:
                tier = 0;
                pendingPoints = 0;
                bonusSpin = true;
                showingMessage = true;
                setTicker(44, 128, true);
                break;
            case 14:
                selection = 1;
                symbolStep = 0;
                tier = 0;

                // Marks the three rows unrolled with distinct negative values -1, -2 and -3.
                for (byte slot = 0; slot < 3; slot++) {
                    slotValues[slot] = (byte) (-1 * (slot + 1));
                }

                showingMessage = true;
                setTicker(62, 128, true);
                break;
            case 16:
                specialMode = true;
                setTicker(67, 128, true);
                selection = 1;
                track.savedPosition = track.position;
                break;
            default:
                break;
        }

        // For squares 0 to 3 this stores the remapped scene 15.
        sceneId = scene;
        spriteRenderer.releasePlayer();
        spriteRenderer.playMusic((byte) 10, false);
    }

    /**
     * Deals nine symbols, 0 to 4, before the reels start, so the result is fixed at the fire
     * press. It then restores each reel's speed, period and start position; the loop index row
     * doubles as the reel index for the per-reel arrays.
     */
    private void randomizeSymbols() {
        for (byte row = 0; row < 3; row++) {
            for (byte col = 0; col < 3; col++) {
                symbolGrid[row][col] = (byte) (Math.abs(ObrSW.game.random.nextInt()) % 5);
            }

            reelSpeed[row] = 22;
            reelPeriod[row] = row + 1;
            reelY[row] = -18;
        }

        reelX[0] = 13;
        reelX[1] = 33;
        reelX[2] = 43;
        ObrSW.game.canvas.limit = 10;
        ObrSW.game.canvas.ticks = 0;
    }

    /**
     * Starting at x 128 places the text just past the right edge of the 128-pixel screen, so it
     * scrolls in from the right.
     */
    private void setTicker(int textIndex, int x, boolean hudDirty) {
        tickerText = textIndex;
        textOffset = x;
    }

    /**
     * Pays out pendingPoints over several updates, timed by ticks: up to 7 ticks of bonus-marker
     * blinking and then doubling, 4 ticks of total blinking, a start with sound on tick 4, then
     * one transfer per update. Memory-game stakes are never doubled.
     */
    private void resolveRound() {
        ObrSW.game.canvas.limit = 150;

        if (hasBonus && ObrSW.game.canvas.ticks < 7 && pendingPoints > 0 && sceneId != 15) {
            bonusHidden = !bonusHidden;
            return;
        }

        // On tick 7 the bonus is spent: the points double and ticks restarts so the normal payout
        // stages follow.
        if (hasBonus && ObrSW.game.canvas.ticks == 7 && pendingPoints > 0 && sceneId != 15) {
            hasBonus = false;
            bonusPending = true;
            pendingPoints *= 2;
            ObrSW.game.canvas.ticks = 0;
            return;
        }

        if (ObrSW.game.canvas.ticks < 4 && pendingPoints > 0) {
            busy = !busy;
            return;
        }

        // On tick 4 the count-up starts. Clearing bits 0, 7 and 8, and bit 2 outside scene 16,
        // keeps the board still while the score ticks up.
        if (ObrSW.game.canvas.ticks == 4 && pendingPoints > 0) {
            track.savedPosition = track.position;
            spriteRenderer.playMusic((byte) 4, true);
            setTicker(33, 128, true);
            busy = false;
            dirtyFlags = 511;

            if (sceneId != 16) {
                setDirty(2, false);
            }

            setDirty(0, false);
            setDirty(7, false);
            setDirty(8, false);

            // After a doubled payout the first counting update is skipped.
            if (bonusPending) {
                bonusPending = false;
                return;
            }
        } else {
            if (pendingPoints > 0) {
                int penalty;

                // A memory-game stake of 100 or less counts up in steps of 25, anything else in
                // steps of 100; the last step takes whatever remains. For example, 250 moves over
                // as 100, 100, 50.
                if (sceneId == 15 && pendingPoints <= 100) {
                    penalty = 25;
                } else {
                    penalty = 100;
                }

                if (pendingPoints >= penalty) {
                    pendingPoints -= penalty;
                    score += penalty;
                } else {
                    score += pendingPoints;
                    pendingPoints = 0;
                }

                if (pendingPoints <= 0) {
                    // With the points spent, ticks jumps to 5. The return to the track then waits
                    // until ticks passes 13.
                    ObrSW.game.canvas.ticks = 5;
                }

                return;
            }

            spriteRenderer.releasePlayer();

            if (ObrSW.game.canvas.ticks > 13) {
                ObrSW.game.canvas.limit = 30;
                changeScene(20);
                setTicker(-1, 0, true);
                roundOver = false;
            }
        }
    }

    /**
     * Scores the middle row. Three equal symbols pay 1500, or 2500 when all are symbol 1;
     * otherwise two 1s pay 1000 and a single 1 pays 500. So 3,3,3 pays 1500, 1,4,1 pays 1000,
     * 3,1,4 pays 500, and 2,3,2 pays nothing.
     */
    private int computeBonus() {
        if (symbolGrid[1][0] != 1 && symbolGrid[1][0] == symbolGrid[1][1]
                && symbolGrid[1][1] == symbolGrid[1][2]) {
            return 1500;
        }

        if (symbolGrid[1][0] == 1 && symbolGrid[1][0] == symbolGrid[1][1]
                && symbolGrid[1][1] == symbolGrid[1][2]) {
            return 2500;
        }

        if (symbolGrid[1][0] == 1 && symbolGrid[1][0] == symbolGrid[1][1]) {
            return 1000;
        }

        if (symbolGrid[1][1] == 1 && symbolGrid[1][1] == symbolGrid[1][2]) {
            return 1000;
        }

        if (symbolGrid[1][0] == 1 && symbolGrid[1][0] == symbolGrid[1][2]) {
            return 1000;
        }

        if (symbolGrid[1][0] == 1 || symbolGrid[1][1] == 1 || symbolGrid[1][2] == 1) {
            return 500;
        }

        return 0;
    }

    /**
     * Draws the pending-points box below the board, hidden while busy so the number flashes, and
     * the bonus marker unless it is blinking off.
     */
    private void drawInfoBar(Graphics g) {
        g.setColor(5995988);
        g.fillRect(0, 110, 54, 11);
        g.setColor(0);
        g.fillRoundRect(2, 112, 37, 8, 0, 0);

        if (!busy) {
            textRenderer.activeSet = 0;
            textRenderer.drawString(g, BitmapFont.encodeText(pendingPoints + ""), 20, 116, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (hasBonus && !bonusHidden) {
            textRenderer.activeSet = 1;
            textRenderer.drawGlyphAt(g, 31, 40, 116 + textRenderer.baselineAt(1), Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Draws a die face of 1 to 6 pips on a 27 by 26 cell. Pips sit on a 3 by 3 grid at offsets 2,
     * 9 and 16; any other value leaves the face blank.
     */
    private void drawDots(Graphics g, int shape, int x, int y) {
        g.setColor(0);
        spriteRenderer.drawSprite(g, (byte) 8, x, y, 27, 26, 58, 114, Graphics.TOP | Graphics.LEFT);

        switch (shape) {
            case 1:
                g.fillRoundRect(x + 9, y + 9, 6, 6, 6, 6);
                return;
            case 2:
                g.fillRoundRect(x + 2, y + 2, 6, 6, 6, 6);
                g.fillRoundRect(x + 16, y + 16, 6, 6, 6, 6);
                return;
            case 3:
                g.fillRoundRect(x + 2, y + 2, 6, 6, 6, 6);
                g.fillRoundRect(x + 9, y + 9, 6, 6, 6, 6);
                g.fillRoundRect(x + 16, y + 16, 6, 6, 6, 6);
                return;
            case 4:
                g.fillRoundRect(x + 2, y + 2, 6, 6, 6, 6);
                g.fillRoundRect(x + 16, y + 2, 6, 6, 6, 6);
                g.fillRoundRect(x + 2, y + 16, 6, 6, 6, 6);
                g.fillRoundRect(x + 16, y + 16, 6, 6, 6, 6);
                return;
            case 5:
                g.fillRoundRect(x + 2, y + 2, 6, 6, 6, 6);
                g.fillRoundRect(x + 16, y + 2, 6, 6, 6, 6);
                g.fillRoundRect(x + 2, y + 16, 6, 6, 6, 6);
                g.fillRoundRect(x + 16, y + 16, 6, 6, 6, 6);
                g.fillRoundRect(x + 9, y + 9, 6, 6, 6, 6);
                return;
            case 6:
                g.fillRoundRect(x + 2, y + 2, 6, 6, 6, 6);
                g.fillRoundRect(x + 16, y + 2, 6, 6, 6, 6);
                g.fillRoundRect(x + 2, y + 16, 6, 6, 6, 6);
                g.fillRoundRect(x + 16, y + 16, 6, 6, 6, 6);
                g.fillRoundRect(x + 2, y + 9, 6, 6, 6, 6);
                g.fillRoundRect(x + 16, y + 9, 6, 6, 6, 6);
                break;
            default:
                break;
        }
    }

    /**
     * Paints the board panel as three nested rectangles: border colour, black frame, then the
     * given fill colour, 120 by 98 from (4, 6).
     */
    private static void fillBackground(Graphics g, int fill) {
        g.setColor(5995988);
        g.fillRect(0, 0, 128, 110);
        g.setColor(0);
        g.fillRect(2, 4, 124, 102);
        g.setColor(fill);
        g.fillRect(4, 6, 120, 98);
    }

    /**
     * Draws the centre overlay for a scene on a black 45 by 42 backing. Icons 4 and 5 are drawn as
     * shapes with text; the rest are bands of image 18, chosen by a y offset in steps of 41.
     */
    private void drawIcon(Graphics g, int icon) {
        g.setColor(0);
        g.fillRect(40, 44, 45, 42);
        textRenderer.activeSet = 1;

        switch (icon) {
            case 4:
                g.setColor(3103378);
                g.fillRect(41, 45, 43, 40);
                g.setColor(11483174);
                g.fillRoundRect(49, 52, 25, 25, 25, 25);
                textRenderer.activeSet = 0;
                textRenderer.drawGlyphAt(g, 32, 63, 52, Graphics.HCENTER | Graphics.BOTTOM);
                textRenderer.drawGlyphAt(g, 32, 63, 77, Graphics.TOP | Graphics.HCENTER);
                textRenderer.activeSet = 1;
                textRenderer.drawString(g, BitmapFont.encodeText("+1"), 61, 65, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 5:
                g.setColor(3103378);
                g.fillRect(41, 45, 43, 40);
                g.setColor(11483174);
                g.fillRoundRect(49, 52, 25, 25, 25, 25);
                textRenderer.activeSet = 0;
                textRenderer.drawGlyphAt(g, 32, 63, 52, Graphics.HCENTER | Graphics.BOTTOM);
                textRenderer.drawGlyphAt(g, 32, 63, 77, Graphics.TOP | Graphics.HCENTER);
                textRenderer.activeSet = 1;
                textRenderer.drawString(g, BitmapFont.encodeText("+2"), 61, 65, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 6:
                spriteRenderer.drawSprite(g, (byte) 18, 40, 44, 45, 42, 0, 328, Graphics.TOP | Graphics.LEFT);
                return;
            case 7:
                spriteRenderer.drawSprite(g, (byte) 18, 40, 44, 45, 42, 0, 123, Graphics.TOP | Graphics.LEFT);
                return;
            case 8:
                spriteRenderer.drawSprite(g, (byte) 18, 40, 44, 45, 42, 0, 41, Graphics.TOP | Graphics.LEFT);
                textRenderer.activeSet = 0;
                textRenderer.drawGlyphAt(g, 34, 63, 53, Graphics.HCENTER | Graphics.BOTTOM);
                textRenderer.drawGlyphAt(g, 34, 63, 76, Graphics.TOP | Graphics.HCENTER);
                return;
            case 10:
                spriteRenderer.drawSprite(g, (byte) 18, 40, 44, 45, 42, 0, 82, Graphics.TOP | Graphics.LEFT);
                return;
            case 11:
                spriteRenderer.drawSprite(g, (byte) 18, 40, 44, 45, 42, 0, 164, Graphics.TOP | Graphics.LEFT);
                return;
            case 12:
                spriteRenderer.drawSprite(g, (byte) 18, 40, 44, 45, 42, 0, 246, Graphics.TOP | Graphics.LEFT);
                return;
            case 16:
                spriteRenderer.drawSprite(g, (byte) 18, 40, 44, 45, 42, 0, 287, Graphics.TOP | Graphics.LEFT);
                return;
            case 21:
                spriteRenderer.drawSprite(g, (byte) 18, 40, 44, 45, 42, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            case 23:
                spriteRenderer.drawSprite(g, (byte) 18, 40, 44, 45, 42, 0, 205, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the pause menu. Restoring the saved tick count lets timed sequences carry on, and the
     * sound that pause stopped is restarted.
     */
    public final void resume() {
        ObrSW.game.canvas.ticks = savedTimer;
        menuOpen = false;
        dirtyFlags = 511;

        if (sceneId == 21) {
            playSpinSound(true);
            return;
        }

        // Mirrors the count-up stage of resolveRound, when the payout sound was looping.
        if (roundOver && pendingPoints > 0 && (!hasBonus || sceneId == 15)) {
            spriteRenderer.playMusic((byte) 4, true);
        }
    }

    /**
     * Opens the pause menu unless it is already open or the game has ended. The tick count is
     * saved so resume can restore it, since the host may keep counting ticks while the menu is
     * open.
     */
    public final void pause() {
        if (!menuOpen && sceneId != 24 && sceneId != 23) {
            savedTimer = ObrSW.game.canvas.ticks;
            menuOpen = true;
            menuIndex = 0;
            dirtyFlags = 511;
            savedMenuIndex = 0;

            if (sceneId == 21) {
                playSpinSound(false);
                return;
            }

            if (roundOver) {
                spriteRenderer.pauseMusic();
            }

            return;
        }
    }

    /**
     * Writes the game in the order that loadState reads it. It also changes live fields: a round
     * already paying out is credited to score, an unpaid minigame gives its turn back, and face-up
     * scene-15 picks are turned face down again.
     */
    public final void saveState(DataOutputStream writer) throws Exception {
        int roundPaid;

        // A round counts as paid once a scene-16 choice is made, or once resolveRound is past its
        // blinking stages (tick above 4, with no doubling still due).
        if (roundOver && sceneId == 16) {
            roundPaid = 1;
        } else if (roundOver && (!hasBonus || sceneId == 15) && ObrSW.game.canvas.ticks > 4) {
            roundPaid = 1;
        } else {
            roundPaid = 0;
        }

        if (roundPaid != 0) {
            score += pendingPoints;
        }

        if (sceneId != 24 && sceneId != 23) {
            Settings.hasSave = true;
        }

        writer.writeBoolean(Settings.hasSave);
        // Written where loadState reads sceneId, so a loaded game always resumes in scene 20. The
        // real scene is written later and skipped on load.
        writer.writeInt(20);
        writer.writeInt(score);

        // Outside the track and reward scenes, the unpaid minigame is lost on load, so the turn
        // spent on landing is returned.
        if (sceneId != 23 && sceneId != 20 && sceneId != 21 && roundPaid == 0
                && sceneId != 4 && sceneId != 5 && sceneId != 8 && sceneId != 6) {
            spinsLeft++;
        }

        writer.writeInt(spinsLeft);

        if (bonusPending) {
            hasBonus = true;
        }

        writer.writeBoolean(hasBonus);
        writer.writeInt(sceneId);
        writeTiles(writer);
        track.save(writer);
        writer.writeBoolean(spriteRenderer.musicOn);

        for (int i = 0; i < 10; i++) {
            writer.writeUTF(recordNames[0][i]);
            writer.writeUTF(recordNames[1][i]);
        }

        for (int i = 0; i < 24; i++) {
            writer.writeByte(recordKeys[i]);
            writer.writeInt(recordScores[i]);
        }
    }

    /**
     * Reads the fields in saveState's order. Without a valid save, each game field is still read
     * and discarded, so the music flag and high-score tables after them stay aligned.
     */
    public final void loadState(DataInputStream reader) throws Exception {
        Settings.hasSave = reader.readBoolean();

        if (Settings.hasSave) {
            // Reads the constant 20 that saveState writes in this position.
            sceneId = reader.readInt();
            score = reader.readInt();
            spinsLeft = reader.readInt();
            hasBonus = reader.readBoolean();
            // Skips the scene written by saveState.
            reader.readInt();
            readTiles(reader, true);
            track.load(reader, true);
        } else {
            reader.readInt();
            reader.readInt();
            reader.readInt();
            reader.readBoolean();
            reader.readInt();
            readTiles(reader, false);
            track.load(reader, false);
        }

        spriteRenderer.musicOn = reader.readBoolean();

        for (int i = 0; i < 10; i++) {
            recordNames[0][i] = reader.readUTF();
            recordNames[1][i] = reader.readUTF();
        }

        for (int i = 0; i < 24; i++) {
            recordKeys[i] = reader.readByte();
            recordScores[i] = reader.readInt();
        }

        setTicker(9, 128, false);
    }

    /**
     * Picks a spin sound by meter band: 0 to 2, 3 to 6, or 7 to 9. The stop branch pauses music in
     * each band alike. Meter values stay within 0 to 9, so each band is reachable.
     */
    public final void playSpinSound(boolean play) {
        if (play) {
            if (speedStep < 3) {
                spriteRenderer.playMusic((byte) 1, false);
                return;
            }

            if (speedStep < 7) {
                spriteRenderer.playMusic((byte) 2, false);
                return;
            }

            if (speedStep < 10) {
                spriteRenderer.playMusic((byte) 3, false);
                return;
            }
        } else {
            if (speedStep < 3) {
                spriteRenderer.pauseMusic();
                return;
            }

            if (speedStep < 7) {
                spriteRenderer.pauseMusic();
                return;
            }

            if (speedStep < 10) {
                spriteRenderer.pauseMusic();
            }
        }
    }

    /**
     * Switches to one of the scenes that need no full setScene reset, doing the minimum for each.
     * Returning to 20 re-enables input and moves the meter one step.
     */
    private void changeScene(int scene) {
        switch (scene) {
            case 16:
                leftKeyText = 85;
                setScene(16);
                break;
            case 20:
                leftKeyText = 93;
                track.savedPosition = track.position;
                inputEnabled = true;
                advanceSpeed();

                if (spinsLeft > 0) {
                    spriteRenderer.releasePlayer();
                    spriteRenderer.playMusic((byte) 9, false);
                }

                break;
            case 23:
                setTicker(-1, 0, false);
                break;
            default:
                break;
        }

        sceneId = scene;
        dirtyFlags = 511;
    }

    /**
     * Checks the table from the last slot upward and reports true at the first free slot or at any
     * stored score below the current one. Stored scores are parsed from their decimal strings.
     */
    private boolean hasLowerScore() {
        for (byte slot = 9; slot >= 0; slot--) {
            if (recordNames[1][slot] == null || "".equals(recordNames[1][slot])) {
                return true;
            }

            int storedScore = Integer.parseInt(recordNames[1][slot]);

            if (score > storedScore) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps the score to a rank for the high-score grid: below 25000 a random rank of 9 to 11,
     * below 26999 a rank of 6 to 8, below 29999 a rank of 3 to 5, below 34999 rank 2, below 39999
     * rank 1, and 40000 and above rank 0.
     */
    private byte pickRank() {
        int rank = -1;

        if (score < 25000) {
            rank = (Math.abs(ObrSW.game.random.nextInt()) % 3) + 9;
        } else if (score < 26999) {
            rank = (Math.abs(ObrSW.game.random.nextInt()) % 3) + 6;
        } else if (score < 29999) {
            rank = (Math.abs(ObrSW.game.random.nextInt()) % 3) + 3;
        } else if (score < 34999) {
            rank = 2;
        } else if (score < 39999) {
            rank = 1;
        } else if (score >= 40000) {
            rank = 0;
        }

        return (byte) rank;
    }

    /**
     * Inserts the score above the first entry it equals or beats, shifting lower entries down and
     * dropping the tenth. With stored 900, 500, a free slot and so on, a score of 600 goes to slot
     * 1 and 500 moves to slot 2. Unparsable entries are blanked and treated as 0. The game is
     * saved either way.
     */
    private void saveRecord(String name) {
        for (int slot = 0; slot < 10; slot++) {
            int storedScore;

            try {
                if (recordNames[1][slot] != null && !"".equals(recordNames[1][slot])) {
                    storedScore = Integer.parseInt(recordNames[1][slot]);
                } else {
                    storedScore = 0;
                }
            } catch (Exception error) {
                recordNames[1][slot] = "";
                recordNames[0][slot] = "";
                storedScore = 0;
            }

            if (score >= storedScore) {
                for (byte shift = 9; shift > slot; shift--) {
                    recordNames[1][shift] = recordNames[1][shift - 1];
                    recordNames[0][shift] = recordNames[0][shift - 1];
                }

                recordNames[1][slot] = String.valueOf(score);
                recordNames[0][slot] = name;
                ObrSW.game.save();
                return;
            }
        }

        ObrSW.game.save();
    }

    /**
     * Clears the scene-7/10/11 board and allocates the memory deck once, then deals it through
     * fillTiles.
     */
    private void initTiles(byte newGame) {
        tileValues = null;

        if (cardValues == null) {
            cardValues = new byte[16];
        }

        fillTiles(newGame);
    }

    /**
     * Resets the shared board fields. For a new game it deals eight pairs valued -1 to -8, all
     * face down, and clears the pair count.
     */
    private void fillTiles(byte newGame) {
        resetGrid(15);

        if (newGame == 0) {
            pairCount = 0;

            for (byte index = 0; index < 16; index++) {
                cardValues[index] = (byte) (-1 * (index / 2 + 1));
            }

            // Fisher-Yates shuffle: each pass swaps a random card from the unshuffled front into
            // the last unshuffled place.
            for (byte index = 16; index > 0; index--) {
                byte pick = (byte) (Math.abs(ObrSW.game.random.nextInt()) % index);
                byte swap = cardValues[pick];
                cardValues[pick] = cardValues[index - 1];
                cardValues[index - 1] = swap;
            }
        }

        revealed = false;
    }

    /**
     * Deals scene 7: cells 0 to 14 get values -1 to -5 in groups of three, and cell 15 an extra
     * -1, so value 1 appears four times. The 16 cells are then shuffled.
     */
    private void shufflePairs() {
        flipTimer = 0;

        if (tileValues == null) {
            tileValues = new byte[16];
        }

        for (byte i = 0; i < 15; i++) {
            tileValues[i] = (byte) (-1 * (i / 3 + 1));
        }

        tileValues[15] = -1;

        for (byte i = 16; i > 0; i--) {
            byte pick = (byte) (Math.abs(ObrSW.game.random.nextInt()) % i);
            byte swap = tileValues[pick];
            tileValues[pick] = tileValues[i - 1];
            tileValues[i - 1] = swap;
        }
    }

    /**
     * Deals scene 11: every cell gets a distinct face-down number -1 to -16, and one random cell
     * is the winner.
     */
    private void shuffleOne() {
        if (tileValues == null) {
            tileValues = new byte[16];
        }

        for (byte i = 0; i < 16; i++) {
            tileValues[i] = (byte) (-1 * (i + 1));
        }

        luckyIndex = (byte) (Math.abs(ObrSW.game.random.nextInt()) % 16);
    }

    /**
     * Deals scene 10 so that the four tiles of value -1 fill one row or one column. Four of each
     * value -1 to -4 are shuffled, then a random row (orient 1) or column (orient 0) is chosen.
     */
    private void shuffleGroups() {
        if (tileValues == null) {
            tileValues = new byte[16];
        }

        for (byte i = 0; i < 16; i++) {
            tileValues[i] = (byte) (-1 * (i / 4 + 1));
        }

        for (byte i = 16; i > 0; i--) {
            byte pick = (byte) (Math.abs(ObrSW.game.random.nextInt()) % i);
            byte swap = tileValues[pick];
            tileValues[pick] = tileValues[i - 1];
            tileValues[i - 1] = swap;
        }

        byte orient = (byte) (Math.abs(ObrSW.game.random.nextInt()) % 2);
        byte group = (byte) (Math.abs(ObrSW.game.random.nextInt()) % 4);

        // Each cell in the chosen row that is not -1 swaps with a -1 outside that row. There are
        // exactly four -1 tiles, so the row ends up holding all of them.
        if (orient == 1) {
            for (int slot = group * 4; slot < (group + 1) * 4; slot++) {
                if (tileValues[slot] != -1) {
                    for (byte other = 0; other < 16; other++) {
                        if (tileValues[other] == -1 && (other < group * 4
                                || other >= (group + 1) * 4)) {
                            byte tmp = tileValues[other];
                            tileValues[other] = tileValues[slot];
                            tileValues[slot] = tmp;
                            break;
                        }
                    }
                }
            }

            return;
        }

        // Same gathering for a column: cells group, group + 4, group + 8 and group + 12.
        for (byte cell = group; cell < 16; cell += 4) {
            if (tileValues[cell] != -1) {
                for (byte other = 0; other < 16; other++) {
                    if (tileValues[other] == -1 && group != other % 4) {
                        byte tmp = tileValues[other];
                        tileValues[other] = tileValues[cell];
                        tileValues[cell] = tmp;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Resets the cursor, picks and counters shared by the board scenes, then deals the board for
     * the given mode.
     */
    private void resetGrid(int mode) {
        selection = 0;
        matchCount = 0;
        attempts = 0;
        maxAttempts = 16;
        matches = 0;
        firstPick = -1;
        secondPick = -1;
        blink = false;
        revealed = false;
        bonusAmount = 0;

        switch (mode) {
            case 7:
                shufflePairs();
                return;
            case 10:
                shuffleGroups();
                return;
            case 11:
                shuffleOne();
                break;
            // The memory game keeps its deck; only the stake is copied for drawing.
            case 15:
                bonusAmount = pendingPoints;
                return;
            default:
                break;
        }
    }

    /**
     * Draws the 4x4 board of the current scene. Cells are 26 by 20, laid out from x 12 and y
     * gridTop, with the cursor frame on the selected cell.
     */
    private void drawBoard(Graphics g) {
        byte shade = 0;
        byte revealedCount = 0;

        switch (sceneId) {
            case 7:
                if ((dirtyFlags >> 8 & 1) == 1) {
                    fillBackground(g, 3497109);
                    textRenderer.activeSet = 1;
                    textRenderer.drawGlyphAt(g, 57, 64, titleY, Graphics.TOP | Graphics.HCENTER);
                }

                for (byte cell = 0; cell < 16; cell++) {
                    int x = 12 + cell % 4 * 26;
                    int y = gridTop + cell / 4 * 20;

                    // Scene-7 cells are repainted only on a full redraw. Face-down tiles are
                    // shaded by row, and face-up tiles use a fourth shade with their pair value.
                    if ((dirtyFlags >> 8 & 1) == 1) {
                        if (tileValues[cell] < 0) {
                            if (cell / 4 == 0) {
                                shade = 0;
                            } else if (cell / 4 != 1 && cell / 4 != 2) {
                                if (cell / 4 == 3) {
                                    shade = 2;
                                }
                            } else {
                                shade = 1;
                            }
                        } else {
                            shade = 3;
                        }

                        spriteRenderer.drawSprite(g, (byte) 8, x, y, 26, 20, 0,
                                shade * 20, Graphics.TOP | Graphics.LEFT);

                        // During the flashing after a match, both matched tiles hide their value
                        // whenever blink is true.
                        if (tileValues[cell] > 0
                                && (secondPick == -1 || cell != secondPick && cell != firstPick
                                || !blink)) {
                            shade = (byte) (tileValues[cell] - 1);
                            drawText(g, 4, "" + PAIR_PAY[shade], x + 13 - 1, y + 5, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }

                if (selection != -1) {
                    int x = 12 + selection % 4 * 26;
                    int y = gridTop + selection / 4 * 20;

                    // During a flip, the cursor cell shows animation frame flipTimer instead of
                    // the frame.
                    if (pendingFlip) {
                        spriteRenderer.drawSprite(g, (byte) 8, x, y, 26, 20, 26,
                                flipTimer * 20, Graphics.TOP | Graphics.LEFT);
                        return;
                    }

                    g.setColor(16776960);
                    g.drawRect(x - 1, y - 1, 26, 20);
                    return;
                }

                break;
            case 10:
                fillBackground(g, 3777098);
                textRenderer.activeSet = 1;
                textRenderer.drawGlyphAt(g, 69, 64, titleY, Graphics.TOP | Graphics.HCENTER);

                for (byte cell = 0; cell < 16; cell++) {
                    int x = 12 + cell % 4 * 26;
                    int y = gridTop + cell / 4 * 20;
                    byte tileValue;

                    // After the winning line is found, the first attempts face-down cells are
                    // marked 150, so the marks spread as the countdown pays out.
                    if (matches == 4 && tileValues[cell] < 0 && revealedCount < attempts) {
                        tileValue = 0;
                    } else if (tileValues[cell] < 0) {
                        tileValue = 0;
                    } else {
                        tileValue = tileValues[cell];
                    }

                    spriteRenderer.drawSprite(g, (byte) 8, x, y, 26, 20, 0, 80
                            + tileValue * 20, Graphics.TOP | Graphics.LEFT);

                    if (matches == 4 && tileValues[cell] < 0 && revealedCount < attempts) {
                        revealedCount++;
                        g.setColor(9489470);
                        g.fillRect(x + 3, y + 3, 17, 12);
                        textRenderer.drawString(g,
                                BitmapFont.encodeText("150"), x + 13, y + 8, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                if (selection != -1) {
                    int x = 12 + selection % 4 * 26;
                    int y = gridTop + selection / 4 * 20;
                    g.setColor(16776960);
                    g.drawRect(x - 1, y - 1, 26, 20);
                }

                break;
            case 11:
                fillBackground(g, 16227639);
                textRenderer.activeSet = 1;
                textRenderer.drawGlyphAt(g, 71, 64, titleY, Graphics.TOP | Graphics.HCENTER);

                for (byte cell = 0; cell < 16; cell++) {
                    int x = 12 + cell % 4 * 26;
                    int y = gridTop + cell / 4 * 20;
                    int frame;

                    // After the winner is found, face-down cells are marked 100 one per countdown
                    // step. Before that, face-down cells show their number 1 to 16, and each wrong
                    // flip shows one glyph if it lies before luckyIndex and another if it lies
                    // after it.
                    if (firstPick != -1 && tileValues[cell] < 0 && revealedCount < attempts) {
                        frame = 2;
                    } else if (tileValues[cell] < 0) {
                        frame = 2;
                    } else if (cell >= luckyIndex && cell <= luckyIndex) {
                        frame = 1;
                    } else {
                        frame = 0;
                    }

                    spriteRenderer.drawSprite(g, (byte) 8, x, y, 26, 20, 58, 28 + frame * 20, Graphics.TOP | Graphics.LEFT);

                    if (firstPick != -1 && tileValues[cell] < 0 && revealedCount < attempts) {
                        revealedCount++;
                        textRenderer.drawString(g, BitmapFont.encodeText("100"), x + 11, y + 8, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (tileValues[cell] < 0) {
                        textRenderer.drawString(g, BitmapFont.encodeText((cell + 1) + ""), x + 11, y + 8, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (cell < luckyIndex) {
                        textRenderer.drawString(g, textRenderer.getGlyphRun(73, 26, 1), x + 11 + 1, y + 8, Graphics.HCENTER | Graphics.VCENTER, -3);
                    } else if (cell > luckyIndex) {
                        textRenderer.drawString(g, textRenderer.getGlyphRun(74, 26, 1), x + 11 + 1, y + 8, Graphics.HCENTER | Graphics.VCENTER, -3);
                    }
                }

                if (selection != -1) {
                    int x = 12 + selection % 4 * 26;
                    int y = gridTop + selection / 4 * 20;
                    g.setColor(16777215);
                    g.drawRect(x - 1, y - 1, 25, 20);
                    g.drawRect(x - 2, y, 25, 18);
                    return;
                }

                break;
            case 15:
                fillBackground(g, 3497109);

                // After a match, the special result is shown for a value-2 pair; otherwise the
                // stake is drawn in large digits over eleven tiles placed at pathCoords, which
                // comes from the CoordTables interface.
                if (roundOver) {
                    if (revealed) {
                        textRenderer.activeSet = 1;
                        textRenderer.drawGlyphAt(g, 32, 64, 10, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(13399825);
                        g.fillRoundRect(35, 26, 57, 57, 57, 57);
                        spriteRenderer.drawImage(g, (byte) 15, 64, 40, Graphics.TOP | Graphics.HCENTER);
                        textRenderer.drawGlyphAt(g, 32, 64, 100, Graphics.HCENTER | Graphics.BOTTOM);
                        return;
                    }

                    for (byte cell = 0; cell < 11; cell++) {
                        spriteRenderer.drawSprite(g, (byte) 8, pathCoords[0][cell],
                                pathCoords[1][cell], 19, 17, 26, 58, Graphics.TOP | Graphics.LEFT);
                    }

                    drawText(g, 3, bonusAmount + "", 64, 44, Graphics.TOP | Graphics.HCENTER);
                    return;
                }

                textRenderer.activeSet = 1;
                textRenderer.drawGlyphAt(g, 52, 64, titleY, Graphics.TOP | Graphics.HCENTER);

                for (byte cell = 0; cell < 16; cell++) {
                    int x = 12 + cell % 4 * 26;
                    int y = gridTop + cell / 4 * 20;

                    // Face-down cards show a back; face-up cards show a front with the picture for
                    // their value.
                    if (cardValues[cell] < 0) {
                        spriteRenderer.drawSprite(g, (byte) 8, x, y, 26, 20, 58,
                                160, Graphics.TOP | Graphics.LEFT);
                    } else {
                        spriteRenderer.drawSprite(g, (byte) 8, x, y, 26, 20, 58,
                                140, Graphics.TOP | Graphics.LEFT);
                        spriteRenderer.drawSprite(g, (byte) 8, x + 4, y + 4,
                                17, 12, 41, 84 + 12 * (cardValues[cell]
                                - 1), Graphics.TOP | Graphics.LEFT);
                    }
                }

                if (selection != -1) {
                    int x = 12 + selection % 4 * 26;
                    int y = gridTop + selection / 4 * 20;
                    g.setColor(16776960);
                    g.drawRect(x - 1, y - 1, 26, 20);
                    return;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Draws a number from digit sprites in image 8: style 3 uses 15 by 21 digits, any other style
     * 4 by 9, each followed by one pixel of gap. Right and centre anchors shift x by the full or
     * half text width; for example, "250" in small digits is 15 wide, so centring moves x left by
     * 7.
     */
    private void drawText(Graphics g, int style, String text, int x, int y,
            int anchor) {
        int charStep;
        int charBase;
        int charWidth;
        int charHeight;

        if (style == 3) {
            charStep = 26;
            charBase = 75;
            charWidth = 15;
            charHeight = 21;
        } else {
            charStep = 53;
            charBase = 0;
            charWidth = 4;
            charHeight = 9;
        }

        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= text.length() * (charWidth + 1);
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= text.length() * (charWidth + 1) >> 1;
        }

        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= charHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= charHeight;
        }

        for (int i = 0; i < text.length(); i++) {
            // Row in the digit strip: '0', '1', '2', '5', '7'.
            int row = -1;

            // Cases fall through, so each case adds one to row and so does each case below it: '5'
            // enters at case '5' and counts three more, giving row 3.
            switch (text.charAt(i)) {
                case '7':
                    row++;
                case '5':
                    row++;
                case '2':
                    row++;
                case '1':
                    row++;
                case '0':
                    row++;
                    break;
                default:
                    break;
            }

            spriteRenderer.drawSprite(g, (byte) 8, x, y, charWidth, charHeight, charStep,
                    charBase + row * charHeight, Graphics.TOP | Graphics.LEFT);
            x += charWidth + 1;
        }
    }

    /**
     * Moves the board cursor in scenes 7, 10, 11 and 15, or flips the cell under it on fire. Moves
     * are refused while a round is finished, a result is showing or a flip is animating. Left and
     * right step through cells in order, so left from cell 4 lands on cell 3.
     */
    private void moveCursor(int direction) {
        if (roundOver) {
            return;
        }

        if (sceneId == 15 && secondPick != -1) {
            return;
        }

        if (sceneId == 11 && firstPick != -1) {
            return;
        }

        if (sceneId == 10 && matches == 4) {
            return;
        }

        if (sceneId == 7 && secondPick != -1) {
            return;
        }

        if (pendingFlip) {
            return;
        }

        switch (direction) {
            case 0:
                if (selection - 4 >= 0) {
                    selection -= 4;
                    return;
                }

                break;
            case 1:
                if (selection - 1 >= 0) {
                    selection--;
                    return;
                }

                break;
            case 2:
                switch (sceneId) {
                    // Scene 7 only starts a flip animation on a face-down cell; checkMatches turns
                    // the tile over after three updates.
                    case 7:
                        if (tileValues[selection] > 0) {
                            return;
                        }

                        spriteRenderer.releasePlayer();
                        pendingFlip = true;
                        setDirty(8, false);
                        setDirty(0, false);
                        setDirty(7, false);
                        flipTimer = 0;
                        return;
                    case 10:
                        if (tileValues[selection] > 0) {
                            return;
                        }

                        // Flipping uses up one of the remaining cells. Finding the fourth tile of
                        // value 1 wins: the cursor is hidden and the countdown in checkMatches
                        // starts after a 2-second pause.
                        tileValues[selection] = (byte) (tileValues[selection] * -1);
                        maxAttempts--;
                        spriteRenderer.releasePlayer();

                        if (tileValues[selection] == 1) {
                            matches++;

                            if (matches == 4) {
                                selection = -1;
                                inputEnabled = false;
                                setTicker(-1, 0, true);
                                ObrSW.game.canvas.ticks = 0;
                                spriteRenderer.playMusic((byte) 8, false);
                                lastClickTime = System.currentTimeMillis();
                            } else {
                                spriteRenderer.playMusic((byte) 7, false);
                            }
                        } else {
                            spriteRenderer.playMusic((byte) 11, false);
                        }

                        ObrSW.game.canvas.ticks = 0;
                        return;
                    case 11:
                        if (tileValues[selection] > 0) {
                            return;
                        }

                        // Finding the winning cell stores it in firstPick, which checkMatches and
                        // drawBoard treat as the won state.
                        tileValues[selection] = (byte) (tileValues[selection] * -1);
                        maxAttempts--;
                        spriteRenderer.releasePlayer();

                        if (selection == luckyIndex) {
                            firstPick = (byte) selection;
                            selection = -1;
                            inputEnabled = false;
                            setTicker(-1, 0, true);
                            ObrSW.game.canvas.ticks = 0;
                            spriteRenderer.playMusic((byte) 8, false);
                            lastClickTime = System.currentTimeMillis();
                        } else {
                            spriteRenderer.playMusic((byte) 11, false);
                        }

                        ObrSW.game.canvas.ticks = 0;
                        return;
                    case 15:
                        if (cardValues[selection] > 0) {
                            return;
                        }

                        // The first fire turns a card face up; the second turns another and waits
                        // for checkMatches to compare the pair after 7 ticks.
                        if (firstPick == -1) {
                            firstPick = (byte) selection;
                            cardValues[selection] = (byte) (cardValues[selection] * -1);
                            spriteRenderer.releasePlayer();
                            spriteRenderer.playMusic((byte) 11, false);
                            return;
                        }

                        if (firstPick != -1) {
                            secondPick = (byte) selection;
                            cardValues[selection] = (byte) (cardValues[selection] * -1);
                            selection = -1;
                            ObrSW.game.canvas.ticks = 0;
                            inputEnabled = false;

                            if (cardValues[firstPick] != cardValues[secondPick]) {
                                spriteRenderer.releasePlayer();
                                spriteRenderer.playMusic((byte) 11, false);
                                return;
                            }

                            spriteRenderer.releasePlayer();
                            spriteRenderer.playMusic((byte) 8, false);
                            setTicker(-1, 0, true);
                            return;
                        }

                        return;
                    default:
                        return;
                }
            case 3:
                if (selection + 1 < 16) {
                    selection++;
                    return;
                }

                break;
            case 4:
                if (selection + 4 < 16) {
                    selection += 4;
                    return;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Timed board logic for scenes 7, 10, 11 and 15. Once roundOver is set, each of them hands
     * over to resolveRound.
     */
    private void checkMatches() {
        switch (sceneId) {
            case 7:
                if (roundOver) {
                    resolveRound();
                    return;
                }

                // After three updates the flip finishes. A face-up tile is only matched by another
                // face-up tile, because face-down tiles keep negative values.
                if (pendingFlip) {
                    flipTimer++;

                    if (flipTimer > 2) {
                        tileValues[selection] = (byte) (tileValues[selection] * -1);
                        firstPick = (byte) selection;
                        pendingFlip = false;
                        dirtyFlags = 511;

                        if (findPartner()) {
                            selection = -1;
                            blink = true;
                            spriteRenderer.playMusic((byte) 8, false);
                            pendingPoints += PAIR_PAY[tileValues[firstPick] - 1];
                            ObrSW.game.canvas.ticks = 0;
                            inputEnabled = false;
                            setTicker(-1, 0, true);
                            return;
                        }

                        spriteRenderer.playMusic((byte) 11, false);
                        return;
                    }

                    break;
                }

                // The matched pair flashes for 6 ticks before the round ends.
                if (firstPick != -1 && secondPick != -1) {
                    if (ObrSW.game.canvas.ticks < 6) {
                        blink = !blink;
                        return;
                    }

                    blink = false;
                    roundOver = true;
                    ObrSW.game.canvas.ticks = 0;
                    return;
                }

                break;
            case 10:
                if (roundOver) {
                    resolveRound();
                    return;
                }

                // Pays one countdown step every 4 ticks, once 9 ticks and 2 seconds have passed
                // since the win. Winning after 6 flips leaves 10 cells, so attempts 1 to 10 each
                // pay 150, for 1500, and the 11th ends the round.
                if (matches == 4 && ObrSW.game.canvas.ticks % 4 == 0 && ObrSW.game.canvas.ticks > 9
                        && System.currentTimeMillis() - lastClickTime > 2000L) {
                    attempts++;

                    if (attempts > maxAttempts) {
                        roundOver = true;
                        ObrSW.game.canvas.ticks = 0;
                        return;
                    }

                    spriteRenderer.pauseMusic();
                    spriteRenderer.playMusic((byte) 12, false);
                    pendingPoints += 150;
                }

                break;
            case 11:
                if (roundOver) {
                    resolveRound();
                    return;
                }

                // Same countdown at 100 per remaining cell: finding the winner on the 3rd flip
                // leaves 13 cells and pays 1300.
                if (firstPick != -1 && ObrSW.game.canvas.ticks % 4 == 0 && ObrSW.game.canvas.ticks > 9
                        && System.currentTimeMillis() - lastClickTime > 2000L) {
                    attempts++;

                    if (attempts > maxAttempts) {
                        roundOver = true;
                        lastClickTime = 0L;
                        ObrSW.game.canvas.ticks = 0;
                        return;
                    }

                    spriteRenderer.pauseMusic();
                    spriteRenderer.playMusic((byte) 12, false);
                    pendingPoints += 100;
                    return;
                }

                break;
            case 15:
                if (roundOver) {
                    resolveRound();
                    return;
                }

                // A mismatch is turned face down again and counted, with the cursor left on the
                // second card; after 8 mismatches the board ends without a payout step.
                if (secondPick != -1 && ObrSW.game.canvas.ticks > 7) {
                    if (cardValues[firstPick] != cardValues[secondPick]) {
                        cardValues[firstPick] = (byte) (cardValues[firstPick] * -1);
                        cardValues[secondPick] = (byte) (cardValues[secondPick] * -1);
                        selection = secondPick;
                        secondPick = -1;
                        firstPick = -1;
                        inputEnabled = true;
                        matchCount++;

                        if (matchCount >= 8) {
                            secondPick = -1;
                            firstPick = -1;
                            changeScene(20);
                            return;
                        }

                        break;
                    }

                    // A match ends the round. A value-2 pair pays no points but adds two turns,
                    // unless it was the last pair. Clearing the last pair re-deals the deck and
                    // opens the scene-16 choice.
                    pairCount += 2;
                    roundOver = true;

                    if (cardValues[firstPick] == 2) {
                        if (pairCount != 16) {
                            spinsLeft += 2;
                            spinsText = BitmapFont.concat(
                                    BitmapFont.encodeText("" + spinsLeft),
                                    textRenderer.getGlyphData(27),
                                    (byte) 5);
                        }

                        pendingPoints = 0;
                        revealed = true;
                    }

                    if (pairCount == 16) {
                        fillTiles((byte) 0);
                        pendingPoints = 0;
                        changeScene(16);
                    }

                    secondPick = -1;
                    firstPick = -1;
                    ObrSW.game.canvas.ticks = 0;
                    return;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Finds another cell with the same signed value as the tile just flipped. Only face-up tiles
     * can match, and secondPick is set to the first one found.
     */
    private boolean findPartner() {
        if (firstPick == -1) {
            return false;
        }

        for (byte cell = 0; cell < 16; cell++) {
            if (cell != firstPick && tileValues[cell] == tileValues[firstPick]) {
                secondPick = cell;
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the deck and the pair count. In scene 15, before the payout has started, face-up
     * picks are first turned face down again in the live deck, so a reloaded board holds only
     * completed pairs face up.
     */
    private void writeTiles(DataOutputStream writer) throws Exception {
        if (sceneId == 15 && (!roundOver || ObrSW.game.canvas.ticks <= 4)) {
            if (firstPick != -1 && secondPick != -1) {
                cardValues[firstPick] = (byte) (cardValues[firstPick] * -1);
                cardValues[secondPick] = (byte) (cardValues[secondPick] * -1);
            } else if (firstPick != -1) {
                cardValues[firstPick] = (byte) (cardValues[firstPick] * -1);
            }
        }

        for (int i = 0; i < 16; i++) {
            writer.writeInt(cardValues[i]);
        }

        writer.writeInt(pairCount);
    }

    /**
     * When reset is false the values are read and discarded, which keeps the stream aligned with
     * what follows.
     */
    private void readTiles(DataInputStream reader, boolean reset) throws Exception {
        if (reset) {
            for (byte i = 0; i < 16; i++) {
                cardValues[i] = (byte) reader.readInt();
            }

            pairCount = (byte) reader.readInt();
            return;
        }

        for (byte i = 0; i < 16; i++) {
            reader.readInt();
        }

        reader.readInt();
    }

    /**
     * Leaves one pair to find: the first face-down card and its twin stay face down, and every
     * other face-down card is turned face up. If no face-down card is found, nothing changes.
     */
    public final void shuffleTiles() {
        byte first = -1;
        byte second = -1;
        byte scan;

        for (scan = 0; first == -1 && scan < 16; scan++) {
            if (cardValues[scan] < 0) {
                first = scan;
            }
        }

        if (scan == 16) {
            return;
        }

        for (byte other = 0; second == -1 && other < 16; other++) {
            if (cardValues[other] < 0 && other != first
                    && cardValues[other] == cardValues[first]) {
                second = other;
            }
        }

        for (byte other = 0; other < 16; other++) {
            if (other != first && other != second && cardValues[other] < 0) {
                cardValues[other] = (byte) (cardValues[other] * -1);
            }
        }

        // Records 14 cards as cleared, so the next match brings pairCount to 16 and finishes the
        // deck.
        pairCount = 14;
    }
}
