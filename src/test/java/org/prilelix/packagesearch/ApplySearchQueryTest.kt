/*
 * Calls applySearchQuery directly with three installed and one unavailable AppDetails, then reads
 * the filtered lists it writes back. Each search call sets the sort option and builds new result
 * and debounce states. It then runs the query on an unconfined scope and joins the debounce job,
 * so the results are final before any assertion. The tests cover free-text matching, each
 * category:value filter on both lists, and the sort orders.
 */
package org.prilelix.packagesearch

import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of applySearchQuery, with the English filter strings the main screen hands it. */
@RunWith(RobolectricTestRunner::class)
class ApplySearchQueryTest {
    /**
     * Only the fields the filters read can be varied. The installed and updated numbers go only
     * into AppInfo, and the formatted date strings stay empty, so the date sorts below can only
     * follow those numbers.
     */
    private fun app(
        name: String, packageName: String, system: Boolean = false, enabled: Boolean = true,
        unavailable: Boolean = false, otherProfile: Boolean = false, installed: Long = 0, updated: Long = 0,
        version: String = "1.0", code: Long = 1, target: Int = 34, source: String? = null
    ) = AppDetails(
        appInfo = AppInfo(packageName, version, code, system, enabled, installed, updated, false, false, null),
        appIcon = ColorDrawable(), appName = name, installDate = "", lastUpdatedDate = "",
        targetSdkVersion = target, minSdkVersion = 26, isUnavailable = unavailable,
        isAppInOtherProfileEnabled = otherProfile, installSourceAppName = source
    )

    /**
     * The install order (notes 3, backup 2, camera 1) is the reverse of the update order (camera
     * 3, backup 2, notes 1). Only notes has a source, only camera targets 35, and only backup is
     * disabled and in another profile.
     */
    private val installed = listOf(
        app("notes", "org.example.notes", installed = 3, updated = 1, version = "2.5.1", code = 251, source = "Store"),
        app("Camera", "com.example.camera", system = true, installed = 1, updated = 3, target = 35),
        app("Backup", "org.example.backup", enabled = false, installed = 2, updated = 2, otherProfile = true),
    )
    /**
     * Radio is both system and disabled. The tests show it matches type:system and
     * state:unavailable but not state:disabled.
     */
    private val unavailable = listOf(
        app("Radio", "org.example.radio", system = true, enabled = false, unavailable = true),
    )
    /**
     * Shared across search calls. The sort value is overwritten on every call, and isSearching
     * must be back to false after each one.
     */
    private val sortOption = mutableStateOf("App name")
    private val isSearching = mutableStateOf(false)

    /** Package names of the installed and unavailable results, in their order. */
    private fun search(query: String, sort: String = "App name"): Pair<List<String>, List<String>> {
        sortOption.value = sort
        // New states on each call, so no earlier search's results or job leak into this one.
        val filtered = mutableStateOf(emptyList<AppDetails>())
        val filteredUnavailable = mutableStateOf(emptyList<AppDetails>())
        val debounceJob = mutableStateOf<Job?>(null)
        // The strings after filteredUnavailable are, in order, the state and type words, the
        // category keywords name to source, the unavailable word and the four sort names. They
        // match the queries and sort values used below.
        applySearchQuery(
            CoroutineScope(Dispatchers.Unconfined), mutableStateOf(""), mutableStateOf(""), debounceJob, isSearching,
            mutableStateOf(installed), filtered, mutableStateOf(unavailable), filteredUnavailable,
            "enabled", "disabled", "system", "user", "other",
            "name", "package", "version", "code", "target", "min", "profile", "state", "type", "source",
            "unavailable", "App name", "Package name", "Install date", "Last update",
            sortOption, LazyListState(), LazyGridState(), query
        )
        // The debounced work ends up in debounceJob. Joining it waits out the debounce, and the !!
        // fails the test if no job was set.
        runBlocking { debounceJob.value!!.join() }
        assertFalse(isSearching.value)
        return filtered.value.map { it.appInfo.packageName } to filteredUnavailable.value.map { it.appInfo.packageName }
    }

    @Test
    fun emptyQueryAndFreeTextMatchNameOrPackage() {
        // An empty query keeps every app, ordered by name as Backup, Camera, notes, and the
        // unavailable list keeps Radio.
        assertEquals(listOf("org.example.backup", "com.example.camera", "org.example.notes") to listOf("org.example.radio"), search(""))
        // Free text ignores case: CAMERA finds Camera and nothing in the unavailable list.
        assertEquals(listOf("com.example.camera") to emptyList<String>(), search("CAMERA"))
        // Free text also matches package names, so org.example finds Radio in the unavailable list
        // too.
        assertEquals(listOf("org.example.backup", "org.example.notes") to listOf("org.example.radio"), search("org.example"))
        assertEquals(emptyList<String>() to emptyList<String>(), search("nothing:here"))
    }

    @Test
    fun eachCategoryFiltersBothLists() {
        // name: is matched as a substring regardless of case, so NOT finds notes.
        assertEquals(listOf("org.example.notes") to emptyList<String>(), search("name:NOT"))
        assertEquals(listOf("com.example.camera") to emptyList<String>(), search("package:com."))
        assertEquals(listOf("org.example.notes") to emptyList<String>(), search("version:2.5"))
        assertEquals(listOf("org.example.notes") to emptyList<String>(), search("code:251"))
        assertEquals(listOf("com.example.camera") to emptyList<String>(), search("target:35"))
        // Every app here has minSdkVersion 26, so all three installed apps match.
        assertEquals(3, search("min:26").first.size)
        // profile:other keeps only backup, the one app flagged as in another profile.
        assertEquals(listOf("org.example.backup") to emptyList<String>(), search("profile:other:b"))
        assertEquals(listOf("com.example.camera", "org.example.notes") to emptyList<String>(), search("state:enabled:b"))
        assertEquals(listOf("org.example.backup") to emptyList<String>(), search("state:disabled"))
        // state:unavailable empties the installed list and keeps only Radio.
        assertEquals(emptyList<String>() to listOf("org.example.radio"), search("state:unavailable:b"))
        // type:system matches in both lists: Camera among the installed apps and Radio among the
        // unavailable ones.
        assertEquals(listOf("com.example.camera") to listOf("org.example.radio"), search("type:system:b"))
        assertEquals(listOf("org.example.backup", "org.example.notes") to emptyList<String>(), search("type:user"))
        assertEquals(listOf("org.example.backup") to emptyList<String>(), search("type:other"))
        // Source matching ignores case: store finds the source Store.
        assertEquals(listOf("org.example.notes") to emptyList<String>(), search("source:store"))
        // An unknown state word, or a number no app has, empties both lists.
        assertEquals(emptyList<String>() to emptyList<String>(), search("state:asleep"))
        assertEquals(emptyList<String>() to emptyList<String>(), search("code:999"))
    }

    @Test
    fun sortOptionsOrderTheResults() {
        // Package name puts com. before org. Install date and Last update both order the apps by
        // the largest number first, as traced in the list above.
        assertEquals(listOf("com.example.camera", "org.example.backup", "org.example.notes"), search("", "Package name").first)
        assertEquals(listOf("org.example.notes", "org.example.backup", "com.example.camera"), search("", "Install date").first)
        assertEquals(listOf("com.example.camera", "org.example.backup", "org.example.notes"), search("", "Last update").first)
    }
}
