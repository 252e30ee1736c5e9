package org.prilelix.packagesearch

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.CancellationException

private const val TAG = "FilterService"

/**
 * Each view is scrolled on its own and its failure is only logged, so one failing scroll never
 * stops the other or reaches the caller; a cancellation still ends the caller's job.
 */
suspend fun scrollToTop(
    listState: LazyListState,
    gridState: LazyGridState
) {
    // Only scroll the views that are not already at the top
    val listIsAtTop = listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
    // At the top means both index 0 and offset 0; a partly scrolled first item (index 0, offset
    // 30) still counts as not at top.
    val gridIsAtTop = gridState.firstVisibleItemIndex == 0 && gridState.firstVisibleItemScrollOffset == 0

    if (!listIsAtTop) {
        try {
            Log.d(TAG, "Query changed, scrolling LazyList to top (index=${listState.firstVisibleItemIndex}, offset=${listState.firstVisibleItemScrollOffset})")
            // scrollToItem suspends, so this must run in a coroutine, such as one from the
            // handler's scope.
            listState.scrollToItem(index = 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Scroll to top failed (LazyList)", e)
        }
    }

    if (!gridIsAtTop) {
        try {
            Log.d(TAG, "Query changed, scrolling LazyGrid to top (index=${gridState.firstVisibleItemIndex}, offset=${gridState.firstVisibleItemScrollOffset})")
            gridState.scrollToItem(index = 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Scroll to top failed (LazyGrid)", e)
        }
    }
}
