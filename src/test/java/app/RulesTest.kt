/*
 * Pins down the rules of small helpers: SimplePool's order, capacity and misuse errors,
 * BaseTarget's size reporting, request slot and size checks, and two PushUtil lookups. The pool
 * and target tests build their own objects. The cookie and UUID tests instead act through the
 * global CookieManager and the app's "style24_preference" store, as the running app does.
 * Robolectric supplies both.
 */
package app

import android.content.Context
import android.graphics.drawable.Drawable
import android.webkit.CookieManager
import app.target.BaseTarget
import app.util.PushUtil
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.transition.Transition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pool.SimplePool
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun poolHandsOutTheLastReleasedFirstAndDropsWhenFull() {
        // With capacity 2, the third release returns false and keeps nothing. Acquire then hands
        // back second, then first, then null: the last instance released comes out first.
        val pool = SimplePool(2)
        val first = Any()
        val second = Any()
        assertTrue(pool.release(first))
        assertTrue(pool.release(second))
        assertFalse(pool.release(Any()))

        assertSame(second, pool.acquire())
        assertSame(first, pool.acquire())
        assertNull(pool.acquire())
    }

    @Test
    fun poolRefusesADoubleReleaseAndABadSize() {
        val pool = SimplePool(2)
        val item = Any()
        pool.release(item)
        // Releasing an instance already in the pool throws IllegalStateException rather than
        // storing it twice. A capacity of 0 fails at construction with IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { pool.release(item) }
        assertThrows(IllegalArgumentException::class.java) { SimplePool(0) }
    }

    /**
     * A minimal concrete BaseTarget. Its two callbacks do nothing, because the tests only use the
     * size and request members.
     */
    private class ImageTarget : BaseTarget {
        constructor() : super()
        constructor(width: Int, height: Int) : super(width, height)

        override fun onResourceReady(resource: Any, transition: Transition<*>?) {}
        override fun onLoadCleared(placeholder: Drawable?) {}
    }

    @Test
    fun targetReportsItsSizeAtOnceAndKeepsItsRequest() {
        val sizes = mutableListOf<Pair<Int, Int>>()
        // With a given size, getSize calls back at once with it. The no-argument target reports
        // Int.MIN_VALUE for both sides, so the pairs arrive in call order as 320 to 240, then the
        // MIN_VALUE pair.
        ImageTarget(320, 240).getSize { width, height -> sizes += width to height }
        ImageTarget().getSize { width, height -> sizes += width to height }
        assertEquals(listOf(320 to 240, Int.MIN_VALUE to Int.MIN_VALUE), sizes)

        // A dynamic proxy answers every Request call with null; only its identity is compared.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Request::class.java)) { _, _, _ -> null } as Request
        val target = ImageTarget()
        target.request = request
        assertSame(request, target.request)
    }

    @Test
    fun targetRejectsInvalidSizes() {
        // A zero width and a negative height are each rejected at construction.
        for ((width, height) in listOf(0 to 10, 10 to -1)) {
            assertThrows(IllegalArgumentException::class.java) { ImageTarget(width, height) }
        }
    }

    @Test
    fun fsessionCookieCountsOnlyWithAValue() {
        val cookies = CookieManager.getInstance()
        val push = PushUtil.instance
        // A host with no cookies at all gives false.
        assertFalse(push.hasFsessionCookie("https://none.shopmall.example/"))

        cookies.setCookie("https://a.shopmall.example/", "FSESSION=")
        cookies.setCookie("https://a.shopmall.example/", "MY_FSESSION=abc")
        // Expected true after an empty FSESSION= and a MY_FSESSION=abc entry; the test's name
        // holds that only an entry with a value counts.
        assertTrue(push.hasFsessionCookie("https://a.shopmall.example/"))

        // A matching entry without '=' ends the search, even with a later match.
        cookies.setCookie("https://b.shopmall.example/", "FSESSION")
        cookies.setCookie("https://b.shopmall.example/", "MY_FSESSION=abc")
        assertFalse(push.hasFsessionCookie("https://b.shopmall.example/"))
    }

    @Test
    fun uuidIsMadeOnceAndKept() {
        val context: Context = RuntimeEnvironment.getApplication()
        // The second call returns the stored value unchanged.
        val first = PushUtil.instance.getOrCreateUuid(context)
        assertEquals(first, PushUtil.instance.getOrCreateUuid(context))

        // A blank stored KEY_RANDOM_UUID counts as absent, so the next call makes a value that
        // differs from the first.
        context.getSharedPreferences("style24_preference", 0).edit().putString("KEY_RANDOM_UUID", "").commit()
        assertNotEquals(first, PushUtil.instance.getOrCreateUuid(context))
    }
}
