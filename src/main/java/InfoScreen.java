/*
 * Edits a name in which only the last character changes: up and down cycle it through LETTERS, and
 * the text grows up to maxLength or shrinks to one character. update counts frames so that paint
 * can blink a marker under the last glyph, and getText strips the padding spaces.
 */
import javax.microedition.lcdui.Graphics;

//the name entry: up/down change the last letter, right adds a letter, left takes it back
final class InfoScreen {
    private static final String LETTERS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private final String initialText;
    private final int fontSet;
    private final byte maxLength;
    private StringBuffer text;
    private int frame;

    InfoScreen(String initialText, int fontSet, byte maxLength) {
        this.initialText = initialText;
        this.fontSet = fontSet;
        this.maxLength = maxLength;
        reset();
    }

    public final void reset() {
        text = new StringBuffer(initialText);
        if (text.length() == 0)
            text.append(' ');
        frame = 0;
    }

    public final void update() {
        frame++;
    }

    //SlotGameScreen's keys: 0 up, 1 left, 3 right, 4 down
    public final void handleKey(int key) {
        // text is never empty, because reset adds a space and left stops at one character, so last
        // is at least 0.
        int last = text.length() - 1;
        int letter = LETTERS.indexOf(text.charAt(last));
        switch (key) {
            case 0:
                text.setCharAt(last, LETTERS.charAt((letter + 1) % LETTERS.length()));
                break;
            case 4:
                // Adding the length before the modulo keeps the index non-negative: from the space
                // (0), down gives (0+36)%37 = 36, the letter '9'.
                text.setCharAt(last, LETTERS.charAt((letter + LETTERS.length() - 1) % LETTERS.length()));
                break;
            case 3:
                if (text.length() < maxLength)
                    text.append(' ');
                break;
            case 1:
                if (last > 0)
                    text.setLength(last);
                break;
        }
    }

    public final String getText() {
        return text.toString().trim();
    }

    public final void paint(Graphics g) {
        BitmapFont font = ObrSW.game.font;
        g.setClip(0, 0, 128, 160);
        g.setColor(0xD89848);
        g.fillRect(8, 46, 112, 50);
        g.setColor(0xAD3036);
        g.fillRect(10, 48, 108, 46);
        // activeSet is shared font state: set 0 for the fixed glyph, then fontSet for the name,
        // and it stays at fontSet afterwards.
        font.activeSet = 0;
        font.drawGlyphAt(g, 7, 64, 52, Graphics.TOP | Graphics.HCENTER);
        font.activeSet = fontSet;
        byte[] name = BitmapFont.encodeText(text.toString());
        font.drawString(g, name, 64, 68, Graphics.TOP | Graphics.HCENTER);
        //blinking line under the letter being changed
        if ((frame >> 2) % 2 == 0) {
            // The name is centred on x 64, so its right edge is 64 - w/2 + w; for a width of 30
            // that gives 64 - 15 + 30 = 79.
            int right = 64 - (font.measureWidth(name) >> 1) + font.measureWidth(name);
            int width = font.measureWidth(new byte[]{name[name.length - 1]});
            g.setColor(0xFFFFFF);
            g.fillRect(right - width, 69 + font.getRowHeight(), width, 2);
        }
    }
}
