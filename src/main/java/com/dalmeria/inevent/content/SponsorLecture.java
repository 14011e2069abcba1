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
}
