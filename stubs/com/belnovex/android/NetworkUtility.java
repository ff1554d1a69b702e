package com.belnovex.android;

import org.json.JSONObject;

/**
 * Stand-in for the BelnoVex push SDK (see BelnoVexManager): the listener that its calls answer.
 */
public final class NetworkUtility {

    private NetworkUtility() {
    }

    public interface ObjectListener {
        void onComplete(String code, String message, JSONObject data);

        void onError(String code, String message);
    }
}
