/*
 * Bridges a page running in a WebView to BelnoVexManager: the page posts a JSON envelope naming an
 * event and its parameters, postMessage queues it onto the UI thread through the WebView, and
 * dispatchMessage routes it by event name to one private handler. Each handler parses its
 * parameter object, checks the types of the fields it needs and calls the matching BelnoVexManager
 * method with a listener. Setter-style calls discard the result, while query and in-app calls take
 * a JavaScript function name under "fnc" and hand the outcome back to the page through
 * callJavascript. Input that fails to parse or has wrong field types is dropped, with parse errors
 * only printed.
 */
package com.belnovex.android.web;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belnovex.android.BelnoVexManager;
import com.belnovex.android.NetworkUtility;
import com.belnovex.android.interfaces.OnCampaignClickListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public final class BelnoVexWebInterface {

    /**
     * The envelope keys read in dispatchMessage, "FingerHandlerEventKey" and
     * "FingerHandlerParamKey", begin with this same string.
     */
    public static final String NAME = "FingerHandler";

    /**
     * Used only to reach the BelnoVexManager singleton through getInstance on every handler call;
     * it is read for nothing else here.
     */
    @NonNull
    private final Context context;

    /**
     * When null, postMessage drops every message and no result is ever returned to a page, since
     * each path back checks this field first.
     */
    @Nullable
    private final WebView webView;

    /**
     * Both references are kept as given, so the interface stays tied to the one WebView passed
     * here for its whole life.
     */
    public BelnoVexWebInterface(
            @NonNull final Context context,
            @Nullable final WebView webView
    ) {
        this.context = context;
        this.webView = webView;
    }

    @Nullable
    public final WebView getWebView() {
        return this.webView;
    }

    @NonNull
    public final Context getContext() {
        return this.context;
    }

    /**
     * Invokes the named JavaScript function with one string argument: the data is turned to JSON
     * text and then quoted as a JavaScript string literal, so the page receives text it must parse
     * itself. For script onTags and data {"a":1}, the code evaluated is onTags("{\"a\":1}").
     */
    public final void callJavascript(
            @NonNull final WebView view,
            @NonNull final String script,
            @Nullable final JSONObject data
    ) {
        // Runs the script on this interface's own WebView, not on the given one
        WebView target = this.webView;
        if (target != null) {
            // A null data object becomes String.valueOf(null), the text null, so the function gets
            // the string "null" rather than a JavaScript null; no completion callback is passed,
            // so the script's return value is ignored.
            target.evaluateJavascript(script + "(" + JSONObject.quote(String.valueOf(data)) + ")", null);
        }
    }

    /**
     * Entry point for the page; it does no parsing itself, so a malformed message is only noticed
     * later in dispatchMessage. WebView invokes annotated methods on a background thread of its
     * own, so the work is posted to the view and runs on the UI thread instead.
     */
    @JavascriptInterface
    public final void postMessage(@NonNull final String json) {
        // Without a WebView there is no queue to post to, so the message is discarded without any
        // notice to the page.
        if (this.webView != null) {
            // Posted messages run one at a time, in the order they arrive, on the UI thread.
            this.webView.post(() -> dispatchMessage(json, this));
        }
    }

    /**
     * Needs no parameters; the listener's two methods are empty, so success and failure both go
     * unreported to the page.
     */
    private final void setDevice() {
        BelnoVexManager.getInstance(this.context).setDevice(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String result, String statusCode, JSONObject data) {
            }

            @Override
            public void onError(String result, String statusCode) {
            }
        });
    }

    /**
     * Calls the manager only when msgTag, mode and lcode are all JSON strings; a missing field or
     * a number such as "lcode":1 makes the call silently skip, since opt returns null or an
     * Integer and the instanceof test fails.
     */
    private final void checkPush(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object msgTag = request.opt("msgTag");
            final Object mode = request.opt("mode");
            final Object lcode = request.opt("lcode");
            if (msgTag instanceof String && mode instanceof String && lcode instanceof String) {
                BelnoVexManager.getInstance(this.context).checkPush((String) msgTag, (String) mode, (String) lcode, new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String result, String statusCode, JSONObject data) {
                    }

                    @Override
                    public void onError(String result, String statusCode) {
                    }
                });
            }
        } catch (final JSONException e) {
            // Reached when the parameter text is not a JSON object, including the empty string
            // dispatchMessage passes when the envelope has no parameter key.
            e.printStackTrace();
        }
    }

    /**
     * The enable field must be a JSON boolean: {"enable":true} leads to a call, while
     * {"enable":"true"} is a String and is ignored.
     */
    private final void setPushEnable(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object enable = request.opt("enable");
            if (enable instanceof Boolean) {
                BelnoVexManager.getInstance(this.context).setPushEnable((Boolean) enable, new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String result, String statusCode, JSONObject data) {
                    }

                    @Override
                    public void onError(String result, String statusCode) {
                    }
                });
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rules and the same "enable" key as setPushEnable, routed to setAdvertisePushEnable on
     * the manager.
     */
    private final void setAdvertisePushEnable(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object enable = request.opt("enable");
            if (enable instanceof Boolean) {
                BelnoVexManager.getInstance(this.context).setAdvertisePushEnable((Boolean) enable, new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String result, String statusCode, JSONObject data) {
                    }

                    @Override
                    public void onError(String result, String statusCode) {
                    }
                });
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards a string "id"; any other type, including a numeric id such as {"id":42}, is
     * skipped, and the result is discarded.
     */
    private final void setIdentity(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object id = request.opt("id");
            if (id instanceof String) {
                BelnoVexManager.getInstance(this.context).setIdentity((String) id, new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String result, String statusCode, JSONObject data) {
                    }

                    @Override
                    public void onError(String result, String statusCode) {
                    }
                });
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike most handlers it does not catch JSONException; a parse failure propagates to
     * dispatchMessage, whose own catch prints it. All three fields must have their exact types or
     * nothing is sent.
     */
    private final void setUniqueIdentity(final String json) throws JSONException {
        final JSONObject request = new JSONObject(json);
        final Object id = request.opt("id");
        // The page must send the key spelled "isAlram"; a field named "isAlarm" is not read and
        // leaves this value null, which fails the Boolean test below.
        final Object isAlarm = request.opt("isAlram");
        final Object message = request.opt("msg");
        if (id instanceof String && message instanceof String && isAlarm instanceof Boolean) {
            BelnoVexManager.getInstance(this.context).setUniqueIdentity((String) id, (Boolean) isAlarm, (String) message, new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String result, String statusCode, JSONObject data) {
                }

                @Override
                public void onError(String result, String statusCode) {
                }
            });
        }

    }

    /**
     * Ignores the envelope's parameter entirely; once dispatched, the manager call always happens,
     * with its result discarded.
     */
    private final void removeIdentity() {
        BelnoVexManager.getInstance(this.context).removeIdentity(new NetworkUtility.ObjectListener() {
            @Override
            public void onComplete(String result, String statusCode, JSONObject data) {
            }

            @Override
            public void onError(String result, String statusCode) {
            }
        });

    }

    /**
     * The tags arrive as one string and are passed on unchanged, with no splitting or trimming
     * here; if tags is a JSON array instead, the instanceof test fails and nothing is sent.
     */
    private final void initTag(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object tags = request.opt("tags");
            if (tags instanceof String)
                BelnoVexManager.getInstance(this.context).initTag((String) tags, new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String result, String statusCode, JSONObject data) {
                    }

                    @Override
                    public void onError(String result, String statusCode) {
                    }
                });
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as initTag: a string "tags" field, forwarded to addTag, result dropped.
     */
    private final void addTag(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object tags = request.opt("tags");
            if (tags instanceof String)
                BelnoVexManager.getInstance(this.context).addTag((String) tags, new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String result, String statusCode, JSONObject data) {
                    }

                    @Override
                    public void onError(String result, String statusCode) {
                    }
                });
        } catch (final JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same shape as initTag, forwarded to removeTag.
     */
    private final void removeTag(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object tags = request.opt("tags");
            if (tags instanceof String)
                BelnoVexManager.getInstance(this.context).removeTag((String) tags, new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String result, String statusCode, JSONObject data) {
                    }

                    @Override
                    public void onError(String result, String statusCode) {
                    }
                });
        } catch (final JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Query handlers read "fnc", the name of a page function, and call it back once the manager
     * answers: with the response data on completion and with null on error. Without a string fnc
     * the manager is never asked.
     */
    private final void getPushList(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object function = request.opt("fnc");
            if (function instanceof String)
                BelnoVexManager.getInstance(this.context).getPushList(new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String result, String statusCode, JSONObject data) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, data);
                        }
                    }

                    @Override
                    public void onError(String result, String statusCode) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            // Errors reach the page as the string "null" (see callJavascript), and
                            // the result text and status code given to onError are not forwarded.
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, null);
                        }
                    }
                });
        } catch (final JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Follows getPushList: the fnc function gets the device tag data, or "null" on error.
     */
    private final void getDeviceTag(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object function = request.opt("fnc");
            if (function instanceof String)
                BelnoVexManager.getInstance(this.context).getDeviceTag(new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String result, String statusCode, JSONObject data) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, data);
                        }
                    }

                    @Override
                    public void onError(String result, String statusCode) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, null);
                        }
                    }
                });
        } catch (final JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Follows getPushList, asking the manager through getAllTag.
     */
    private final void getAllTag(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object function = request.opt("fnc");
            if (function instanceof String)
                BelnoVexManager.getInstance(this.context).getAllTag(new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String result, String statusCode, JSONObject data) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, data);
                        }
                    }

                    @Override
                    public void onError(String result, String statusCode) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, null);
                        }
                    }
                });
        } catch (final JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Follows getPushList for getDeviceInfo; only the brace layout differs.
     */
    private final void getDeviceInfo(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object function = request.opt("fnc");
            if (function instanceof String) {
                BelnoVexManager.getInstance(this.context).getDeviceInfo(new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String result, String statusCode, JSONObject data) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, data);
                        }
                    }

                    @Override
                    public void onError(String result, String statusCode) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, null);
                        }
                    }
                });
            }

        } catch (final JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Follows getPushList for getAppReport.
     */
    private final void getAppReport(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object function = request.opt("fnc");
            if (function instanceof String) {
                BelnoVexManager.getInstance(this.context).getAppReport(new NetworkUtility.ObjectListener() {
                    @Override
                    public void onComplete(String result, String statusCode, JSONObject data) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, data);
                        }
                    }

                    @Override
                    public void onError(String result, String statusCode) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, null);
                        }
                    }
                });
            }

        } catch (final JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The listener's not-today, close and click callbacks all call the same fnc function with
     * their result, so the page can tell them apart only by that object's content.
     */
    private final void showInAppPush(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object function = request.opt("fnc");
            if (function instanceof String) {
                BelnoVexManager.getInstance(this.context).showInAppPush(new OnCampaignClickListener() {
                    public void onNotToday(@Nullable final JSONObject result) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, result);
                        }

                    }

                    public void onClose(@Nullable final JSONObject result) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, result);
                        }

                    }

                    // The failure code and message are dropped here, so the page function is not
                    // called at all when showing fails.
                    public void onFailed(String code, String message) {

                    }

                    public void onClick(@Nullable final JSONObject result) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, result);
                        }

                    }
                });
            }

        } catch (final JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same forwarding as showInAppPush, for showInAppPushDeft.
     */
    private final void showInAppPushDeft(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object function = request.opt("fnc");
            if (function instanceof String) {
                BelnoVexManager.getInstance(this.context).showInAppPushDeft(new OnCampaignClickListener() {
                    public void onNotToday(@Nullable final JSONObject result) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, result);
                        }

                    }

                    public void onClose(@Nullable final JSONObject result) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, result);
                        }

                    }

                    public void onFailed(String code, String message) {

                    }

                    public void onClick(@Nullable final JSONObject result) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, result);
                        }

                    }
                });
            }

        } catch (final JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same forwarding as showInAppPush, for showInAppPushTarget.
     */
    private final void showInAppPushTarget(final String json) {
        try {
            final JSONObject request = new JSONObject(json);
            final Object function = request.opt("fnc");
            if (function instanceof String) {
                BelnoVexManager.getInstance(this.context).showInAppPushTarget(new OnCampaignClickListener() {
                    public void onNotToday(@Nullable final JSONObject result) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, result);
                        }

                    }

                    public void onClose(@Nullable final JSONObject result) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, result);
                        }

                    }

                    public void onFailed(String code, String message) {

                    }

                    public void onClick(@Nullable final JSONObject result) {
                        if (BelnoVexWebInterface.this.webView != null) {
                            BelnoVexWebInterface.this.callJavascript(BelnoVexWebInterface.this.webView, (String) function, result);
                        }

                    }
                });
            }

        } catch (final JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Expects the parameter text to hold a "data" field with a JSON object; optString turns that
     * object to text and it is parsed again before sending, with a null listener, so no outcome is
     * observed.
     */
    private final void sendUserSegment(final String json) throws JSONException {
        // The empty string dispatchMessage uses for a missing parameter stops here without error.
        if (json != null && json.length() != 0) {
            JSONObject request = new JSONObject(json);
            // If "data" is missing, optString yields an empty string and new JSONObject throws;
            // the exception leaves this method and is printed by dispatchMessage.
            BelnoVexManager.getInstance(this.context).requestSendSegment(new JSONObject(request.optString("data")), null);
        }
    }

    // Routes a message from the page to the handler named by its event key
    private static final void dispatchMessage(final String json, final BelnoVexWebInterface webInterface) {
        // Example: {"FingerHandlerEventKey":"getAllTag","FingerHandlerParamKey":{"fnc":"onTags"}}
        // sets param to the text {"fnc":"onTags"} and runs getAllTag, which later evaluates onTags
        // with the response as a quoted string.
        try {
            final JSONObject message = new JSONObject(json);
            // Objects.equals against string literals matches only a String event equal to one of
            // the names below; a missing or non-string event falls through every branch and the
            // message is ignored.
            final Object event = message.opt("FingerHandlerEventKey");
            final Object paramObject = message.opt("FingerHandlerParamKey");
            // A nested object is turned back into JSON text for the handler to parse; a missing
            // key gives the empty string, which makes the JSONObject constructor in any handler
            // that parses it throw.
            String param = paramObject != null ? paramObject.toString() : "";
            if (Objects.equals(event, "setDevice")) {
                webInterface.setDevice();
            } else if (Objects.equals(event, "checkPush")) {
                webInterface.checkPush(param);
            } else if (Objects.equals(event, "setPushEnable")) {
                webInterface.setPushEnable(param);
            } else if (Objects.equals(event, "setAdvertisePushEnable")) {
                webInterface.setAdvertisePushEnable(param);
            } else if (Objects.equals(event, "setIdentity")) {
                webInterface.setIdentity(param);
            } else if (Objects.equals(event, "setUniqueIdentity")) {
                // Besides sendUserSegment, the only branch whose JSONException reaches the catch
                // below.
                webInterface.setUniqueIdentity(param);
            } else if (Objects.equals(event, "removeIdentity")) {
                webInterface.removeIdentity();
            } else if (Objects.equals(event, "initTag")) {
                webInterface.initTag(param);
            } else if (Objects.equals(event, "addTag")) {
                webInterface.addTag(param);
            } else if (Objects.equals(event, "removeTag")) {
                webInterface.removeTag(param);
            } else if (Objects.equals(event, "getPushList")) {
                webInterface.getPushList(param);
            } else if (Objects.equals(event, "getDeviceTag")) {
                webInterface.getDeviceTag(param);
            } else if (Objects.equals(event, "getAllTag")) {
                webInterface.getAllTag(param);
            } else if (Objects.equals(event, "getDeviceInfo")) {
                webInterface.getDeviceInfo(param);
            } else if (Objects.equals(event, "getAppReport")) {
                webInterface.getAppReport(param);
            } else if (Objects.equals(event, "showInAppPush")) {
                webInterface.showInAppPush(param);
            } else if (Objects.equals(event, "showInAppPushDeft")) {
                webInterface.showInAppPushDeft(param);
            } else if (Objects.equals(event, "showInAppPushTarget")) {
                webInterface.showInAppPushTarget(param);
            } else {
                // An event that matches no name here produces no effect and no reply to the page.
                if (Objects.equals(event, "sendUserSegment")) {
                    webInterface.sendUserSegment(param);
                }

            }
        } catch (final JSONException e) {
            // Catches failures to parse the envelope itself and those thrown out of
            // setUniqueIdentity and sendUserSegment; nothing is sent back to the page.
            e.printStackTrace();
        }

    }
}
