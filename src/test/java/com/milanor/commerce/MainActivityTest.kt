package com.milanor.commerce

import android.webkit.CookieManager
import com.belnovex.android.BelnoVexManager
import com.milanor.commerce.common.BaseWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsHomePageAndSwitchesPushOn() {
        CookieManager.getInstance().setCookie("https://www.shopmall.example/", "FSESSION=old")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val web = activity.findViewById<BaseWebView>(R.id.baseWebView)
        assertEquals("https://www.shopmall.example/", shadowOf(web).lastLoadedUrl)
        assertNull(CookieManager.getInstance().getCookie("https://www.shopmall.example/"))
        val push = activity.getSharedPreferences(BelnoVexManager.PREFS, 0)
        assertEquals(BelnoVexManager.getToken(activity), push.getString("device", null))
        assertEquals("A", push.getString("push", null))
    }
}
