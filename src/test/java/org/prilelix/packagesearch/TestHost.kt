package org.prilelix.packagesearch

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.job
import org.robolectric.Shadows.shadowOf

/** The host's part of the tests: the device's packages, and waiting for the app's threads. */
object TestHost {
    /**
     * The getter fetches the application on each call, since Robolectric gives each test a new
     * one.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** The stand-in server's certificate, as the signing certificate of a package. */
    val signature: Signature
        get() = Signature(File(System.getProperty("stub.keystore")).resolveSibling("stub.cer").readBytes())

    /**
     * Installs a package; a hidden one stays on the device for MATCH_UNINSTALLED_PACKAGES only,
     * which is what the app lists as unavailable.
     */
    fun installApp(
        packageName: String,
        label: String,
        system: Boolean = false,
        hidden: Boolean = false,
        installer: String? = null,
        configure: PackageInfo.() -> Unit = {},
    ): PackageInfo {
        val packageInfo = PackageInfo().apply {
            this.packageName = packageName
            versionName = "1.0"
            longVersionCode = 1
            // Fixed defaults; configure below can override any of them.
            firstInstallTime = 1_700_000_000_000
            lastUpdateTime = 1_700_000_000_000
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
                enabled = true
                targetSdkVersion = 34
                minSdkVersion = 26
                sourceDir = "/data/app/$packageName/base.apk"
                publicSourceDir = sourceDir
            }
        }
        // configure runs after the defaults and before the install, so its changes are what gets
        // installed.
        packageInfo.configure()
        val packageManager = context.packageManager
        shadowOf(packageManager).installPackage(packageInfo)
        if (installer != null) shadowOf(packageManager).setInstallSourceInfo(packageName, installer, installer)
        // Hiding needs the package to be installed already, so this step must follow
        // installPackage.
        if (hidden) packageManager.setApplicationHiddenSettingAsUser(packageName, true, Process.myUserHandle())
        return packageInfo
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling runs the tasks posted to the main looper, which is how results from
            // background threads get delivered.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The condition is checked after every idle. Past the timeout, check throws
            // IllegalStateException with this message.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(10)
        }
    }

    /**
     * Runs the main looper until the view model's coroutines are done. Robolectric clears the main
     * looper between tests, so a coroutine still suspended when a test ends never resumes; one
     * inside AndroidVersionCatalog.refresh would keep its mutex locked for every later test.
     */
    fun settle(viewModel: ViewModel) = waitUntil {
        // Only the direct children of the scope's job are checked.
        viewModel.viewModelScope.coroutineContext.job.children.all { it.isCompleted }
    }

    /** The same for the activity's view model of that type, which the activity has made already. */
    fun <A : ComponentActivity> settle(scenario: ActivityScenario<A>, type: Class<out ViewModel>) =
        scenario.onActivity { settle(ViewModelProvider(it)[type]) }
}
