package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link between a sponsor and an activity (lecture). The row id is made by the database.
 */
@DatabaseTable(tableName = "sponsorLecture")
public class SponsorLecture extends AbstractModel {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int sponsorID;
    @DatabaseField
    private int activityID;

    public SponsorLecture() {
    }

    public SponsorLecture(int sponsorID, int activityID) {
        this.sponsorID = sponsorID;
        this.activityID = activityID;
    }

    public int getId() {
        return id;
    }

    public int getSponsorID() {
        return sponsorID;
    }

    public int getActivityID() {
        return activityID;
    }
}
