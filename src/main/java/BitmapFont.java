/*
 * Loads a bitmap font from a binary resource and draws byte-coded text with it through clipped
 * blits of glyph strip images. The constructor reads the character set, per-character text
 * variants and the strip images with their metrics. loadGlyphData then loads one language's table
 * of 99 text entries. wrapLines splits coded text into lines that fit a pixel width, and drawLines
 * and drawString place those lines and glyphs relative to anchor flags. Most methods read the
 * shared activeSet field, and several callers set it before measuring or drawing, so it acts as
 * the current font-set selector.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//the font class, handles all drawing of string to screen.
public final class BitmapFont {

    /**
     * Indexed as [character slot][variant]; slots follow the order of languageChars, not the order
     * of the resource.
     */
    public byte[][][] glyphs;
    StringBuffer charSet = new StringBuffer();
    String languageChars = "";
    private byte charCount;

    private byte[][] glyphData = null;
    public Image[] images;

    public int verticalOffset;
    public int activeSet;
    private byte variantCount;
    //rows of glyphs in each image
    private byte[] rowsPerImage;
    private byte[] rowHeight;
    private byte baselines[];
    private byte margins[];
    private byte spacing[];
    /**
     * Per image, the x position of each glyph column; glyph code c occupies columns
     * glyphOffsets[c-5] up to glyphOffsets[c-4].
     */
    private short[][] glyphOffsets;

    /**
     * Resource layout: char count, chars, variant count, a short length for each char and variant,
     * the variant bytes, then image count, row count and per image its bytes, rows, baseline,
     * margin, spacing and rowCount+2 offsets. Any exception during loading is caught, leaving
     * later fields unset.
     */
    BitmapFont(final String resource) {
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(resource));
            charCount = is.readByte();
            languageChars = ObrSW.game.getAppProperty("Default-Languages");
            int[] glyphIndices;
            for (int i = 0; i < charCount; i++)
                charSet.append((char) is.readByte());
            if (languageChars == null || languageChars.equals(""))
                languageChars = charSet.toString();
            glyphIndices = new int[charSet.length()];
            int tmpID = charSet.length();
            // Maps each resource char to its position in languageChars; chars absent there take
            // free slots from the end downward. For charSet "ABC" and languageChars "CA": A gets
            // 1, B gets 2, C gets 0.
            for (int i = 0; i < glyphIndices.length; i++) {
                int existingID = languageChars.indexOf(charSet.charAt(i));
                if (existingID < 0) {
                    tmpID--;
                    existingID = tmpID;
                }
                glyphIndices[i] = existingID;
            }
            variantCount = is.readByte();
            glyphs = new byte[charCount][variantCount][];
            short[][] data = new short[charCount][variantCount];
            for (int i = 0; i < data.length; i++)
                for (int j = 0; j < data[i].length; j++)
                    data[glyphIndices[i]][j] = is.readShort();
            for (int i = 0; i < data.length; i++)
                for (int j = 0; j < data[i].length; j++) {
                    glyphs[glyphIndices[i]][j] = new byte[data[glyphIndices[i]][j]];
                    is.readFully(glyphs[glyphIndices[i]][j]);
                }
            byte imageCount = is.readByte();
            byte rowCount = is.readByte();
            images = new Image[imageCount];
            rowsPerImage = new byte[imageCount];
            rowHeight = new byte[imageCount];
            baselines = new byte[imageCount];
            margins = new byte[imageCount];
            spacing = new byte[imageCount];
            glyphOffsets = new short[imageCount][];
            for (int i = 0; i < imageCount; i++) {
                byte[] buffer = new byte[is.readShort()];
                is.readFully(buffer);
                images[i] = Image.createImage(buffer, 0, buffer.length);
                rowsPerImage[i] = is.readByte();
                // Each image is split into equal rows; verticalOffset later selects which row is
                // shown.
                rowHeight[i] = (byte) (images[i].getHeight() / rowsPerImage[i]);
                baselines[i] = is.readByte();
                margins[i] = is.readByte();
                spacing[i] = is.readByte();
                glyphOffsets[i] = new short[rowCount + 2];
                for (int j = 0; j < glyphOffsets[i].length; j++)
                    glyphOffsets[i][j] = is.readShort();
            }
            is.close();
            activeSet = 0;
            verticalOffset = 0;
        } catch (Exception ex) {
        }
    }

    public final void loadGlyphData(final int index) {
        try {
            // The resource name is "/" followed by the language's char; the file holds a short
            // total length, 99 little-endian 16-bit pointers (198 bytes) and then the entries back
            // to back.
            DataInputStream is = new DataInputStream(ObrSW.game.getClass().getResourceAsStream("/" + languageChars.charAt(index)));
            short dataLength = is.readShort();
            glyphData = new byte[99][];
            int[] dataBlock = new int[99];
            //pointers, little endian
            for (int i = 0; i < 99; i++) {
                int b1 = is.read();
                int b2 = is.read();
                dataBlock[i] = (b2 << 8) | b1;
            }
            for (int i = 0; i < 99; i++) {
                int len;
                int start = dataBlock[i];
                if (i < 98)
                    len = dataBlock[i + 1];
                else
                    len = dataLength - 198;
                // Entry length is the next pointer minus this one, so pointers 0 and 12 give a
                // 12-byte entry 0; entries are read sequentially, so they must be stored in
                // pointer order.
                glyphData[i] = new byte[len - start];
                is.readFully(glyphData[i]);
            }
            is.close();
            //check that every entry was read
            for (int i = 0; i < 99; i++)
                if (glyphData[i] == null)
                    throw new Exception("exp " + i);
        } catch (Exception e) {
            System.out.println("EXP LOAD " + e);
        }
    }

    public final byte[] getVariant(final int index, final int variant) {
        return glyphs[index][variant];
    }

    /**
     * Adds each glyph width plus spacing, then drops the trailing spacing; widths 5 and 6 with
     * spacing 1 give 5+1+6+1-1 = 12.
     */
    public final int measureWidth(final byte[] string) {
        int ret = 0;
        for (int i = 0; i < string.length; i++) {
            ret += charWidth(string[i]) + spacing[activeSet];
        }
        return ret - spacing[activeSet];
    }

    //codes below 5 have no glyph and no width
    private int charWidth(final int charIndex) {
        // Width is the gap between adjacent column offsets, e.g. code 7 gives glyphOffsets[2] -
        // glyphOffsets[1].
        return (charIndex >= 5) ? glyphOffsets[activeSet][charIndex - 5 + 1]
                - glyphOffsets[activeSet][charIndex - 5]
                : 0;
    }

    public final int getRowHeight() {
        return rowHeight[activeSet];
    }

    public final int rowHeightAt(int set) {
        return rowHeight[set];
    }

    public final int baselineAt(int set) {
        return baselines[set];
    }

    public final byte[][] wrapGlyphLines(final int glyphIndex, final int maxWidth, final int set) {
        return wrapLines(glyphData[glyphIndex], maxWidth, set);
    }

    //the first line of the text that fits in maxWidth pixels of the font set
    public final byte[] getGlyphRun(final int textIndex, final int maxWidth, final int set) {
        return wrapGlyphLines(textIndex, maxWidth, set)[0];
    }

    public final byte[] getGlyphData(final int textIndex) {
        // Index -1, or no language loaded yet, yields an empty coded string instead of an entry.
        return (textIndex == -1 || glyphData == null) ? encodeText("") : glyphData[textIndex];
    }

    //splits the text into lines; code 5 is a space, code 70 a line break
    public final byte[][] wrapLines(final byte[] data, final int maxWidth, final int fontSet) {
        // Sets the shared activeSet, so later width and drawing calls use this font set too.
        activeSet = fontSet;
        Vector lines = new Vector();
        int i = 0;
        for (int start = 0; start < data.length; start = i) {
            int lastWordEnd = -1;
            int wi = 0;
            // Collects glyphs until the accumulated width reaches maxWidth, a line-break code or
            // the end, remembering the last space seen.
            for (; wi < maxWidth && i < data.length && data[i] != 70; i++) {
                wi += charWidth(data[i]) + spacing[activeSet];
                if (data[i] == 5)
                    lastWordEnd = i;
            }
            // A line break at the line start produces an empty line and is consumed.
            if (start == i) {
                lines.addElement(new byte[0]);
                i++;
            } else {
                // On overshoot, or an exact fit ending inside a word, the line is cut back to the
                // last space when there is one; otherwise it ends after the glyph that overshot.
                // With letters 3 wide, a space 2 wide, spacing 1 and maxWidth 10, "AB CD" reaches
                // 11 at the space and is cut to "AB".
                if ((wi > maxWidth || (wi == maxWidth && i <= data.length - 1 && data[i] != 5 && data[i - 1] != 5)) && lastWordEnd >= 0)
                    i = lastWordEnd;
                byte[] line = new byte[i - start];
                System.arraycopy(data, start, line, 0, i - start);
                lines.addElement(line);
                // The space or line break ending a line is skipped so the next line does not start
                // with it.
                if (i < data.length && (data[i] == 70 || data[i] == 5)) {
                    i++;
                }
            }
        }
        byte[][] ret = new byte[lines.size()][];
        for (int j = 0; j < ret.length; j++) {
            ret[j] = (byte[]) lines.elementAt(j);
        }
        return ret;
    }

    public static byte[] concat(final byte[] arrA, final byte[] arrB, final byte key) {
        // Result is arrA, then the key byte, then arrB; lengths 2 and 3 give 6 bytes.
        byte[] ret = new byte[arrA.length + arrB.length + 1];
        int n = 0;
        for (int i = 0; i < arrA.length; i++, n++)
            ret[n] = arrA[i];
        ret[n] = key;
        n++;
        for (int i = 0; i < arrB.length; i++, n++)
            ret[n] = arrB[i];
        return ret;
    }

    //-----------------------------------------------------------------------------
    //			DRAWING
    //-----------------------------------------------------------------------------
    public final int drawLines(final Graphics g, final byte[][] lines, int x, int y, int anchor, final int lineSpacing) {
        // Vertical centring moves up by half the block height; 3 lines of height 10 with spacing 2
        // move up 12 + 6 = 18.
        if (0 != (anchor & Graphics.VCENTER)) {
            anchor &= ~Graphics.VCENTER;
            y -= (rowHeight[activeSet] + lineSpacing) * (lines.length >> 1);
            if (lines.length % 2 != 0)
                y -= ((rowHeight[activeSet] + lineSpacing) >> 1);
        }
        if (0 != (anchor & Graphics.BOTTOM)) {
            anchor &= ~Graphics.BOTTOM;
            y -= (rowHeight[activeSet] + lineSpacing) * lines.length;
        }

        for (int i = 0; i < lines.length; i++) {
            drawString(g, lines[i], x, y, anchor);
            y += rowHeight[activeSet] + lineSpacing;
        }
        // Returns the y just below the last line, usable for stacking further text.
        return y;
    }

    public final void drawGlyphAt(Graphics g, int glyphIndex, int x, int y, int anchor) {
        drawString(g, glyphData[glyphIndex], x, y, anchor);
    }

    public final void drawString(Graphics g, byte[] string, int x, int y, int anchor) {
        final int clipH = g.getClipHeight();
        final int clipW = g.getClipWidth();
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        int adjustedY;
        int adjustedX;
        adjustedX = x;
        if (0 != (anchor & Graphics.RIGHT)) {
            // Horizontal anchors shift the start left by the whole or half of the measured width.
            adjustedX -= measureWidth(string);
        } else if (0 != (anchor & Graphics.HCENTER)) {
            adjustedX -= measureWidth(string) >> 1;
        }
        adjustedY = y;

        if (0 != (anchor & Graphics.VCENTER))
            adjustedY -= getRowHeight() >> 1;
        else if (0 != (anchor & Graphics.BOTTOM))
            adjustedY -= getRowHeight();

        for (int i = 0; i < string.length; i++) {
            final int charW = charWidth(string[i]);
            if (string[i] >= 5) {
                // Glyphs lying wholly left of x 0 or starting at or beyond x 128 are skipped, but
                // their advance is still added.
                if (adjustedX > -(charW) && adjustedX < 128) {
                    g.setClip(adjustedX, adjustedY, charW, rowHeight[activeSet]);
                    // The clip limits drawing to one glyph cell; the image is shifted left by the
                    // glyph's column and up by verticalOffset rows.
                    g.drawImage(images[activeSet], adjustedX - glyphOffsets[activeSet][string[i] - 5], adjustedY - (verticalOffset * rowHeight[activeSet]), Graphics.TOP | Graphics.LEFT);
                }
            }
            adjustedX += charW + spacing[activeSet];
        }

        // Restores the caller's clip, which the per-glyph clipping overwrote.
        g.setClip(clipX, clipY, clipW, clipH);
    }


    //draws with the space between glyphs changed by extraSpacing pixels
    public final void drawString(Graphics g, byte[] string, int x, int y, int anchor, int extraSpacing) {
        // Temporarily changes the shared spacing of the active set and restores it after drawing.
        spacing[activeSet] += extraSpacing;
        drawString(g, string, x, y, anchor);
        spacing[activeSet] -= extraSpacing;
    }

    public static byte[] encodeText(final String i) {
        // Upper-cases the text and maps ASCII to glyph codes: space becomes 5, '|' and newline
        // become 70, other bytes below 97 drop by 0x1B (so 'A', 65, becomes 38), the rest drop by
        // 0x36.
        byte[] ret = i.toUpperCase().getBytes();
        for (int n = 0; n < ret.length; n++)
            if (ret[n] == 32)
                ret[n] = 5;
            else if (ret[n] == '|' || ret[n] == '\n')
                ret[n] = 70;
            else if (ret[n] == '\n' && n + 1 < ret.length && (ret[n + 1] == 0x0D)) {
                ret[n] = 5;
                ret[n + 1] = 70;
            } else if (ret[n] < 97)
                ret[n] -= 0x1B;
            else
                ret[n] -= 0x36;
        return ret;
    }

    public final byte[][] getLanguageNames() {
        final byte[][] ret = new byte[languageChars.length()][];
        for (int i1 = 0; i1 < languageChars.length(); i1++) {
            // Variant 4 of each language slot holds that language's name.
            ret[i1] = getVariant(i1, 4);
        }
        return ret;
    }

}
