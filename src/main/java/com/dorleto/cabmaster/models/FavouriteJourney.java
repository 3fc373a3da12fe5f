package com.dorleto.cabmaster.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named pair of addresses. The Address ids are stored in fromAddress_id and toAddress_id, the
 * columns fav_jnys_query joins on; foreignAutoRefresh loads both Addresses when a journey is read.
 */
@DatabaseTable(tableName = "favouritejourney")
public class FavouriteJourney {

    @DatabaseField(generatedId = true)
    private int _id;
    @DatabaseField()
    private String name;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Address fromAddress;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Address toAddress;

    /**
     * ORMLite needs a no-argument constructor.
     */
    public FavouriteJourney() {
    }

    /**
     * 0 until the journey is stored.
     */
    public int GetID() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Address getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(Address fromAddress) {
        this.fromAddress = fromAddress;
    }

    public Address getToAddress() {
        return toAddress;
    }

    public void setToAddress(Address toAddress) {
        this.toAddress = toAddress;
    }
}
