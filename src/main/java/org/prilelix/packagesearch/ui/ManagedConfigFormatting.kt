package org.prilelix.packagesearch.ui

import org.prilelix.packagesearch.ManagedConfigItem

/**
 * Formats managed configuration items into a human-readable, indented string.
 *
 * @param items The list of [ManagedConfigItem]s to format.
 * @param indentLevel The initial indentation level.
 * @param useRawKeys Whether to use raw keys or display names.
 * @return A formatted string representation of the managed configurations.
 */
fun formatManagedConfigItems(
    items: List<ManagedConfigItem>,
    indentLevel: Int = 0,
    useRawKeys: Boolean = false,
): String {
    // Four spaces per level; at indentLevel 2 each line starts with eight spaces.
    val indent = "    ".repeat(indentLevel)
    return buildString {
        items.forEach { item ->
            when (item) {
                is ManagedConfigItem.Value -> {
                    // Every entry, including the last, ends with a newline; an empty list yields
                    // an empty string.
                    append("$indent${item.label(useRawKeys)}: ${item.value}\n")
                }
                is ManagedConfigItem.Group -> {
                    // A group prints only its label and colon, and its children follow one level
                    // deeper.
                    append("$indent${item.label(useRawKeys)}:\n")
                    // Recursively format children with increased indentation
                    append(formatManagedConfigItems(item.children, indentLevel + 1, useRawKeys))
                }
            }
        }
    }
}

/**
 * With useRawKeys true the stored key is shown instead of the display name, for both values and
 * groups.
 */
fun ManagedConfigItem.Value.label(useRawKeys: Boolean): String =
    if (useRawKeys) key else displayName

fun ManagedConfigItem.Group.label(useRawKeys: Boolean): String =
    if (useRawKeys) key else displayName
