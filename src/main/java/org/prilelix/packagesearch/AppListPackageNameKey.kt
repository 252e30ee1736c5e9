package org.prilelix.packagesearch

/**
 * Keys each item by package name, so keys stay stable when the list reorders.
 */
internal object AppListPackageNameKey : (AppDetails) -> Any {
    override fun invoke(appDetails: AppDetails): Any {
        return appDetails.appInfo.packageName
    }
}
