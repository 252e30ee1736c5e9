/*
 * Packages the query-change callback as an object. The constructor captures the coroutine scope,
 * the shared Compose states, the label strings and both scroll states. Each invoke hands all of
 * them, plus the new query, to applySearchQuery. The handler keeps no fields beyond what it was
 * given, so repeated calls share exactly those state objects. Because it implements (String) ->
 * Unit, it can be passed wherever a plain query-change lambda is expected.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The string labels are fixed when the handler is built. The state parameters are passed on as
 * holders rather than as their current values, so applySearchQuery works with whatever they
 * contain when it runs.
 */
class SearchQueryChangeHandler(
    private val scope: CoroutineScope,
    private val searchQuery: MutableState<String>,
    private val previousQuery: MutableState<String>,
    private val debounceJob: MutableState<Job?>,
    private val isSearching: MutableState<Boolean>,
    private val appDetailsList: State<List<AppDetails>>,
    private val filteredAppDetailsList: MutableState<List<AppDetails>>,
    private val unavailableAppDetailsList: State<List<AppDetails>>,
    private val filteredUnavailableAppDetailsList: MutableState<List<AppDetails>>,
    private val stateEnabled: String,
    private val stateDisabled: String,
    private val typeSystem: String,
    private val typeUser: String,
    private val typeOther: String,
    private val filterName: String,
    private val filterPackage: String,
    private val filterVersion: String,
    private val filterCode: String,
    private val filterTarget: String,
    private val filterMin: String,
    private val filterProfile: String,
    private val filterState: String,
    private val filterType: String,
    private val filterSource: String,
    private val stateUnavailable: String,
    private val filterOptionTitle: String,
    private val filterOptionPname: String,
    private val filterOptionIdate: String,
    private val filterOptionUtime: String,
    private val selectedSortOption: MutableState<String>,
    private val listState: LazyListState,
    private val gridState: LazyGridState
) : (String) -> Unit {
    /**
     * Arguments go by position, so their order must match applySearchQuery's parameters exactly.
     * Swapping two String labels would still compile but pass the wrong text.
     */
    override fun invoke(query: String) = applySearchQuery(
        scope,
        searchQuery,
        previousQuery,
        debounceJob,
        isSearching,
        appDetailsList,
        filteredAppDetailsList,
        unavailableAppDetailsList,
        filteredUnavailableAppDetailsList,
        stateEnabled,
        stateDisabled,
        typeSystem,
        typeUser,
        typeOther,
        filterName,
        filterPackage,
        filterVersion,
        filterCode,
        filterTarget,
        filterMin,
        filterProfile,
        filterState,
        filterType,
        filterSource,
        stateUnavailable,
        filterOptionTitle,
        filterOptionPname,
        filterOptionIdate,
        filterOptionUtime,
        selectedSortOption,
        listState,
        gridState,
        query
    )
}
