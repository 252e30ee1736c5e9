package org.prilelix.packagesearch

/**
 * Gives the package name as the content type, so each app is its own type.
 */
internal object AppListPackageNameType : (AppDetails) -> Any {
    override fun invoke(appDetails: AppDetails): Any {
        return appDetails.appInfo.packageName
    }
}
