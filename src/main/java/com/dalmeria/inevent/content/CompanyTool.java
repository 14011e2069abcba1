/*
 * Holds the company-wide switches as one database row keyed by companyID, and also acts as the bus
 * subscriber that stores them. When CompanyService delivers a company.tool.get reply,
 * onCompanyToolSave fills in a missing company id, writes the row, makes it the session's tool and
 * then posts CompanyToolLoadedEvent. That order means screens reacting to the event read the new
 * tool. The is-getters and getTabText only read fields.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.service.CompanyService;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The company's switches: which modules and sign-in ways the app shows, and the tab labels.
 * CompanyService registers an instance on the bus to save what company.tool.get answers.
 */
@DatabaseTable(tableName = "companyTool")
public class CompanyTool extends AbstractModel {

    /**
     * Primary key supplied by the server or by onCompanyToolSave, not generated by the database,
     * so each save replaces the row with the same id.
     */
    @DatabaseField(generatedId = false, id = true)
    private int companyID;
    @DatabaseField
    private String agreement;
    /**
     * This and the flags below are plain boolean columns, false until a loaded tool sets them, and
     * are read only through their is-getters.
     */
    @DatabaseField
    private boolean feed;
    @DatabaseField
    private boolean schedule;
    @DatabaseField
    private boolean networking;
    @DatabaseField
    private boolean anonymous;
    @DatabaseField
    private boolean ad;
    @DatabaseField
    private boolean offlinePush;
    @DatabaseField
    private boolean quickPreview;
    @DatabaseField
    private boolean blockLogout;
    @DatabaseField
    private boolean qrCode;
    @DatabaseField
    private boolean aboutUs;
    @DatabaseField
    private boolean multipleEvents;
    @DatabaseField
    private boolean dataCollector;
    @DatabaseField
    private boolean checkIn;
    @DatabaseField
    private boolean proximity;
    @DatabaseField
    private boolean ranking;
    @DatabaseField
    private boolean material;
    @DatabaseField
    private boolean speaker;
    @DatabaseField
    private boolean sponsors;
    @DatabaseField
    private boolean photo;
    @DatabaseField
    private boolean question;
    @DatabaseField
    private boolean comment;
    @DatabaseField
    private boolean quiz;
    @DatabaseField
    private boolean feedback;
    @DatabaseField
    private boolean blockTelephones;
    @DatabaseField
    private boolean blockEdits;
    @DatabaseField
    private boolean scanner;
    @DatabaseField
    private boolean facebookLogin;
    @DatabaseField
    private boolean linkedInLogin;
    @DatabaseField
    private boolean twitterLogin;
    @DatabaseField
    private boolean registration;

    /**
     * Tab key ("feed", "schedule", "more", ...) to its label, kept as one serialized column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private HashMap<String, String> tabs;

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public CompanyTool() {
    }

    /**
     * Saves the loaded tool, makes it the session's tool and tells the screens. A reply without a
     * body (error status) changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCompanyToolSave(CompanyService.CompanyToolSaveEvent ev) {
        // Runs on a background bus thread, so the database write below stays off the main thread.
        // A missing response or an empty body skips everything, including the loaded event.
        CompanyTool companyTool = ev.response != null ? ev.response.body() : null;
        if (companyTool != null) {
            // A reply without a companyID would otherwise be stored under key 0, so it is put
            // under Constants.COMPANY_ID instead.
            if (companyTool.companyID == 0) {
                companyTool.companyID = Constants.COMPANY_ID;
            }
            // Without a context the tool is neither saved nor made current, yet the loaded event
            // below is still posted.
            if (ev.context != null) {
                try {
                    ContentHelper.getDbHelper(ev.context).getCompanyToolDao().createOrUpdate(companyTool);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Set even when the save above failed, so the session can hold a tool that the
                // database lacks.
                GlobalContents.getGlobalContents(ev.context).setCompanyTool(companyTool);
            }
            EventBus.getDefault().post(new CompanyService.CompanyToolLoadedEvent());
        }
    }

    public int getCompanyID() {
        return companyID;
    }

    /**
     * The agreement (terms) address, "" when the company has none.
     */
    public String getAgreement(Context context) {
        return agreement != null ? agreement : "";
    }

    /**
     * The company's label for the tab key, else defaultText.
     */
    public String getTabText(String key, String defaultText) {
        // A null or empty label counts as missing. With tabs {"feed": "News"}, getTabText("feed",
        // "Feed") gives "News" and getTabText("more", "More") gives "More".
        if (tabs != null) {
            String text = tabs.get(key);
            if (text != null && !text.isEmpty()) {
                return text;
            }
        }
        return defaultText;
    }

    public boolean isFeed() {
        return feed;
    }

    public boolean isSchedule() {
        return schedule;
    }

    public boolean isNetworking() {
        return networking;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isAd() {
        return ad;
    }

    public boolean isOfflinePush() {
        return offlinePush;
    }

    public boolean isQuickPreview() {
        return quickPreview;
    }

    public boolean isBlockLogout() {
        return blockLogout;
    }

    public boolean isQrCode() {
        return qrCode;
    }

    public boolean isAboutUs() {
        return aboutUs;
    }

    public boolean isMultipleEvents() {
        return multipleEvents;
    }

    public boolean isDataCollector() {
        return dataCollector;
    }

    public boolean isCheckIn() {
        return checkIn;
    }

    public boolean isProximity() {
        return proximity;
    }

    public boolean isRanking() {
        return ranking;
    }

    public boolean isMaterial() {
        return material;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public boolean isSponsors() {
        return sponsors;
    }

    public boolean isPhoto() {
        return photo;
    }

    public boolean isQuestion() {
        return question;
    }

    public boolean isComment() {
        return comment;
    }

    public boolean isQuiz() {
        return quiz;
    }

    public boolean isFeedback() {
        return feedback;
    }

    public boolean isBlockTelephones() {
        return blockTelephones;
    }

    public boolean isBlockEdits() {
        return blockEdits;
    }

    public boolean isScanner() {
        return scanner;
    }

    public boolean isFacebookLogin() {
        return facebookLogin;
    }

    public boolean isLinkedInLogin() {
        return linkedInLogin;
    }

    public boolean isTwitterLogin() {
        return twitterLogin;
    }

    public boolean isRegistration() {
        return registration;
    }
}
