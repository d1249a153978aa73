/*
 * Extends the option list with an array of item records parallel to its entries, so each entry can
 * carry a type, category, id, amount, cost, name, image id and rank. The getters without an index
 * read the record under the inherited selection after clampIndex keeps that selection inside a
 * range packed into one int. They return -1, or null for the name, when the range is empty. Images
 * are loaded on demand through a GameDataStore.
 */
import javax.microedition.lcdui.Image;

public final class ItemList extends tools.OptionList
{
	private tools.ItemRecord[] records = null;     
	/**
	 * Packed margins: the second byte counts leading entries and the low byte trailing entries
	 * kept outside the clamped range; 0x0201 excludes two at the top and one at the bottom.
	 */
	private int range;
	
	private GameDataStore imageLoader = null;
	
	public ItemList(GameCanvas game, int count, int visibleCount, int range, boolean wrap) 
	{
		super(count, visibleCount);
		
		records = new tools.ItemRecord[count];
		
		this.range = range;
		
		imageLoader = new GameDataStore(game);
	}

	public final void setVisible(boolean show)
    {
		super.setVisible(show);
	}
	
	public final void dispose()
	{	
		imageLoader = null;
		for (int i = 0; i < records.length; i++) 
		{
			if (records[i] != null)
			{
				records[i].clearName();
				records[i] = null;
			}
		}
		records = null;
		clear();
	}
	
	public final int addItem(byte type, byte category, int id, int amount, int cost, String name, int imageId, short rank, boolean enabled)
	{
		// The record goes into the slot indexed by the inherited count before the entry is added,
		// so entries added with addEnabledItem alone leave a null record at their index.
		records[super.count] = new tools.ItemRecord(type, category, id, amount, cost, name, imageId, rank);	
		return super.addEnabledItem(name, enabled);						
	}
	
	public final void setItem(int idx, byte type, byte category, int id, int amount, int cost, String name, int imageId, short rank, boolean enabled)
	{
		records[idx] = new tools.ItemRecord(type, category, id, amount, cost, name, imageId, rank);	
		// Replaces the record but keeps the entry's text; only the enabled flag of the entry
		// changes.
		super.items[idx].enabled = enabled;	
	}

	public final void addItemAtCursor(byte type, byte category, int id, int amount, int cost, String name, int imageId, short rank, boolean enabled)
	{
		setItem(super.selected, type, category, id, amount, cost, name, imageId, rank, enabled);
	}
	
	/**
	 * Returns the first index whose record matches type, category and id, and also sets that
	 * entry's enabled flag; -1 when none match.
	 */
	public final int findIndex(byte type, byte category, int id, boolean enabled)
	{				
		for (int i = 0; i < records.length; i++) 
		{
			if (records[i] != null && records[i].getType() == type && records[i].getCategory() == category && records[i].getId() == id)
			{
				super.items[i].enabled = enabled;
				return i;
			}
		}
		return -1;
	}
	
	public final byte typeAt(int index)
	{				
		return records[index].getType();
	}	
	
	public final byte type()
	{
		int i;
		if ((i = clampIndex(super.selected)) != -1) 
		{
			return typeAt(i);
		}
		
		return -1;				
	}	
	
	public final byte subtypeAt(int index)
	{				
		return records[index].getCategory();	
	}	
	
	public final byte subtype()
	{
		int i;
		if ((i = clampIndex(super.selected)) != -1) 
		{
			return subtypeAt(i);
		}
		
		return -1;				
	}	
	
	public final int idAt(int index)
	{
		return records[index].getId();				
	}	

	public final int id()
	{
		int i;
		if ((i = clampIndex(super.selected)) != -1) 
		{
			return idAt(i);
		}
		
		return -1;				
	}	
	
	public final int amountAt(int index)
	{	
		return records[index].getAmount();	
	}	
	
	public final int amount()
	{
		int i;
		if ((i = clampIndex(super.selected)) != -1) 
		{
			return amountAt(i);
		}
		
		return -1;				
	}	
	
	public final int costAt(int index)
	{	
		return records[index].getCost();	
	}	

	public final int cost()
	{
		int i;
		if ((i = clampIndex(super.selected)) != -1) 
		{
			return costAt(i);
		}
		
		return -1;				
	}	
	
	// 返回指定的项目的文字描述	
	public final String nameAt(int index)
	{	
		return records[index].getName();		
	}	

	// 返回光标当前处的项目的文字描述	
	public final String name()
	{
		int i;
		if ((i = clampIndex(super.selected)) != -1) 
		{
			return nameAt(i);
		}
		
		return null;				
	}	

	// 返回指定的项目的选中图索引	
	public final int imageIndexAt(int index)
	{	
		return records[index].getImageId();		
	}	

	// 返回光标当前处的项目的选中图索引	
	public final int imageIndex()
	{
		int i;
		if ((i = clampIndex(super.selected)) != -1) 
		{
			return imageIndexAt(i);
		}
		
		// On an empty range i is -1 here, so -1 is returned.
		return i;				
	}	

	// 返回指定的项目的选中图	
	public final Image imageAt(int index)
	{
		int i;	
		if ((i = clampIndex(index)) == -1) 
		{
			return null;
		}
		
		// The index is clamped first, so an index outside the range loads the image of the nearest
		// in-range record.
		return imageLoader.loadImage(records[i].getImageId());				
	}	

	public final short rankAt(int index)
	{	
		return records[index].getRank();		
	}	

	public final short rank()
	{
		int i;
		if ((i = clampIndex(super.selected)) != -1) 
		{
			return rankAt(i);
		}
		
		return -1;				
	}	
	
	/**
	 * With range 0x0201 and count 6, index 0 becomes 2, index 5 becomes 4 and index 3 stays 3;
	 * with count 3 the margins cover every entry and -1 is returned.
	 */
	private final int clampIndex(int index){
		
		int topIdx = (range >> 8) & 0xff;
		int bottomIdx = range & 0xff;
		if (topIdx + bottomIdx == count)
		{
			return -1;
		}		
		else
		{
			return Math.max(topIdx, Math.min(index, count - 1 - bottomIdx));		
		}
	}
}
