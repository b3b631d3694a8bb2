/*
 * Lays out and scrolls a page of text split into paragraphs by "<p>" markers. Text is collected in
 * a buffer, from resources via appendResource or wholesale via setText, but only setText runs
 * layoutLines, which turns the buffer into Line entries carrying text, alignment and font. paint
 * walks those entries from the scroll offset, drawing one line per paragraph until it passes the
 * bottom edge, and handleKey moves the offset with the UP and DOWN keys before asking the display
 * to repaint.
 */
package ui.widget;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ui.WidgetCanvas;
import ui.font.StyledFont;

/**
 * A very simple implementation of text flow. This very simple HTML-Lite markup. Supported tags are:

&lt;p&gt; -paragraph, may not be nested.
&lt;a=#&gt; - alignment, where # is 0, 1, or 2 for left, center, or right aligned. 
&lt;f=s&gt; - select new font, where 's' is a string that represents the font to use. If no tag
is found, then "stdFont" is used.

 */
public final class TextPage extends Widget {
    public StringBuffer text;
    /**
     * Index into lines of the first line drawn by paint.
     */
    public int offset;
    public Vector lines;
    /**
     * With the default 0, each key press scrolls by one line, because the scroll methods raise any
     * step below 1 to 1.
     */
    public int scrollStep = 0;

    private static final class Line {
        public String text;
        public int align = 0;
        public StyledFont font = null;
    }
    
    /**
     * Creates a new instance of TextPage
     */
    public TextPage(WidgetCanvas display) {
        super(display);
        lines = new Vector(100);
        text = new StringBuffer(256);
        offset = 0;
        // setup our defaults
        this.setRightLabel(localize("back"));
        this.setLeftLabel("");
        this.setOverlayEnabled(true);
    }

    public final boolean appendResource(String url) {
        String s = null;
        if ((s = readResource(url)) != null) {
            text.append(s);
            return true;
        }
        return false;
    }
    
    /**
     * Any failure, including a missing resource, is swallowed and yields null, which
     * appendResource reports as false without touching the text.
     */
    private String readResource(String url) {
        String s = null;
        try {
            InputStream in = null;
            in = this.getClass().getResourceAsStream(url);
            // Reads until the end of the stream, as available() may report less than the whole
            // resource. The bytes are decoded as ISO-8859-1, one char per byte.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[256];
            int r;
            while ((r = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, r);
            }
            s = new String(out.toByteArray(), "ISO-8859-1");
            in.close();
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Clamps the offset so at least the last line stays on screen.
     */
    private void scrollDown(int step) {
        if (step <= 0) {
            step = 1;
        }
        offset += step;
        if (offset >= lines.size()) {
            offset = lines.size() - 1;
        }
    }

    private void scrollUp(int step) {
        if (step <= 0) {
            step = 1;
        }
        offset -= step;
        if (offset < 0) {
            offset = 0;
        }
    }

    /**
     * Each paragraph becomes a single Line with no wrapping. Alignment and font are carried over
     * from the previous paragraph until a new tag changes them, e.g. "<a=1>Hi<p>Bye" gives "Hi"
     * and "Bye" both centered.
     */
    private void layoutLines() {
        String txt = text.toString();
        StyledFont curFont = display.registry.getFont("stdFont");
        int endIdx = txt.length();
        lines = new Vector(100);
        boolean lastLine = false;
        String line = null;
        int align = 0;
        int startIdx = 0;
        do {
            try {
                if ((endIdx = txt.indexOf("<p>", startIdx)) >= 0) {
                    line = txt.substring(startIdx, endIdx);
                    startIdx = endIdx + 3;
                } else {
                    line = txt.substring(startIdx);
                    lastLine = true;
                }
                if (line != null) {
                    // parse alignment tags
                    try {
                        int sidx = -1;
                        // Only the first alignment tag in a paragraph is read and removed. If the
                        // closing ">" is missing or the number does not parse, the exception
                        // leaves the tag in the text and the previous alignment in force.
                        if ((sidx = line.indexOf("<a=")) >= 0) {
                            int eidx = line.indexOf(">", sidx + 3);
                            align = Integer.parseInt(line.substring(sidx + 3, eidx));

                            line = new StringBuffer().append(line.substring(0, sidx)).append(line.substring(eidx + 1)).toString();
                        }
                    } catch (Exception e) {
                    }
                    // parse font tags
                    try {
                        int sidx = -1;
                        if ((sidx = line.indexOf("<f=")) >= 0) {
                            int eidx = line.indexOf(">", sidx + 3);
                            String fontName = line.substring(sidx + 3, eidx);

                            line = new StringBuffer().append(line.substring(0, sidx)).append(line.substring(eidx + 1)).toString();

                            // An unknown font name leaves the current font in place, though the
                            // tag is still removed from the text.
                            StyledFont newFont = display.registry.getFont(fontName);

                            if (newFont != null) {
                                curFont = newFont;
                            }
                            System.out.println(new StringBuffer().append("newFont:").append(fontName).toString());
                        }
                    } catch (Exception e) {
                    }
                    Line l = new Line();
                    l.text = line;
                    l.align = align;
                    l.font = curFont;
                    lines.addElement(l);
                    System.out.println(new StringBuffer().append("Align:").append(align).append(",Line:").append(line).toString());
                }
            } catch (Exception e) {
                // The catch block ends the whole layout on an error, so later paragraphs would be
                // dropped.
                break;
            }
        } while (!lastLine);
    }

    public final void paint(Graphics g) {
        this.paintOverlay(g);

        int x, y, b;
        x = this.left;
        y = this.top;
        b = this.top + height;
        int align = 0;
        // At most 100 lines are drawn per paint. The bottom check comes after drawing, so a line
        // starting just above the bottom edge is still drawn even if it extends past it.
        for (int i = offset; i < (offset + 100); i++) {
            Line curLine;
            try {
                curLine = (Line) lines.elementAt(i);
            } catch (Exception nestedE) {
                break;
            }
            StyledFont font = curLine.font;
            align = curLine.align;
            if (align == 0) {
                font.drawTextAnchored(g, curLine.text, x, y, (Graphics.TOP | Graphics.LEFT));
            } else if (align == 1) {
                font.drawTextAnchored(g, curLine.text, x + getWidth() / 2, y, (Graphics.HCENTER | Graphics.TOP));
            } else if (align == 2) {
                font.drawTextAnchored(g, curLine.text, x + getWidth(), y, (Graphics.RIGHT | Graphics.TOP));
            }
            y += font.getHeight();
            if (y > b) {
                break;
            }
        }

        this.drawSoftKeys(g);
    }

    public final void handleKey(int keyCode) {
        if (keyCode == Canvas.DOWN) {
            // The step is two thirds of scrollStep, e.g. scrollStep 6 moves 4 lines.
            scrollDown((scrollStep * 2) / 3);
            this.display.repaint();
        } else if (keyCode == Canvas.UP) {
            scrollUp((scrollStep * 2) / 3);
            this.display.repaint();
        }
    }

    public final void setText(StringBuffer sb) {
        this.text = sb;
        layoutLines();
        // Resetting after layout starts the new text at its first line, whatever the previous
        // scroll position was.
        offset = 0;
    }
}
