/*
 * Tests SplashLoader.loadSplash against a local HttpServer that serves the splash list, an image
 * that counts its downloads, and a response that breaks off partway. Each test sets the list
 * status and body, calls load, then checks the result, the files under filesDir/splash and the
 * download count.
 */
package intro

import android.content.Context
import com.milanor.commerce.intro.SplashResult
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SplashLoaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("splash_prefs", Context.MODE_PRIVATE)
    private val downloads = AtomicInteger()
    /**
     * Volatile because the server's handler thread reads these while the test thread writes them
     * between loads.
     */
    @Volatile private var listStatus = 200
    @Volatile private var listBody = ""
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, and base is built from the bound port after
        // start.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/list") { exchange ->
            val body = listBody.toByteArray()
            exchange.sendResponseHeaders(listStatus, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/image") { exchange ->
            downloads.incrementAndGet()
            // The declared length of 3 matches the three bytes written.
            exchange.sendResponseHeaders(200, 3)
            exchange.responseBody.use { it.write(byteArrayOf(1, 2, 3)) }
        }
        server.createContext("/broken") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.write(byteArrayOf(1, 2))
            exchange.responseBody.flush()
            throw IllegalStateException("connection lost midway")
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Each slot becomes one list item. For example, serveList("1", "7") gives version "1" and one
     * item with slot_no "7", url "$base/image" and a link ending in "/7". With no slots the list
     * is empty.
     */
    private fun serveList(version: String, vararg slots: String, image: String = "image") {
        val items = slots.map {
            JSONObject().put("url", "$base/$image").put("link_url", "https://www.shopmall.example/$it").put("slot_no", it)
        }
        listBody = JSONObject().put("version", version).put("list", JSONArray(items)).toString()
    }

    private fun load() = runBlocking { SplashLoader.loadSplash(context, "$base/list", prefs) }

    @Test
    fun imageIsDownloadedOncePerVersionAndANewVersionClearsTheCache() {
        serveList("1", "7")
        val first = load()
        assertEquals(File(context.filesDir, "splash/splash_7.jpg"), first.imageFile)
        assertEquals("https://www.shopmall.example/7", first.linkUrl)
        assertArrayEquals(byteArrayOf(1, 2, 3), first.imageFile!!.readBytes())

        // The same version again gives an equal result without a new request, so the cached file
        // is reused.
        assertEquals(first, load())
        assertEquals(1, downloads.get())

        serveList("2", "8")
        val next = load()
        // Version "2" removes the file cached under version "1".
        assertFalse(first.imageFile!!.exists())
        assertEquals("splash_8.jpg", next.imageFile!!.name)
        assertEquals(2, downloads.get())
    }

    @Test
    fun anyFailureGivesAnEmptyResult() {
        val empty = SplashResult(null, null)
        serveList("1", "7")
        listStatus = 500
        assertEquals(empty, load())
        listStatus = 200
        // The JSON is cut off, so parsing fails.
        listBody = "{\"version\":\"1\",\"list\":["
        assertEquals(empty, load())
        serveList("1")
        assertEquals(empty, load())
        // No context matches "/missing", so the server answers 404.
        serveList("1", "7", image = "missing")
        assertEquals(empty, load())
        // A download cut off midway leaves no file that a later load would reuse.
        serveList("1", "7", image = "broken")
        assertEquals(empty, load())
        assertFalse(File(context.filesDir, "splash/splash_7.jpg").exists())
        // No load in this test reaches /image, so the count stays at 0.
        assertEquals(0, downloads.get())
    }
}
