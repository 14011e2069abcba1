package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The count of news the signed-in user has not seen on one tab of an event. target names the
 * tab: "event", "flow" (notifications), "schedule" or "networking".
 */
@DatabaseTable(tableName = "badge")
public class Badge extends AbstractModel {

    @DatabaseField(id = true)
    private int badgeID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private int personID;
    @DatabaseField
    private String target;
    @DatabaseField
    private int number;

    public Badge() {
    }

    public Badge(int badgeID, int eventID, int personID, String target, int number) {
        this.badgeID = badgeID;
        this.eventID = eventID;
        this.personID = personID;
        this.target = target;
        this.number = number;
    }

    public String getTarget() {
        return target != null ? target : "";
    }

    public int getNumber() {
        return number;
    }
}
