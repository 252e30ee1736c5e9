package org.prilelix.packagesearch

/**
 * Represents the details of a permission, including its name and whether it is granted.
 *
 * @property permissionName The name of the permission.
 * @property isGranted True if the permission is granted, false otherwise.
 */
data class PermissionDetail(val permissionName: String, val isGranted: Boolean)
