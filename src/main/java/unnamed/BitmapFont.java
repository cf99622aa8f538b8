package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font read from a .ssf resource.
 *
 * <p>The format: one byte each for the glyph height, the extra pixels between lines, the first
 * character and the glyph count; then a width byte a glyph; then a PNG strip holding the glyphs
 * side by side in character order. Each glyph is drawn as every sprite here is: the clip set to
 * it, then the strip drawn shifted.
 */
public final class BitmapFont {

    public int height;

    public int spacing;

    private int first;

    private int[] widths;

    private int[] offsets;

    private Image glyphs;

    // The layout made by the last layoutLines call, for scrollLimit.
    private short[][] lastLayout = new short[0][];

    public BitmapFont(byte[] data) {
        height = data[0];
        spacing = data[1];
        // Masked to read unsigned, so the first character and the glyph count run 0..255; height
        // and spacing are read signed.
        first = data[2] & 0xFF;
        int count = data[3] & 0xFF;
        widths = new int[count];
        offsets = new int[count];
        int x = 0;
        for (int i = 0; i < count; i++) {
            widths[i] = data[4 + i] & 0xFF;
            // Each glyph's x in the strip is the sum of the widths before it, e.g. widths 3, 5, 4
            // give offsets 0, 3, 8.
            offsets[i] = x;
            x += widths[i];
        }
        // The PNG starts right after the width table, at byte 4 + count, and runs to the end of
        // the data.
        glyphs = Image.createImage(data, 4 + count, data.length - 4 - count);
    }

    private int charWidth(char c) {
        int i = c - first;
        // A character outside the font has width 0, so it takes no room and is never drawn.
        return i >= 0 && i < widths.length ? widths[i] : 0;
    }

    private int width(char[] text, int start, int end) {
        int total = 0;
        for (int i = start; i < end; i++) {
            total += charWidth(text[i]);
        }
        return total;
    }

    public int textWidth(char[] text) {
        return width(text, 0, text.length);
    }

    /**
     * How far an anchor moves a text of the given size: half of it for the centre flag, all of
     * it for the end flags, else nothing.
     */
    private static int along(int size, int anchor, int centre, int end) {
        if ((anchor & centre) != 0) {
            return size / 2;
        }
        return (anchor & end) != 0 ? size : 0;
    }

    private void drawChars(Graphics g, char[] text, int start, int end, int x, int y) {
        for (int i = start; i < end; i++) {
            int w = charWidth(text[i]);
            // Only a character inside the font has w > 0, which keeps the offsets index below in
            // range.
            if (w > 0) {
                g.setClip(x, y, w, height);
                g.drawImage(glyphs, x - offsets[text[i] - first], y, Graphics.TOP | Graphics.LEFT);
                x += w;
            }
        }
    }

    /** One line, placed by its anchor as Graphics.drawString places it. */
    public void drawText(Graphics g, char[] text, int x, int y, int anchor) {
        // BASELINE is treated as BOTTOM, since a glyph has no separate baseline.
        drawChars(g, text, 0, text.length,
                x - along(textWidth(text), anchor, Graphics.HCENTER, Graphics.RIGHT),
                y - along(height, anchor, Graphics.VCENTER, Graphics.BOTTOM | Graphics.BASELINE));
    }

    /**
     * The selected menu entry: drawn as drawText draws it, swaying with offset (degrees) over
     * amount pixels, centred on its place; sideways when swayAnchor holds HCENTER, up and down a
     * quarter turn later when it holds VCENTER.
     */
    public void drawTextScrolled(Graphics g, char[] text, int x, int y, int offset, int amount,
            int swayAnchor, int anchor) {
        // wave spans -10000..10000, so dividing by 20000 sways ±amount/2, e.g. amount 8 at 90
        // degrees gives 4. Multiplying first keeps the precision.
        int dx = (swayAnchor & Graphics.HCENTER) != 0 ? NumberUtil.wave(offset) * amount / 20000 : 0;
        int dy = (swayAnchor & Graphics.VCENTER) != 0 ? NumberUtil.wave(offset + 90) * amount / 20000 : 0;
        drawText(g, text, x + dx, y + dy, anchor);
    }

    /** Breaks text into lines of at most width pixels, at spaces where it can. */
    private short[][] wrap(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            // Spaces left at a break are skipped, so no line starts with a space and all-space
            // text gives no lines.
            while (start < text.length && text[start] == ' ') {
                start++;
            }
            if (start == text.length) {
                break;
            }
            int end = start;
            int space = -1;
            int lineWidth = 0;
            // The end == start test takes at least one character even when it is wider than width,
            // so each pass moves on. A word too long for the line is split there.
            while (end < text.length && (end == start || lineWidth + charWidth(text[end]) <= width)) {
                if (text[end] == ' ') {
                    space = end;
                }
                lineWidth += charWidth(text[end]);
                end++;
            }
            // Back up to the last space only when the break falls inside a word. space > start
            // holds for any space in the line, because start is never a space. With no space, the
            // word is cut where it stopped fitting.
            if (end < text.length && text[end] != ' ' && space > start) {
                end = space;
            }
            // Indices are kept as shorts, so they hold for text of up to 32767 characters.
            lines.addElement(new short[] { (short) start, (short) end });
            start = end;
        }
        short[][] layout = new short[lines.size()][];
        lines.copyInto(layout);
        return layout;
    }

    /** The wrapped layout of text: a {start, end} pair of text indices a line. */
    public short[][] layoutLines(char[] text, int width) {
        // Kept for scrollLimit; drawTextBox wraps without touching it.
        lastLayout = wrap(text, width);
        return lastLayout;
    }

    /** The last layout's line count less the lines that fit in h pixels. */
    public int scrollLimit(int h) {
        // Zero or negative when every line fits, e.g. 3 lines in room for 4 gives -1. With 10
        // lines, h 40 and a pitch of 10 it gives 6.
        return lastLayout.length - h / (height + spacing);
    }

    private void drawLine(Graphics g, char[] text, short[] line, int x, int y, int w, int anchor) {
        int lineWidth = width(text, line[0], line[1]);
        drawChars(g, text, line[0], line[1], x + along(w - lineWidth, anchor, Graphics.HCENTER, Graphics.RIGHT), y);
    }

    /** Text wrapped to w, the lines aligned in the box by the anchor. */
    public void drawTextBox(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        short[][] lines = wrap(text, w);
        // The last line has no spacing after it. No lines gives -spacing.
        int blockHeight = lines.length * (height + spacing) - spacing;
        y += along(h - blockHeight, anchor, Graphics.VCENTER, Graphics.BOTTOM);
        for (int i = 0; i < lines.length; i++) {
            drawLine(g, text, lines[i], x, y + i * (height + spacing), w, anchor);
        }
    }

    /** lineCount lines of layout from firstLine, each aligned within w by the anchor. */
    public void drawScrolledLines(Graphics g, char[] text, short[][] layout, int x, int y, int w,
            int anchor, int firstLine, int lineCount) {
        // Stops at the layout's end, so a lineCount running past it is harmless.
        for (int i = firstLine; i < firstLine + lineCount && i < layout.length; i++) {
            drawLine(g, text, layout[i], x, y + (i - firstLine) * (height + spacing), w, anchor);
        }
    }
}
