package com.dorleto.cabmaster.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The table DatabaseHelper.createPOITable and dropPOITable manage. Nothing reads or writes its
 * rows, so it holds only its generated id.
 */
@DatabaseTable(tableName = "poi")
public class POI {

    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * ORMLite needs a no-argument constructor.
     */
    public POI() {
    }
}
