/*
 * Schedules and cancels three periodic background jobs through WorkManager, one per worker class.
 * Each enqueue method builds a request that repeats every `interval` days, retries with linear
 * backoff and waits a random delay before its first run. It then registers the request under a
 * fixed unique name. The matching cancel method uses the same name, so a pair stays linked only
 * while they share the constant.
 */
package org.prilelix.packagesearch.data.worker

import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class WorkManagerWrapper(
    private val workManager: WorkManager
) {
    fun enqueuePeriodicActivationReportWorker(interval: Long) {
        Log.d(javaClass.name, "Enqueueing ActivationRecordWorker...")

        val request =
            PeriodicWorkRequest.Builder(PeriodicActivationRecordWorker::class.java, interval, TimeUnit.DAYS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
                .setInitialDelay((60..600).random().toLong(), TimeUnit.SECONDS)
                .build()

        // With KEEP, an existing job under this name stays and the new request is dropped,
        // including a changed interval, so cancel first to reschedule.
        workManager.enqueueUniquePeriodicWork(
            Constants.PERIODIC_ACTIVATION_RECORD_REPORT_TAG,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun cancelPeriodicActivationReportWorker() {
        workManager.cancelUniqueWork(Constants.PERIODIC_ACTIVATION_RECORD_REPORT_TAG)
    }

    fun enqueuePeriodicPackageSyncWorker(interval: Long) {
        Log.d(javaClass.name, "Enqueueing PackageSyncWorker...")

        val request =
            PeriodicWorkRequest.Builder(PackageSyncWorker::class.java, interval, TimeUnit.DAYS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
                .setInitialDelay((60..600).random().toLong(), TimeUnit.SECONDS)
                .build()

        workManager.enqueueUniquePeriodicWork(
            Constants.PERIODIC_PACKAGE_SYNC_TAG,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun cancelPeriodicPackageSyncWorker() {
        workManager.cancelUniqueWork(Constants.PERIODIC_PACKAGE_SYNC_TAG)
    }

    fun enqueuePeriodicSystemPackageSyncWorker(interval: Long) {
        Log.d(javaClass.name, "Enqueueing SystemAppSyncWorker...")

        val request =
            PeriodicWorkRequest.Builder(SystemAppSyncWorker::class.java, interval, TimeUnit.DAYS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
                .setInitialDelay((60..600).random().toLong(), TimeUnit.SECONDS)
                .build()

        workManager.enqueueUniquePeriodicWork(
            Constants.PERIODIC_SYSTEM_PACKAGE_SYNC_TAG,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun cancelPeriodicSystemPackageSyncWorker() {
        workManager.cancelUniqueWork(Constants.PERIODIC_SYSTEM_PACKAGE_SYNC_TAG)
    }

    /**
     * These strings are the unique work keys; renaming one leaves already scheduled work running
     * under the old name.
     */
    private object Constants {
        const val PERIODIC_ACTIVATION_RECORD_REPORT_TAG = "activationReportWorker"
        const val PERIODIC_PACKAGE_SYNC_TAG = "packageSyncWorker"
        const val PERIODIC_SYSTEM_PACKAGE_SYNC_TAG = "systemPackageSyncWorker"
    }
}
