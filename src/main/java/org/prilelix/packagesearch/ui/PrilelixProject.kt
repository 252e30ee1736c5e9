/*
 * Immutable value holding a project's title, summary, package id and icon.
 */
package org.prilelix.packagesearch.ui

data class PrilelixProject(
    val title: String,
    val summary: String,
    val packageId: String,
    val icon: Int
)
