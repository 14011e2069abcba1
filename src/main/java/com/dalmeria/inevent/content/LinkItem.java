package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Company web link shown in the More tab. Two items are equal when their ids are, so a list
 * from the server can be matched against the rows in the database.
 */
@DatabaseTable(tableName = "linkItem")
public class LinkItem extends AbstractModel {

    @DatabaseField(generatedId = false, id = true)
    private int linkID;
    @DatabaseField
    private int companyID;
    @DatabaseField
    private String title;
    @DatabaseField
    private String link;

    public LinkItem() {
    }

    public int getId() {
        return linkID;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LinkItem)) {
            return false;
        }
        return linkID == ((LinkItem) o).linkID;
    }

    @Override
    public int hashCode() {
        return linkID;
    }
}
