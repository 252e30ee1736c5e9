package org.prilelix.packagesearch

import android.app.Application
import androidx.work.Configuration

class PackageSearchApp : Application(), Configuration.Provider {
    /**
     * Adds nothing beyond the default Application start-up.
     */
    override fun onCreate() {
        super.onCreate()
    }

    /**
     * WorkManager's default set-up, for a host that does not run the start-up provider of the
     * manifest: WorkManager.getInstance then initializes itself on first use.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
