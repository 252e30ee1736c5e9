/*
 * Settings screen state that, as soon as it is created, schedules periodic activation reporting,
 * and declares the Retrofit endpoint that posts activation records as JSON.
 */
package org.prilelix.packagesearch.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.work.WorkManager
import org.prilelix.packagesearch.data.local.PreferenceDataStoreHelper
import org.prilelix.packagesearch.data.remote.ActivationRecord
import org.prilelix.packagesearch.data.worker.WorkManagerWrapper
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val preferenceDataStoreHelper = PreferenceDataStoreHelper.getInstance(application)
    private var workManagerWrapper = WorkManagerWrapper(WorkManager.getInstance(application.applicationContext))

    init {
        // Runs on every construction, so each new instance asks the wrapper to enqueue the report
        // worker again.
        workManagerWrapper.enqueuePeriodicActivationReportWorker(1L)
    }

    interface ActivationAPI {

        @Headers(
            "Accept: application/json",
            "Authorization: Bearer <API_TOKEN>",
        )
        /**
         * Retrofit resolves a leading-slash path from the base URL's host root.
         */
        @POST("/api/devices")
        suspend fun sendActivationRecord(@Body data: ActivationRecord): Response<Any>
    }
}
