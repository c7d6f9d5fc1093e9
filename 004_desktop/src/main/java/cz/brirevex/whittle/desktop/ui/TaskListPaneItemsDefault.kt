package cz.brirevex.whittle.desktop.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable

/**
 * Keys must be unique across the whole lazy list, or Compose throws.
 */
private fun <T : Any> LazyListScope.staticItems(
    tasks: List<T>,
    key: (T) -> String,
    row: @Composable (T) -> Unit,
) {
    items(
        items = tasks,
        key = key,
    ) { task -> row(task) }
}
