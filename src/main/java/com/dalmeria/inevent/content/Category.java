package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Sponsor category. Sponsor keeps a foreign reference to it (only the id is stored there).
 */
@DatabaseTable(tableName = "category")
public class Category extends AbstractModel {

    @DatabaseField(generatedId = false, id = true)
    private int categoryID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String name;
    @DatabaseField
    private int pos;

    public Category() {
    }

    public int getEventID() {
        return eventID;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public int getPos() {
        return pos;
    }
}
