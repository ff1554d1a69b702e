/*
 * Singleton of push-notification helpers. It checks whether notifications are allowed, fetches the
 * push token, and reads flags and a lasting random UUID from one preferences category through
 * PrefsHelper. It also opens the system notification settings, looks for a non-empty FSESSION
 * cookie, and passes setting values into a web page by evaluating JavaScript calls. Its log lines
 * go through LogUtil, so whether they appear depends on LogUtil's DEBUG switch.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.belnovex.android.BelnoVexManager;

import app.ui.PrefsHelper;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public final class PushUtil {

    public static final PushUtil instance = new PushUtil();

    private PushUtil() {
    }

    public final boolean isNotificationEnabled(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public final void logOnComplete(@NotNull String apiName, @NotNull String code, @NotNull String message, JSONObject jsonObject) {
        Intrinsics.checkNotNullParameter(apiName, "apiName");
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(message, "message");
        // jsonObject is not null-checked, and a null one prints as "null".
        LogUtil.instance.verbose("[BelnoVexManager] - " + apiName + ", onComplete code = " + code + ", message = " + message + ", jsonObject = " + jsonObject);
    }

    public final void logOnError(@NotNull String apiName, @NotNull String code, @NotNull String message) {
        Intrinsics.checkNotNullParameter(apiName, "apiName");
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(message, "message");
        LogUtil.instance.verbose("[BelnoVexManager] - " + apiName + ", onError code = " + code + ", message = " + message);
    }

    @NotNull
    public final String getPushToken(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String token = BelnoVexManager.getToken(context);
        // This throws if the push SDK returns null, so callers always get a string.
        Intrinsics.checkNotNullExpressionValue(token, "getToken(...)");
        return token;
    }

    @NotNull
    public final String isFirstRun(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // This method only reads the flag. It returns "Y" until some other value is stored under
        // this key.
        return PrefsHelper.instance.getString(context, "style24_preference", "isFirstRun", "Y");
    }

    @NotNull
    public final String getMarketingNotiFlag(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // An unset flag comes back as an empty string.
        return PrefsHelper.instance.getString(context, "style24_preference", "KEY_NOTI_MARKETING", "");
    }

    @NotNull
    public final String getOrCreateUuid(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper prefs = PrefsHelper.instance;
        String storedUuid = prefs.getString(context, "style24_preference", "KEY_RANDOM_UUID", "");
        // An empty stored value counts as absent. The first call creates and saves a UUID, and
        // later calls return that same string.
        if (storedUuid.length() == 0) {
            String uuidString = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(uuidString, "toString(...)");
            prefs.putString(context, "style24_preference", "KEY_RANDOM_UUID", uuidString);
            return uuidString;
        }
        return storedUuid;
    }

    public final void openNotificationSettings(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intent intent;
        // From Android O onward, the settings screen takes the package through EXTRA_APP_PACKAGE.
        // Older releases read the "app_package" and "app_uid" extras instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        context.startActivity(intent);
    }

    public final boolean hasFsessionCookie(@NotNull String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie == null) {
            return false;
        }

        // String.split drops trailing empty entries: "a=1; FSESSION=x;" gives ["a=1", " FSESSION=x"].
        String[] array = cookie.split(";");

        for (String element : array) {
            String cleanValue = StringsKt.trim(element).toString();
            // This is a case-sensitive substring match. Any entry containing FSESSION anywhere is
            // inspected, for example "MYFSESSION=x".
            if (StringsKt.contains(cleanValue, "FSESSION", false)) {
                // A limit of 2 splits only at the first '=', so a value containing '=' stays
                // whole: "FSESSION=a=b" gives the value "a=b".
                List<String> nameAndValue = StringsKt.split(cleanValue, new String[]{"="}, false, 2);
                // A matching entry without '=' ends the whole search with false, even if a later
                // entry would qualify.
                if (nameAndValue.size() <= 1) {
                    return false;
                }

                String fsession = nameAndValue.get(1);
                LogUtil.instance.warn("Cookie Value 특정 쿠키 FSESSION 의 값 길이: " + fsession.length());
                // An empty value, as in "FSESSION=", does not count, and the loop moves on to the
                // next entry.
                if (fsession.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void sendAdPushSetting(@NotNull WebView webView, @NotNull String mOnOff, @NotNull String mfcmToken, @NotNull String mUuid) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(mOnOff, "mOnOff");
        Intrinsics.checkNotNullParameter(mfcmToken, "mfcmToken");
        Intrinsics.checkNotNullParameter(mUuid, "mUuid");
        // Builds a call to the page's settingSwitchAdPush function. The on/off flag, the token and
        // the UUID are passed as single-quoted string arguments in that order, inserted as given.
        String jsCode = "javascript:settingSwitchAdPush('" + mOnOff + "', '" + mfcmToken + "', '" + mUuid + "');";
        LogUtil.instance.warn("앱 -> 웹 : " + jsCode);
        // WebView requires this call on the UI thread. The null callback discards the script's
        // result.
        webView.evaluateJavascript(jsCode, null);
    }

    public final void sendAdvertiseSetting(@NotNull WebView webView, @NotNull String param) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(param, "param");
        // The two methods below follow the same pattern with one argument each. If the page lacks
        // the function, the script fails inside the page and nothing reports back here.
        String jsCode = "javascript:settingsSwitchAdvertise('" + param + "');";
        LogUtil.instance.warn("앱 -> 웹 : " + jsCode);
        webView.evaluateJavascript(jsCode, null);
    }

    public final void sendPushSetting(@NotNull WebView webView, @NotNull String param) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(param, "param");
        String jsCode = "javascript:settingsSwitchPush('" + param + "');";
        LogUtil.instance.warn("앱 -> 웹 : " + jsCode);
        webView.evaluateJavascript(jsCode, null);
    }
}
