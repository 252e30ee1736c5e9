package org.prilelix.packagesearch

import android.app.Application

class PackageSearchApp : Application() {
    /**
     * Adds nothing beyond the default Application start-up.
     */
    override fun onCreate() {
        super.onCreate()
    }
}
