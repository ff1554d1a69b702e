/*
 * Holds one message of a campaign as a serializable bean with nullable string fields for its
 * indexes, text, link, image address, colors, sound and display mode, plus the key strings those
 * values go by. Getters and setters only read and write the fields, so nothing is parsed or
 * validated here and every field stays null until set.
 */
package com.belnovex.android.dataset;

import java.io.Serializable;

public class CampaignMessage implements Serializable {
    public static final String CAMPAIGN_MESSAGE = "CampaignMessage";

    public static final String MESSAGES = "msgs";

    public static final String IDX = "m_idx";
    public static final String TITLE = "m_title";
    public static final String MESSAGE = "m_msg";
    public static final String LINK = "m_link_url";
    /**
     * IMAGE and IMAGE_LINK are different keys, "image" and "m_img_link"; only IMAGE_LINK has the
     * same value as Campaign.MESSAGE_IMAGE_URL.
     */
    public static final String IMAGE = "image";
    public static final String BG_COLOR = "m_bgcolor";
    public static final String FONT_COLOR = "m_fontcolor";
    public static final String SOUND = "m_android_sound";
    public static final String IMAGE_LINK = "m_img_link";

    /**
     * Same value as Campaign.MESSAGE_VIEW_MODE; the four mode values below equal Campaign's
     * constants of the same names.
     */
    public static final String MODE = "vmode";

    public static final String PS_MODE = "ps";
    public static final String BB_MODE = "bb";
    public static final String BA_MODE = "ba";
    public static final String CP_MODE = "cp";

    private String campaignMessageIdx;
    /**
     * Set independently of any Campaign; nothing here checks that it equals the index of the
     * campaign whose list holds this message.
     */
    private String campaignIdx;
    private String title;
    private String message;
    private String link;
    private String imageUrl;
    private String bgColor;
    private String fontColor;
    private String sound;
    /**
     * Holds any string; setMode does not restrict it to the mode constants above.
     */
    private String mode;

    public String getBgColor() {
        return bgColor;
    }

    public String getCampaignIdx() {
        return campaignIdx;
    }

    public String getCampaignMessageIdx() {
        return campaignMessageIdx;
    }

    public String getFontColor() {
        return fontColor;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }

    public String getMessage() {
        return message;
    }

    public String getMode() {
        return mode;
    }

    public String getSound() {
        return sound;
    }

    public String getTitle() {
        return title;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public void setCampaignIdx(String campaignIdx) {
        this.campaignIdx = campaignIdx;
    }

    public void setCampaignMessageIdx(String campaignMessageIdx) {
        this.campaignMessageIdx = campaignMessageIdx;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
