package com.dorleto.cabmaster.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * An address used in a booking. recent_query lists these newest first by dateAdded; the Address
 * id is stored in the column address_id.
 */
@DatabaseTable(tableName = "recent")
public class Recent {

    @DatabaseField(generatedId = true)
    private int _id;
    @DatabaseField(foreign = true)
    private Address address;
    @DatabaseField()
    private Date dateAdded;

    /**
     * ORMLite needs a no-argument constructor.
     */
    public Recent() {
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }
}
