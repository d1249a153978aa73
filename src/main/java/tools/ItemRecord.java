package tools;

/**
 * representation of an item.
 */
public final class ItemRecord {
    private byte type;
    private byte category;
    private int id;
    private int param;
    private int count;
    private int index;
    private short extra;
    private String text;

    /**
     * Arguments come in a different order from the fields: displayName sits between count and
     * index.
     */
    public ItemRecord(byte type, byte category, int itemId, int param, int count, String displayName, int index, short extra) {
        this.type = type;
        this.category = category;
        this.id = itemId;
        this.param = param;
        this.count = count;
        this.text = displayName;
        this.index = index;
        this.extra = extra;
    }

    /**
     * Only the name can change after construction. getText returns null after this call.
     */
    public final void clearText() {
        this.text = null;
    }

    public final byte getType() {
        return this.type;
    }

    public final byte getCategory() {
        return this.category;
    }

    public final int getId() {
        return this.id;
    }

    public final int getParam() {
        return this.param;
    }

    public final int getCount() {
        return this.count;
    }

    public final String getText() {
        return this.text;
    }

    public final int getIndex() {
        return this.index;
    }

    public final short getExtra() {
        return this.extra;
    }
}
