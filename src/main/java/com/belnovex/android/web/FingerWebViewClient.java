/*
 * Each time a page finishes loading, reads a JavaScript file from the app's assets and runs it in
 * that page, so the script is injected again on every navigation. A failed read yields null and
 * the injection is skipped.
 */
package com.belnovex.android.web;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FingerWebViewClient extends WebViewClient {
    @NonNull
    private final Context context;

    public FingerWebViewClient(
            @NonNull final Context context
    ) {
        this.context = context;
    }

    @Override
    public void onPageFinished(
            @NonNull final WebView view,
            @NonNull final String url
    ) {
        super.onPageFinished(view, url);

        // The asset is reopened and reread on each call; no copy is kept between pages.
        final String js = this.readAssetFile("fingeWebInerface.js");

        if (js != null) {
            view.evaluateJavascript(js, null);
        }
    }

    private String readAssetFile(final String filename) {
        final StringBuilder body = new StringBuilder();

        try {
            InputStream inputStream = this.context.getAssets().open(filename);
            // InputStreamReader with no charset uses the platform default, which on Android is
            // UTF-8.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String nextLine;
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                // readLine strips line endings, so each line gets a single \n back; a file whose
                // last line has no newline still gains one at the end.
                body.append("\n");
            }

            bufferedReader.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return body.toString();
    }
}
