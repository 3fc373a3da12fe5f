package com.dorleto.cabmaster.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A stored place. The raw SQL in DatabaseHelper and MyApp names the table and these columns, so
 * the field names are the column names.
 */
@DatabaseTable(tableName = "address")
public class Address {

    /**
     * Named _id so cursors over the table can back list adapters.
     */
    @DatabaseField(generatedId = true)
    private int _id;
    @DatabaseField()
    private String addressLine1;
    @DatabaseField()
    private String addressLine2;
    @DatabaseField()
    private String locality;
    @DatabaseField()
    private String postcode;
    @DatabaseField()
    private int easting;
    @DatabaseField()
    private int northing;
    /**
     * Above 0 for the bundled or downloaded POIs, which are sent to the booking server by this
     * code instead of by line, postcode and grid position.
     */
    @DatabaseField()
    private int cabmasterCode;
    @DatabaseField()
    private String category;
    @DatabaseField()
    private boolean asDirected;

    /**
     * ORMLite needs a no-argument constructor.
     */
    public Address() {
    }

    public int getID() {
        return _id;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public int getEasting() {
        return easting;
    }

    public void setEasting(int easting) {
        this.easting = easting;
    }

    public int getNorthing() {
        return northing;
    }

    public void setNorthing(int northing) {
        this.northing = northing;
    }

    public int getCabmasterCode() {
        return cabmasterCode;
    }

    public void setCabmasterCode(int cabmasterCode) {
        this.cabmasterCode = cabmasterCode;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isAsDirected() {
        return asDirected;
    }

    public void setAsDirected(boolean asDirected) {
        this.asDirected = asDirected;
    }
}
