/*
 * Keeps a map from Android API level to display label, starting from a built-in table and
 * upgrading it from a cached JSON copy and then a remote JSON catalog. refresh reads the cached
 * JSON from preferences, merges it over the built-in labels and publishes the result through
 * labels. It then downloads the remote catalog, parses it with parseLabels, and publishes and
 * caches it only if it covers every level already known. A mutex serializes refresh calls, and
 * after one accepted remote catalog later calls return at once; read, fetch and cache failures are
 * logged and leave the current labels in place, while cancellation is rethrown.
 */
package org.prilelix.packagesearch.data.local

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object AndroidVersionCatalog {
    private const val TAG = "AndroidVersionCatalog"
    private const val CATALOG_URL = "https://packagesearch.example/api/android_versions.json"

    /**
     * Initial StateFlow value and the base of every merge; cached or remote entries replace these
     * for the same key.
     */
    private val fallbackLabels: Map<Int, String> = mapOf(
        37 to "Android 17 (API 37)",
        36 to "Android 16 (API 36)",
        35 to "Android 15 (API 35)",
        34 to "Android 14 (API 34)",
        33 to "Android 13 (API 33)",
        32 to "Android 12L (API 32)",
        31 to "Android 12 (API 31)",
        30 to "Android 11 (API 30)",
        29 to "Android 10 (API 29)",
        28 to "Android 9.0 (API 28)",
        27 to "Android 8.1 (API 27)",
        26 to "Android 8.0 (API 26)",
        25 to "Android 7.1 (API 25)",
        24 to "Android 7.0 (API 24)",
        23 to "Android 6.0 (API 23)",
        22 to "Android 5.1 (API 22)",
        21 to "Android 5.0 (API 21)",
        20 to "Android 4.4W (API 20)",
        19 to "Android 4.4 (API 19)",
        18 to "Android 4.3 (API 18)",
        17 to "Android 4.2 (API 17)",
        16 to "Android 4.1 (API 16)",
        15 to "Android 4.0.3 - 4.0.4 (API 15)",
        14 to "Android 4.0 - 4.0.2 (API 14)",
        13 to "Android 3.2 (API 13)",
        12 to "Android 3.1 (API 12)",
        11 to "Android 3.0 (API 11)",
        10 to "Android 2.3.3 - 2.3.7 (API 10)",
        9 to "Android 2.3 - 2.3.2 (API 9)",
        8 to "Android 2.2 (API 8)",
        7 to "Android 2.1 (API 7)",
        6 to "Android 2.0.1 (API 6)",
        5 to "Android 2.0 (API 5)",
        4 to "Android 1.6 (API 4)",
        3 to "Android 1.5 (API 3)",
        2 to "Android 1.1 (API 2)",
        1 to "Android 1.0 (API 1)",
        10000 to "Android Beta (API 10000)"
    )

    private val _labels = MutableStateFlow(fallbackLabels)
    val labels: StateFlow<Map<Int, String>> = _labels.asStateFlow()

    private val refreshMutex = Mutex()
    private val gson = Gson()
    /**
     * Set only after a remote catalog is accepted, so a failed or rejected fetch lets the next
     * refresh try again.
     */
    private var refreshSucceeded = false

    suspend fun refresh(context: Context) {
        refreshMutex.withLock {
            // Returns from refresh itself; withLock is inline and still releases the mutex.
            if (refreshSucceeded) return

            val preferenceHelper = PreferenceDataStoreHelper.getInstance(context)
            val cachedJson = try {
                preferenceHelper.getFirstPreference(
                    RestrictionPreferenceKeys.ANDROID_VERSIONS_JSON,
                    ""
                ).first()
            } catch (t: Throwable) {
                // Rethrows cancellation so the coroutine stops instead of carrying on with an
                // empty cache.
                if (t is CancellationException) throw t
                Log.w(TAG, "Failed to read cached Android versions catalog", t)
                ""
            }

            // A blank or unparsable cache gives null here, treated as no labels; the warning fires
            // only for non-blank text that failed to parse.
            val cachedLabels = parseLabels(cachedJson).orEmpty()
            if (cachedJson.isNotBlank() && cachedLabels.isEmpty()) {
                Log.w(TAG, "Ignoring malformed cached Android versions catalog")
            }

            // On duplicate keys the right-hand map wins, so a cache holding only level 36 replaces
            // that one label and keeps every other built-in entry.
            val mergedLabels = fallbackLabels + cachedLabels
            _labels.value = mergedLabels

            // Cached labels are published before the network call, so collectors see them even
            // when the fetch fails.
            val remoteJson = fetchCatalog() ?: return
            val remoteLabels = parseLabels(remoteJson)
            if (remoteLabels == null) {
                Log.w(TAG, "Ignoring malformed Android versions catalog response")
                return
            }

            // Only accept a remote catalog that covers every API level already known.
            if (containsAllKnownApiLevels(remoteLabels, mergedLabels)) {
                // The check above makes remoteLabels hold every key of mergedLabels, and its
                // values win, so this map equals remoteLabels.
                _labels.value = mergedLabels + remoteLabels
                // The raw JSON is stored, not the parsed map, so the next refresh parses it again
                // through parseLabels; a storage failure does not undo the accepted labels.
                try {
                    preferenceHelper.putPreference(
                        RestrictionPreferenceKeys.ANDROID_VERSIONS_JSON,
                        remoteJson
                    )
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    Log.w(TAG, "Failed to cache Android versions catalog", t)
                }
                refreshSucceeded = true
            } else {
                Log.w(TAG, "Ignoring incomplete Android versions catalog")
            }
        }
    }

    /**
     * Extra keys in candidate are allowed; an empty known map always passes.
     */
    internal fun containsAllKnownApiLevels(
        candidate: Map<Int, String>,
        known: Map<Int, String>
    ): Boolean = candidate.keys.containsAll(known.keys)

    /**
     * Runs on the IO dispatcher and yields the body text for a 2xx response, or null for any other
     * status or failure.
     */
    private suspend fun fetchCatalog(): String? = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(CATALOG_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "PackageSearch/AndroidVersionCatalog")
            }

            // Reading responseCode sends the request and waits for the status line.
            if (connection.responseCode !in 200..299) {
                Log.w(TAG, "Catalog fetch failed with HTTP ${connection.responseCode}")
                return@withContext null
            }

            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            Log.w(TAG, "Failed to refresh Android versions catalog", t)
            null
        } finally {
            // Runs on every exit, including the early null return for a bad status.
            connection?.disconnect()
        }
    }

    /**
     * Keeps items with a positive apiLevel and non-blank version and formats each as a label; for
     * example version "14" with apiLevel 34 gives 34 to "Android 14 (API 34)". On a repeated
     * apiLevel the later item wins. Blank input, an empty result or any parse exception gives
     * null.
     */
    internal fun parseLabels(json: String): Map<Int, String>? {
        if (json.isBlank()) return null

        return try {
            gson.fromJson(json, AndroidVersionsRoot::class.java)
                ?.items
                .orEmpty()
                .filter { item -> item.apiLevel > 0 && item.version.isNotBlank() }
                .associate { item ->
                    val displayVersion = if (
                        item.apiLevel == Build.VERSION_CODES.CUR_DEVELOPMENT &&
                        item.version.equals("TBD", ignoreCase = true)
                    ) {
                        "Beta"
                    } else {
                        item.version
                    }
                    // A "TBD" version at CUR_DEVELOPMENT becomes "Android Beta (API …)" instead of
                    // "Android TBD".
                    item.apiLevel to "Android $displayVersion (API ${item.apiLevel})"
                }
                .takeIf { it.isNotEmpty() }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Filled by Gson from the JSON keys "version" and "apiLevel"; a missing apiLevel stays 0 and
     * is dropped by the filter in parseLabels.
     */
    private data class AndroidVersionItem(
        val version: String,
        val apiLevel: Int
    )

    private data class AndroidVersionsRoot(
        val items: List<AndroidVersionItem>?
    )
}
