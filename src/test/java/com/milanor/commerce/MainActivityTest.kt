/*
 * Drives MainActivity through its user-visible paths under Robolectric: the start-up load and push
 * registration, the full-screen intro and its timer, the launch ad, the notification-permission
 * request, the first-run guide handshake with the page, back handling, push intents and the
 * WebView lifecycle. The clock moves only through idle() on the main looper, so each assertion
 * lands at a chosen moment of the intro's 1.2 s. The "style24_preference" store carries isFirstRun
 * and KEY_PREF_NOTIFICATIONS from launch to launch. Together they decide whether the page's guide,
 * the permission request, or neither appears once the intro and any ad are gone.
 */
package com.milanor.commerce

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import androidx.fragment.app.DialogFragment
import app.ui.CustomDialog
import com.belnovex.android.BelnoVexManager
import com.milanor.commerce.intro.SplashResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = "https://www.shopmall.example/"
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("style24_preference", Context.MODE_PRIVATE)

    /** A start after the first run, when the permission guide was already agreed. */
    private fun notFirstRun() = prefs.edit().putString("isFirstRun", "N").commit()

    /**
     * The intro and the ad are found by fragment tag; null means dismissed or never shown.
     */
    private fun MainActivity.intro() = supportFragmentManager.findFragmentByTag("IntroDialog") as DialogFragment?

    private fun MainActivity.ad() = supportFragmentManager.findFragmentByTag("LaunchAdDialog") as DialogFragment?

    private fun MainActivity.permissionAsked() = shadowOf(this).lastRequestedPermission

    @Test
    fun startLoadsHomePageAndSwitchesPushOn() {
        // A cookie left from an earlier session; the start must clear it, as asserted below.
        CookieManager.getInstance().setCookie(home, "FSESSION=old")
        val activity = launch().get()

        assertEquals(home, shadowOf(activity.web).lastLoadedUrl)
        assertNotNull(activity.findViewById(R.id.loadingBar))
        assertNull(CookieManager.getInstance().getCookie(home))
        // An https page runs no script fetched over plain http.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, activity.web.settings.mixedContentMode)
        // Start-up writes the push token under "device" and switches general push on as "A" in the
        // push service's store.
        val push = activity.getSharedPreferences(BelnoVexManager.PREFS, 0)
        assertEquals(BelnoVexManager.getToken(activity), push.getString("device", null))
        assertEquals("A", push.getString("push", null))
    }

    @Test
    fun introShowsFullScreenUntilItsResultEndsIt() {
        notFirstRun()
        val activity = launch().get()
        // Right after setup the intro is already showing, cannot be cancelled and has
        // FLAG_FULLSCREEN on its window.
        val intro = activity.intro()!!
        val window = intro.dialog!!.window!!

        assertTrue(intro.dialog!!.isShowing)
        assertFalse(intro.isCancelable)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // At 1100 ms the intro is still up and no permission has been asked. 200 ms more makes
        // 1300 ms, past the 1200 ms mark, so the intro ends. With no splash result given, no ad
        // follows.
        idle(1100)
        assertTrue(intro.dialog!!.isShowing)
        assertNull(activity.permissionAsked())
        idle(200)
        assertNull(activity.intro())
        assertNull(activity.ad())
        // The intro's result made the app ready, so the notification permission is asked.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), activity.permissionAsked()!!.requestedPermissions)
    }

    private fun launchWithAd(): MainActivity {
        notFirstRun()
        val activity = launch().get()
        // The splash result is put in place before idle() lets the intro end, so the ad dialog
        // follows the intro.
        val image = File(activity.filesDir, "ad.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        activity.giveSplashResult(SplashResult(image, "https://www.shopmall.example/sale"))
        idle()
        return activity
    }

    @Test
    fun launchAdFollowsIntroAndTapLoadsItsLink() {
        val activity = launchWithAd()
        val ad = activity.ad()!!

        assertTrue(ad.dialog!!.isShowing)
        assertFalse(ad.isCancelable)
        // While the ad is up, the permission request waits. It is made only after the ad sends its
        // result.
        assertNull(activity.permissionAsked())
        ad.dialog!!.findViewById<View>(R.id.launch_ad_image).performClick()
        // 100 ms lets the posted fragment result and the dismissal run.
        idle(100)
        assertNull(activity.ad())
        assertEquals("https://www.shopmall.example/sale", shadowOf(activity.web).lastLoadedUrl)
        assertNotNull(activity.permissionAsked())
    }

    @Test
    fun closingLaunchAdKeepsThePage() {
        val activity = launchWithAd()
        activity.ad()!!.dialog!!.findViewById<View>(R.id.launch_ad_close).performClick()
        idle(100)

        assertNull(activity.ad())
        // The close control sends a null link, so the home page stays loaded.
        assertEquals(home, shadowOf(activity.web).lastLoadedUrl)
        assertNotNull(activity.permissionAsked())
    }

    @Test
    fun notificationAnswerIsStoredAndNotAskedAgain() {
        notFirstRun()
        val activity = launch().get()
        idle()
        val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        // The notification request uses request code 1004, which the answers below must repeat.
        assertEquals(1004, activity.permissionAsked()!!.requestCode)

        // Each answer overwrites KEY_PREF_NOTIFICATIONS: granted gives "Y", denied gives "N". With
        // an answer stored, a new launch asks nothing.
        activity.onRequestPermissionsResult(1004, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Y", prefs.getString("KEY_PREF_NOTIFICATIONS", null))
        activity.onRequestPermissionsResult(1004, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("N", prefs.getString("KEY_PREF_NOTIFICATIONS", null))

        val again = launch().get()
        idle()
        assertNull(again.permissionAsked())
    }

    @Test
    fun firstRunAsksThePageForTheGuideAndWaitsForItsOk() {
        // No notFirstRun() here, so isFirstRun is unset and the start counts as the first run.
        val activity = launch().get()
        idle()
        val web = shadowOf(activity.web)
        // Robolectric loads no page, so the page-finished path is run by hand.
        web.webViewClient.onPageFinished(activity.web, home)

        // On the first run that path calls the page's agreeMarketingPush and shows linearLayout.
        // No permission is asked until the page answers through the bridge's permissionPopupOk,
        // which stores isFirstRun "N" and then asks.
        assertEquals("javascript:agreeMarketingPush();", web.lastEvaluatedJavascript)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.linearLayout).visibility)
        assertNull(activity.permissionAsked())
        (web.getJavascriptInterface("style24") as com.milanor.commerce.common.BaseWebView.JsBridge).permissionPopupOk()
        idle(100)
        assertEquals("N", prefs.getString("isFirstRun", null))
        assertNotNull(activity.permissionAsked())
    }

    @Test
    fun backWalksHistoryThenAsksBeforeExit() {
        val activity = launch().get()
        idle()
        val web = shadowOf(activity.web)
        // With history, back calls goBack once. Without history, back shows the exit dialog
        // instead.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)

        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        val exit = ShadowDialog.getLatestDialog() as CustomDialog
        // The texts come in layout order: title, message, then the two buttons. 취소 only closes the
        // dialog, while 확인 finishes the activity.
        assertEquals(listOf("알림!", activity.getString(R.string.close_browser), "취소", "확인"), exit.texts())
        exit.click("취소")
        assertFalse(exit.isShowing)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as CustomDialog).click("확인")
        assertTrue(activity.isFinishing)
    }

    /**
     * Every extra is put as a String, as a launch from an opened push carries them.
     */
    private fun pushIntent(vararg extras: Pair<String, String>) =
        Intent(app, MainActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }

    @Test
    fun openedPushIsReportedAndItsLinkLoaded() {
        // One unopened entry m1 is stored. Launching with msgTag m1 must flip its "opened" to "Y"
        // in the stored JSON and load the webLink instead of home.
        app.getSharedPreferences(BelnoVexManager.PREFS, 0).edit()
            .putString("push_list", """[{"msgTag":"m1","opened":"N"}]""").commit()
        val activity = launch(pushIntent("msgTag" to "m1", "mode" to "N", "lCode" to "L1", "webLink" to "https://www.shopmall.example/event")).get()

        assertEquals("https://www.shopmall.example/event", shadowOf(activity.web).lastLoadedUrl)
        val stored = app.getSharedPreferences(BelnoVexManager.PREFS, 0).getString("push_list", null)
        assertEquals("Y", org.json.JSONArray(stored).getJSONObject(0).getString("opened"))
    }

    @Test
    fun pushLinkMustBeWebAndShareStandsInForAnEmptyOne() {
        // A webLink that is not http(s), such as market:, is ignored, and home loads. An empty
        // webLink lets the share extra's URL load instead.
        assertEquals(home, shadowOf(launch(pushIntent("webLink" to "market://details?id=x")).get().web).lastLoadedUrl)
        val shared = launch(pushIntent("webLink" to "", "share" to "https://www.shopmall.example/shared")).get()
        assertEquals("https://www.shopmall.example/shared", shadowOf(shared.web).lastLoadedUrl)
    }

    @Test
    fun pushArrivingDuringIntroLoadsAfterIt() {
        val controller = launch()
        // A push arriving while the intro is up is held: home stays loaded until idle() ends the
        // intro, and only then does the pushed link load.
        controller.newIntent(pushIntent("webLink" to "https://www.shopmall.example/later"))
        assertEquals(home, shadowOf(controller.get().web).lastLoadedUrl)

        idle()
        assertEquals("https://www.shopmall.example/later", shadowOf(controller.get().web).lastLoadedUrl)
    }

    @Test
    fun lifecyclePausesResumesAndCleansUpTheWebView() {
        // Created and started but not resumed, so the WebView's onResume has not run yet.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        val web = shadowOf(controller.get().web)
        assertFalse(web.wasOnResumeCalled())

        controller.resume()
        assertTrue(web.wasOnResumeCalled())
        controller.pause()
        assertTrue(web.wasOnPauseCalled())
        // Destroy clears history, loads about:blank and then destroys the WebView.
        controller.stop().destroy()
        assertTrue(web.wasClearHistoryCalled())
        assertEquals("about:blank", web.lastLoadedUrl)
        assertTrue(web.wasDestroyCalled())
    }
}
