package com.belnovex.android.interfaces;

import org.json.JSONObject;

/**
 * Stand-in for the BelnoVex push SDK (see BelnoVexManager): answers of an in-app campaign dialog.
 */
public interface OnCampaignClickListener {
    void onClick(JSONObject result);

    void onClose(JSONObject result);

    void onNotToday(JSONObject result);

    void onFailed(String code, String message);
}
