/*
 * Holds one campaign as a serializable bean: a title, start and end dates, an index and the list
 * of its CampaignMessage entries, plus string key constants for campaign and message fields. The
 * setters and getters store and return values unchanged, with no parsing or checking, so every
 * field is null until set.
 */
package com.belnovex.android.dataset;

import java.io.Serializable;
import java.util.ArrayList;

public class Campaign implements Serializable {

    /* 날짜 */
    public static final String START_DATE = "c_start_date";
    public static final String END_DATE = "c_end_date";

    /* 캠페인 MODE */
    public static final String BB_MODE = "bb";
    public static final String BA_MODE = "ba";
    public static final String CP_MODE = "cp";

    /**
     * The MESSAGE_* keys below carry the same string values as the matching constants in
     * CampaignMessage; for example, MESSAGE_IDX and CampaignMessage.IDX are both "m_idx", so
     * changing one without the other makes them diverge.
     */
    public static final String CAMPAIGNS = "campaigns";
    public static final String LIST = "msglist";

    public static final String IDX = "c_idx";
    public static final String TITLE = "c_title";

    public static final String PS_MODE = "ps";

    public static final String MESSAGE_VIEW_MODE = "vmode";
    public static final String MESSAGE_IDX = "m_idx";
    public static final String MESSAGE_MODE = "m_mode";
    public static final String MESSAGE_TITLE = "m_title";
    public static final String MESSAGE_CONTENT = "m_msg";
    public final static String MESSAGE_LINK = "m_link_url";
    public static final String MESSAGE_IMAGE_URL = "m_img_link";
    public final static String MESSAGE_BG_COLOR = "m_bgcolor";
    public final static String MESSAGE_FONT_COLOR = "m_fontcolor";
    public final static String MESSAGE_SOUND = "m_android_sound";

    public static final String MESSAGE_TAG = "m_tag";
    public static final String MESSAGE_TAG_STATE = "m_tag_state";

    private String title;
    private String startDate;
    private String endDate;
    private String idx;

    /**
     * Declared as a raw list; the typed setter is the only shown way to fill it, and the getter
     * hands back this same list object rather than a copy, so edits made by callers change the
     * campaign itself.
     */
    private ArrayList campMessage;

    public ArrayList<CampaignMessage> getCampMessage() {
        return campMessage;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getIdx() {
        return idx;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getTitle() {
        return title;
    }

    public void setCampMessage(ArrayList<CampaignMessage> campaignMessage) {
        this.campMessage = campaignMessage;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
