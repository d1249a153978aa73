/*
 * A numeric box with up and down arrows. While visible, key -1 raises the value and key -2 lowers
 * it, staying within the min..max range set by setBounds. Keys -5 and -6 latch a confirm that
 * takeAction reads once. paint sizes the box from the width of one digit and draws an optional
 * label above it.
 */
package tools;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class NumberSpinner {
    boolean visible = false;
    /**
     * Confirm latch: it is 1 after a confirm key and cleared by takeAction.
     */
    int pressed;
    int x, y;
    int max, min;
    int value;
    String label = null;

    public NumberSpinner() {
    }

    public NumberSpinner(String label){
        this.label = label;
    }

    /**
     * maxValue comes before minValue. Each call resets the value to the minimum.
     */
    public final void setBounds( int x, int y, int maxValue, int minValue) {
        this.x = x; this.y = y;
        this.max = maxValue; this.min = minValue;
        this.value = this.min;
    }

    /**
     * Read-and-clear, so one confirm press yields exactly one action of 1.
     */
    public final int takeAction() {
        int action = this.pressed;
        this.pressed = 0;
        return action;
    }

    public final int getValue() {
        return this.value;
    }

    /**
     * Hiding drops the label, and showing the box again does not bring it back.
     */
    public final void setVisible(boolean visible) {
        if (!visible) {
            this.label = null;
        }
        this.visible = visible;
    }

    public final void handleKey(int key) {
        if (!this.visible) return;

        // Both bounds are inclusive. Example: with min 1 and max 3, pressing up at 3 changes
        // nothing.
        if (key == -1 && this.value < this.max) {
            this.value++;
        }
        if (key == -2 && this.value > this.min) {
            this.value--;
        }
        if (key == -5 || key == -6) {
            this.pressed = 1;
        }
    }

    public final void paint( Graphics g) {
        if (!this.visible) return;

        int drawX = this.x + (0 - g.getTranslateX());
        int drawY = this.y + (0 - g.getTranslateY());
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        int digitWidth = font.stringWidth("8");
        int textHeight = font.getHeight();

        // Room for four digits plus an arrow column, with borders. Example: digitWidth 6 gives 4 +
        // 24 + 2 + 2 + 6 + 1 + 2 = 41, and textHeight 12 gives a boxHeight of 28.
        int boxWidth  = 4 + 4 * digitWidth + 2 + 2 + 1 * digitWidth /* 上下箭头区域 */ + 1 + 2;
        int boxHeight = 2 + 2 * textHeight + 2;

        g.setClip(drawX, drawY, boxWidth, boxHeight);
        g.setColor(215, 163, 6);
        g.fillRect(drawX, drawY, boxWidth, boxHeight);
        g.setColor(0, 0, 0);
        g.fillRect(drawX + 2, drawY + 2, boxWidth - 4, boxHeight - 4);
        g.setColor(215, 163, 6);
        // A vertical bar separating the number area from the arrow column.
        g.fillRect(drawX + 2 + 2 + 4 * digitWidth + 2, drawY, 2, boxHeight);
        g.setColor(255, 255, 255);

        if (this.label != null) {
            // The label sits above the box, outside its clip, so the clip is widened to the label
            // for this draw and then restored.
            g.setClip(drawX + boxWidth/2 - font.stringWidth(this.label)/2 - 2, drawY - 5 - textHeight - 2, font.stringWidth(this.label) + 4, 5 + textHeight + 4);
            g.drawString(this.label, drawX + (boxWidth/2), (drawY - 5) - textHeight, Graphics.TOP | Graphics.HCENTER);
            g.setClip(drawX, drawY, boxWidth, boxHeight);
        }

        String valueStr = "" + this.value;
        // The number is centred two digits in.
        g.drawString(valueStr, drawX + 2 + 2 + 2 * digitWidth, drawY + 2 + textHeight, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("↑", drawX + 2 + 2 + 4 * digitWidth + 2, drawY + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("↓", drawX + 2 + 2 + 4 * digitWidth + 2, drawY + 2 + textHeight, Graphics.TOP | Graphics.LEFT);
    }
}
