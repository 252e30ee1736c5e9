/*
 * Carries a single required command string as an immutable value.
 */
package org.prilelix.packagesearch.data.remote

data class CommandPatch(
    val command: String,
)
