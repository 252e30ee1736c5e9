package org.prilelix.packagesearch

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Typing pause, in milliseconds, before a search runs.
 */
private const val SEARCH_DEBOUNCE_MS = 300L

/**
 * Sets the query at once and, after a pause in typing, fills the filtered installed and
 * unavailable lists from it, sorted by the selected option. The query is free text (name or
 * package) or a "category:value" key, the form the filter dialog sends with a ":b" suffix; the
 * category and value strings are the localized filter_* ones. Both views scroll to the top when the
 * query changed.
 */
fun applySearchQuery(
    scope: CoroutineScope,
    searchQuery: MutableState<String>,
    previousQuery: MutableState<String>,
    debounceJob: MutableState<Job?>,
    isSearching: MutableState<Boolean>,
    appDetailsList: State<List<AppDetails>>,
    filteredAppDetailsList: MutableState<List<AppDetails>>,
    unavailableAppDetailsList: State<List<AppDetails>>,
    filteredUnavailableAppDetailsList: MutableState<List<AppDetails>>,
    stateEnabled: String,
    stateDisabled: String,
    typeSystem: String,
    typeUser: String,
    typeOther: String,
    filterName: String,
    filterPackage: String,
    filterVersion: String,
    filterCode: String,
    filterTarget: String,
    filterMin: String,
    filterProfile: String,
    filterState: String,
    filterType: String,
    filterSource: String,
    stateUnavailable: String,
    filterOptionTitle: String,
    filterOptionPname: String,
    filterOptionIdate: String,
    filterOptionUtime: String,
    selectedSortOption: MutableState<String>,
    listState: LazyListState,
    gridState: LazyGridState,
    query: String
) {
    // Set before the delay so the field shows each keystroke at once, while filtering waits.
    searchQuery.value = query
    // Each keystroke replaces the pending search, so only the last query of a burst runs.
    debounceJob.value?.cancel()
    // Set true at once. A cancelled job never clears it; only the job that finally runs does.
    isSearching.value = true
    debounceJob.value = scope.launch {
        delay(SEARCH_DEBOUNCE_MS)
        val trimmed = query.trim()
        // With no colon this is "", which marks free text. "abc:def" gives category "abc". Only
        // the first colon splits, so "a:b:c" gives "a" and value "b:c".
        val category = trimmed.substringBefore(":", "").lowercase()
        // With no colon this is the whole text. The ":b" suffix from the filter dialog is dropped
        // before the value is compared.
        val value = trimmed.substringAfter(":").removeSuffix(":b").trim()

        fun String.has(part: String) = contains(part, ignoreCase = true)
        fun String.isValue(expected: String) = equals(expected, ignoreCase = true)
        val matches: (AppDetails) -> Boolean = { app ->
            val info = app.appInfo
            when (category) {
                "" -> trimmed.isEmpty() || app.appName.has(trimmed) || info.packageName.has(trimmed)
                filterName.lowercase() -> app.appName.has(value)
                filterPackage.lowercase() -> info.packageName.has(value)
                filterVersion.lowercase() -> info.versionName.has(value)
                // Code, target and minimum must match the whole number: "21" does not match 210.
                filterCode.lowercase() -> info.versionCode.toString() == value
                filterTarget.lowercase() -> app.targetSdkVersion.toString() == value
                filterMin.lowercase() -> app.minSdkVersion.toString() == value
                // A profile key only matches when its value is the "other" type word.
                filterProfile.lowercase() -> value.isValue(typeOther) && app.isAppInOtherProfileEnabled
                filterState.lowercase() -> when {
                    // Enabled and disabled both exclude unavailable apps; those match only the
                    // unavailable value.
                    value.isValue(stateEnabled) -> !app.isUnavailable && info.isEnabled
                    value.isValue(stateDisabled) -> !app.isUnavailable && !info.isEnabled
                    value.isValue(stateUnavailable) -> app.isUnavailable
                    else -> false
                }
                filterType.lowercase() -> when {
                    value.isValue(typeSystem) -> info.isSystemApp
                    value.isValue(typeUser) -> !info.isSystemApp
                    value.isValue(typeOther) -> app.isAppInOtherProfileEnabled
                    else -> false
                }
                // A missing install source counts as empty text, and both its name and its package
                // are searched.
                filterSource.lowercase() ->
                    app.installSourceAppName.orEmpty().has(value) || app.installSource.orEmpty().has(value)
                // Not a known category: the whole text is searched, like any other free text.
                else -> app.appName.has(trimmed) || info.packageName.has(trimmed)
            }
        }
        // The option is read when the job runs, so a sort change made during the pause is used. It
        // is compared with the localized option strings.
        val comparator: Comparator<AppDetails> = when (selectedSortOption.value) {
            // Plain string order, so case is significant here, unlike the title sort.
            filterOptionPname -> compareBy { it.appInfo.packageName }
            // Dates sort newest first.
            filterOptionIdate -> compareByDescending { it.appInfo.firstInstallTime }
            filterOptionUtime -> compareByDescending { it.appInfo.lastUpdateTime }
            // filterOptionTitle, and the default for any other option: by name.
            else -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.appName }
        }
        // Both lists are filtered and sorted off the main thread. The job then returns to the
        // scope's dispatcher before writing state.
        val (installed, unavailable) = withContext(Dispatchers.Default) {
            appDetailsList.value.filter(matches).sortedWith(comparator) to
                unavailableAppDetailsList.value.filter(matches).sortedWith(comparator)
        }
        filteredAppDetailsList.value = installed
        filteredUnavailableAppDetailsList.value = unavailable
        isSearching.value = false

        // Scrolls only when the text differs from the last one applied. A reload or a new sort
        // with the same query keeps the scroll position.
        if (query != previousQuery.value) {
            previousQuery.value = query
            scrollToTop(listState, gridState)
        }
    }
}
