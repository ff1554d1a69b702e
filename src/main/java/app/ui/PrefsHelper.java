/*
 * Singleton that reads and writes string values in private SharedPreferences files. The category
 * names the file and the key names the entry. Each call opens the file again by name.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class PrefsHelper {

    public static final PrefsHelper instance = new PrefsHelper();

    private PrefsHelper() {
    }

    public final String getString(@NotNull Context ctx, @NotNull String category, @NotNull String key, @NotNull String defaultVal) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(defaultVal, "defaultVal");

        SharedPreferences sharedPreferences = ctx.getSharedPreferences(category, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");

        // The default comes back only when the key is absent. The check below ensures that a null
        // return never leaves this method.
        String string = sharedPreferences.getString(key, defaultVal);
        return string == null ? defaultVal : string;
    }

    public final void putString(@NotNull Context ctx, @NotNull String category, @NotNull String key, @NotNull String value) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");

        SharedPreferences sharedPreferences = ctx.getSharedPreferences(category, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background. A later
        // getString in this process therefore already sees the new value.
        editor.apply();
    }
}
