/*
 * Runs the app's main WebView screen and sequences startup: an intro dialog, an optional launch ad
 * from splash data loaded in the background, and then one notification-permission request. Three
 * LiveData flags (intro done, ad done, push agreed) feed a MediatorLiveData, and the first time it
 * emits true an AtomicBoolean lets the permission request go ahead once per activity instance.
 * Push-service calls go through a singleton manager whose listeners log each outcome and, for
 * advertising consent, report the state back to the web page. Intents carrying push extras or
 * links are sent to the WebView, and they wait while the intro is visible. Results from the file
 * chooser, the camera and the contact picker come back through onActivityResult and are passed to
 * the page's callbacks or the WebView.
 */
package com.milanor.commerce

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.MediaStore
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.belnovex.android.BelnoVexManager
import com.belnovex.android.NetworkUtility.ObjectListener
import com.belnovex.android.dataset.DeviceInfo
import com.milanor.commerce.common.BaseWebView
import com.milanor.commerce.intro.SplashResult
import app.ui.CustomDialog
import app.ui.PrefsHelper.instance as PrefsHelper
import app.util.LogUtil.instance as LogUtil
import app.util.PushUtil.instance as PushUtil
import intro.SplashDialogFragment
import intro.SplashLoader
import launchad.LaunchAdDialogFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in setupWebView during onCreate, so any method that touches it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: BaseWebView
    /**
     * Single-Uri upload callback, answered on fileChooserRequestCode results and then cleared so
     * it is never answered twice.
     */
    private var filePathCallback: ValueCallback<Uri?>? = null
    /**
     * Set by openFileChooser; it must get exactly one answer (URIs or null) and then be cleared,
     * either in onFileChooserResult or on camera-permission denial.
     */
    private var filePathCallbackLollipop: ValueCallback<Array<Uri>?>? = null
    /**
     * Content URI that launchCameraChooser hands the camera as its output target; used as the
     * result when the returned intent carries no data URI.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Holds the latest intent that arrived while the intro dialog was visible; a second such
     * intent replaces the first, and only the last one is handled when the intro ends.
     */
    private var pendingIntent: Intent? = null

    /**
     * Kept so loadSplash can cancel an earlier load and only one coroutine ever writes
     * splashResult.
     */
    private var splashJob: Job? = null
    /**
     * Stays null if the loader times out or hasn't finished; it is read once when the intro ends,
     * so data that arrives later shows no ad.
     */
    private var splashResult: SplashResult? = null

    /**
     * elapsedRealtime stamps, used only to log how long the intro and the ad stayed on screen.
     */
    private var introStartMillis = 0L
    private var adStartMillis = 0L
    /**
     * The exit-confirmation dialog from the back handler; a new instance replaces it on each back
     * press at the root page.
     */
    private var dialog: CustomDialog? = null

    /**
     * These three request codes route onActivityResult: the two chooser codes go to
     * onFileChooserResult and the contact code goes to the contact query.
     */
    private val fileChooserRequestCode = 1001
    private val fileChooserLollipopRequestCode = 1002
    private val contactPickRequestCode = 1003

    // ---- ready-state & 중복 방지 ----
    private val introDone = MutableLiveData(false)
    /**
     * Set false by onIntroDialogResult only when an ad is about to open, and set true again by
     * onAdDialogResult.
     */
    private val adDone = MutableLiveData(true)      // 광고가 없을 때도 준비 상태가 되도록 true로 시작
    /**
     * Written with setValue in onCreate and with postValue from setPushAgreed, so a caller on a
     * background thread sees the change land later on the main thread.
     */
    private val pushAgreed = MutableLiveData(false)
    /**
     * Holds true only while all three flags are true; each source change recomputes it from the
     * current values.
     */
    private val readyState = MediatorLiveData<Boolean>()
    /**
     * Flipped by compareAndSet in onPushPermissionState so that later true emissions of readyState
     * never start a second request.
     */
    private val permissionRequested = AtomicBoolean(false)

    companion object {
        // Static handle set to the activity in onCreate; the getter returns the most recently
        // created MainActivity and throws if it is read before the first onCreate.
        private lateinit var mContext: Context

        val context: Context
            get() = mContext

        // A null flag counts as false. For example, introDone true, adDone false while the ad
        // shows, and pushAgreed true give false; once the ad result sets adDone true, the same
        // call gives true.
        private fun updateReadyState(activity: MainActivity) {
            val ready = (activity.introDone.value == true)
                    && (activity.adDone.value == true)
                    && (activity.pushAgreed.value == true)
            activity.readyState.value = ready
        }

        // Each source callback ignores the value it receives and recomputes from all three flags,
        // so the order in which the sources emit can't produce a stale result.
        private fun runIntroCallback(updateReadyState: () -> Unit, value: Boolean?) =
            updateReadyState()

        private fun runAdCallback(updateReadyState: () -> Unit, value: Boolean?) = updateReadyState()

        private fun runPushCallback(updateReadyState: () -> Unit, value: Boolean?) =
            updateReadyState()

        // Only a true emission can start a request, and only the first one wins the compareAndSet;
        // tryRequestPushPermission then checks the three flags again before asking.
        private fun onPushPermissionState(activity: MainActivity, value: Boolean?) {
            if (value == true && activity.permissionRequested.compareAndSet(false, true)) {
                activity.tryRequestPushPermission()
            }
        }

        // Called by the fragment-result listener under "intro_dialog_result_key" once
        // SplashDialogFragment reports that it has finished.
        private fun onIntroDialogResult(
            activity: MainActivity,
            requestKey: String,
            bundle: Bundle
        ) {
            val elapsed = SystemClock.elapsedRealtime() - activity.introStartMillis
            LogUtil.info("[Flow] Intro 종료. 소요 시간 : $elapsed")

            val r = activity.splashResult
            // The ad opens only when splash loading finished inside its timeout and produced an
            // image file; in every other case the ad step counts as done at once.
            if (r?.imageFile != null) {
                // Lowered before showLaunchAd so readiness can't become true while the ad dialog
                // is opening.
                activity.adDone.value = false
                activity.showLaunchAd(r)
            } else {
                activity.adDone.value = true
            }
            // Set after adDone, so readiness never sees the intro done while an ad is about to open.
            activity.introDone.value = true

            // An intent that arrived while the intro showed is handled now.
            activity.pendingIntent?.let { activity.handleIntent(it) }
            // Cleared after handling so the same intent can't be replayed by a later intro result.
            activity.pendingIntent = null
        }

        // Marks the ad done first, which can make readyState true and trigger the permission
        // request. It then loads the link from "result_link_url" if one was returned; a missing
        // key becomes an empty string and is skipped.
        private fun onAdDialogResult(
            activity: MainActivity,
            requestKey: String,
            bundle: Bundle
        ) {
            activity.adDone.value = true

            val elapsed = SystemClock.elapsedRealtime() - activity.adStartMillis
            LogUtil.info("[Flow] ad 종료. 소요 시간 : $elapsed")

            val linkUrl = bundle.getString("result_link_url").orEmpty()
            if (linkUrl.isNotBlank()) {
                try {
                    // Failures are logged and not rethrown, so the result listener always returns
                    // normally.
                    activity.webView.loadUrl(linkUrl)
                } catch (e: Exception) {
                    LogUtil.error("Failed to load link url in WebView: $linkUrl, error: $e")
                }
            }
        }

        // Cancel button of the exit-confirmation dialog: closes it and leaves the app running.
        private fun dismissDialog(activity: MainActivity, view: View?) {
            activity.dialog?.dismiss()
        }

        // Confirm button of the exit dialog: the dialog is dismissed before finish so it doesn't
        // outlive the activity window.
        private fun exitAppOnConfirm(activity: MainActivity, view: View?) {
            activity.dialog?.dismiss()
            activity.finish()
        }

        // Sends consent to the push service (setAdvertisePush reports the outcome to the page
        // asynchronously) and stores "Y" straight away whatever the service answers. When system
        // notifications are off, it then offers the settings dialog.
        private fun onMarketingAgree(activity: MainActivity, dialog: DialogInterface?, which: Int) {
            activity.setAdvertisePush(true)
            PrefsHelper.putString(
                context,
                "style24_preference",
                "KEY_NOTI_MARKETING",
                "Y"
            )

            LogUtil.warn("마케팅 PUSH알림 수신동의 팝업 - [예] 클릭함.")

            // 시스템 알림이 꺼져 있으면 설정 안내 팝업 노출
            if (!PushUtil.isNotificationEnabled(activity)) {
                activity.showNotificationSettingsDialog()
            }
        }

        // Same as the agree path with false and "N", but it never offers notification settings.
        private fun onMarketingDecline(activity: MainActivity, dialog: DialogInterface?, which: Int) {
            activity.setAdvertisePush(false)
            PrefsHelper.putString(
                context,
                "style24_preference",
                "KEY_NOTI_MARKETING",
                "N"
            )

            LogUtil.warn("마케팅 PUSH알림 수신동의 팝업- [아니오] 클릭함.")
        }

        // Positive button of showNotificationSettingsDialog; the choice itself is left to the
        // system settings screen.
        private fun openNotificationSettings(activity: MainActivity, dialog: DialogInterface?, which: Int) {
            PushUtil.openNotificationSettings(activity)
        }
    }

    fun setPushAgreed(agreed: Boolean) {
        // postValue lets callers on any thread set the flag; readiness is recomputed when the
        // value reaches the main thread.
        pushAgreed.postValue(agreed)
    }

    fun syncMarketingState() {
        // Reads the server's advertising flag: "A" sends ON to the page, "D" sends OFF, and any
        // other value, including an absent field, sends nothing.
        BelnoVexManager.getInstance(this).getDeviceInfo(object : ObjectListener {
            override fun onComplete(code: String, message: String, responseBody: JSONObject) {
                val adActivityValue = responseBody.optString(DeviceInfo.AD_ACTIVITY)

                // 서버의 광고성 PUSH 수신 상태(A/D)를 웹에 전달
                val isAdvertiseEnabledOnServer = (adActivityValue == "A")

                if (isAdvertiseEnabledOnServer) {
                    PushUtil.sendAdvertiseSetting(webView, "ON")
                } else if (adActivityValue == "D") {
                    PushUtil.sendAdvertiseSetting(webView, "OFF")
                }
            }

            override fun onError(code: String, message: String) {
                PushUtil.logOnError("getDeviceInfo", code, message)
            }
        })
    }

    // 마케팅 수신 동의가 비활성화(D)인 경우 동의 팝업 노출
    fun checkMarketingConsent() {
        LogUtil.debug("getDeviceInfo 이후 마케팅 수신 동의 [비 활성화] 사용자 인 경우 팝업 나타남.")
        // Only "D" opens the consent dialog. Any other value, including an absent field, is stored
        // as consent "Y" without asking the user. Errors are only logged.
        BelnoVexManager.getInstance(this).getDeviceInfo(object : ObjectListener {
            override fun onComplete(code: String, message: String, responseBody: JSONObject) {
                PushUtil.logOnComplete("getDeviceInfo", code, message, responseBody)
                val adActivityValue = responseBody.optString(DeviceInfo.AD_ACTIVITY)
                if (adActivityValue == "D") {
                    (Companion.context as MainActivity).showMarketingConsentDialog()
                } else {
                    PrefsHelper.putString(
                        Companion.context,
                        "style24_preference",
                        "KEY_NOTI_MARKETING",
                        "Y"
                    )
                    LogUtil.debug("ad_activity = $adActivityValue -> 마케팅 PUSH알림 수신동의 [팝업] 나타나지 않음.")
                }
            }

            override fun onError(code: String, message: String) {
                PushUtil.logOnError("getDeviceInfo", code, message)
            }
        })
    }

    /**
     * Limits the picker to phone entries so that the returned URI can be queried for DISPLAY_NAME
     * and NUMBER in onActivityResult.
     */
    fun getContact(){
        val pickContact = Intent(Intent.ACTION_PICK).apply {
            data = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        }
        startActivityForResult(pickContact, contactPickRequestCode)
    }

    /**
     * Binds the given customer id to this device in the push service; both outcomes are only
     * logged, with the id included.
     */
    fun registerCustomerId(custId: String) {
        BelnoVexManager.getInstance(Companion.context).setIdentity(
            custId,
            object : ObjectListener {
                override fun onComplete(code: String, message: String, json: JSONObject?) {
                    LogUtil.debug("custId : $custId")
                    PushUtil.logOnComplete("setIdentity", code, message, json)
                }

                override fun onError(code: String, message: String) {
                    LogUtil.error("custId : $custId")
                    PushUtil.logOnError("setIdentity", code, message)
                }
            })
    }

    /**
     * Turns push delivery on or off in the service; the outcome is only logged.
     */
    fun enablePushService(enable: Boolean) {
        BelnoVexManager.getInstance(Companion.context)
            .setPushEnable(enable, object : ObjectListener {
                override fun onComplete(code: String, message: String, json: JSONObject?) {
                    PushUtil.logOnComplete("setPushEnable", code, message, json)
                }

                override fun onError(code: String, message: String) {
                    PushUtil.logOnError("setPushEnable", code, message)
                }
            })
    }

    /**
     * Whatever the service answers, the page receives a result string together with the push token
     * and uuid. Success sends ON or OFF, error code "201" is handled exactly like success, and any
     * other code sends "ERROR_" followed by the code, so code "500" gives "ERROR_500".
     */
    fun setAdvertisePush(enable: Boolean) {
        BelnoVexManager.getInstance(Companion.context)
            .setAdvertisePushEnable(enable, object : ObjectListener {
                override fun onComplete(code: String, message: String, responseBody: JSONObject?) {
                    PushUtil.logOnComplete("setAdvertisePushEnable", code, message, responseBody)

                    // 광고성 PUSH 수신동의 설정
                    val result = if (enable) "ON" else "OFF"
                    val context = Companion.context
                    val token = PushUtil.getPushToken(context)
                    val uuid = PushUtil.getOrCreateUuid(context)

                    // this@MainActivity is needed because inside the anonymous listener a bare
                    // this refers to the listener.
                    PushUtil.sendAdPushSetting(this@MainActivity.webView, result, token, uuid)
                }

                override fun onError(code: String, message: String) {
                    if (code == "201") {
                        PushUtil.logOnComplete("setAdvertisePushEnable", code, message, null)
                        val result = if (enable) "ON" else "OFF"
                        val context = Companion.context
                        val token = PushUtil.getPushToken(context)
                        val uuid = PushUtil.getOrCreateUuid(context)

                        PushUtil.sendAdPushSetting(this@MainActivity.webView, result, token, uuid)
                    } else {
                        PushUtil.logOnError("setAdvertisePushEnable", code, message)
                        val result = "ERROR_$code"
                        val context = Companion.context
                        val token = PushUtil.getPushToken(context)
                        val uuid = PushUtil.getOrCreateUuid(context)

                        PushUtil.sendAdPushSetting(this@MainActivity.webView, result, token, uuid)
                    }
                }
            })
    }


    /**
     * Push delivery is enabled only from the success callback, so enabling never happens before
     * device registration; on error enablePushService is not called.
     */
    private fun registerDevice() {
        BelnoVexManager.getInstance(this).setDevice(object : ObjectListener {
            override fun onComplete(code: String, message: String, responseBody: JSONObject?) {
                enablePushService(true) // BelnoVex 수신 활성화
                PushUtil.logOnComplete("setDevice", code, message, responseBody)
            }

            override fun onError(code: String, message: String) {
                PushUtil.logOnError("setDevice", code, message)
            }
        })
    }

    // ---------------------------
    // 앱 시작 시 스플래시 로드

    private fun loadSplash() {
        // Cancelling first means a repeated call can't leave two loads racing to set splashResult.
        splashJob?.cancel()
        splashJob = lifecycleScope.launch {
            // The loader gets 1200 ms; if it hasn't returned by then, withTimeoutOrNull yields
            // null and no launch ad is shown.
            val result = withTimeoutOrNull(1_200L) {
                SplashLoader.loadSplash(
                    this@MainActivity,
                    "https://www.shopmall.example/appapi/splash/image/list",
                    getSharedPreferences("splash_prefs", MODE_PRIVATE)
                )
            }
            // lifecycleScope runs on the main thread, so this write and the read in
            // onIntroDialogResult never run at the same time.
            splashResult = result
        }
    }

    /**
     * The listener is registered before the dialog is shown so the result can't be missed, and it
     * is tied to this activity's lifecycle.
     */
    private fun showIntroDialog() {
        LogUtil.info("[Flow] Intro 시작.")
        introStartMillis = SystemClock.elapsedRealtime()

        // 결과 수신
        supportFragmentManager.setFragmentResultListener(
            "intro_dialog_result_key",
            this
        ) { k, b -> onIntroDialogResult(this, k, b) }

        // The tag check keeps a second intro from opening when the FragmentManager has already
        // restored one, for example after recreation.
        if (supportFragmentManager.findFragmentByTag("IntroDialog") == null) {
            val frag = SplashDialogFragment()
            // showNow commits synchronously, so the "IntroDialog" lookup in onNewIntent sees the
            // fragment immediately.
            frag.showNow(supportFragmentManager, "IntroDialog")
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private fun handleIntent(intent: Intent) {
        val extras = intent.extras
        if (extras != null) {
            val msgTag = extras.getString("msgTag")
            val mode = extras.getString("mode")
            val lCode = extras.getString("lCode")
            // If any one of the three extras is missing, push tracking is skipped, but navigation
            // below still runs.
            if (msgTag != null && mode != null && lCode != null) {
                BelnoVexManager.getInstance(this).checkPush(
                    msgTag,
                    mode,
                    lCode,
                    object : ObjectListener {
                        override fun onComplete(
                            code: String,
                            message: String,
                            json: JSONObject?
                        ) {
                            PushUtil.logOnComplete("checkPush", code, message, json)
                        }

                        override fun onError(code: String, message: String) {
                            PushUtil.logOnError("checkPush", code, message)
                        }
                    })
            }
            val webLinkUrl = extras.getString("webLink")
            if (!TextUtils.isEmpty(webLinkUrl)) {
                if (isWebUrl(webLinkUrl)) {
                    webView.loadUrl(webLinkUrl!!)
                }
            } else {
                val shareUrl = extras.getString("share")
                if (!TextUtils.isEmpty(shareUrl) && isWebUrl(shareUrl)) {
                    webView.loadUrl(shareUrl!!)
                }
            }
        }
    }

    private fun isWebUrl(url: String?): Boolean {
        val scheme = Uri.parse(url ?: return false).scheme ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    // 메인 UI 초기화
    private fun initViews() {
        // setupWebView must run first because setupLoadingBar attaches the bar to webView;
        // loadSplash only starts an asynchronous load.
        setupWebView()
        setupLoadingBar()
        loadSplash()
        // ⚠️ 광고 오버레이는 비동기 결과를 받아 별도 호출합니다.
    }

    // 준비 상태 감시 + 권한 요청 1회 시도
    @SuppressLint("MissingPermission")
    private fun observeReadiness() {
        // One shared recompute lambda, so every source computes readiness the same way.
        val recompute: () -> Unit = { updateReadyState(this) }

        readyState.addSource(introDone) { v -> runIntroCallback(recompute, v) }
        readyState.addSource(adDone) { v -> runAdCallback(recompute, v) }
        readyState.addSource(pushAgreed) { v -> runPushCallback(recompute, v) }

        // Observed with this activity as owner, so emissions are delivered only while it is at
        // least started.
        readyState.observe(this) { ready -> onPushPermissionState(this, ready) }
    }

    // Web view 내 로딩바
    private fun setupLoadingBar() {
        val progressBar = findViewById<ProgressBar>(R.id.loadingBar)
        // Determinate range of 0 to 100, so the WebView can drive it as a percentage.
        progressBar.max = 100

        progressBar.isIndeterminate = false
        webView.setLoadingView(progressBar)
    }

    // Web View 소스 선언 및 초기 설정
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val cookieManager = CookieManager.getInstance()
        // Session cookies from an earlier run are dropped before the first page load; the null
        // callback means completion is not awaited.
        cookieManager.removeSessionCookies(null)
        webView = findViewById(R.id.baseWebView)
        webView.loadUrl("https://www.shopmall.example/")
    }

    private fun setupBackPress() {
        // Goes back in WebView history first; only at the first page does back ask whether to
        // leave the app.
        onBackPressedDispatcher.addCallback {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                val message = getString(R.string.close_browser)
                dialog = CustomDialog(
                    this@MainActivity,
                    "알림!",
                    message,
                    { view -> dismissDialog(this@MainActivity, view) },
                    { view -> exitAppOnConfirm(this@MainActivity, view) })
                dialog?.show()
            }
        }
    }


    /**
     * Builds a timestamped target file in a subfolder of the public Pictures directory, exposes it
     * through FileProvider for the camera, and opens a chooser for any content type with the
     * camera as an extra option. The result arrives under fileChooserLollipopRequestCode.
     */
    private fun launchCameraChooser() {
        val storageReference = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        val folder = File(storageReference, "shopmallApp")
        if (!folder.exists())
            folder.mkdirs()
        val timeStamp = System.currentTimeMillis()
        // File name is IMG_ followed by the current milliseconds and .jpg, so captures taken in
        // different milliseconds get distinct files.
        val imageFilePath = folder.toString() + File.separator + "IMG_" + timeStamp + ".jpg"
        val photo = File(imageFilePath)

        // FileProvider requires this authority to match a provider declared for the app, otherwise
        // getUriForFile throws.
        cameraImageUri = FileProvider.getUriForFile(
            Companion.context, "com.milanor.commerce.fileprovider", photo
        )

        // Camera
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // EXTRA_OUTPUT is attached only when some activity can handle the capture intent.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
        }

        //  File Chooser (include camera via EXTRA_INITIAL_INTENTS)
        val fileSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        fileSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        fileSelectionIntent.type = "*/*" // 모든 타입 허용
        val chooser = Intent.createChooser(fileSelectionIntent, "File Chooser")
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePictureIntent))
        startActivityForResult(chooser, fileChooserLollipopRequestCode)
    }

    /**
     * Requires a non-null imageFile, which onIntroDialogResult checks before calling. The ad is
     * shown and its transaction executed before the intro is dismissed, so the ad is already on
     * screen when the intro goes away.
     */
    private fun showLaunchAd(result: SplashResult) {
        LogUtil.info("[Flow] ad 시작.")
        adStartMillis = SystemClock.elapsedRealtime()

        // 결과 수신
        supportFragmentManager.setFragmentResultListener(
            "launch_ad_dialog_result_key",
            this
        ) { k, b -> onAdDialogResult(this, k, b) }

        if (supportFragmentManager.findFragmentByTag("LaunchAdDialog") == null) {
            LaunchAdDialogFragment
                .newInstance(result.imageFile!!.absolutePath, result.linkUrl)
                .showNow(supportFragmentManager, "LaunchAdDialog")

            // 즉시 커밋/레이아웃 보장
            supportFragmentManager.executePendingTransactions()

            // 다이얼로그 정리
            (supportFragmentManager.findFragmentByTag("IntroDialog") as? DialogFragment)
                ?.dismissAllowingStateLoss()
        }
    }

    /**
     * Pauses or resumes the WebView through reflection.
     *
     * @param shouldPause True to call onPause, false to call onResume.
     */
    private fun toggleWebViewTimers(shouldPause: Boolean) {
        // Calls WebView's onPause or onResume by reflection; any failure is logged and not
        // rethrown, so lifecycle callbacks always finish.
        try {
            val webViewClass = Class.forName("android.webkit.WebView")

            webViewClass.getMethod(if (shouldPause) "onPause" else "onResume")
                .invoke(webView)

            // 같은 메서드를 한 번 더 호출
            webViewClass.getMethod(if (shouldPause) "onPause" else "onResume")
                .invoke(webView)
        } catch (e: Exception) {
            LogUtil.error(e.message.toString())
        }
    }

    /**
     * On success it answers whichever callback matches the request code and then clears it; when
     * neither callback is set it returns without doing anything. On cancel or failure, the
     * matching callback gets null so the page can open a chooser again.
     */
    protected fun onFileChooserResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == RESULT_OK) {
            if (filePathCallback == null && filePathCallbackLollipop == null) return

            when (requestCode) {
                fileChooserRequestCode -> {
                    LogUtil.error("requestCode : RESULTCODE_FILECHOOSER || RESULTCODE_CAMERA")
                    val fileUri = intent?.data ?: cameraImageUri
                    filePathCallback?.onReceiveValue(fileUri)
                    filePathCallback = null
                }

                fileChooserLollipopRequestCode -> {
                    LogUtil.error("requestCode : RESULTCODE_FILECHOOSER_LOLLIPOP || RESULTCODE_CAMRERA_LOLLIPOP")
                    // A picked document returns its data URI; when the returned intent carries no
                    // data URI, the camera output URI is reported instead.
                    val results = if (intent?.data != null) arrayOf(
                        Uri.parse(intent.dataString)
                    ) else {
                        arrayOf(
                            Uri.parse(cameraImageUri?.toString())
                        )
                    }
                    filePathCallbackLollipop?.onReceiveValue(results)
                    filePathCallbackLollipop = null
                }
            }
        } else {
            when (requestCode) {
                fileChooserRequestCode -> {
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                }

                fileChooserLollipopRequestCode -> {
                    filePathCallbackLollipop?.onReceiveValue(null)
                    filePathCallbackLollipop = null
                }
            }
        }
    }

    // ---------------------------
    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The order matters: the layout must exist before findViewById, and mContext before
        // anything reads Companion.context. webView must be set up before showIntroDialog and
        // handleIntent. The launch intent is handled right away, not deferred like intents that
        // arrive later.
        super.onCreate(savedInstanceState)

        LogUtil.logCreateBanner()

        setContentView(R.layout.activity_main)
        mContext = this

        observeReadiness()
        // Unless isFirstRun returns "Y", push counts as agreed at once; otherwise the flag stays
        // false until setPushAgreed(true).
        if (PushUtil.isFirstRun(Companion.context) != "Y")
            pushAgreed.value = true

        initViews()
        showIntroDialog()

        val intent = intent
        if (intent != null) handleIntent(intent)
        registerDevice()

        setupBackPress()
    }

    /**
     * Tears the WebView down in steps: detach the loading view, stop and clear it, load a blank
     * page, pause it, remove its children and destroy it.
     */
    override fun onDestroy() {
        super.onDestroy()
        webView.setLoadingView(null)
        val anim = findViewById<ImageView>(R.id.intro_anim_image)
        anim.clearAnimation()

        webView.stopLoading()
        webView.clearHistory()
        webView.clearCache(true)
        webView.loadUrl("about:blank")

        webView.onPause()
        webView.removeAllViews()
        webView.destroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // While the intro is visible the intent is kept in pendingIntent and handled when the
        // intro ends.
        val introVisible = supportFragmentManager.findFragmentByTag("IntroDialog")?.isVisible == true
        // Only a visible intro defers the intent, and each deferred intent overwrites
        // pendingIntent.
        if (introVisible) {
            pendingIntent = intent
        } else if (intent != null) {
            handleIntent(intent)
        }
    }

    /**
     * Chooser request codes go to onFileChooserResult and return early; a contact result is
     * handled only on RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == fileChooserRequestCode || requestCode == fileChooserLollipopRequestCode) {
            onFileChooserResult(requestCode, resultCode, data)
            return
        }

        if (requestCode == contactPickRequestCode && resultCode == RESULT_OK) {
            if (requestCode == contactPickRequestCode && data != null) {
                val contactUri = data.data

                if (contactUri != null) {
                    // 전화번호와 이름을 가져오기 위한 커서 쿼리
                    contentResolver.query(
                        contactUri,
                        arrayOf(
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                        ),
                        null,
                        null,
                        null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            // Column indexes follow the projection order: 0 is DISPLAY_NAME and 1
                            // is NUMBER, read from the first row only.
                            val name = cursor.getString(0)
                            val number = cursor.getString(1)

                            // 선택된 연락처 정보 처리 (예: JSON 형태로 전달)
                            try {
                                // Sent to the page as {"contact":{"name":…,"phnno":…}}; if
                                // building the JSON fails, nothing is sent.
                                val json = JSONObject().apply {
                                    put("contact", JSONObject().apply {
                                        put("name", name)
                                        put("phnno", number)
                                    })
                                }
                                webView.sendContactInfo(json.toString())
                            } catch (e: JSONException) {
                                // JSON 생성 실패 시 전달하지 않음
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Code 1004 stores the notification answer as "Y" or "N", which requestNotificationPermission
     * reads so the system dialog is not requested again. Code 1005 checks only the first result,
     * the camera permission.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        val firstPermission = permissions.getOrNull(0)
        val firstGrantResult = grantResults.getOrNull(0)
        LogUtil.verbose("requestCode : $requestCode, permissions : $firstPermission, grantResults : $firstGrantResult")

        when (requestCode) {
            1004 -> {
                // 알림 권한 결과 저장
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    LogUtil.verbose("권한이 [허용] 되었을 때의 처리")
                    PrefsHelper.putString(
                        Companion.context,
                        "style24_preference",
                        "KEY_PREF_NOTIFICATIONS",
                        "Y"
                    )
                } else {
                    LogUtil.verbose("권한이 [거부] 되었을 때의 처리 - KEY_POST_NOTIFICATIONS")
                    PrefsHelper.putString(
                        Companion.context,
                        "style24_preference",
                        "KEY_PREF_NOTIFICATIONS",
                        "N"
                    )
                }
            }

            1005 -> {
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // CAMERA, WRITE_EXTERNAL_STORAGE granted
                    launchCameraChooser()
                } else {
                    // 권한 거부
                    LogUtil.verbose("권한이 [거부] 되었을 때의 처리 - KEY_POST_CAMERA_WRITE")
                    // The page's callback still gets an answer, or it cannot open another chooser.
                    filePathCallbackLollipop?.onReceiveValue(null)
                    // Clearing after answering null keeps the callback from being answered twice.
                    filePathCallbackLollipop = null
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // WebView 일시 정지
        toggleWebViewTimers(shouldPause = true)
    }

    override fun onResume() {
        super.onResume()
        // WebView 재개
        toggleWebViewTimers(shouldPause = false)
    }

    // 인트로, 광고, 푸시 동의가 모두 준비되었을 때 알림 권한 요청
    fun tryRequestPushPermission() {
        // Checks all three flags again because this public method can be called directly, not just
        // from readiness.
        if (introDone.value == true && adDone.value == true && pushAgreed.value == true) {
            requestNotificationPermission()
        }
    }

    /**
     * Asks only on API 33 and above, where POST_NOTIFICATIONS is a runtime permission, and only
     * while the stored answer is still empty. Once 1004 stores "Y" or "N", this method never shows
     * the system dialog again.
     */
    fun requestNotificationPermission() {
        LogUtil.info("[Flow] 권한 팝업 함수 수행.")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 한 번도 선택하지 않은 경우에만 시스템 팝업 노출
                if (PrefsHelper.getString(
                        Companion.context,
                        "style24_preference",
                        "KEY_PREF_NOTIFICATIONS",
                        ""
                    ) == ""
                ) {
                    LogUtil.info("시스템 팝업 나타남.")
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        1004
                    )
                } else {
                    LogUtil.verbose("권한 선택 했기 때문에 시스템 팝업 다시 나타 나지 않음.")
                }
            } else {
                LogUtil.verbose("권한 허용 완료.")
            }
        } else {
            LogUtil.verbose("버전 체크 필요 없음.")
        }
    }

    // -----------------------------
    fun showMarketingConsentDialog() {
        LogUtil.info("마케팅 PUSH알림 수신동의 팝업")
        // The message resource is formatted with the app name as its argument.
        val infoMessage = getString(
            R.string.info_message_text,
            getString(R.string.app_name_text)
        )

        val builder = AlertDialog.Builder(this)
        builder.setMessage(infoMessage)
            .setPositiveButton(
                getString(R.string.positive_button_text)
            ) { dialog, which ->
                onMarketingAgree(this, dialog, which)
            }
            .setNegativeButton(
                getString(R.string.negative_button_text)
            ) { dialog, which -> onMarketingDecline(this, dialog, which) }

        // Without cancel, back or an outside tap can't close it, so every display ends in agree or
        // decline.
        builder.setCancelable(false)  // No dismiss without clicking an option

        val dialog = builder.create()
        dialog.show()

    }

    fun showNotificationSettingsDialog() {
        val builder = AlertDialog.Builder(this)

        val infoMessage = SpannableStringBuilder()
        infoMessage.append("PUSH 알림 수신 설정 변경은 '설정>알림>Shopmall>알림허용'에서 가능합니다.")

        // 빨간색 안내 문구 추가
        val redMessage = SpannableString("\n\n* PUSH 알림이 ON 상태일 때만 마케팅 알림을 받으실 수 있습니다.")
        // The span covers the whole red string, starting at index 0, before it is appended.
        redMessage.setSpan(
            ForegroundColorSpan(Color.RED),
            0,
            redMessage.length,
            0
        )
        infoMessage.append(redMessage)

        // Only the positive button acts; "닫기" passes a null listener and just closes.
        builder.setMessage(infoMessage)
            .setPositiveButton(
                "설정", { dialog, which ->
                    openNotificationSettings(this, dialog, which)
                })
            .setNegativeButton("닫기", null)
            .setCancelable(false)  // No dismiss without clicking an option
            .show()
    }

    /**
     * Only CAMERA decides the branch. When it is missing, CAMERA and WRITE_EXTERNAL_STORAGE are
     * requested together under 1005, and the chooser opens from onRequestPermissionsResult;
     * otherwise it opens immediately.
     */
    fun requestPermissions() {
        val cameraPermission = Manifest.permission.CAMERA
        val writeExternalStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE

        val cameraGranted =
            ContextCompat.checkSelfPermission(this, cameraPermission) == PackageManager.PERMISSION_GRANTED

        if (!cameraGranted) {
            LogUtil.info("권한이 없을 경우 권한 요청 - 시스템 팝업 나타남.")
            // Request permissions
            ActivityCompat.requestPermissions(
                this,
                arrayOf(cameraPermission, writeExternalStoragePermission),
                1005
            )
        } else {
            LogUtil.verbose("권한이 이미 허용된 경우, 카메라 기능 수행")
            launchCameraChooser()
        }
    }

    fun openFileChooser(uploadMsg: ValueCallback<Array<Uri>?>) {
        // The callback is stored before the permission check, so both the chooser result and a
        // denial have something to answer.
        filePathCallbackLollipop = uploadMsg
        requestPermissions()
    }
}
