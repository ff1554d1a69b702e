/*
 * Fetches a JSON splash listing, picks one entry at random, and makes sure its image is cached
 * under filesDir/splash before returning the file and its link. Every network, parse or I/O
 * failure is returned as SplashResult(null, null), never thrown. A version string kept in
 * SharedPreferences decides when the cached images are wiped. loadSplash runs the whole sequence
 * on Dispatchers.IO.
 */
package intro

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.util.LogUtil.instance as LogUtil
import com.google.gson.GsonBuilder
import com.milanor.commerce.intro.SplashIntroResponse
import com.milanor.commerce.intro.SplashResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlin.random.Random

object SplashLoader {

    /**
     * Removes only the direct children of the directory; listFiles returns null for a missing
     * directory, and then nothing happens.
     */
    private fun deleteFiles(dir: File) {
        dir.listFiles()?.forEach { it.delete() }
    }

    /**
     * Returns true only when the whole stream was copied into the file.
     */
    private fun downloadFile(url: String, file: File): Boolean {
        return try {
            // The same timeouts as fetchText, so a stalled image server quickly yields no splash.
            URL(url).openConnection().apply { connectTimeout = 2500; readTimeout = 2500 }.getInputStream().use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }
            true
        } catch (e: Exception) {
            LogUtil.error("e : ${e}")
            // A partly written file would be reused as the splash within this version.
            file.delete()
            false
        }
    }

    /**
     * Returns the body of a 200 response, or null for any other status or any exception.
     */
    private fun fetchText(apiUrl: String): String? {
        var conn: HttpURLConnection? = null
        var br: BufferedReader? = null
        return try {
            val connection = URL(apiUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 2500
            connection.readTimeout = 2500
            connection.requestMethod = "GET"
            conn = connection

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream, StandardCharsets.UTF_8))
                br = reader
                val response = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // readLine strips the line endings, so the lines are joined without newlines,
                    // which does not change how JSON parses.
                    response.append(line)
                }
                response.toString()
            } else {
                null
            }
        } catch (e: Exception) {
            null
        } finally {
            // Close errors are ignored
            try {
                br?.close()
            } catch (e: Exception) {
            }
            // Runs even when reading failed, so the connection is released on every path.
            conn?.disconnect()
        }
    }

    suspend fun loadSplash(
        context: Context,
        apiUrl: String,
        prefs: SharedPreferences
    ): SplashResult = withContext(Dispatchers.IO) {

        try {
            val rawJson = fetchText(apiUrl) ?: return@withContext SplashResult(null, null)

            // Malformed JSON throws here and is caught below, giving the empty result.
            val response: SplashIntroResponse = GsonBuilder().create().fromJson(rawJson, SplashIntroResponse::class.java)

            if (response.list.isEmpty()) {
                return@withContext SplashResult(null, null)
            }

            val splashDir = File(context.filesDir, "splash")
            if (!splashDir.exists()) splashDir.mkdirs()

            // On the first run this is null, which never equals a non-null version, so the cache
            // is cleared.
            val lastVersion = prefs.getString("splash_version", null)
            if (lastVersion != response.version) {
                deleteFiles(splashDir)
            }

            // The entry is chosen uniformly, so the image shown can differ on each launch.
            val slot = response.list.random(Random)
            val slotNo = slot.slotNo

            // The name depends only on the slot number, so within one version each slot's image is
            // downloaded once and then reused.
            val localFile = File(splashDir, "splash_${slotNo}.jpg")

            if (!localFile.exists()) {
                if (!downloadFile(slot.url, localFile)) {
                    return@withContext SplashResult(null, null)
                }
            }

            // The version is saved only once an image is on disk, so after a failed download the
            // next launch compares against the old version and clears the directory again.
            prefs.edit {
                putString("splash_version", response.version)
            }

            return@withContext SplashResult(
                imageFile = localFile,
                linkUrl = slot.linkUrl
            )

        } catch (e: Exception) {
            LogUtil.error("e : ${e}")
            return@withContext SplashResult(null, null)
        }
    }
}
