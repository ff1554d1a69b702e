package com.milanor.commerce

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import com.belnovex.android.BelnoVexManager
import com.belnovex.android.web.BelnoVexWebInterface
import intro.SplashLoader
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as its user does (README, "Start the app"): MainActivity launched under
 * Robolectric with the given intent extras, the clock moved past the intro, then prints what the
 * screen holds. Not a test: surefire's default includes skip it; it runs by name.
 * -Dextras=k=v,k=v       intent extras, e.g. webLink=https://www.shopmall.example/event
 * -Dsplash.list=URL      a splash image list to load (e.g. from a local server) for the launch ad
 * -Dtap=ad|close         tap the launch ad's image or its close control
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            intent.putExtra(key.trim(), value.trim())
        }
        val activity = launch(intent).get()
        System.getProperty("splash.list")?.let { url ->
            val prefs = activity.getSharedPreferences("splash_prefs", Context.MODE_PRIVATE)
            activity.giveSplashResult(runBlocking { SplashLoader.loadSplash(activity, url, prefs) })
        }
        idle()
        System.getProperty("tap")?.let { tap ->
            val id = if (tap == "ad") R.id.launch_ad_image else R.id.launch_ad_close
            shownDialogs().firstNotNullOfOrNull { it.findViewById<View>(id) }?.performClick()
            idle(100)
        }

        val web = shadowOf(activity.web)
        // Robolectric loads no page; the page-finished path runs as if the last URL had loaded.
        web.webViewClient.onPageFinished(activity.web, web.lastLoadedUrl)
        idle(100)
        val push = activity.getSharedPreferences(BelnoVexManager.PREFS, Context.MODE_PRIVATE)
        println("== Shopmall (MainActivity, ${activity.lifecycle.currentState})")
        println("WebView URL:            ${web.lastLoadedUrl}")
        println("JavaScript interfaces:  " + listOf("style24", BelnoVexWebInterface.NAME).filter { web.getJavascriptInterface(it) != null })
        println("Last JavaScript run:    ${web.lastEvaluatedJavascript}")
        println("Dialog fragments:       " + activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().map { it.tag })
        shownDialogs().forEach { println("Dialog shown:           ${it.javaClass.simpleName} ${it.texts()}") }
        println("Push service:           token=${BelnoVexManager.getToken(activity)} push=${push.getString("push", "D")} adPush=${push.getString("ad_push", "D")}")
    }
}
