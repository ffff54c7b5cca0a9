package com.renvinia.android.entity.manytomany;

import com.renvinia.android.entity.Collectible;
import com.renvinia.android.entity.LookUpItem;
import com.j256.ormlite.field.DatabaseField;

/**
 * Join row between a collectible and a look-up item. Subclasses declare the "collectible_id" and
 * "lookupitem_id" columns; the row id and the "sortorder" column live here.
 */
public abstract class ManyToMany<C extends Collectible, L extends LookUpItem> {

    @DatabaseField(columnName = "id", generatedId = true)
    protected int id;

    @DatabaseField(columnName = "sortorder", index = true)
    protected int sortOrder;

    public abstract C getCollectible();

    public abstract void setCollectible(C collectible);

    public abstract L getLookupItem();

    public abstract void setLookupItem(L lookupItem);

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
