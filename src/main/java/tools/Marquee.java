/*
 * Scrolling text starts at the box's right edge and moves 10 px left on each paint. When the whole
 * text has left the box, paint clears the text and stops scrolling. The next paint then rewinds
 * the position, ready for the next appendText.
 */
package tools;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Horizontally scrolling text banner with its own text color; appended text scrolls until it has passed out of view
public final class Marquee{
    int x, y, width, height;
    int textRed, textGreen, textBlue;
    boolean visible=false;
    boolean scrolling=false;
	String text="";
    /**
     * The text's left edge relative to the box. It starts at width, the right edge.
     */
    int scrollX;

    public Marquee() {
        this.textRed = 255;
        this.textGreen = 255;
        this.textBlue = 255;
    }

    public final void setBounds( int x, int y, int width, int height) {
        this.x = x; this.y = y;
		this.width = width; this.height = height;
		this.scrollX=width;
    }

    /**
     * Text appended during a run joins the text already scrolling. The return value is always 1.
     */
    public final int appendText(String text) {
        this.text = this.text + text;
        this.scrolling = true;
        return 1;
    }

    /**
     * Color changes are ignored while text is scrolling, so one run keeps a single color.
     */
    public final void setTextColor( int r, int g, int b) {
        if (!this.scrolling) { this.textRed = r; this.textGreen = g; this.textBlue = b; }
    }

    public final void setVisible(boolean visible) {
        if (!visible) {
             this.text = "";
        }
        this.visible = visible;
    }

    public final void paint( Graphics g) {
        if (this.visible) {
            // Subtracting the current translation makes x and y absolute screen coordinates.
            int i = this.x + (0 - g.getTranslateX());
            int j = this.y + (0 - g.getTranslateY());
            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            // The end test uses the position from the previous paint. Example: width 160 and text
            // 100 px wide. The drawn positions are 150, 140 and so on down to -110, and at the
            // next paint -110 + 100 < 0 ends the run.
            if (this.scrollX + font.stringWidth(this.text) < 0) {
                this.scrolling = false;
                this.text = "";
            }
            if (this.scrolling) {
                g.setClip(i, j, this.width, this.height + 2 + 2);
                g.setColor(215, 163, 6);
                g.fillRect(i, j, this.width, this.height + 2 + 2);
                g.setColor(0, 0, 0);
                g.fillRect(i + 1, j + 1, this.width - 2, (this.height - 2) + 2 + 2);
                g.setColor( this.textRed,  this.textGreen,  this.textBlue);
                this.scrollX = this.scrollX - 10;
                // Text is clipped 5 px in from each side and to 19 px of height.
                g.setClip(i + 5, j + 1, this.width - 10, 19);
                g.drawString(this.text, i + this.scrollX, j + 1, 0);
            } else {
                // While idle, the position is kept at the right edge.
                this.scrollX = this.width;
            }
        }
    }

}
