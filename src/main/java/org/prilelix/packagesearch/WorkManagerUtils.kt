/*
 * Schedules and cancels background jobs through WorkManager: three daily sync jobs that a caller
 * switches on or off with a boolean, a daily activation-record job, and one-shot package and
 * system-app syncs. Each job is registered under a fixed unique name, and every enqueue uses a
 * KEEP policy, so a repeated call leaves an already pending job unchanged rather than resetting
 * its schedule. All four periodic jobs run only with a network connection, and all jobs but the
 * activation one start after a randomly drawn delay in seconds. The object keeps no state of its
 * own: everything lives in WorkManager under those unique names, which the disable branches query
 * before cancelling.
 */
package org.prilelix.packagesearch

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.prilelix.packagesearch.data.worker.BloatwareSyncWorker
import org.prilelix.packagesearch.data.worker.PackageSyncWorker
import org.prilelix.packagesearch.data.worker.PeriodicActivationRecordWorker
import org.prilelix.packagesearch.data.worker.SystemAppSyncWorker

object WorkManagerUtils {
    /**
     * With enable true, registers the daily PackageSyncWorker job; with false, cancels it only if
     * WorkManager reports it enqueued or running. Repeating a call with the same flag changes
     * nothing, since KEEP leaves an existing job in place and a second disable finds it already
     * cancelled.
     */
    fun scheduleOrCancelPackageSync(context: Context, enable: Boolean) {
        val workManager = WorkManager.getInstance(context)

        if (!enable) {
            // Check if worker is already active before cancelling and log it.
            try {
                // get() blocks the calling thread until WorkManager returns the list of jobs under
                // this name.
                val infos = workManager.getWorkInfosForUniqueWork("PeriodicPackageSync").get()
                val info = infos.firstOrNull()
                // Only the first entry is checked; an empty list (info is null) or any other
                // state, such as CANCELLED from an earlier disable, leads to the log-only branch.
                if (info?.state == WorkInfo.State.ENQUEUED || info?.state == WorkInfo.State.RUNNING) {
                    workManager.cancelUniqueWork("PeriodicPackageSync")
                    Log.d("PING PKG service", "Package sync not enabled — cancelling existing worker")
                } else {
                    Log.d("PING PKG service", "Package sync not enabled — no active worker found")
                }
            } catch (e: Exception) {
                // Fallback behavior if querying fails
                workManager.cancelUniqueWork("PeriodicPackageSync")
                // Reached when the query or get() throws, for example on interruption or a failed
                // future; cancelling a name with no work has no effect, so the cancel runs without
                // checking here.
                Log.d("PING PKG service", "Package sync not enabled — cancelling worker (exception fallback): ${e.message}")
            }
            return
        }

        // The period is one day and the delay is drawn from the inclusive range 10..60 s. A draw
        // of 37 makes the first run eligible about 37 s after enqueue, once connected, and then
        // roughly daily. If a job with this name already exists, KEEP drops this request and its
        // drawn delay.
        val packageSyncRequest = PeriodicWorkRequestBuilder<PackageSyncWorker>(1, TimeUnit.DAYS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            // PKG: initial delay 10..60s
            .setInitialDelay((10..60).random().toLong(), TimeUnit.SECONDS)
            .build()

        // Use KEEP so existing work isn't replaced unnecessarily.
        workManager.enqueueUniquePeriodicWork(
            "PeriodicPackageSync",
            ExistingPeriodicWorkPolicy.KEEP,
            packageSyncRequest
        )
        Log.d("PING PKG service", "Package sync enabled")
    }

    /**
     * Follows the same enable and cancel pattern as the package sync, for SystemAppSyncWorker
     * under PeriodicSystemSync, with a delay drawn from 15..60 s.
     */
    fun scheduleOrCancelSystemSync(context: Context, enable: Boolean) {
        val workManager = WorkManager.getInstance(context)

        if (!enable) {
            try {
                val infos = workManager.getWorkInfosForUniqueWork("PeriodicSystemSync").get()
                val info = infos.firstOrNull()
                if (info?.state == WorkInfo.State.ENQUEUED || info?.state == WorkInfo.State.RUNNING) {
                    workManager.cancelUniqueWork("PeriodicSystemSync")
                    Log.d("PING PKG service", "System app sync not enabled — cancelling existing worker")
                } else {
                    Log.d("PING PKG service", "System app sync not enabled — no active worker found")
                }
            } catch (e: Exception) {
                workManager.cancelUniqueWork("PeriodicSystemSync")
                Log.d("PING PKG service", "System app sync not enabled — cancelling worker (exception fallback): ${e.message}")
            }
            return
        }

        val systemAppSyncRequest = PeriodicWorkRequestBuilder<SystemAppSyncWorker>(1, TimeUnit.DAYS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInitialDelay((15..60).random().toLong(), TimeUnit.SECONDS)
            .build()

        workManager.enqueueUniquePeriodicWork(
            "PeriodicSystemSync",
            ExistingPeriodicWorkPolicy.KEEP,
            systemAppSyncRequest
        )
        Log.d("PING PKG service", "System app sync enabled")
    }

    /**
     * Follows the same pattern for BloatwareSyncWorker under PeriodicBloatwareSync, with a delay
     * drawn from 20..60 s. The delay ranges of the three syncs overlap, so when all are enabled at
     * once their start order is not fixed.
     */
    fun scheduleOrCancelBloatwareSync(context: Context, enable: Boolean) {
        val workManager = WorkManager.getInstance(context)

        if (!enable) {
            try {
                val infos = workManager.getWorkInfosForUniqueWork("PeriodicBloatwareSync").get()
                val info = infos.firstOrNull()
                if (info?.state == WorkInfo.State.ENQUEUED || info?.state == WorkInfo.State.RUNNING) {
                    workManager.cancelUniqueWork("PeriodicBloatwareSync")
                    Log.d("PING PKG service", "Bloatware monitor not enabled — cancelling existing worker")
                } else {
                    Log.d("PING PKG service", "Bloatware monitor not enabled — no active worker found")
                }
            } catch (e: Exception) {
                workManager.cancelUniqueWork("PeriodicBloatwareSync")
                Log.d("PING PKG service", "Bloatware monitor not enabled — cancelling worker (exception fallback): ${e.message}")
            }
            return
        }

        val bloatwareRequest = PeriodicWorkRequestBuilder<BloatwareSyncWorker>(1, TimeUnit.DAYS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            // Bloatware: initial delay 20..60s
            .setInitialDelay((20..60).random().toLong(), TimeUnit.SECONDS)

            .build()

        workManager.enqueueUniquePeriodicWork(
            "PeriodicBloatwareSync",
            ExistingPeriodicWorkPolicy.KEEP,
            bloatwareRequest
        )
        Log.d("PING PKG service", "Bloatware monitor enabled")
    }

    /**
     * Registers the daily activation-record job with a network constraint and no initial delay.
     * There is no cancel path, and a call while the job exists leaves its schedule untouched
     * because of KEEP.
     */
    fun scheduleActivationWorker(context: Context) {
        val activationRequest = PeriodicWorkRequestBuilder<PeriodicActivationRecordWorker>(1, TimeUnit.DAYS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                "PeriodicActivationRecord",
                ExistingPeriodicWorkPolicy.KEEP,
                activationRequest
            )
        Log.d("PING service", "Activation worker scheduled")
    }

    fun enqueueOneTimeSystemSyncUnique(context: Context) {
        // The draw is inclusive, so the delay is a whole number from 5 to 20 seconds.
        val initialDelaySeconds = (5..20).random().toLong()

        // Uses its own unique name, so it can be pending alongside the periodic system sync;
        // unlike the periodic jobs, it sets no network constraint.
        val oneTimeRequest = OneTimeWorkRequestBuilder<SystemAppSyncWorker>()
            .setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS)

            .addTag("OneTimeSystemSyncWorker")
            .build()

        // KEEP ignores this request while an earlier OneTimeSystemSync is still pending or
        // running; once that one has finished, a new one is enqueued. The log shows the drawn
        // delay whether or not the request was kept.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "OneTimeSystemSync",
            ExistingWorkPolicy.KEEP,
            oneTimeRequest
        )
        Log.d("PING PKG service", "Enqueued OneTimeSystemSync (delay=${initialDelaySeconds} s)")
    }

    /**
     * Mirrors the one-time system sync for PackageSyncWorker, with a 10..20 s delay and its own
     * unique name and tag.
     */
    fun enqueueOneTimePackageSyncUnique(context: Context) {
        val initialDelaySeconds = (10..20).random().toLong()

        val oneTimeRequest = OneTimeWorkRequestBuilder<PackageSyncWorker>()
            .setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS)
            .addTag("OneTimePackageSyncWorker")
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            "OneTimePackageSync",
            ExistingWorkPolicy.KEEP,
            oneTimeRequest
        )
        Log.d("PING PKG service", "Enqueued OneTimePackageSync (delay=${initialDelaySeconds} s)")
    }
}
