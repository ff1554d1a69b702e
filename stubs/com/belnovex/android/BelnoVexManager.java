package com.belnovex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belnovex.android.dataset.Campaign;
import com.belnovex.android.dataset.CampaignMessage;
import com.belnovex.android.dataset.DeviceInfo;
import com.belnovex.android.dataset.PushList;
import com.belnovex.android.interfaces.OnCampaignClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the BelnoVex push SDK and its push server, which can't be had here. It plays the
 * server for this one device and keeps its records in the app's private preference file
 * "belnovex_stand_in", so each answer is computed from what was stored before. Listeners are called
 * on the caller's thread, after the state has changed; onComplete answers code "200".
 *
 * Keys of the preference file:
 * - token: the device token, made once by getToken; device: the token setDevice registered.
 * - push, ad_push: "A" when push / advertising push is on, "D" when off (never chosen counts as "D").
 * - identity: the customer id (setIdentity, setUniqueIdentity; removeIdentity clears it).
 * - tags: the device's tags, comma-separated; all_tags: every tag the server has seen.
 * - push_list: the messages the server sent, a JSON array of objects under PushList's keys
 *   (msgTag, date, title, content, opened "Y"/"N", mode, imgCheck, imgUrl, labelCode, link).
 * - campaign: the in-app campaign, a JSON object {c_idx, c_title, msglist: [{m_idx, m_title,
 *   m_msg, m_link_url}]} under Campaign's and CampaignMessage's keys; its first message is shown.
 * - segment: the last segment data sent by requestSendSegment.
 * The server writes push_list and campaign; a run or a test writes them there first.
 */
public final class BelnoVexManager {

    public static final String PREFS = "belnovex_stand_in";

    private final Context context;
    private final SharedPreferences prefs;

    private BelnoVexManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static BelnoVexManager getInstance(Context context) {
        return new BelnoVexManager(context);
    }

    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }

    public void setDevice(NetworkUtility.ObjectListener listener) {
        String token = getToken(context);
        prefs.edit().putString("device", token).apply();
        complete(listener, object("token", token));
    }

    public void checkPush(String msgTag, String mode, String lcode, NetworkUtility.ObjectListener listener) {
        JSONArray list = pushList();
        for (int i = 0; i < list.length(); i++) {
            JSONObject message = list.optJSONObject(i);
            if (message != null && message.optString(PushList.MSGTAG).equals(msgTag)) {
                put(message, PushList.OPENED, "Y");
                prefs.edit().putString("push_list", list.toString()).apply();
                complete(listener, message);
                return;
            }
        }
        listener.onError("404", "unknown msgTag: " + msgTag);
    }

    public void setPushEnable(boolean enable, NetworkUtility.ObjectListener listener) {
        prefs.edit().putString("push", enable ? "A" : "D").apply();
        complete(listener, deviceInfo());
    }

    public void setAdvertisePushEnable(boolean enable, NetworkUtility.ObjectListener listener) {
        prefs.edit().putString("ad_push", enable ? "A" : "D").apply();
        complete(listener, deviceInfo());
    }

    public void setIdentity(String id, NetworkUtility.ObjectListener listener) {
        setUniqueIdentity(id, false, "", listener);
    }

    /**
     * Only this one device is known here, so no other device holds the id to be told (isAlarm, msg).
     */
    public void setUniqueIdentity(String id, boolean isAlarm, String msg, NetworkUtility.ObjectListener listener) {
        if (TextUtils.isEmpty(id)) {
            listener.onError("400", "empty identity");
            return;
        }
        prefs.edit().putString("identity", id).apply();
        complete(listener, deviceInfo());
    }

    public void removeIdentity(NetworkUtility.ObjectListener listener) {
        prefs.edit().remove("identity").apply();
        complete(listener, deviceInfo());
    }

    public void initTag(String tags, NetworkUtility.ObjectListener listener) {
        saveTags(tags(tags), listener);
    }

    public void addTag(String tags, NetworkUtility.ObjectListener listener) {
        Set<String> deviceTags = tags(prefs.getString("tags", ""));
        deviceTags.addAll(tags(tags));
        saveTags(deviceTags, listener);
    }

    public void removeTag(String tags, NetworkUtility.ObjectListener listener) {
        Set<String> deviceTags = tags(prefs.getString("tags", ""));
        deviceTags.removeAll(tags(tags));
        saveTags(deviceTags, listener);
    }

    public void getDeviceTag(NetworkUtility.ObjectListener listener) {
        complete(listener, object("tags", new JSONArray(tags(prefs.getString("tags", "")))));
    }

    public void getAllTag(NetworkUtility.ObjectListener listener) {
        complete(listener, object("tags", new JSONArray(tags(prefs.getString("all_tags", "")))));
    }

    public void getPushList(NetworkUtility.ObjectListener listener) {
        complete(listener, object(PushList.PUSHLIST, pushList()));
    }

    public void getDeviceInfo(NetworkUtility.ObjectListener listener) {
        complete(listener, deviceInfo());
    }

    public void getAppReport(NetworkUtility.ObjectListener listener) {
        JSONArray list = pushList();
        int opened = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject message = list.optJSONObject(i);
            if (message != null && "Y".equals(message.optString(PushList.OPENED))) {
                opened++;
            }
        }
        complete(listener, put(object("messages", list.length()), "opened", opened));
    }

    public void requestSendSegment(JSONObject data, NetworkUtility.ObjectListener listener) {
        prefs.edit().putString("segment", data.toString()).apply();
        if (listener != null) {
            complete(listener, data);
        }
    }

    public void showInAppPush(OnCampaignClickListener listener) {
        showCampaign(listener);
    }

    public void showInAppPushDeft(OnCampaignClickListener listener) {
        showCampaign(listener);
    }

    public void showInAppPushTarget(OnCampaignClickListener listener) {
        showCampaign(listener);
    }

    private void showCampaign(final OnCampaignClickListener listener) {
        Campaign campaign = campaign();
        if (campaign == null || campaign.getCampMessage().isEmpty()) {
            listener.onFailed("404", "no campaign");
            return;
        }
        final CampaignMessage message = campaign.getCampMessage().get(0);
        final JSONObject result = put(object(Campaign.IDX, campaign.getIdx()), CampaignMessage.IDX, message.getCampaignMessageIdx());
        new AlertDialog.Builder(context)
                .setTitle(message.getTitle())
                .setMessage(message.getMessage())
                .setCancelable(false)
                .setPositiveButton("보기", (dialog, which) -> listener.onClick(put(result, CampaignMessage.LINK, message.getLink())))
                .setNegativeButton("닫기", (dialog, which) -> listener.onClose(result))
                .setNeutralButton("오늘 하루 보지 않기", (dialog, which) -> listener.onNotToday(result))
                .show();
    }

    private Campaign campaign() {
        try {
            String json = prefs.getString("campaign", null);
            if (json == null) {
                return null;
            }
            JSONObject stored = new JSONObject(json);
            Campaign campaign = new Campaign();
            campaign.setIdx(stored.optString(Campaign.IDX));
            campaign.setTitle(stored.optString(Campaign.TITLE));
            ArrayList<CampaignMessage> messages = new ArrayList<>();
            JSONArray list = stored.optJSONArray(Campaign.LIST);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                CampaignMessage message = new CampaignMessage();
                message.setCampaignMessageIdx(item.optString(CampaignMessage.IDX));
                message.setTitle(item.optString(CampaignMessage.TITLE));
                message.setMessage(item.optString(CampaignMessage.MESSAGE));
                message.setLink(item.optString(CampaignMessage.LINK));
                messages.add(message);
            }
            campaign.setCampMessage(messages);
            return campaign;
        } catch (JSONException e) {
            return null;
        }
    }

    private void saveTags(Set<String> deviceTags, NetworkUtility.ObjectListener listener) {
        Set<String> allTags = tags(prefs.getString("all_tags", ""));
        allTags.addAll(deviceTags);
        prefs.edit()
                .putString("tags", TextUtils.join(",", deviceTags))
                .putString("all_tags", TextUtils.join(",", allTags))
                .apply();
        complete(listener, object("tags", new JSONArray(deviceTags)));
    }

    private static Set<String> tags(String commaSeparated) {
        Set<String> tags = new LinkedHashSet<>();
        for (String tag : commaSeparated.split(",")) {
            if (!tag.trim().isEmpty()) {
                tags.add(tag.trim());
            }
        }
        return tags;
    }

    private JSONObject deviceInfo() {
        JSONObject info = object("token", getToken(context));
        put(info, "identity", prefs.getString("identity", ""));
        put(info, "activity", prefs.getString("push", "D"));
        return put(info, DeviceInfo.AD_ACTIVITY, prefs.getString("ad_push", "D"));
    }

    private JSONArray pushList() {
        try {
            return new JSONArray(prefs.getString("push_list", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void complete(NetworkUtility.ObjectListener listener, JSONObject data) {
        listener.onComplete("200", "OK", data);
    }

    private static JSONObject object(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
