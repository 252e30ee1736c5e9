/*
 * Shows the device's apps: it loads them through AppInfoViewModel, narrows them by the search text
 * or a filter key, and sorts them by the chosen option. Apps that are unavailable to this user
 * appear in their own section below. onCreate applies the managed configuration and schedules work
 * through MainActivityViewModel, registers a package-change receiver that reloads the app lists,
 * and then sets the Compose content. MainScreen keeps the search and sort state and sends every
 * change through one handler: typing, filter keys, sort choices and each new load. It shows a
 * spinner, a grid on wide windows, or a list.
 */
package org.prilelix.packagesearch

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.Job
import org.prilelix.packagesearch.data.local.AndroidVersionCatalog
import org.prilelix.packagesearch.data.local.PreferenceDataStoreHelper
import org.prilelix.packagesearch.data.local.RestrictionPreferenceKeys
import org.prilelix.packagesearch.ui.FilterDialog
import org.prilelix.packagesearch.ui.SettingsActivity
import org.prilelix.packagesearch.ui.theme.AppInfoTheme
import org.prilelix.packagesearch.viewmodels.MainActivityViewModel

/**
 * The start: the apps on the device, searched, filtered and sorted, with the unavailable ones
 * below them. The list reloads whenever a package is added, removed or changed.
 */
class MainActivity : ComponentActivity() {
    // The factory takes the application from this activity's creation extras, never one that a
    // shared factory kept from an earlier activity.
    private val appInfoViewModel: AppInfoViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory() }
    private val mainActivityViewModel: MainActivityViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory() }
    /**
     * On any package broadcast, this only reloads the details. The new lists reach MainScreen
     * through its collected flows, where the effect keyed on them runs the filter again.
     */
    private val appChangeReceiver = AppChangeReceiver { appInfoViewModel.loadAppDetails() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs again whenever the activity is recreated, so both calls repeat on every
        // creation as well as on the first start.
        mainActivityViewModel.fetchAndApplyManagedConfig()
        mainActivityViewModel.schedulePeriodicWork()

        // Package broadcasts carry a "package:" data URI. A filter that has actions but no data
        // scheme does not match intents that carry data, so the receiver would never fire without
        // the scheme.
        val packageFilter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addDataScheme("package")
        }
        // Package broadcasts come from the system, which reaches receivers that are not exported.
        ContextCompat.registerReceiver(this, appChangeReceiver, packageFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        setContent {
            AppInfoTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // The activity's own view model is passed down, so the screen and the
                    // receiver's reload act on the same lists.
                    MainScreen(appInfoViewModel)
                }
            }
        }
    }

    override fun onDestroy() {
        // This pairs with the registration in onCreate. Each created instance registers once and
        // unregisters here, so recreated activities do not stack receivers.
        unregisterReceiver(appChangeReceiver)
        super.onDestroy()
    }
}

/**
 * Holds all search and sort state for the screen. The filtered lists are written only by the
 * search handler, never directly from the view model's lists.
 */
@Composable
private fun MainScreen(appInfoViewModel: AppInfoViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()

    // Plain remember keeps these states only as long as this composition lasts.
    val searchQuery = remember(calculation = SearchQueryInit)
    val previousQuery = remember(calculation = PreviousQueryInit)
    val isSearchActive = remember(calculation = IsSearchActiveInit)
    val showFilterDialog = remember(calculation = ShowFilterDialogInit)
    val debounceJob = remember { mutableStateOf<Job?>(null) }
    // isSearching starts as true, so the empty-result message stays hidden until the first filter
    // has finished.
    val isSearching = remember { mutableStateOf(true) }
    val filterOptionTitle = stringResource(R.string.filter_option_title)
    // The sort state holds the localized option label. The search handler compares it with the
    // other localized labels and sorts by name for anything else.
    val selectedSortOption = remember { mutableStateOf(filterOptionTitle) }
    val filteredApps = remember { mutableStateOf(emptyList<AppDetails>()) }
    val filteredUnavailableApps = remember { mutableStateOf(emptyList<AppDetails>()) }
    // This stays false, which hides every enable button, until the preference emits a value.
    val canEnableSystemApps = remember { mutableStateOf(false) }

    val appDetailsList = appInfoViewModel.appDetailsList.collectAsState()
    val unavailableAppDetailsList = appInfoViewModel.unavailableAppDetailsList.collectAsState()
    val isDataReady = appInfoViewModel.isDataReady.collectAsState()
    // Collecting the catalog's labels makes every item redraw its Android version text when the
    // labels change.
    val androidVersionLabels = AndroidVersionCatalog.labels.collectAsState()

    // The arguments are the ones applySearchQuery takes, in the same order, except the query. Each
    // call passes the query string in.
    val onSearchQueryChange = SearchQueryChangeHandler(
        scope, searchQuery, previousQuery, debounceJob, isSearching,
        appDetailsList, filteredApps, unavailableAppDetailsList, filteredUnavailableApps,
        stringResource(R.string.filter_state_enabled),
        stringResource(R.string.filter_state_disabled),
        stringResource(R.string.filter_type_system),
        stringResource(R.string.filter_type_user),
        stringResource(R.string.filter_type_other),
        stringResource(R.string.filter_name),
        stringResource(R.string.filter_package),
        stringResource(R.string.filter_version),
        stringResource(R.string.filter_code),
        stringResource(R.string.filter_target),
        stringResource(R.string.filter_min),
        stringResource(R.string.filter_profile),
        stringResource(R.string.filter_state),
        stringResource(R.string.filter_type),
        stringResource(R.string.filter_source),
        stringResource(R.string.filter_state_unavailable),
        filterOptionTitle,
        stringResource(R.string.filter_option_pname),
        stringResource(R.string.filter_option_idate),
        stringResource(R.string.filter_option_utime),
        selectedSortOption, listState, gridState
    )

    // A new load, or a reload after a package change or an enable, is filtered by the query shown.
    LaunchedEffect(appDetailsList.value, unavailableAppDetailsList.value) {
        // This goes through the same debounce as typing, so reloaded lists appear filtered about
        // 300 ms after they change, and the user's current query is kept.
        onSearchQueryChange(searchQuery.value)
    }
    // The administrator's flag from the managed configuration allows enabling unavailable apps.
    LaunchedEffect(Unit) {
        // The flow stays live, so collect never returns; a later change to the managed
        // configuration reaches the buttons while the screen is shown. String.toBoolean is true
        // only for "true" in any case, so any other stored text means false.
        PreferenceDataStoreHelper.getInstance(context)
            .getFirstPreference(RestrictionPreferenceKeys.UNAVAILABLE_PACKAGES_ENABLE, "false")
            .collect { canEnableSystemApps.value = it.toBoolean() }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        MainTopBar(isSearchActive, OpenFilterDialogAction(showFilterDialog))
        // Hiding the field leaves the query as it is, so the shown results stay filtered by it.
        if (isSearchActive.value) {
            // Every keystroke goes to the handler, which sets the query at once so the field shows
            // the typing.
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = onSearchQueryChange,
                label = { Text(stringResource(R.string.search_label)) },
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = ClearSearchQueryAction(onSearchQueryChange)) {
                        Icon(Icons.Default.Close, contentDescription = "Clear search query")
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            )
        }

        // Both lists are empty before the first filter has run, so noResults is also true during
        // loading.
        val noResults = filteredApps.value.isEmpty() && filteredUnavailableApps.value.isEmpty()
        when {
            // The spinner comes first: until the data is ready, neither the grid nor the empty
            // message is shown.
            !isDataReady.value -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(32.dp))
            }
            // A wide window shows the apps as a grid; the empty result is a single column message.
            LocalConfiguration.current.screenWidthDp >= 600 && !noResults -> LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 320.dp),
                state = gridState,
                modifier = Modifier.fillMaxSize()
            ) {
                // The grid takes no empty-result flag, because an empty result always falls
                // through to the list branch.
                appGridContent(
                    GridItemContent(filteredApps.value, androidVersionLabels),
                    filteredApps.value,
                    UnavailableAppItemContent(filteredUnavailableApps.value, canEnableSystemApps, appInfoViewModel, context),
                    filteredUnavailableApps.value
                )
            }
            else -> LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // The empty message shows only after a search has finished. While a query such as
                // "xyz" waits out its debounce, the list shows just the intro and end rows instead
                // of a flashing "no results".
                appListContent(
                    ListItemContent(filteredApps.value, androidVersionLabels),
                    filteredApps.value,
                    ListUnavailableItemContent(filteredUnavailableApps.value, canEnableSystemApps, appInfoViewModel, context),
                    filteredUnavailableApps.value,
                    showEmptyResult = noResults && !isSearching.value
                )
            }
        }
    }

    // A filter key opens the search field, so the key is visible and can be edited. A sort choice
    // is stored before the query is rerun, because the delayed search reads selectedSortOption
    // only when it runs.
    if (showFilterDialog.value) {
        FilterDialog(
            onDismissRequest = { showFilterDialog.value = false },
            onApplyFilter = { filterKey ->
                isSearchActive.value = true
                onSearchQueryChange(filterKey)
            },
            onSortSelected = { option ->
                selectedSortOption.value = option
                onSearchQueryChange(searchQuery.value)
            },
            sortOption = selectedSortOption.value
        )
    }
}

/**
 * The search button only flips the flag that shows the field; it never touches the query.
 */
@Composable
private fun MainTopBar(isSearchActive: MutableState<Boolean>, onOpenFilterDialog: () -> Unit) {
    val context: Context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title take the spare width, which pushes the three buttons to the
        // end of the row.
        Text(
            text = stringResource(R.string.app_topbar_title),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f)
        )
        IconButton(onClick = { isSearchActive.value = !isSearchActive.value }) {
            Icon(Icons.Default.Search, contentDescription = "Toggle Search", modifier = Modifier.size(26.dp))
        }
        IconButton(onClick = onOpenFilterDialog) {
            Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Filter and sort", modifier = Modifier.size(26.dp))
        }
        IconButton(onClick = { context.startActivity(Intent(context, SettingsActivity::class.java)) }) {
            Icon(Icons.Default.Menu, contentDescription = "Open Settings", modifier = Modifier.size(26.dp))
        }
    }
}

/**
 * The order of rows is: the intro, then either the empty message and the helper, or the installed
 * apps followed by the unavailable section when it has any apps, and finally the end-of-list row.
 */
private fun LazyListScope.appListContent(
    itemContent: ListItemContent,
    apps: List<AppDetails>,
    unavailableItemContent: ListUnavailableItemContent,
    unavailableApps: List<AppDetails>,
    showEmptyResult: Boolean
) {
    item { with(IntroListItem) { invoke() } }
    if (showEmptyResult) {
        item { with(NoResultsListItem) { invoke() } }
        item { with(HelperListItem) { invoke() } }
        // Returning here leaves out both app sections and the end-of-list row.
        return
    }
    // Items are built by index; itemContent receives the item scope and the index into apps.
    items(
        count = apps.size,
        key = ListItemKey(AppListPackageNameKey, apps),
        contentType = ListContentTypeLookup(NullItemContentType, apps)
    ) { index -> itemContent(this, index) }
    // The header appears only when there are unavailable apps to follow it.
    if (unavailableApps.isNotEmpty()) {
        item { with(UnavailableAppsListHeader) { invoke() } }
        items(
            count = unavailableApps.size,
            key = ListUnavailableItemKey(AppListPackageNameKey, unavailableApps),
            contentType = ListUnavailableContentTypeLookup(NullItemContentType, unavailableApps)
        ) { index -> unavailableItemContent(this, index) }
    }
    item { with(EndOfListListItem) { invoke() } }
}

/**
 * This has the same order as the list, except there is no empty-result branch. Headers and
 * messages span the full row, so they never share a line with app cards.
 */
private fun LazyGridScope.appGridContent(
    itemContent: GridItemContent,
    apps: List<AppDetails>,
    unavailableItemContent: UnavailableAppItemContent,
    unavailableApps: List<AppDetails>
) {
    item(span = FullLineGridItemSpan) { with(IntroGridItem) { invoke() } }
    items(
        count = apps.size,
        key = GridItemKey(AppListPackageNameKey, apps),
        contentType = GridContentTypeLookup(NullItemContentType, apps)
    ) { index -> itemContent(this, index) }
    if (unavailableApps.isNotEmpty()) {
        // In the grid, the title and the learn-more text are two separate full-width items.
        item(span = FullLineGridItemSpan) { with(UnavailableAppsGridTitle) { invoke() } }
        item(span = FullLineGridItemSpan) { with(LearnMoreGridItem) { invoke() } }
        items(
            count = unavailableApps.size,
            key = AppListItemKey(AppListPackageNameKey, unavailableApps),
            contentType = AppListItemContentType(NullItemContentType, unavailableApps)
        ) { index -> unavailableItemContent(this, index) }
    }
    // The end message is composed directly here, spanning the full width.
    item(span = FullLineGridItemSpan) { EndOfListMessage() }
}
