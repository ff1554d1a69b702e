/*
 * A WebView subclass that sets itself up when it is built: settings, user agent, cookies, two
 * JavaScript bridges, and its chrome and page clients. The clients never touch its private state
 * directly; they go through the companion's static accessors to show or hide the loading view, set
 * progress, swap the confirm dialog and decide on URL handling. Page calls come in through
 * JsBridge on a background thread and are posted to the main thread before they touch views or the
 * activity. A push-list request made through the bridge returns in PushListCallback, which
 * rebuilds the list as JSON and sends it back to the page with evaluateJavascript.
 */
package com.milanor.commerce.common

import app.ui.CustomDialog
import app.ui.PrefsHelper
import app.ui.PushItem
import app.util.LogUtil
import app.util.PushUtil
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import com.belnovex.android.BelnoVexManager
import com.belnovex.android.NetworkUtility
import com.belnovex.android.dataset.PushList
import com.belnovex.android.web.BelnoVexWebInterface
import com.milanor.commerce.MainActivity
import java.net.URISyntaxException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * WebView 관련 기본설정 관리 클래스
 */
class BaseWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    private val mimeType = "text/html"
    private val encoding = "UTF-8"
    private val webViewClient: WebViewClient = CustomWebViewClient(this)
    private val webChromeClient: WebChromeClient = BaseWebChromeClient(this)
    private var loadingView: View? = null
    private var progressBar: ProgressBar? = null
    /**
     * Set by BaseWebChromeClient for each JavaScript confirm and read back when the dialog is
     * closed.
     */
    private var confirmDialog: CustomDialog? = null
    /**
     * Filled in by init; configureSettings and handleUrl depend on it, so it must be set before
     * either of them runs.
     */
    private var context: Context? = null

    override fun loadUrl(url: String) {
        super.loadUrl(url)
    }

    fun configureSettings() {

        // WebView 설정
        val settings = settings
        settings.javaScriptEnabled = true                           // js 활성화
        settings.loadsImagesAutomatically = true                    // 이미지 자동로드
        settings.loadWithOverviewMode = true                        // wide viewport 설정
        settings.javaScriptCanOpenWindowsAutomatically = true       // 팝업 활성화
        settings.setSupportMultipleWindows(false)                   // 다수의 윈도우 사용여부
        settings.domStorageEnabled = true                           // 로컬 스토리지 허용
        settings.textZoom = 100

        settings.setSupportZoom(true)                               // zoom 기능 사용여부
        settings.builtInZoomControls = true                         // zoom 기능 내장여부
        settings.displayZoomControls = false                        // zoom 웹 확대 축소 버튼 노출

        //
        // 직접 User Agent 지정
        //
        try {
            val pm = context!!.packageManager
            val info = pm.getPackageInfo(context!!.packageName, 0)
            // The suffix and the app's versionName are added to the default agent. If the package
            // lookup fails, the agent stays unchanged.
            val agent = settings.userAgentString + ",istyle24@style24_" + info.versionName
            settings.userAgentString = agent

            LogUtil.instance.verbose("Agent : " + settings.userAgentString)
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.instance.error("versionName Exception!!!")
        }

        // Lets an HTTPS page load some HTTP subresources instead of blocking all of them.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // 3rd party cookie 사용을 위한 설정
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are enabled per WebView, so this applies to this instance only.
        cookieManager.setAcceptThirdPartyCookies(this, true)

        // Java Script Interface 설정
        addJavascriptInterface(JsBridge(), "style24")
        // context!! throws if this runs before init sets the field.
        addJavascriptInterface(BelnoVexWebInterface(context!!, this), BelnoVexWebInterface.NAME)

        // WebViewClient, WebChromeClient 설정
        setWebViewClient(webViewClient)
        setWebChromeClient(webChromeClient)
    }

    /**
     * 연락처 정보를 WEBVIEW로 전송
     *
     * @param contactInfo 연락처 정보
     */
    fun sendContactInfo(contactInfo: String) {
        // JSONObject.quote turns the text into a quoted, escaped JS string literal, so a"b becomes
        // "a\"b" and the page function receives a string, not an object.
        val url = "javascript:contactInfo(%s);".format(JSONObject.quote(contactInfo))
        evaluateJavascript(url, null)
    }

    /**
     * 푸시정보를 WEBVIEW로 전송
     *
     * @param pushInfo 푸시정보
     */
    fun sendPushInfo(pushInfo: String) {
        // Same quoting as sendContactInfo; the page receives the push JSON as a string and must
        // parse it.
        val url = "javascript:pushListInfo(%s);".format(JSONObject.quote(pushInfo))
        evaluateJavascript(url, null)
    }

    /**
     * Post방식으로 데이터 전송
     */
    override fun postUrl(url: String, postData: ByteArray) {
        super.postUrl(url, postData)
    }

    fun setLoadingView(loadingView: View?) {
        this.loadingView = loadingView
        // If the view is not a ProgressBar, progressBar stays null: progress updates are skipped,
        // but show and hide still work.
        progressBar = loadingView as? ProgressBar
    }

    private fun hideLoadingView() {
        val loadingView = loadingView ?: return
        // Posting runs the visibility change on the view's UI thread, whichever thread called
        // this.
        loadingView.post { hideView(loadingView) }
    }

    private fun showLoadingView() {
        val loadingView = loadingView ?: return
        loadingView.post { showView(loadingView) }
    }

    private fun setProgress(progress: Int) {
        val progressBar = progressBar
        if (progressBar != null) {
            // applyProgress reads progressBar again when the posted task runs.
            progressBar.post { applyProgress(this, progress) }
        }
    }

    /**
     * Returns true when the URL was handled here and WebView must not load it, and false to let
     * WebView load it itself.
     */
    private fun handleUrl(webView: WebView, url: String): Boolean {
        LogUtil.instance.debug("[PayDemoActivity] called__test - url=[$url]")
        // With no context, the URL is reported as handled and nothing opens.
        val context = this.context ?: return true
        if (url.contains("intent")) {
            val intent = try {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } catch (e: URISyntaxException) {
                LogUtil.instance.debug("[PayDemoActivity] URISyntaxException=[" + e.message + "]")
                return false
            }
            val pm = context.packageManager
            val info = pm.resolveActivity(intent, 0)
            // If no activity can handle the intent and the intent names a package, the store
            // search for that package opens instead.
            if (info == null) {
                val packageName = intent.getPackage()
                if (packageName != null) {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pname:$packageName")
                        )
                    )
                    return true
                }
            }
            // A link without a data part opens the app it names, as a browser would open it.
            val viewIntent = intent.data?.let { Intent(Intent.ACTION_VIEW, it) } ?: intent.apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            }
            try {
                context.startActivity(viewIntent)
            } catch (e: ActivityNotFoundException) {
                LogUtil.instance.debug("[PayDemoActivity] ActivityNotFoundException=[" + e.message + "]")
                // Returning false leaves the URL to WebView when nothing can open it.
                return false
            }
        } else {
            // Other URLs go to whatever app handles them; if that fails, the user sees an install
            // prompt and the URL still counts as handled.
            val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                context.startActivity(viewIntent)
            } catch (e: Exception) {
                Toast.makeText(context, "해당 어플을 설치해 주세요.", Toast.LENGTH_LONG).show()
            }
        }
        return true
    }

    /**
     * Javascript Interface 구현
     */
    inner class JsBridge {
        /**
         * Bridge methods run on a WebView background thread, so work that touches the view is
         * posted to this main-thread handler.
         */
        private val mainHandler: Handler = Handler(Looper.getMainLooper())
        @JavascriptInterface
        fun getContact() {
            LogUtil.instance.warn("JavascriptInterface.....getContact()")
            (MainActivity.context as MainActivity).getContact()
        }

        @JavascriptInterface
        fun pageReload() {
            LogUtil.instance.warn("JavascriptInterface.....pageReload()")
            mainHandler.post {
                LogUtil.instance.error("PageReload()")
                // WebView methods must run on the UI thread, so the reload is posted instead of
                // called directly.
                loadUrl("https://www.shopmall.example/")
            }
        }

        @JavascriptInterface
        fun getPushList() {
            (MainActivity.context as MainActivity)
                .runOnUiThread {
                    LogUtil.instance.warn("JavascriptInterface.....getPushList()")
                    // The result arrives later in PushListCallback, which sends it to the page.
                    BelnoVexManager.getInstance(context).getPushList(
                        PushListCallback(this@BaseWebView)
                    )
                }
        }

        /**
         * 기기의 알림 설정 값 요청
         */
        @JavascriptInterface
        fun isPushEnable() {
            // 기기 알림 설정
            (MainActivity.context as MainActivity)
                .runOnUiThread {
                    LogUtil.instance.warn("JavascriptInterface - isPushEnable() - 기기의 알림 설정 값 요청 - WEB -> APP")
                    val isNotificationEnabled = PushUtil.instance.isNotificationEnabled(context!!)
                    // Converts the device's notification setting into the "ON"/"OFF" string the
                    // page expects.
                    var settings = "ON"
                    if (!isNotificationEnabled) {
                        settings = "OFF"
                    }

                    // 웹에 설정 값을 전달
                    PushUtil.instance.sendPushSetting(this@BaseWebView, settings)
                }
        }

        /**
         * 기기 알림 설정페이지 이동 요청
         */
        @JavascriptInterface
        fun moveAlarmSetting() {
            LogUtil.instance.warn("JavascriptInterface - moveAlarmSetting() - 기기 알림설정 이동 요청 - WEB -> APP")
            // 기기 알림 설정
            (MainActivity.context as MainActivity)
                .showNotificationSettingsDialog()
        }

        /**
         * 기기의 마케팅 PUSH 값 요청
         */
        @JavascriptInterface
        fun isAdEnable() {
            LogUtil.instance.warn("JavascriptInterface.....isAdEnable() - 기기의 마케팅 PUSH 값 요청 - WEB -> APP")

            // 메인에서 실행이 되도록.
            (MainActivity.context as MainActivity).runOnUiThread { (MainActivity.context as MainActivity).syncMarketingState() }
        }

        @JavascriptInterface
        fun adEnable(status: String) {
            (MainActivity.context as MainActivity).runOnUiThread {
                LogUtil.instance.warn("JavascriptInterface.....adEnable(status) - WEB -> APP : status : $status")
                // Only the exact strings "ON" and "OFF" change the setting; any other value,
                // including lowercase, is ignored.
                if (status == "ON") {
                    (MainActivity.context as MainActivity).setAdvertisePush(true)
                } else if (status == "OFF") {
                    (MainActivity.context as MainActivity).setAdvertisePush(false)
                }
            }
        }

        @JavascriptInterface
        fun permissionPopupOk() {
            LogUtil.instance.info("[Flow] 권한 안내 팝업 하단 확인 버튼 클릭.")
            // isFirstRun 값을 N으로 변경
            val context = contextOf(this@BaseWebView)
            // The preference is written and consent recorded only when a context exists; if
            // MainActivity.context is not a MainActivity, only the preference is written.
            context?.let {
                PrefsHelper.instance.putString(
                    it,
                    "style24_preference",
                    "isFirstRun",
                    "N"
                )

                val mainActivity = MainActivity.context as? MainActivity
                mainActivity?.setPushAgreed(true)
            }
        }

        inner class PushListCallback(private val webView: BaseWebView) : NetworkUtility.ObjectListener {
            override fun onComplete(code: String, message: String, data: JSONObject) {
                try {
                    PushUtil.instance.logOnComplete("getPushList", code, message, data)
                    // A missing list key throws JSONException, which is caught below, so the page
                    // gets nothing.
                    val jsonArray = data.getJSONArray(PushList.PUSHLIST)
                    val len = jsonArray.length()
                    // An empty list sends nothing to the page.
                    if (len > 0) {
                        val pushLists = ArrayList<PushItem>()
                        for (i in 0 until len) {
                            val pushListObjects = jsonArray.getJSONObject(i)
                            val pushItem = PushItem()
                            pushItem.msgTag = pushListObjects.optString(PushList.MSGTAG)                // 메세지 고유코드
                            pushItem.date = pushListObjects.optString(PushList.DATE)                    // 발송시간
                            pushItem.title = pushListObjects.optString(PushList.TITLE)                  // 메시지 제목
                            pushItem.content = pushListObjects.optString(PushList.CONTENT)              // 메시지 내용
                            // The field and output key are both spelled "opend", and the page
                            // reads that spelling.
                            pushItem.opend = pushListObjects.optString(PushList.OPENED)                 // 읽음 여부 / Y : 읽음, N : 읽지 않음
                            pushItem.mode = pushListObjects.optString(PushList.MODE)                    // 푸시종류 / Y - 광고성, N - 비광고성, B - 배포
                            pushItem.imgCheck = pushListObjects.optString(PushList.IMGCHECK)            // 이미지 유무 / Y - 이미지 있음, N - 이미지 없음
                            pushItem.imgUrl = pushListObjects.optString(PushList.IMGURL)                // 이미지 url
                            pushItem.labelCode = pushListObjects.optString(PushList.LABELCODE)          // 라벨코드
                            pushItem.link = pushListObjects.optString(PushList.LINK)                    // 링크
                            pushLists.add(pushItem)
                        }

                        // 알림리스트 갯수만큼 json 객체 생성
                        val pushJsonData = JSONObject()
                        // Two items produce {"pushList":[{...},{...}]}, with the same ten keys in
                        // each object, which sendPushInfo passes to the page as one string.
                        val pushJsonDataArray = JSONArray()
                        val pushListLength = pushLists.size
                        if (pushListLength > 0) {
                            for (i in 0 until pushListLength) {
                                val item = pushLists[i]
                                val jsonObject = JSONObject()
                                jsonObject.put("msgTag", item.msgTag)
                                jsonObject.put("date", item.date)
                                jsonObject.put("title", item.title)
                                jsonObject.put("content", item.content)
                                jsonObject.put("opend", item.opend)
                                jsonObject.put("mode", item.mode)
                                jsonObject.put("imgCheck", item.imgCheck)
                                jsonObject.put("imgUrl", item.imgUrl)
                                jsonObject.put("labelCode", item.labelCode)
                                jsonObject.put("link", item.link)
                                pushJsonDataArray.put(jsonObject)
                            }
                            pushJsonData.put("pushList", pushJsonDataArray)

                            // 웹으로 전송
                            webView.sendPushInfo(pushJsonData.toString())
                        }
                    }
                } catch (e: JSONException) {
                    LogUtil.instance.error(e.toString())
                }
            }

            override fun onError(code: String, message: String) {
                // Errors are only logged; the page receives no callback.
                PushUtil.instance.logOnError("getPushList", code, message)
            }

        }
    }

    companion object {
        /**
         * 로딩 뷰 노출 해제
         */
        private fun hideView(loadingView: View) {
            // The visibility is written only when it changes.
            if (loadingView.visibility != GONE) {
                loadingView.visibility = GONE
            }
        }

        private fun showView(loadingView: View) {
            if (loadingView.visibility != VISIBLE) {
                loadingView.visibility = VISIBLE
            }
        }

        private fun applyProgress(baseWebView: BaseWebView, progress: Int) {
            val progressBar = baseWebView.progressBar
            if (progressBar != null) {
                progressBar.progress = progress
            }
        }

        fun contextOf(baseWebView: BaseWebView): Context? {
            // Returns the field set in init, not the WebView's own context.
            return baseWebView.context
        }

        fun hideLoading(baseWebView: BaseWebView) {
            baseWebView.hideLoadingView()
        }

        fun showLoading(pointer: BaseWebView) {
            pointer.showLoadingView()
        }

        fun updateProgress(pointer: BaseWebView, progress: Int) {
            pointer.setProgress(progress)
        }

        fun shouldOverrideUrl(
            baseWebView: BaseWebView,
            webView: WebView,
            url: String
        ): Boolean {
            // The webView argument is passed on, but the result depends only on handleUrl's rules
            // for the URL.
            return baseWebView.handleUrl(webView, url)
        }

        fun getConfirmDialog(baseWebView: BaseWebView): CustomDialog? {
            return baseWebView.confirmDialog
        }

        fun setConfirmDialog(baseWebView: BaseWebView, confirmDialog: CustomDialog?) {
            baseWebView.confirmDialog = confirmDialog
        }
    }

    /**
     * Kotlin runs the property initializers above first, so the clients exist when
     * configureSettings attaches them. The context must be stored before that call because
     * configureSettings uses context!!.
     */
    init {
        this.context = context
        // WebView 초기 설정
        configureSettings()
    }
}
