/*
 * Holds laid-out text for a box: layout copies the items into lines, takes the title as text, and
 * fixes line height at 20, width at 151 and height at 136.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextBox {
    public String text = " ";
    public int lineHeight;
    public String[] lines;
    public int width;
    private int height = -1;

    public final void layout(Graphics g, String title, String[] items, int startY, int selected, int count) {
        this.lines = new String[items.length];
        for (int i = 0; i < items.length; ++i) {
            this.lines[i] = items[i];
            g.getFont().getHeight();
        }
        this.lineHeight = 20;
        this.width = 151;
        this.text = title;
        this.height = 136;
    }
}
