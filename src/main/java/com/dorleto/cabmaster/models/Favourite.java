package com.dorleto.cabmaster.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Marks an address as a favourite. ORMLite stores only the Address id, in the column address_id
 * that DatabaseHelper's joins use.
 */
@DatabaseTable(tableName = "favourite")
public class Favourite {

    @DatabaseField(generatedId = true)
    private int _id;
    @DatabaseField(foreign = true)
    private Address address;

    /**
     * ORMLite needs a no-argument constructor.
     */
    public Favourite() {
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
