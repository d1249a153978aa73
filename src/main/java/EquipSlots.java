/*
 * Holds up to four item records and their images, and draws the images at fixed offsets from an
 * origin while visible. Fill the slots one at a time with setSlot or all at once with setSlots;
 * the getters return 0 for an empty slot. Hiding calls release, which nulls both arrays, so the
 * slot methods belong before hiding.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipSlots {
	boolean visible = false;
	/**
	 * Pixel offsets per image index, added to the origin; slot 0, for example, is drawn at
	 * (originX + 4, originY + 90).
	 */
	private final int offsetX[] = new int [] { 4, 0, 11, 10, 0 };
	private final int offsetY[] = new int [] { 90, 6, 47, 69, 0 };
	private Image[] images;
	private int originX;
	private int originY;
	private tools.ItemRecord[] items;
	private GameDataStore imageLoader = null;

	public EquipSlots(GameCanvas game, int x0, int y0, byte type) {
		images = new Image[5];
		items = new tools.ItemRecord[4];
		originX = x0;
		originY = y0;
		imageLoader = new GameDataStore(game);
	}
	
	public final int getItemId(int index){
		if(items[index] == null)
			return 0;
		return items[index].getId();
	}
	
	public final byte getType(int index){
		if(items[index] == null)
			return 0;
		return items[index].getType();
	}
	
	public final byte getCategory(int index){
		if(items[index] == null)
			return 0;
		return items[index].getCategory();
	}
	
	public final void release(){
		imageLoader = null;
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
			images = null;
		}
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					items[i] = null;
				}
			}
			items = null;
		}
	}
	
	/**
	 * Only hiding does extra work: it frees images and records through release.
	 */
	public final void setVisible(boolean visible){
		this.visible = visible;
		if(visible)
			return;
		release();
	}
	
	/**
	 * An index outside 0..3 is ignored, and imageId -1 just empties the slot; slot 0 is built with
	 * first constructor value 2, the others with 1.
	 */
	public final void setSlot(byte index, int itemCategoryId, int imageId){
		if(index < 0 || index > 3)
			return;
		images[index] = null;
		items[index] = null;
		if(imageId != -1){
			images[index] = imageLoader.loadImage(imageId);
			items[index] = new tools.ItemRecord(index == 0 ? (byte)2 : (byte)1, 
					index, itemCategoryId, -1, -1, null, imageId, (short)0);
		}
	}
	
	/**
	 * Entries whose category id is 0 or less keep their old record, but the whole image array is
	 * replaced by the loader's result.
	 */
	public final void setSlots(int itemCategoryIds[], int imageIds[]) {
		for (int i = 0; i < 4; i++) {
			if (itemCategoryIds[i] > 0) {
				images[i] = null;
				items[i] = new tools.ItemRecord(i == 0 ? (byte)2 : (byte)1, 
						(byte)i, itemCategoryIds[i], -1, -1, null, imageIds[i], (short)0);
			}
		}
		images = imageLoader.loadImages(imageIds);
	}

	public final void paint(Graphics g) {
		if (!visible)
			return;
		// Resets the clip to the full 176x208 area before drawing.
		g.setClip(0, 0, 176, 208);
		if (images != null){
			// Drawn from the last index down, so slot 0 ends up on top.
			for (int i = images.length - 1; i >= 0; i--) {
				if (images[i] != null) {
					g.drawImage(images[i], originX + offsetX[i], originY + offsetY[i], Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
