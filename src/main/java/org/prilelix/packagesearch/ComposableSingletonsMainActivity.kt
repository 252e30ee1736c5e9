/*
 * Holds one shared instance of each composable lambda used by the main activity's UI, so every
 * caller gets the same object instead of a fresh lambda on each recomposition. Most entries wrap a
 * body object through the Compose runtime's composableLambdaInstance, keyed by a fixed integer,
 * and cast the result to the receiver type the lazy list or grid expects. Three entries are plain
 * lambdas that draw Material icons. All values are built once, when the object is first accessed,
 * and are never reassigned.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas; the numbered bodies are wrapped as restartable composable lambdas.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MainActivityKt` {

    /**
     * The first argument is the runtime key for this lambda; keys must stay unique within the
     * object, or the runtime may confuse two lambdas. The cast is unchecked, so the body's
     * parameters must match the declared receiver type.
     */
    internal val lambda_1: @Composable LazyGridItemScope.() -> Unit =
        composableLambdaInstance(737075288, false, `ComposableSingletons$MainActivityKt$1`.INSTANCE) as @Composable LazyGridItemScope.() -> Unit

    /**
     * This is the only entry that takes an Int besides its grid item receiver; callers pass that
     * value at each invocation.
     */
    internal val lambda_2: @Composable LazyGridItemScope.(Int) -> Unit =
        composableLambdaInstance(744137087, false, `ComposableSingletons$MainActivityKt$11`.INSTANCE) as @Composable LazyGridItemScope.(Int) -> Unit

    /**
     * From here on, the receiver is a lazy list item scope rather than a grid scope, so these
     * lambdas fit list items only.
     */
    internal val lambda_3: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(-566896441, false, `ComposableSingletons$MainActivityKt$12`.INSTANCE) as @Composable LazyItemScope.() -> Unit

    internal val lambda_4: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(1049787582, false, `ComposableSingletons$MainActivityKt$13`.INSTANCE) as @Composable LazyItemScope.() -> Unit

    internal val lambda_5: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(-1429200602, false, `ComposableSingletons$MainActivityKt$14`.INSTANCE) as @Composable LazyItemScope.() -> Unit

    internal val lambda_6: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(187483421, false, `ComposableSingletons$MainActivityKt$15`.INSTANCE) as @Composable LazyItemScope.() -> Unit

    internal val lambda_7: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(2003462533, false, `ComposableSingletons$MainActivityKt$16`.INSTANCE) as @Composable LazyItemScope.() -> Unit

    internal val lambda_8: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(345127804, false, `ComposableSingletons$MainActivityKt$17`.INSTANCE) as @Composable LazyItemScope.() -> Unit

    internal val lambda_9: @Composable LazyGridItemScope.() -> Unit =
        composableLambdaInstance(-1337540263, false, `ComposableSingletons$MainActivityKt$18`.INSTANCE) as @Composable LazyGridItemScope.() -> Unit

    /**
     * The body object suffixes do not follow the field numbers; for example, lambda_10 wraps body
     * 2 while lambda_2 wraps body 11. Check the suffix, not the field name, when tracing a body.
     */
    internal val lambda_10: @Composable LazyGridItemScope.() -> Unit =
        composableLambdaInstance(903983476, false, `ComposableSingletons$MainActivityKt$2`.INSTANCE) as @Composable LazyGridItemScope.() -> Unit

    internal val lambda_11: @Composable LazyGridItemScope.() -> Unit =
        composableLambdaInstance(-1932041301, false, `ComposableSingletons$MainActivityKt$3`.INSTANCE) as @Composable LazyGridItemScope.() -> Unit

    internal val lambda_12: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(338710568, false, `ComposableSingletons$MainActivityKt$4`.INSTANCE) as @Composable LazyItemScope.() -> Unit

    internal val lambda_13: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(37662979, false, `ComposableSingletons$MainActivityKt$5`.INSTANCE) as @Composable LazyItemScope.() -> Unit

    internal val lambda_14: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(-124089121, false, `ComposableSingletons$MainActivityKt$6`.INSTANCE) as @Composable LazyItemScope.() -> Unit

    /**
     * Because the theme color is read inside the lambda, the tint follows whichever MaterialTheme
     * is active where the icon is placed.
     */
    internal val lambda_15: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Toggle Search",
            modifier = Modifier.size(26.dp),
            tint = MaterialTheme.colorScheme.onBackground
        )
    }

    internal val lambda_16: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = "Open Settings",
            modifier = Modifier.size(26.dp),
            tint = MaterialTheme.colorScheme.onBackground
        )
    }

    /**
     * With no size modifier, this icon takes Icon's default size, smaller than the 26.dp used by
     * the two icons above.
     */
    internal val lambda_17: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Clear search query",
            tint = MaterialTheme.colorScheme.onBackground
        )
    }

    /**
     * Unlike the other wrapped entries, this one has no receiver, so it can be passed as an
     * ordinary composable slot.
     */
    internal val lambda_18: @Composable () -> Unit =
        composableLambdaInstance(-882087629, false, `ComposableSingletons$MainActivityKt$10`.INSTANCE) as @Composable () -> Unit
}
