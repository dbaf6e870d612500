/*
 * Shows a 24-slot item grid of 4 columns by 6 rows, held in the shared slotScreen.recordKeys and
 * recordScores arrays, where a negative key marks an empty slot. A key also picks the item's cell
 * in a 3-column icon sheet. The byte state sets the mode: 40 shows a newly earned item that key -6
 * stores through addItem, 41 lets the player browse, delete and inspect items, and 34 shows a
 * popup before handing over to a ConfirmScreen. handleKey changes state and selection, updateHint
 * rebuilds the text for the selected slot, and paint draws the mode's header and then the grid.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GridScreen extends BaseScreen {
    private BitmapFont font;
    /**
     * Mode selector read by update, handleKey and paint; only 34, 40 and 41 have behaviour here,
     * and key handling moves 40 to 41 and 41 to 34.
     */
    private byte state;
    private byte itemType;
    /**
     * Index 0 to 23 of the highlighted slot; row is selected / 4 and column is selected % 4.
     */
    private byte selected;
    private int itemValue;
    /**
     * Wrapped text for the selected slot, or null when that slot is empty so that paint draws no
     * hint.
     */
    byte[][] hintLines;
    byte[][] titleLines;

    public GridScreen(byte state) {
        this.state = state;
        this.selected = 0;
    }

    public GridScreen(byte state, byte itemType, int itemValue) {
        this(state);
        this.itemType = itemType;
        this.itemValue = itemValue;
    }

    /**
     * Starts on slot 0 and builds the hint from its key, so the hint is null if slot 0 is empty;
     * the title lines are wrapped once here and reused by every paint in state 41.
     */
    protected final void init() {
        this.selected = 0;
        this.font = ObrSW.game.font;
        this.updateHint(ObrSW.game.slotScreen.recordKeys[this.selected], this.selected);
        this.titleLines = this.font.wrapGlyphLines(15, 49, 0);
    }

    protected final void onShowChanged(boolean hidden) {
    }

    /**
     * Only the popup mode needs per-frame work; every other state leaves update empty.
     */
    public final void update() {
        if (this.state == 34) {
            ObrSW.game.gameScreen.wrapOptions(1, 8, 108);
        }

    }

    /**
     * Key codes -6 and -7 are handled before game actions, and the screen switches by assigning
     * ObrSW.game.screen.
     */
    protected final void handleKey(int keyCode) {
        switch (this.state) {
            case 34:
                if (keyCode == -6) {
                    ObrSW.game.gameScreen.releasePlayer();
                    Settings.hasSave = false;
                    ObrSW.game.screen = new ConfirmScreen((byte) 1);
                } else if (keyCode == -7) {
                    Settings.hasSave = false;
                    ObrSW.game.screen = new ConfirmScreen((byte) 0);
                }
            // Case 34 has no break, so it falls into these labels and ends at the shared break.
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            default:
                break;
            // Either key leads to browse mode, but only -6 stores the new item first.
            case 40:
                if (keyCode == -6) {
                    this.addItem();
                    this.state = 41;
                } else if (keyCode == -7) {
                    this.state = 41;
                }
                break;
            // With a save present, -6 goes to the popup state; otherwise it opens ConfirmScreen 0
            // at once.
            case 41:
                if (keyCode == -6) {
                    if (Settings.hasSave) {
                        this.state = 34;
                    } else {
                        ObrSW.game.screen = new ConfirmScreen((byte) 0);
                    }
                } else if (keyCode == -7) {
                    ObrSW.game.screen = new MenuScreen();
                    ObrSW.game.gameScreen.playMusic((byte) 0, true);
                } else if (keyCode == Canvas.KEY_STAR) {
                    // remove the selected item and shift the following ones down
                    for (int slot = this.selected; slot < 23; ++slot) {
                        ObrSW.game.slotScreen.recordKeys[slot] = ObrSW.game.slotScreen.recordKeys[slot + 1];
                        ObrSW.game.slotScreen.recordScores[slot] = ObrSW.game.slotScreen.recordScores[slot + 1];
                    }

                    ObrSW.game.slotScreen.recordKeys[23] = -1;
                    ObrSW.game.slotScreen.recordScores[23] = 0;
                    this.selected = 0;
                    this.updateHint(ObrSW.game.slotScreen.recordKeys[this.selected], this.selected);
                }

                // getGameAction is skipped for -6 and -7, and a thrown exception leaves action at
                // 0, so no move happens.
                int action = 0;
                if (keyCode != -6 && keyCode != -7) {
                    try {
                        action = ObrSW.game.canvas.getGameAction(keyCode);
                    } catch (Exception e) {
                        action = 0;
                    }
                }

                // move the selection within the 4-column grid
                switch (action) {
                    case Canvas.UP:
                        // A move only lands on an occupied slot; for example, from slot 6 UP goes
                        // to slot 2 only if recordKeys[2] is 0 or more. The hint is refreshed
                        // whether or not the selection moved.
                        if (this.selected >= 4 && ObrSW.game.slotScreen.recordKeys[this.selected - 4] >= 0) {
                            this.selected -= 4;
                        }

                        this.updateHint(ObrSW.game.slotScreen.recordKeys[this.selected], this.selected);
                        break;
                    case Canvas.LEFT:
                        if (this.selected > 0 && ObrSW.game.slotScreen.recordKeys[this.selected - 1] >= 0) {
                            --this.selected;
                        }

                        this.updateHint(ObrSW.game.slotScreen.recordKeys[this.selected], this.selected);
                        break;
                    case Canvas.RIGHT:
                        // The bound of 23 keeps selected + 1 inside the 24-entry array; RIGHT from
                        // the end of a row wraps to the start of the next row.
                        if (this.selected < 23 && ObrSW.game.slotScreen.recordKeys[this.selected + 1] >= 0) {
                            ++this.selected;
                        }

                        this.updateHint(ObrSW.game.slotScreen.recordKeys[this.selected], this.selected);
                        break;
                    case Canvas.DOWN:
                        // Below 20 means row 0 to 4, so selected + 4 is at most 23.
                        if (this.selected < 20 && ObrSW.game.slotScreen.recordKeys[this.selected + 4] >= 0) {
                            this.selected += 4;
                        }

                        this.updateHint(ObrSW.game.slotScreen.recordKeys[this.selected], this.selected);
                }
        }

    }

    /**
     * Callers pass the slot's own key as type, and an empty slot clears the hint before type is
     * read.
     */
    private void updateHint(int type, int slot) {
        BitmapFont glyphs = ObrSW.game.font;
        int textIndex = 21;
        if (ObrSW.game.slotScreen.recordKeys[slot] < 0) {
            this.hintLines = null;
            return;
        }
        byte[] text;
        switch (type) {
            // types 0 and 1 fall through, each using an earlier text entry
            case 0:
                // The fall-through picks the label entry by type: 0 gives entry 19, 1 gives 20 and
                // 2 gives 21, then the score's digits and entry 22 follow. Any other key shows
                // entry 18 alone.
                --textIndex;
            case 1:
                --textIndex;
            case 2: {
                byte[] label = BitmapFont.concat(glyphs.getGlyphData(textIndex),
                        BitmapFont.encodeText(ObrSW.game.slotScreen.recordScores[slot] + ""), (byte) 5);
                text = BitmapFont.concat(label, glyphs.getGlyphData(22), (byte) 5);
                break;
            }
            default:
                text = glyphs.getGlyphData(18);
                break;
        }
        // Text is wrapped with 50 as the width argument.
        this.hintLines = glyphs.wrapLines(text, 50, 0);
    }

    /**
     * Fills the first empty slot and saves at once; the selection resets to slot 0 in both paths.
     */
    private void addItem() {
        for (int slot = 0; slot < 24; ++slot) {
            if (ObrSW.game.slotScreen.recordKeys[slot] < 0) {
                ObrSW.game.slotScreen.recordKeys[slot] = this.itemType;
                ObrSW.game.slotScreen.recordScores[slot] = this.itemValue;
                ObrSW.game.save();
                this.selected = 0;
                this.updateHint(ObrSW.game.slotScreen.recordKeys[this.selected], this.selected);
                return;
            }
        }

        // grid is full: drop the item with the highest type and append the new one
        int highest = 0;
        // Strict > keeps the earliest slot when several share the top key; for example, keys
        // 2,5,5,... evict slot 1.
        for (int slot = 1; slot < 24; ++slot) {
            if (ObrSW.game.slotScreen.recordKeys[slot] > ObrSW.game.slotScreen.recordKeys[highest]) {
                highest = slot;
            }
        }

        // Removing the evicted slot shifts later items down, so the new item always lands in slot
        // 23.
        for (int slot = highest; slot < 23; ++slot) {
            ObrSW.game.slotScreen.recordKeys[slot] = ObrSW.game.slotScreen.recordKeys[slot + 1];
            ObrSW.game.slotScreen.recordScores[slot] = ObrSW.game.slotScreen.recordScores[slot + 1];
        }

        ObrSW.game.slotScreen.recordKeys[23] = this.itemType;
        ObrSW.game.slotScreen.recordScores[23] = this.itemValue;
        this.selected = 0;
        this.updateHint(ObrSW.game.slotScreen.recordKeys[this.selected], this.selected);
        ObrSW.game.save();
    }

    protected final void paint(Graphics g) {
        try {
            BitmapFont glyphs = this.font;
            // Background and header glyph are drawn in every state before the mode switch.
            ObrSW.game.gameScreen.drawImage(g, (byte) 5, 0, 0, Graphics.TOP | Graphics.LEFT);
            glyphs.activeSet = 0;
            glyphs.drawGlyphAt(g, 17, 93, 6, Graphics.HCENTER | Graphics.VCENTER);
            int x;
            int y;
            int column;
            int iconX;
            switch (this.state) {
                // The popup returns early, so the grid loop below never runs in this state.
                case 34:
                    ObrSW.game.gameScreen.drawImage(g, (byte) 4, 0, 0, Graphics.TOP | Graphics.LEFT);
                    ObrSW.game.gameScreen.drawPopup(g, 84, 83);
                    return;
                case 41:
                    g.setClip(0, 0, 128, 160);
                    ObrSW.game.gameScreen.drawIndexedText(g, 88, 0, 160, Graphics.LEFT | Graphics.BOTTOM);
                    ObrSW.game.gameScreen.drawIndexedText(g, 90, 88, 160, Graphics.LEFT | Graphics.BOTTOM);
                    glyphs.activeSet = 0;
                    glyphs.drawLines(g, this.titleLines, 25, 40, Graphics.TOP | Graphics.HCENTER, -1);
                    glyphs.drawGlyphAt(g, 16, 1, 132, Graphics.LEFT | Graphics.VCENTER);
                    x = 7;

                    // Five 7-pixel stripes alternate between two colours starting at x 7, covering
                    // x 7 to 41 and y 0 to 29.
                    for (column = 0; column < 5; ++column) {
                        if (column % 2 == 0) {
                            g.setColor(6623751);
                            g.fillRect(x, 0, 7, 30);
                        } else {
                            g.setColor(8992292);
                            g.fillRect(x, 0, 7, 30);
                        }

                        x += 7;
                    }

                    glyphs.activeSet = 0;
                    if (this.hintLines != null) {
                        glyphs.drawLines(g, this.hintLines, 25, 16, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                    break;
                case 40:
                    // show the new item's icon from the 3-column sprite sheet
                    g.setClip(17, 9, 18, 15);
                    // The clip shows one 18x15 icon cell; for example, itemType 4 is column 1, row
                    // 1, so the sheet is drawn at (17-18, 9-15) = (-1, -6).
                    x = 17 - this.itemType % 3 * 18;
                    y = 9 - this.itemType / 3 * 15;
                    ObrSW.game.gameScreen.drawImage(g, (byte) 6, x, y, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 128, 160);
                    glyphs.activeSet = 0;
                    glyphs.drawLines(g, glyphs.wrapGlyphLines(23, 49, 0), 25, 40, Graphics.TOP | Graphics.HCENTER, -1);
                    g.setClip(0, 0, 128, 160);
                    ObrSW.game.gameScreen.drawIndexedText(g, 91, 0, 160, Graphics.LEFT | Graphics.BOTTOM);
                    ObrSW.game.gameScreen.drawIndexedText(g, 92, 88, 160, Graphics.LEFT | Graphics.BOTTOM);
            }

            // States 40, 41 and any other non-popup state draw the occupied slots; empty slots are
            // left blank.
            for (int slot = 0; slot < 24; ++slot) {
                if (ObrSW.game.slotScreen.recordKeys[slot] >= 0) {
                    // Slot 5 lands at column 1, row 1, which is x 53+18 = 71 and y 14+17 = 31.
                    x = 53 + slot % 4 * 18;
                    y = 14 + slot / 4 * 17;
                    g.setClip(x, y, 18, 15);
                    iconX = x - ObrSW.game.slotScreen.recordKeys[slot] % 3 * 18;
                    int iconY = y - ObrSW.game.slotScreen.recordKeys[slot] / 3 * 15;
                    ObrSW.game.gameScreen.drawImage(g, (byte) 6, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 128, 160);
                    // Adding the offsets back turns iconX and iconY into the cell position again;
                    // the highlight is hidden while a new item is being offered.
                    if (slot == this.selected && this.state != 40) {
                        iconX += ObrSW.game.slotScreen.recordKeys[slot] % 3 * 18;
                        iconY += ObrSW.game.slotScreen.recordKeys[slot] / 3 * 15;
                        g.setColor(16776960);
                        g.drawRect(iconX + 1, iconY - 1, 15, 16);
                    }
                }
            }

        } catch (Exception e) {
        }
    }
}
