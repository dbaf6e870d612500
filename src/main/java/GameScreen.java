/*
 * Shared screen helper that lazily loads images by index, draws framed menus, popups, labels,
 * button rows and a language picker, persists the chosen language in a record store and plays MIDI
 * tracks. Text drawing goes through the game's BitmapFont, and many methods set its activeSet
 * before drawing, so the font state depends on the most recent call. The popup path needs
 * wrapOptions to fill menuLines and panelWidth before drawPopup shows anything, and reset clears
 * them. The music methods share one Player and currentTrack, which releasePlayer frees and clears.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

//a helper screen manager class, mostly for handling generic graphics functions, such as the various menus and messages
public final class GameScreen {
    //language ID
    public static int languageIndex = 0;
    //the language whose texts are loaded
    public static int language = 0;
    //menu items of the short menu, chosen by the number of available languages
    public static int[] menuItems;
    /**
     * Two-item menu used when only one language name exists; the long list adds item 96.
     */
    private static final int[] shortMenuItems = {24, 25};
    private static final int[] longMenuItems = {24, 25, 96};
    //default menu items
    public static int[] defaultMenuItems = {24, 79, 98, 25};
    //current track being played
    private byte currentTrack = -1;
    //various image paths
    public static final String[] imagePaths = {"/chars_small.png", "/chars_big.png", "/chars_special.png",
            "/logo.png", "/menu.png", "/trophy.png", "/trophy_set.png", "/wheel.png", "/allItems.png", "/wheelItemsS.png", "/wheelItemsB.png",
            "/zoom.png", "/memoryBonus.png", "/slot_fruit_big.png", "/fruitscore.png", "/extra2.png", "/button_big.png", "/arrow.png", "/games.png"};

    //loaded images, indexed like imagePaths; all from index 3 on can be released
    public Image[] images = new Image[imagePaths.length];
    /**
     * The single active MIDI player; null when nothing is loaded.
     */
    private Player player;

    //various MIDI file paths
    private String[] midiPaths = {"/open.mid", "/spin1.mid", "/spin2.mid", "/spin3.mid", "/count.mid",
            "/end_game.mid", "/wrong.mid", "/success1.mid", "/success2.mid", "/spin_ready.mid", "/open_game.mid",
            "/flip1.mid", "/flip2.mid"};
    public boolean musicOn;


    /**
     * Picks the short or long menu from the number of language names the font reports.
     */
    public GameScreen() {
        if (ObrSW.game.font.getLanguageNames().length == 1)
            menuItems = shortMenuItems;
        else
            menuItems = longMenuItems;
    }

    /**
     * Returns null when the property lookup throws.
     */
    public static String readAppProperty(String propName) {
        String rv;
        try {
            rv = ObrSW.game.getAppProperty(propName);
        } catch (Exception ex) {
            rv = null;
        }
        return rv;
    }

    //--------------------------------------------------------------------------------------
    //				IMAGE METHODS
    //--------------------------------------------------------------------------------------
    public final void releaseImages() {
        // Entries 0 to 2 stay loaded; the others are dropped and reloaded on the next drawImage
        // call.
        for (byte i = 3; i < images.length; i++)
            images[i] = null;
        System.gc();
    }

    private void drawCursor(Graphics g, int animation, int x, int y) {
        // Clips to a 10x6 cell and shifts the image up 6 pixels per animation frame, so frame 0 or
        // 1 picks the up or down arrow row.
        g.setClip(x - 5, y - 3, 10, 6);
        drawImage(g, (byte) 17, x - 5, y - 3 - animation * 6, 0);
    }

    public final void drawImage(Graphics g, byte imageId, int x, int y, int anchor) {
        // Loads on first use; if loading fails nothing is drawn and the slot stays null, so the
        // next call tries again.
        if (images[imageId] == null) {
            try {
                images[imageId] = Image.createImage(imagePaths[imageId]);
                g.drawImage(images[imageId], x, y, anchor);
            } catch (Exception e) {
            }

        } else
            g.drawImage(images[imageId], x, y, anchor);
    }

    public final void drawIndexedText(Graphics g, int textIndex, int x, int y, int anchor) {
        drawLabel(g, ObrSW.game.font.getGlyphData(textIndex), x, y, anchor);
    }


    /**
     * Does nothing until wrapOptions has filled menuLines; the panel is centred at y 80 and
     * horizontally on the 128-pixel width, e.g. panelWidth 100 gives startX (128 - 108) >> 1 = 10.
     */
    public final void drawPopup(Graphics g, int option1, int option2) {
        if (menuLines == null)
            return;
        ObrSW.game.font.activeSet = 1;
        int lineHeight = ObrSW.game.font.getRowHeight();
        int rectHeight = (menuLines.length + 1) * lineHeight - 2;
        int startY = 80 - (rectHeight >> 1);

        int startX = (128 - panelWidth - 8) >> 1;

        // Three nested rectangles, each inset by 2 pixels, form the border and fill.
        g.setColor(0xD89848);
        g.fillRect(startX, startY - 4, panelWidth + 8, rectHeight + 4);
        g.setColor(0x000000);
        g.fillRect(startX + 2, startY - 2, panelWidth + 4, rectHeight);
        g.setColor(0xAD3036);
        g.fillRect(startX + 4, startY, panelWidth, rectHeight - 4);

        ObrSW.game.font.drawLines(g, menuLines, 65, startY + 2, Graphics.TOP | Graphics.HCENTER, 0);
        //draw the first option in the bottom right corner
        if (option1 != -1)
            drawIndexedText(g, option1, 128, 160, Graphics.RIGHT | Graphics.BOTTOM);
        //draw the second option in the bottom left corner
        if (option2 != -1)
            drawIndexedText(g, option2, 0, 160, Graphics.LEFT | Graphics.BOTTOM);

    }

    /**
     * Anchor flags move the top-left corner, then the image is offset by clipX and clipY so the
     * clip window shows that region of the sheet; the clip is reset to the full 128x160 area
     * afterwards.
     */
    public final void drawSprite(Graphics g, byte spriteImageId, int x, int y, int width, int height, int clipX, int clipY, int anchor) {
        if (0 != (anchor & Graphics.HCENTER))
            x -= width >> 1;
        else if (0 != (anchor & Graphics.RIGHT))
            x = x - width;

        if (0 != (anchor & Graphics.VCENTER))
            y -= height >> 1;
        else if (0 != (anchor & Graphics.BOTTOM))
            y = y - height;

        g.setClip(x, y, width, height);

        drawImage(g, spriteImageId, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 160);
    }

    private void drawIndexedTextAt(Graphics g, int textIndex, int x, int y, int maxWidth, int fontSet, int anchor, int lineSpacing) {
        drawWrappedText(g, ObrSW.game.font.getGlyphData(textIndex), x, y, maxWidth, fontSet, anchor, lineSpacing);
    }


    /**
     * Draws a fixed 40x11 box anchored by alignment, then centres the text 20 pixels in using font
     * set 0, leaving activeSet at 0.
     */
    private static void drawLabel(Graphics g, byte[] string, int x, int y, int alignment) {
        g.setClip(0, 0, 128, 160);

        int w = 40;
        int h = 11;
        int adjustedY = y;
        int adjustedX = x;
        if (0 != (alignment & Graphics.BOTTOM))
            adjustedY -= h;
        if (0 != (alignment & Graphics.RIGHT))
            adjustedX -= w;
        if (0 != (alignment & Graphics.HCENTER))
            adjustedX -= w >> 1;

        g.setColor(0xFFBA52);
        g.fillRect(adjustedX, adjustedY, w, h);
        g.setColor(0xAD1052);
        g.fillRect(adjustedX + 1, adjustedY + 1, w - 2, h - 1);

        ObrSW.game.font.activeSet = 0;

        ObrSW.game.font.drawString(g, string, adjustedX + 20, adjustedY + 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Builds a button from image 16: 12-pixel middle tiles from x+6 while they fit, then an
     * 18-pixel left cap and 19-pixel right cap drawn over the ends; buttonState selects a 15-pixel
     * row of the image.
     */
    public final void drawButtonRow(Graphics g, int centerX, int centerY, int width, int position, byte buttonState) {
        if (0 != (position & Graphics.BOTTOM))
            centerY -= 15;
        if (0 != (position & Graphics.RIGHT))
            centerX -= width;
        if (0 != (position & Graphics.HCENTER))
            centerX -= width >> 1;
        for (int startX = centerX + 6; startX + 12 < (centerX + width - 6); startX += 12) {
            g.setClip(startX, centerY, 12, 15);
            drawImage(g, (byte) 16, startX - 6, centerY - 15 * buttonState, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(centerX, centerY, 18, 15);
        drawImage(g, (byte) 16, centerX, centerY - 15 * buttonState, Graphics.TOP | Graphics.LEFT);
        g.setClip(centerX + width - 18, centerY, 19, 15);
        drawImage(g, (byte) 16, centerX + width, centerY - 15 * buttonState, Graphics.TOP | Graphics.RIGHT);
    }


    //--------------------------------------------------------------------------------------
    //				LANGUAGE SELECTION PAGES
    //--------------------------------------------------------------------------------------

    public static int loadLanguage() {
        // Returns -1 when the store or record 1 does not exist or cannot be read.
        byte s = -1;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("ObrSWLang", false);
            byte[] locale = rs.getRecord(1);
            s = locale[0];

        } catch (Exception ex) {
        }
        // rs may still be null here; the resulting exception is caught.
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        return s;
    }

    public static void saveLanguage() {
        byte[] locale = new byte[1];
        locale[0] = (byte) languageIndex;
        RecordStore rs = null;
        try {
            // Creates the store when missing; updating record 1 fails in a new store, and the
            // finally block then adds it, which gives it id 1 in a fresh store.
            rs = RecordStore.openRecordStore("ObrSWLang", true);
            boolean success = true;
            try {
                rs.setRecord(1, locale, 0, locale.length);
            } catch (InvalidRecordIDException ex) {
                success = false;
            } finally {
                if (!success) {
                    rs.addRecord(locale, 0, locale.length);
                }
            }
        } catch (Exception ex) {
        }
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }


    //--------------------------------------------------------------------------------------
    //				MISC PAGES
    //--------------------------------------------------------------------------------------
    static void drawListPicker(Graphics g, int select, boolean control) {
        // Uses variants of the selected language slot: 3 as the title, 0 as the left label, and 2
        // or 1 as the right label depending on control.
        ObrSW.game.gameScreen.drawImage(g, (byte) 4, 0, 0, Graphics.TOP | Graphics.LEFT);
        final BitmapFont font = ObrSW.game.font;
        font.activeSet = 1;
        final byte[] title = font.getVariant(select, 3);
        final byte[] option1 = font.getVariant(select, 0);
        final byte[] option2 = font.getVariant(select, control ? 2 : 1);
        font.drawString(g, title, 64, 66, Graphics.TOP | Graphics.HCENTER);

        drawLabel(g, option1, 0, 160, Graphics.LEFT | Graphics.BOTTOM);
        drawLabel(g, option2, 88, 160, Graphics.LEFT | Graphics.BOTTOM);

        final int itemsCount = font.getLanguageNames().length;
        final int menuItemsCount = itemsCount < 3 ? itemsCount : 3;

        //scrolling list
        int startItem = select - (menuItemsCount >> 1);
        if (startItem < 0) startItem = 0;
        if ((startItem + menuItemsCount) > itemsCount) startItem = itemsCount - menuItemsCount;

        int posY = 84;
        //draw cursor up
        if (select > 0)
            ObrSW.game.gameScreen.drawCursor(g, 0, 64, 80);

        for (int i = startItem, n = 0; n < menuItemsCount; i++, n++) {
            final int selectionIndex = (n == select - startItem) ? 0 : 1;
            ObrSW.game.gameScreen.drawButtonRow(g, 64, posY, 60, Graphics.TOP | Graphics.HCENTER, (byte) selectionIndex);

            font.activeSet = 1;
            font.drawString(g, font.getVariant(i, 4), 64, posY + 2, Graphics.TOP | Graphics.HCENTER);
            posY += 16;
        }
        //draw cursor down
        if (select < (itemsCount - 1))
            ObrSW.game.gameScreen.drawCursor(g, 1, 64, posY + 3);
    }

    //static menu
    public final void drawMenu(Graphics g, byte format, int selectedItem, int textIndex) {
        drawMenuItems(g, format, selectedItem, textIndex, -1);
    }

    public final void drawMenuItems(Graphics g, byte format, int selectedIndex, int textIndex, int background) {
        // Default layout height is 80 plus two font-set-1 rows; format 1 instead uses the
        // short/long menu with 16 pixels per item plus one spare row.
        int n = 80 + (ObrSW.game.font.rowHeightAt(1) << 1);
        int[] menuData = defaultMenuItems;
        if (format == 1) {
            n = (menuItems.length + 1) * 16;
            menuData = menuItems;
        }
        int adjustedY = 74 - (n >> 1);
        // background -1 draws the framed panel; any other value leaves the existing background.
        if (background == -1) {
            g.setColor(0xD89848);
            g.fillRect(64 - 56, adjustedY - 4, 112, n + 8);
            g.setColor(0x000000);
            g.fillRect(64 - 54, adjustedY - 2, 108, n + 4);
            g.setColor(0xAD3036);
            g.fillRect(64 - 52, adjustedY, 104, n);
        }
        final BitmapFont font = ObrSW.game.font;
        font.activeSet = 1;
        adjustedY += 4;
        // Format 0 shows text entry 80 as a heading above the buttons.
        if (format == 0) {
            font.drawGlyphAt(g, 80, 64, adjustedY, Graphics.TOP | Graphics.HCENTER);
            adjustedY += font.rowHeightAt(1) + 2;
        }
        int y = adjustedY;
        for (int i = 0; i < menuData.length; i++) {
            final int imageOffset = (i == selectedIndex) ? 0 : 1;
            drawButtonRow(g, 16, y, 70, Graphics.TOP | Graphics.LEFT, (byte) imageOffset);
            font.drawGlyphAt(g, menuData[i], 22, y + 2, Graphics.TOP | Graphics.LEFT);
            y += 16;
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(0x377727);
        // Small indicator next to the first button whose inner colour reflects musicOn.
        g.fillRect(90, adjustedY, 17, 14);
        if (musicOn)
            g.setColor(0x00FEFB);
        else
            g.setColor(0x47473A);
        g.fillRect(93, adjustedY + 3, 11, 8);
        // Extra help text is wrapped under the last button only in format 0.
        if (textIndex != -1 && format == 0) {
            font.activeSet = 0;
            drawIndexedTextAt(g, textIndex, 16, y, 96, 0, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    //--------------------------------------------------------------------------------------
    //				POPUP MENUS
    //--------------------------------------------------------------------------------------
    public byte[][] menuLines;
    private int lastSelection = -1;
    private int panelWidth = 0;

    public final void reset() {
        menuLines = null;
        lastSelection = -1;
        panelWidth = 0;
    }

    public static void drawWrappedText(Graphics g, byte[] string, int x, int y, int maxWidth, int fontSet, int anchor, int lineSpacing) {
        byte[][] lines = ObrSW.game.font.wrapLines(string, maxWidth, fontSet);
        ObrSW.game.font.drawLines(g, lines, x, y, anchor, lineSpacing);
    }

    /**
     * Re-wraps only when selection differs from lastSelection, storing the width that drawPopup
     * uses for its panel; 10 pixels are kept for the border.
     */
    public final void wrapOptions(final int selection, final int textIndex, final int width) {
        if (selection != lastSelection) {
            menuLines = ObrSW.game.font.wrapGlyphLines(textIndex, width - 10, 1);
            panelWidth = width;
        }
    }

    //-----------------------------------------------------------------------------------
    //				SOUND STUFF
    //-----------------------------------------------------------------------------------

    public final void playMusic(final byte soundFile, final boolean loop) {
        // Nothing plays while the canvas or the system is paused.
        if (ObrSW.game.canvas.paused || ObrSW.systemPaused) {
            return;
        }
        if (musicOn) {
            try {
                // A new player is created only when none exists or a different track is requested.
                if (player == null || currentTrack != soundFile)
                    startTrack(soundFile);
                // Tracks 1 to 3 resume where they stopped; others restart from zero. Loop count -1
                // repeats without end, and volume is set to 50 on every start.
                if (player != null && player.getState() != Player.STARTED && player.getState() != Player.UNREALIZED) {
                    try {
                        //tracks 1 to 3 continue from where they were
                        if ((soundFile != 1 && soundFile != 2 && soundFile != 3))
                            player.setMediaTime(0);
                    } catch (Exception ex) {

                    }
                    player.setLoopCount(loop ? -1 : 1);
                    VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                    vc.setLevel(50);
                    player.start();
                }
            } catch (Exception ex) {
                // Any playback failure frees the player so the next call starts fresh.
                releasePlayer();
            }
        }
    }

    /**
     * Always frees the previous player first; currentTrack is set only after realize and prefetch
     * succeed.
     */
    private void startTrack(byte soundFile) {
        releasePlayer();
        try {
            player = Manager.createPlayer(ObrSW.game.getClass().getResourceAsStream(midiPaths[soundFile]), "audio/midi");
            player.realize();
            player.prefetch();
            currentTrack = soundFile;

        } catch (Exception ex) {
            currentTrack = -1;
            releasePlayer();
        }

    }

    //stop midi file playing
    public final void pauseMusic() {
        try {
            if (player != null && player.getState() == Player.STARTED)
                try {
                    player.stop();
                } catch (Exception ex) {
                }
        } catch (Exception ex) {
        }
    }

    /**
     * Stops a running player, deallocates it unless unrealized, then closes it, leaving player
     * null and currentTrack -1.
     */
    public final void releasePlayer() {
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED)
                    try {
                        player.stop();
                    } catch (Exception ex) {
                    }
                if (player.getState() != Player.UNREALIZED)
                    player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception ex) {
            player.close();
            player = null;
        }
        currentTrack = -1;
    }


    public final void stopAndReset() {
        releasePlayer();
        currentTrack = -1;
    }


}
