package tools;

/**
 * representation of an item.
 */
public final class ItemRecord {
    private byte type;
    private byte category;
    private int id;
    private int amount;
    private int cost;
    private int imageId;
    private short rank;
    private String name;

    /**
     * Arguments come in a different order from the fields: displayName sits between cost and
     * imageId.
     */
    public ItemRecord(byte type, byte category, int itemId, int amount, int cost, String displayName, int imageId, short rank) {
        this.type = type;
        this.category = category;
        this.id = itemId;
        this.amount = amount;
        this.cost = cost;
        this.name = displayName;
        this.imageId = imageId;
        this.rank = rank;
    }

    /**
     * Only the name can change after construction. getName returns null after this call.
     */
    public final void clearName() {
        this.name = null;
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

    public final int getAmount() {
        return this.amount;
    }

    public final int getCost() {
        return this.cost;
    }

    public final String getName() {
        return this.name;
    }

    public final int getImageId() {
        return this.imageId;
    }

    public final short getRank() {
        return this.rank;
    }
}
