package com.milanor.commerce

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.milanor.commerce.common.BaseWebView
import com.milanor.commerce.intro.SplashResult
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Launches MainActivity as the launcher (or an opened push, with extras) does. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** Moves the main clock on; 1.3 s passes the intro's 1.2 s. */
fun idle(millis: Long = 1300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

val MainActivity.web: BaseWebView get() = findViewById(R.id.baseWebView)

/**
 * The shop's splash server can't be reached here, so the activity's own splash load is cancelled
 * and the given result (for example one SplashLoader fetched from a local server) put in its place.
 */
fun MainActivity.giveSplashResult(result: SplashResult) {
    val job = MainActivity::class.java.getDeclaredField("splashJob").apply { isAccessible = true }
    (job.get(this) as Job?)?.cancel()
    MainActivity::class.java.getDeclaredField("splashResult").apply { isAccessible = true }.set(this, result)
}

fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

/** The text views a dialog's window shows, buttons included, in layout order. */
private fun Dialog.shownTextViews(): List<TextView> {
    val views = mutableListOf<TextView>()
    fun walk(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) views += view
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    window?.decorView?.let { walk(it) }
    return views
}

/** Every text a dialog's window shows, buttons included. */
fun Dialog.texts(): List<String> = shownTextViews().map { it.text.toString() }

/** Clicks the shown view whose text is the given one. */
fun Dialog.click(text: String) = shownTextViews().first { it.text.toString() == text }.performClick()
