/*
 * A list with a fixed capacity. Items are appended with addItem, and once the last slot is filled
 * the selection moves past any leading disabled items. Up and down keys move to the nearest
 * enabled item. A confirm on an enabled item latches pending for takeAction. draw scrolls the
 * visible window to follow the selection, pulses the red highlight, and bounces an over-long
 * selected label sideways.
 */
package tools;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Scrollable selection list with a pulsing highlight; disabled items are skipped and drawn grey
public class OptionList{
	/**
	 * index holds the 1-based position that addItem assigned.
	 */
	public static class Option{
		public String label;
		public int index;
		public int value;
		public byte kind;
		public boolean enabled;
	}

	public Option[] items=null;
	public boolean visible = false;
	public int pending;
	/**
	 * Index into items of the highlighted entry.
	 */
	public int selected;
	public int count;
	/**
	 * Recomputed from selected on every draw.
	 */
	public int scrollTop;
	public int visibleRows;
	public int x;
	public int y;
	public int width;
	public int height;
	/**
	 * The red level of the highlight. It bounces between 120 and 240 in steps of 20.
	 */
	public int pulseColor;
	/**
	 * The number of characters the selected label is shifted left. labelStep is +1 or -1.
	 */
	public int labelOffset;
	public int labelStep;
	public boolean pulseUp;

	/**
	 * capacity is fixed and rows is the number shown. Adding more than capacity items throws.
	 */
	public OptionList(int capacity, int rows){
		items = new Option[capacity];
		visibleRows = rows;
		scrollTop = 0;
		count = 0;
		labelOffset = 0;
		labelStep = 1;
		pulseColor = 120;
		pulseUp = true;
	}

	public final void setBounds(int x, int y, int width, int height){
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Changing visibility restarts the label scroll.
	 */
	public void setVisible(boolean visible){
		labelOffset = 0;
		labelStep = 1;
		this.visible = visible;
	}

	public final void clear(){
		for(int i=0;i<items.length;i++){
			items[i].label=null;
			items[i]=null;
		}
		items=null;
	}

	public final int takeAction(){
		int action = pending;
		pending = 0;
		return action;
	}

	/**
	 * The returned index is 1-based, so the third call returns 3. Adding past capacity overflows
	 * the array.
	 */
	public final int addItem(String label, int value, byte kind, boolean enabled){
		int j = count;
		count++;
		items[j] = new Option();
		items[j].label = label;
		items[j].value = value;
		items[j].kind = kind;
		items[j].index = count;
		items[j].enabled = enabled;
		// Only when the list becomes full does selection skip leading disabled items. Example:
		// enabled flags off, off, on give selected 2.
		if(count==items.length){
			for(int k=0;k<count;k++){
				if(!items[k].enabled )
					selected++;
				else
					break;
			}
		}
		return items[j].index;
	}

	public final int addItemWithValue(String label, int value, boolean enabled){
		return addItem(label, value, (byte)1, enabled);
	}

	public final int addEnabledItem(String label, boolean enabled){
		return addItem(label, 0, (byte)1, enabled);
	}

	public final int setItem(int i, String label, boolean enabled){
		items[i].label = label;
		items[i].enabled = enabled;
		return i;
	}

	public final int setItemEnabled(int i, boolean enabled){
		items[i].enabled = enabled;
		return i;
	}

	public final int setSelectedEnabled(boolean enabled){
		items[selected].enabled = enabled;
		return selected;
	}

	/**
	 * Returns the capacity, not the number of items added.
	 */
	public final int getCount(){
		return items.length;
	}

	public final String getLabel(int i){
		return items[i].label;
	}

	public final int getValue(int i){
		return items[i].value;
	}

	public final byte getKind(int i){
		return items[i].kind;
	}

	public final void handleKey(int key){
		if(!visible)return;
		int last=selected;
		switch(key){
			// Steps up, then keeps stepping over disabled items.
			case -1:
				selected--;
				if(selected>=0&&selected<items.length)
					for(int k=selected;k>=0;k--)
						if(!items[k].enabled )
							selected--;
						else
							break;
				labelOffset = 0;
				labelStep = 1;
				break;
			case -2:
				selected++;
				if(selected>=0&&selected<items.length)
					for(int l=selected;l<items.length;l++)
						if(!items[l].enabled )
							selected++;
						else
							break;
				labelOffset = 0;
				labelStep = 1;
				break;
		}
		// Running off either end undoes the move. Example: items off, on with selected 1. Up goes
		// to 0, skips the disabled 0 to reach -1, and is reverted to 1.
		if (selected<0||selected>=items.length) selected=last;
		switch(key){
			case -5:
			case -6:
				// A confirm on a disabled item does nothing.
				if(items[selected].enabled )
					pending = 1;
				break;
		}
	}

	public final void draw(Graphics g){
		if(!visible)return;
		int i = x+(0-g.getTranslateX());
		int j = y+(0-g.getTranslateY());
		int k = 0;
		// Keeps the selection on the second-to-last visible row. Example: with visibleRows 5 and
		// selected 7, scrollTop is 4, rows 4 to 8 are drawn, and 7 is the fourth row.
		scrollTop = selected - (visibleRows-2);
		if(scrollTop<0)
			scrollTop = 0;
		if(scrollTop>=items.length)
			scrollTop = items.length-1;
		int l = scrollTop+visibleRows;
		if(l>items.length)
			l = items.length;
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont( font);
		g.setClip(i - 5, j - 5, width, height);
		g.setColor(215, 163, 6);
		g.fillRect(i - 5, j - 5, width, height);
		g.setColor(0, 0, 0);
		g.fillRect(i - 3, j - 3, width - 4, height - 4);
		// Direction flips at the limits. Starting at 120, the sequence is 140, 160, up to 240,
		// then back down to 120.
		if(pulseColor>=230)
			pulseUp = false;
		if(pulseColor<=120)
			pulseUp = true;
		if(pulseUp)
			pulseColor += 20;
		else
			pulseColor -= 20;
		// The label scrolls only when it is wider than the inner width, width - 10.
		int i1 = font.stringWidth(items[selected].label) -( width - 10);
		if(i1>0){
			labelOffset += labelStep;
			if(Math.abs(labelOffset)>=items[selected].label.length() -1 || Math.abs(labelOffset)<=0)
				labelStep = -labelStep;
		}
		g.setClip(i, j, width-10, height - 10);
		for(int j1 = scrollTop; j1<l; j1++){
			if(selected== j1){
				g.setColor(pulseColor, 0, 0);
				g.fillRect(i - 3, j + 15 * k - 1, width - 4, 15);
			}
			if(items[j1].enabled )
				g.setColor(0xffffff);
			else
				g.setColor(128, 128, 128);
			int l1 = 0;
			// The selected label is drawn left of the box edge by the pixel width of its first
			// |labelOffset| characters.
			if(j1==selected)
				l1 = font.stringWidth(items[j1].label.substring(0, Math.abs(labelOffset)));
			g.drawString(items[j1].label, (i - l1), j + 15 * k, 0);
			k++;
		}
	}
}
