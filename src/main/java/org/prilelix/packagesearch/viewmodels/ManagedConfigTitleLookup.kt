package org.prilelix.packagesearch.viewmodels

import android.content.RestrictionEntry

/**
 * Lookup of restriction titles, keyed both by nested restriction path and by restriction key.
 */
internal data class ManagedConfigTitleLookup(
    private val titlesByPath: Map<String, String>,
    private val titlesByKey: Map<String, String>
) {

    /**
     * Returns the best available display name for the provided restriction key and path.
     *
     * The [key] parameter may include bundle indices (for example, `HomeBookmarks[2]`), which will be
     * removed when resolving titles from the lookup tables.
     */
    fun displayNameFor(key: String, path: List<String>): String {
        val pathKey = path.joinToString(".")
        val baseKey = key.substringBefore("[")
        // For "HomeBookmarks[2]" the base key is "HomeBookmarks" and the suffix "[2]"; a key with
        // no bracket gets an empty suffix.
        val suffix = key.removePrefix(baseKey).takeIf { key != baseKey } ?: ""
        // The full path is tried first so nested entries sharing a key keep their own title; the
        // first title seen for a key is the fallback.
        val baseTitle = titlesByPath[pathKey] ?: titlesByKey[baseKey]

        // With no usable title the raw key, index included, is shown.
        return if (baseTitle.isNullOrBlank()) {
            key
        } else {
            "$baseTitle$suffix"
        }
    }

    companion object {
        val EMPTY = ManagedConfigTitleLookup(emptyMap(), emptyMap())

        /**
         * Creates a lookup from the provided managed configuration entries.
         */
        fun fromRestrictions(entries: List<RestrictionEntry>): ManagedConfigTitleLookup {
            val titlesByPath = mutableMapOf<String, String>()
            val titlesByKey = mutableMapOf<String, String>()

            entries.forEach { entry ->
                collectTitles(entry, listOf(entry.key), titlesByPath, titlesByKey)
            }

            return ManagedConfigTitleLookup(titlesByPath, titlesByKey)
        }

        private fun collectTitles(
            entry: RestrictionEntry,
            path: List<String>,
            titlesByPath: MutableMap<String, String>,
            titlesByKey: MutableMap<String, String>
        ) {
            // A blank or null title falls back to the key, so every stored title is non-empty.
            val title = entry.title?.takeIf { it.isNotBlank() } ?: entry.key
            val pathKey = path.joinToString(".")

            titlesByPath[pathKey] = title
            // putIfAbsent keeps the earliest title for a key, while the path map is overwritten by
            // later entries.
            titlesByKey.putIfAbsent(entry.key, title)

            when (entry.type) {
                RestrictionEntry.TYPE_BUNDLE -> {
                    entry.restrictions?.forEach { child ->
                        collectTitles(child, path + child.key, titlesByPath, titlesByKey)
                    }
                }
                RestrictionEntry.TYPE_BUNDLE_ARRAY -> {
                    entry.restrictions?.forEach { bundle ->
                        if (bundle.type == RestrictionEntry.TYPE_BUNDLE) {
                            bundle.restrictions?.forEach { child ->
                                collectTitles(child, path + child.key, titlesByPath, titlesByKey)
                            }
                        } else {
                            collectTitles(bundle, path + bundle.key, titlesByPath, titlesByKey)
                        }
                    }
                }
            }
        }
    }
}
