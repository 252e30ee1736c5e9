package org.prilelix.packagesearch

// Represents a node in the managed configuration tree.
sealed class ManagedConfigItem {
    /**
     * displayName defaults to key when no label is given; Group nests children recursively, while
     * Value is a leaf.
     */
    data class Group(val key: String, val children: List<ManagedConfigItem>, val displayName: String = key): ManagedConfigItem()
    data class Value(val key: String, val value: String, val displayName: String = key): ManagedConfigItem()
}
