/*
 * Paints text as word-wrapped lines. wrapLines splits the text at newlines, then packs
 * space-separated words greedily into lines no wider than wrapWidth in the current font. Both
 * sizing and painting rerun that split.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

// A label whose text is broken into lines no wider than the wrap width.
public class WrappingLabel extends Component {
    private String text;

    /**
     * Pixel width that serves both as the wrap limit and as the preferred width.
     */
    private int wrapWidth = 300;

    public WrappingLabel(String text) {
        this.text = text == null ? "" : text;
    }

    public void setWrapWidth(int width) {
        wrapWidth = width;
        // Marks the layout stale so that the parent's next validation asks for the new preferred
        // height.
        invalidate();
    }

    private Vector wrapLines(FontMetrics fm) {
        Vector lines = new Vector();
        // StringTokenizer returns no empty tokens, so blank lines and runs of spaces collapse.
        StringTokenizer paragraphs = new StringTokenizer(text, "\n");
        while (paragraphs.hasMoreTokens()) {
            String line = "";
            StringTokenizer words = new StringTokenizer(paragraphs.nextToken(), " ");
            while (words.hasMoreTokens()) {
                String word = words.nextToken();
                String longer = line.length() == 0 ? word : line + " " + word;
                // A line breaks only when it already holds text, so a word wider than the limit
                // still gets a line of its own. At width 300, a 350-pixel word becomes one line.
                if (line.length() > 0 && fm.stringWidth(longer) > wrapWidth) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = longer;
                }
            }
            lines.addElement(line);
        }
        return lines;
    }

    public Dimension getPreferredSize() {
        if (getFont() == null) {
            return new Dimension(wrapWidth, 0);
        }
        FontMetrics fm = getFontMetrics(getFont());
        return new Dimension(wrapWidth, wrapLines(fm).size() * fm.getHeight());
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void paint(Graphics g) {
        g.setFont(getFont());
        g.setColor(getForeground());
        FontMetrics fm = g.getFontMetrics();
        Vector lines = wrapLines(fm);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 0, i * fm.getHeight() + fm.getAscent());
        }
    }
}
