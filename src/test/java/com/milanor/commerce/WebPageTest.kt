/*
 * Exercises the page-facing side of MainActivity's WebView. It covers the marketing-push consent
 * shown when a logged-in page finishes, the style24 bridge calls, the routing of non-web and
 * outside URLs, the error page, page alert and confirm dialogs, the progress bar, the file chooser
 * with its camera permission, and the push service's web interface. Each test first calls start(),
 * so the intro is over and neither the first-run guide nor the notification question gets in the
 * way. Results are read back from the shadow WebView's last evaluated script or loaded URL, from
 * started activities, and from the two preference stores. ContactsProvider answers the contact
 * lookup.
 */
package com.milanor.commerce

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.ContactsContract
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.ProgressBar
import app.ui.CustomDialog
import app.util.PushUtil
import com.belnovex.android.BelnoVexManager
import com.belnovex.android.web.BelnoVexWebInterface
import com.milanor.commerce.common.BaseWebView
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/** Answers a contact pick with one phone row, as the contacts app would. */
class ContactsProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Any query gets one row whatever its uri or selection. The values fill the projection's
     * columns in order, so the caller's projection must list the name column before the number.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply { addRow(arrayOf("Kim", "010-1234-5678")) }
    /**
     * Unused by the tests; type lookup and every change do nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    private val home = "https://www.shopmall.example/"
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("style24_preference", Context.MODE_PRIVATE)
    /**
     * The push service's store, where ad_push, identity and push_list are read and written.
     */
    private val push = app.getSharedPreferences(BelnoVexManager.PREFS, Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity

    /** The app after its intro, on a start after the first run and the notification question. */
    private fun start(): MainActivity {
        // Presets both flags, so the first-run guide and the notification request stay away.
        // idle() then ends the intro.
        prefs.edit().putString("isFirstRun", "N").putString("KEY_PREF_NOTIFICATIONS", "Y").commit()
        activity = launch().get()
        idle()
        return activity
    }

    /**
     * These getters read activity on every use, so they work only after start() has set it.
     */
    private val web get() = shadowOf(activity.web)
    private val bridge get() = web.getJavascriptInterface("style24") as BaseWebView.JsBridge
    private val lastJs get() = web.lastEvaluatedJavascript

    /** The one string argument of a page function call such as javascript:f("..."); */
    private fun argOf(js: String) = JSONTokener(js.substringAfter('(').substringBeforeLast(')')).nextValue() as String

    /**
     * The exact script expected after any ad-push change, carrying the current token and the
     * stored UUID.
     */
    private fun adPushScript(onOff: String) =
        "javascript:settingSwitchAdPush('$onOff', '${BelnoVexManager.getToken(app)}', '${PushUtil.instance.getOrCreateUuid(app)}');"

    private fun notificationsEnabled(enabled: Boolean) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(enabled)

    private fun pageFinished() = web.webViewClient.onPageFinished(activity.web, home)

    /**
     * An FSESSION cookie with a value on the home URL stands for a logged-in session, which the
     * consent path needs.
     */
    private fun loggedInPageFinished() {
        CookieManager.getInstance().setCookie(home, "FSESSION=abc")
        pageFinished()
    }

    private fun clickAlertButton(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        // 10 ms lets the work posted by the button run before the assertions.
        idle(10)
    }

    @Test
    fun adPushOffAsksConsentAndAgreeTurnsItOn() {
        start()
        // Device notifications are off and ad_push is unset, so a logged-in finish brings the
        // consent question, formatted with the app name.
        notificationsEnabled(false)
        loggedInPageFinished()
        val consent = ShadowAlertDialog.getLatestAlertDialog()
        val question = activity.getString(R.string.info_message_text, activity.getString(R.string.app_name_text))
        assertEquals(question, shadowOf(consent).message)

        clickAlertButton(DialogInterface.BUTTON_POSITIVE)
        // Agreeing stores "A" and "Y", then sends the page settingSwitchAdPush with ON.
        assertEquals("A", push.getString("ad_push", null))
        assertEquals("Y", prefs.getString("KEY_NOTI_MARKETING", null))
        assertEquals(adPushScript("ON"), lastJs)
        // Notifications are off on the device, so the settings guide follows.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("PUSH 알림 수신 설정"))
    }

    @Test
    fun declineTurnsAdPushOff() {
        start()
        loggedInPageFinished()
        // Declining stores "D" and "N", and the page gets OFF.
        clickAlertButton(DialogInterface.BUTTON_NEGATIVE)

        assertEquals("D", push.getString("ad_push", null))
        assertEquals("N", prefs.getString("KEY_NOTI_MARKETING", null))
        assertEquals(adPushScript("OFF"), lastJs)
    }

    @Test
    fun consentIsAskedOnlyWhenLoggedInWithoutChoiceAndAdPushOff() {
        start()
        // Without a login cookie nothing is stored, and getMarketingNotiFlag gives an empty
        // string.
        pageFinished()
        assertEquals("", PushUtil.instance.getMarketingNotiFlag(app))

        // With ad_push already "A", a logged-in finish records the choice as "Y".
        push.edit().putString("ad_push", "A").commit()
        loggedInPageFinished()
        assertEquals("Y", prefs.getString("KEY_NOTI_MARKETING", null))

        // With a choice now stored, turning ad push off no longer brings the question; no alert is
        // shown during the whole test.
        push.edit().putString("ad_push", "D").commit()
        loggedInPageFinished()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun pickedContactReachesThePage() {
        start()
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        // getContact starts a pick on the phone-number list. The returned row is then read through
        // the provider registered above. Its name and number reach the page as
        // contactInfo({"contact":{"name":..,"phnno":..}}).
        bridge.getContact()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.data)

        val row = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(row))
        assertTrue(lastJs.startsWith("javascript:contactInfo("))
        assertEquals("""{"contact":{"name":"Kim","phnno":"010-1234-5678"}}""", argOf(lastJs))
    }

    @Test
    fun pushListReachesThePageWithItsFields() {
        start()
        // Two entries: a full one, and m2 with only four fields.
        push.edit().putString(
            "push_list",
            """[{"msgTag":"m1","date":"2026-12-01 10:00","title":"Sale","content":"Half price","opened":"N","mode":"Y",
               "imgCheck":"Y","imgUrl":"https://img.shopmall.example/1.jpg","labelCode":"L1","link":"https://www.shopmall.example/sale"},
               {"msgTag":"m2","title":"Notice","opened":"Y","mode":"N"}]"""
        ).commit()
        bridge.getPushList()

        assertTrue(lastJs.startsWith("javascript:pushListInfo("))
        val list = JSONObject(argOf(lastJs)).getJSONArray("pushList")
        assertEquals(2, list.length())
        // The whole string is compared, so key order and org.json's \/ escaping must match. The
        // stored key "opened" arrives as "opend", PushItem's field name.
        assertEquals(
            """{"msgTag":"m1","date":"2026-12-01 10:00","title":"Sale","content":"Half price","opend":"N","mode":"Y",""" +
                """"imgCheck":"Y","imgUrl":"https:\/\/img.shopmall.example\/1.jpg","labelCode":"L1","link":"https:\/\/www.shopmall.example\/sale"}""",
            list.getJSONObject(0).toString()
        )
        // Missing fields in m2 do not drop it from the list.
        assertEquals("m2", list.getJSONObject(1).getString("msgTag"))
        assertEquals("Y", list.getJSONObject(1).getString("opend"))
    }

    @Test
    fun bridgeAnswersPushAndAdSettings() {
        start()
        // isPushEnable follows the system notification switch: ON while enabled, OFF after it is
        // disabled.
        bridge.isPushEnable()
        assertEquals("javascript:settingsSwitchPush('ON');", lastJs)
        notificationsEnabled(false)
        bridge.isPushEnable()
        assertEquals("javascript:settingsSwitchPush('OFF');", lastJs)

        // isAdEnable reads ad_push: unset gives OFF. adEnable("ON") stores "A" and sends the
        // ad-push script, after which isAdEnable gives ON.
        bridge.isAdEnable()
        assertEquals("javascript:settingsSwitchAdvertise('OFF');", lastJs)
        bridge.adEnable("ON")
        assertEquals("A", push.getString("ad_push", null))
        assertEquals(adPushScript("ON"), lastJs)
        bridge.isAdEnable()
        assertEquals("javascript:settingsSwitchAdvertise('ON');", lastJs)
    }

    @Test
    fun bridgeReloadsHomeAndOpensAlarmSettings() {
        start()
        activity.web.loadUrl("https://www.shopmall.example/cart")
        // pageReload loads home, not the cart page that was current; the idle lets the posted load
        // run.
        bridge.pageReload()
        idle(10)
        assertEquals(home, web.lastLoadedUrl)

        // moveAlarmSetting asks first. The positive button opens the app's notification settings,
        // with the package name as the extra.
        bridge.moveAlarmSetting()
        clickAlertButton(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals(activity.packageName, settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }

    /**
     * true means the app handled the URL itself; false lets the WebView load it.
     */
    private fun override(url: String) = web.webViewClient.shouldOverrideUrlLoading(activity.web, url)

    private fun latestCustomDialog() = ShadowDialog.getLatestDialog() as CustomDialog

    @Test
    fun telLinkAsksThenDials() {
        start()
        // A tel: link is caught and confirmed in a CustomDialog. 확인 starts ACTION_DIAL with the
        // same number and closes the dialog.
        assertTrue(override("tel:0212345678"))
        val dialog = latestCustomDialog()
        assertEquals(listOf("알림!", activity.getString(R.string.use_tel), "취소", "확인"), dialog.texts())

        dialog.click("확인")
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0212345678", dial.dataString)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun outsideLinksLeaveTheWebViewAndShopLinksStay() {
        start()
        fun opened(url: String): Intent {
            assertTrue(url, override(url))
            return shadowOf(activity).nextStartedActivity
        }
        val mail = opened("mailto:help@shopmall.example")
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("help@shopmall.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("https://partner.example/event", opened("public://?link=https://partner.example/event").dataString)
        assertEquals("market://details?id=com.partner", opened("market://details?id=com.partner").dataString)
        assertEquals("https://www.shopmall.example/app.apk", opened("https://www.shopmall.example/app.apk").dataString)
        assertEquals("market://details?id=", opened("kakaolink://send?appkey=1").dataString)
        // An intent link without data, for an installed app, opens that app.
        val appLink = "intent:#Intent;package=com.partner;end"
        // The partner app is registered as installed, so the intent: link with no data resolves to
        // it and opens that package.
        val partner = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.partner"; name = "Main" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent.parseUri(appLink, Intent.URI_INTENT_SCHEME), partner)
        assertEquals("com.partner", opened(appLink).`package`)

        // A shop page returns false and starts nothing, so the WebView loads it.
        assertFalse(override("https://www.shopmall.example/goods/1"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun updateLinkAsksThenOpensTheStore() {
        start()
        assertTrue(override("update://?link=market://details?id=com.milanor.commerce"))
        val dialog = latestCustomDialog()
        assertEquals(listOf("앱 업데이트 알림", activity.getString(R.string.should_update), "취소", "확인"), dialog.texts())

        dialog.click("확인")
        assertEquals("market://details?id=com.milanor.commerce", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun idsendRegistersTheCustomerAndGoesToItsPage() {
        start()
        assertTrue(override("idsend://?id=C123^link=%2Fmypage%3Ftab%3D1"))

        assertEquals("C123", push.getString("identity", null))
        assertEquals("javascript:cfnGoToPage('\\u002fmypage\\u003ftab\\u003d1');", web.lastLoadedUrl)
    }

    @Test
    fun loadErrorShowsTheErrorPage() {
        start()
        // Any load error swaps in the bundled error page, whose script calls style24.pageReload()
        // to try home again.
        web.webViewClient.onReceivedError(activity.web, -2, "host lookup", home)

        assertEquals("file:///android_asset/pageError/error.html", web.lastLoadedUrl)
        assertTrue(activity.assets.open("pageError/error.html").reader().readText().contains("style24.pageReload()"))
    }

    @Test
    fun pageAlertAndConfirmAnswerThroughAppDialogs() {
        start()
        val chrome = web.webChromeClient
        var confirmed = 0
        // Each JsResult counts its confirm calls, so the count shows which answers reached the
        // page.
        fun result() = JsResult { confirmed++ }

        // A page alert uses an appcompat AlertDialog, and its positive button confirms the result.
        chrome.onJsAlert(activity.web, home, "품절되었습니다.", result())
        val alert = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(10)
        assertEquals(1, confirmed)

        val cancelled = result()
        // A page confirm uses CustomDialog with the page's message. 취소 cancels the result and
        // closes the dialog, while 확인 confirms it, making two confirms in all.
        chrome.onJsConfirm(activity.web, home, "삭제할까요?", cancelled)
        val confirm = latestCustomDialog()
        assertEquals(listOf("알림!", "삭제할까요?", "취소", "확인"), confirm.texts())
        confirm.click("취소")
        assertTrue(shadowOf(cancelled).wasCancelled())
        assertFalse(confirm.isShowing)
        chrome.onJsConfirm(activity.web, home, "삭제할까요?", result())
        latestCustomDialog().click("확인")
        assertEquals(2, confirmed)
    }

    @Test
    fun progressShowsTheLoadingBarUntilThePageFinishes() {
        start()
        val bar = activity.findViewById<ProgressBar>(R.id.loadingBar)
        // A finished page hides the bar. Progress 40 shows it at 40, and the next finish hides it
        // again.
        pageFinished()
        idle(10)
        assertEquals(View.GONE, bar.visibility)

        web.webChromeClient.onProgressChanged(activity.web, 40)
        idle(10)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        pageFinished()
        idle(10)
        assertEquals(View.GONE, bar.visibility)
    }

    /**
     * Image-only open mode without capture; createIntent gives a plain GET_CONTENT.
     */
    private val chooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun fileChooserAsksForTheCameraAndAnswersThePageOnce() {
        // As on a device, Pictures lies in external storage, where the FileProvider's path points.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        start()
        val shadow = shadowOf(activity)
        val answers = mutableListOf<List<Uri>?>()
        fun choose() = web.webChromeClient.onShowFileChooser(activity.web, ValueCallback { answers += it?.toList() }, chooserParams)

        // The first choice asks for CAMERA and WRITE_EXTERNAL_STORAGE. Robolectric records that
        // request as an activity started for result with code 1005, and no chooser is started yet.
        choose()
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertArrayEquals(permissions, shadow.lastRequestedPermission.requestedPermissions)
        // Only the permission prompt is open so far, not the chooser.
        val prompt = shadow.nextStartedActivityForResult
        assertEquals(1005, prompt.requestCode)
        assertNull(shadow.nextStartedActivityForResult)
        // A denied camera still answers the page, which may then choose again.
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        // Delivering denied results through the prompt answers the callback with null, so the page
        // is not left waiting.
        shadow.receiveResult(prompt.intent, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied))
        assertEquals(listOf<List<Uri>?>(null), answers)
        answers.clear()
        choose()
        assertEquals(1005, shadow.nextStartedActivityForResult.requestCode)
        // Once granted, the permission answer opens an ACTION_CHOOSER. The same result delivered
        // twice reaches the page once, because each callback is answered only once.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(1005, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val picker = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)
        val picked = Uri.parse("content://media/external/images/media/1")
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), answers)

        choose()
        // RESULT_OK with no data answers with the camera file's uri, served under the app's
        // FileProvider authority.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals("com.milanor.commerce.fileprovider", answers[1]!!.single().authority)
        choose()
        // A cancelled chooser answers null as the third entry.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(3, answers.size)
        assertNull(answers[2])
    }

    @Test
    fun pushWebInterfaceReachesThePushServiceAndAnswersThePage() {
        start()
        pageFinished()
        // A finished page runs the bundled push-interface script, read here from the assets.
        assertEquals(activity.assets.open("fingeWebInerface.js").reader().readText(), lastJs)
        val finger = web.getJavascriptInterface(BelnoVexWebInterface.NAME) as BelnoVexWebInterface
        fun post(json: String) {
            finger.postMessage(json)
            idle(10)
        }

        // Each post is a JSON message with an event key and a parameter object. setIdentity stores
        // C9, and addTag takes a comma-separated list.
        post("""{"FingerHandlerEventKey":"setIdentity","FingerHandlerParamKey":{"id":"C9"}}""")
        post("""{"FingerHandlerEventKey":"addTag","FingerHandlerParamKey":{"tags":"vip,sale"}}""")
        assertEquals("C9", push.getString("identity", null))
        // getDeviceTag calls the function named in fnc with the tags array as one quoted JSON
        // string.
        post("""{"FingerHandlerEventKey":"getDeviceTag","FingerHandlerParamKey":{"fnc":"onTags"}}""")
        assertEquals("onTags(" + JSONObject.quote("""{"tags":["vip","sale"]}""") + ")", lastJs)

        // An unknown event and a cut-off message change no stored push value and send no script,
        // so the last script is still the onTags call.
        val before = push.all.toString()
        post("""{"FingerHandlerEventKey":"dropAll","FingerHandlerParamKey":{"tags":"vip"}}""")
        post("""{"FingerHandlerEventKey":"removeTag",""")
        assertEquals(before, push.all.toString())
        assertTrue(lastJs.startsWith("onTags("))
    }
}
