/*
 * Routes the page's WebView events and link clicks to app behaviour. Page start and finish toggle
 * the loading indicator through BaseWebView, and errors swap in a bundled error page. Once a page
 * finishes, cookies are written to storage and, when the host is MainActivity, the first-run and
 * marketing-consent steps run. shouldOverrideUrlLoading sorts each URL by its prefix: some go to
 * confirm dialogs or system intents, some are delegated to BaseWebView, and only ordinary web
 * pages stay in the WebView. The private helpers back those dialogs and build safe JavaScript
 * string arguments.
 */
package com.milanor.commerce.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import com.belnovex.android.web.FingerWebViewClient
import com.milanor.commerce.MainActivity
import com.milanor.commerce.R
import app.ui.CustomDialog
import app.util.LogUtil.instance as LogUtil
import app.util.PushUtil.instance as PushUtil

class CustomWebViewClient(private val mWebView: BaseWebView) : FingerWebViewClient(mWebView.context) {

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        LogUtil.verbose("onPageFinished : $url")

        BaseWebView.hideLoading(mWebView)

        // 쿠기에 저장된 설정값을 물리적인 위치에 저장. 명시적으로 해주어야 함.
        val cookieManager = CookieManager.getInstance()
        // Cookie changes may live only in memory until flushed, so the login session could be lost
        // if the process dies first.
        cookieManager.flush()
        // The steps below need MainActivity, so any other host context ends the handling here.
        val activity = BaseWebView.contextOf(mWebView) as? MainActivity ?: return

        // This runs only after the page has finished loading, so the page's own agreeMarketingPush
        // function already exists when it is called.
        if (PushUtil.isFirstRun(view.context) == "Y") {
            LogUtil.info("[Flow] 비동기 - 권한 안내 팝업 웹 요청.")
            LogUtil.verbose("javascript:agreeMarketingPush() 호출 : 앱 접근 권한 안내를 웹에서 보여 주는 함수")
            view.evaluateJavascript("javascript:agreeMarketingPush();", null)
        }

        (MainActivity.context as MainActivity).findViewById<View>(R.id.linearLayout).visibility =
            View.VISIBLE
        // An empty stored flag means no marketing choice has been recorded, and consent is only
        // requested when the URL shows a logged-in session.
        if (PushUtil.getMarketingNotiFlag(activity).isEmpty()) {
            if (PushUtil.hasFsessionCookie(url)) {
                LogUtil.warn("Log-In status : 마케팅 수신 동의 [선택] 안 하였기 때문에 로직 실행.")
                (MainActivity.context as MainActivity).checkMarketingConsent()
            } else {
                LogUtil.error("Log-Out status")
            }
        } else {
            LogUtil.verbose("마케팅 수신 동의 [선택] 하였기 때문에 핑거 푸시 호출 안함.")
        }
    }


    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        LogUtil.debug("onPageStarted URL : $url")

        BaseWebView.showLoading(mWebView)
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        LogUtil.error("onReceivedError : $failingUrl")

        BaseWebView.hideLoading(mWebView)

        // The local asset page replaces whatever partial content failed, so the user never sees
        // the WebView's default error screen.
        mWebView.loadUrl("file:///android_asset/pageError/error.html")
    }

    /**
     * Returning true stops the WebView from loading the URL, and returning false lets it load
     * normally.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        LogUtil.debug("shouldOverrideUrlLoading : $url")

        // Without a context no intent or dialog can be started, so the URL is swallowed.
        val context = BaseWebView.contextOf(mWebView) ?: return true

        // 웹 페이지 전화번호 클릭 시
        if (url.startsWith("tel:")) {
            val message = context.getString(R.string.use_tel)

            // The dialer opens only after the user confirms in the dialog.
            BaseWebView.setConfirmDialog(mWebView, CustomDialog(context, "알림!",
                message,
                { dismissDialog(mWebView, it) },
                { dialPhoneAndDismiss(url, context, mWebView, it) })
            )

            BaseWebView.getConfirmDialog(mWebView)?.show()

            return true
        }

        // 웹 페이지 이메일 버튼 클릭 시
        if (url.startsWith("mailto:")) {
            val mailUrl = url.replace("mailto:", "")
            val i = Intent(Intent.ACTION_SEND)
            i.type = "plain/text"
            i.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailUrl))
            context.startActivity(i)
            return true
        }
        if (url.startsWith("intent:kakao") || url.startsWith("kakao")) {
            try {
                // The explicit component and selector are cleared and the BROWSABLE category is
                // added, so the page cannot aim the intent at an arbitrary app component.
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                if (context.packageManager.getLaunchIntentForPackage(intent.getPackage() ?: "") != null) {
                    context.startActivity(intent)
                } else {
                    // 앱이 설치되어 있지 않으면 마켓으로 이동
                    val marketIntent = Intent(Intent.ACTION_VIEW)
                    marketIntent.data = Uri.parse("market://details?id=" + (intent.getPackage() ?: ""))
                    context.startActivity(marketIntent)
                }
            } catch (e: Exception) {
                LogUtil.debug("Bad URI " + url + " : " + e.message)
                // On a parse failure the WebView is left to handle the URL itself.
                return false
            }
            return true
        }

        // 외부 url 접속 시
        if (url.startsWith("public://?link=")) {
            val publicUrl = url.replace("public://?link=", "")
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(publicUrl)))
            return true
        }
        if (url.startsWith("update://?link=")) {
            val updateUrl = url.replace("update://?link=", "")
            val message = context.getString(R.string.should_update)

            BaseWebView.setConfirmDialog(
                mWebView,
                CustomDialog(context, "앱 업데이트 알림",
                    message,
                    { dismissUpdateDialog(mWebView, it) },
                    { openLinkAndDismiss(updateUrl, context, mWebView, it) })
            )
            BaseWebView.getConfirmDialog(mWebView)?.show()
            return true
        }
        if (url.startsWith("idsend://?id=")) {
            LogUtil.debug("SCHEME_SEND_ID : $url")
            var replaceUrl = url.replace("idsend://?id=", "")

            val splitText = replaceUrl.split("\\^link=".toRegex()).toTypedArray()
            LogUtil.verbose("replaceUrl : $replaceUrl")
            LogUtil.verbose("splitText[0] : " + splitText.getOrNull(0))
            LogUtil.verbose("splitText[1] : " + splitText.getOrNull(1))

            (MainActivity.context as MainActivity).registerCustomerId(splitText.getOrNull(0) ?: "")
            replaceUrl = "javascript:cfnGoToPage(${jsStringLiteral(Uri.decode(splitText.getOrNull(1) ?: ""))});"

            mWebView.loadUrl(replaceUrl)
            return true
        }
        // App-store, download and .apk links are passed to BaseWebView, and every other web page
        // loads inside the WebView.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            if (url.startsWith("http://market.android.com") ||
                url.startsWith("https://play.google.com") ||
                url.startsWith("http://m.ahnlab.com/kr/site/download") ||
                url.endsWith(".apk")
            ) {
                BaseWebView.shouldOverrideUrl(mWebView, view, url)
                return true
            }
            return false
        }
        // "intent:kakao" links are caught earlier, so only the other intent URLs reach this
        // branch.
        if (url.startsWith("market://") ||
            url.startsWith("intent"))
        {
            BaseWebView.shouldOverrideUrl(mWebView, view, url)
            return true
        }
        if (url.startsWith("about:blank")) {
            LogUtil.debug("about:blank")
        }
        // Any scheme not matched above, about:blank included, is blocked.
        return true
    }

    private fun jsStringLiteral(value: String): String {
        val sb = StringBuilder("'")
        for (c in value) {
            if (c.code < 128 && c.isLetterOrDigit()) {
                sb.append(c)
            } else {
                sb.append(String.format("\\u%04x", c.code))
            }
        }
        sb.append("'")
        return sb.toString()
    }

    /**
     * Closes the update dialog without opening the store link.
     */
    private fun dismissUpdateDialog(
        mWebView: BaseWebView,
        it: View,
    )
    {
        BaseWebView.getConfirmDialog(mWebView)?.dismiss()
    }

    private fun dismissDialog(
        mWebView: BaseWebView,
        it: View,
    )
    {
        BaseWebView.getConfirmDialog(mWebView)?.dismiss()
    }

    /**
     * Opens the update link outside the app, then closes the dialog.
     */
    private fun openLinkAndDismiss(
        updateUrl: String,
        context: Context,
        mWebView: BaseWebView,
        it: View,
    ) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
        BaseWebView.getConfirmDialog(mWebView)?.dismiss()
    }

    /**
     * ACTION_DIAL only fills in the number in the dialer, so the call still needs the user to
     * place it.
     */
    private fun dialPhoneAndDismiss(
        url: String,
        context: Context,
        mWebView: BaseWebView,
        it: View,
    ) {
        val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
        context.startActivity(dialIntent)
        BaseWebView.getConfirmDialog(mWebView)?.dismiss()
    }

}
