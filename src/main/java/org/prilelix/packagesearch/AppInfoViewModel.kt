/*
 * Builds the details shown for every application on the device and publishes them through
 * StateFlows for the UI to collect. loadAppDetails does the package queries on one background
 * HandlerThread, then posts its results to the main looper. There it fills the installed and
 * unavailable lists and flips the three status flags. createAppDetails turns one package record
 * into an AppDetails, and isAppInOtherProfile supplies its profile check. enableSystemApp queues
 * on the same background thread, so it waits behind any load in progress. On success it starts a
 * fresh load.
 */
package org.prilelix.packagesearch

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.UserManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Everything is started from the constructor, so a load is already running by the time the UI can
 * first collect a flow.
 */
class AppInfoViewModel(application: Application) : AndroidViewModel(application) {
    
    // State for app details
    private val _appDetailsList = MutableStateFlow<List<AppDetails>>(emptyList())
    val appDetailsList: StateFlow<List<AppDetails>> = _appDetailsList
    
    // State for unavailable app details
    private val _unavailableAppDetailsList = MutableStateFlow<List<AppDetails>>(emptyList())
    val unavailableAppDetailsList: StateFlow<List<AppDetails>> = _unavailableAppDetailsList
    
    // State for loading - initialized to true
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading
    
    // State for data readiness
    private val _isDataReady = MutableStateFlow(false)
    val isDataReady: StateFlow<Boolean> = _isDataReady
    
    // State for overall load process completion
    private val _isLoadComplete = MutableStateFlow(false)
    val isLoadComplete: StateFlow<Boolean> = _isLoadComplete
    
    // State for remote version info map
    private val _remoteVersionInfoMap = MutableStateFlow<Map<String, Pair<String, Long>>>(emptyMap())
    val remoteVersionInfoMap: StateFlow<Map<String, Pair<String, Long>>> = _remoteVersionInfoMap
    
    /**
     * A single worker thread runs every posted job one after another, so two loads or a load and
     * an enable never overlap.
     */
    private val handlerThread = HandlerThread("AppDetailsHandlerThread")
    private val backgroundHandler: Handler
    
    init {
        // The thread must be started before its looper is read, because HandlerThread.getLooper
        // returns null for a thread that is not alive.
        handlerThread.start()
        backgroundHandler = Handler(handlerThread.looper)
        // Runs last, after backgroundHandler is assigned, because loadAppDetails posts to that
        // handler straight away.
        loadAppDetails()
    }

    @Suppress("DEPRECATION")
    fun loadAppDetails() {
        // These resets happen on the caller's thread before the job is queued, so collectors see
        // the loading state at once, even while an earlier load is still queued.
        _isLoading.value = true
        _isDataReady.value = false
        _isLoadComplete.value = false

        // All package queries and icon loading run off the main thread; only the final assignments
        // return to it through the main looper.
        backgroundHandler.post {
            val context = getApplication<Application>().applicationContext
            val packageManager = context.packageManager
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

            // Retrieve all packages and their application info
            val packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_META_DATA or PackageManager.GET_SHARED_LIBRARY_FILES)
            // This call adds MATCH_UNINSTALLED_PACKAGES and the package query does not. That makes
            // this list a superset, and the extra entries become the unavailable list.
            val applicationInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA or PackageManager.MATCH_UNINSTALLED_PACKAGES)

            // Create lookup map - more efficient lookups for O(1) retrieval
            val packageInfoMap = packageInfoList.associateBy { it.packageName }
            // associateBy keeps the last entry when a package name repeats, so each name maps to
            // exactly one record.
            val applicationInfoMap = applicationInfoList.associateBy { it.packageName }

            // Pre-load all icons and labels in a single batch
            val allApplicationIcons = mutableMapOf<String, Drawable>()
            val allApplicationLabels = mutableMapOf<String, String>()
            
            // Icons and labels are taken for every application, unavailable ones included, so the
            // cache lookups in createAppDetails normally hit and do not query again.
            applicationInfoList.forEach { appInfo ->
                allApplicationIcons[appInfo.packageName] = packageManager.getApplicationIcon(appInfo)
                allApplicationLabels[appInfo.packageName] = packageManager.getApplicationLabel(appInfo).toString()
            }
            
            // Calculate 50% threshold
            val halfTotalApps = (applicationInfoList.size * 0.5).toInt()
            
            // Pre-process installed apps
            val appDetailsListTemp = packageInfoMap.entries.mapNotNull { (packageName, packageInfo) ->
                val applicationInfo = applicationInfoMap[packageName]
                // A package with no matching application record is dropped by mapNotNull rather
                // than shown with missing fields.
                if (applicationInfo != null)
                    createAppDetails(context,
                        packageManager,
                        dateFormat,
                        packageInfo,
                        applicationInfo,
                        allApplicationIcons,
                        allApplicationLabels,
                        false)
                else null
            }.sortedBy { it.appName }
            
            // Signal data readiness if we've processed at least 50% of apps
            if (appDetailsListTemp.size >= halfTotalApps) {
                // Posted early, with the installed list, so the UI can leave its loading state
                // before the unavailable list is built. Example: 200 applications give a threshold
                // of 100, and 150 matched packages pass it. The final post sets both again either
                // way.
                Handler(Looper.getMainLooper()).post {
                    // Only the installed list is set here; the unavailable list keeps its previous
                    // value until the final post below.
                    _appDetailsList.value = appDetailsListTemp
                    _isDataReady.value = true
                }
            }
            
            // Identify apps that are in applicationInfoList but not in packageInfoList
            val unavailableApplications = applicationInfoList
                .filter { !packageInfoMap.containsKey(it.packageName) }
            
            // Create list of unavailable apps
            val unavailableAppDetailsListTemp = unavailableApplications
                .map { applicationInfo ->
                    createAppDetails(context,
                        packageManager,
                        dateFormat,
                        null, // no package info
                        applicationInfo,
                        allApplicationIcons,
                        allApplicationLabels,
                        true)
                }
            
            // Both main-looper posts come from this one thread in order, so this one always runs
            // after the early post and its values win.
            Handler(Looper.getMainLooper()).post {
                // Store results in instance variables
                _appDetailsList.value = appDetailsListTemp
                // The unavailable list keeps the query order and is not sorted by name the way the
                // installed list is.
                _unavailableAppDetailsList.value = unavailableAppDetailsListTemp
                
                Log.d("AppInfoViewModel", "Installed: ${appDetailsList.value.size}, Unavailable: ${unavailableAppDetailsList.value.size}")
                
                // Update final loading state
                _isLoading.value = false
                // isLoadComplete turns true only here, whereas isDataReady may already have been
                // set by the early post.
                _isLoadComplete.value = true
                _isDataReady.value = true
            }
        }
    }

    /**
     * Universal method to build AppDetails for both installed and unavailable apps.
     */
    private fun createAppDetails(
        context: Context,
        packageManager: PackageManager,
        dateFormat: SimpleDateFormat,
        packageInfo: PackageInfo?,          // May be null for unavailable apps
        applicationInfo: ApplicationInfo,
        appIconsCache: Map<String, Drawable>,
        appLabelsCache: Map<String, String>,
        isUnavailable: Boolean
    ): AppDetails {

        // 1. Obtain or fetch icon from cache
        val appIcon = appIconsCache[applicationInfo.packageName]
            ?: packageManager.getApplicationIcon(applicationInfo)

        // 2. Obtain or fetch label (app name) from cache
        val appName = appLabelsCache[applicationInfo.packageName]
            ?: packageManager.getApplicationLabel(applicationInfo).toString()

        // Determine first install and last update times
        val firstInstallTimeStr = packageInfo
            ?.let { dateFormat.format(Date(it.firstInstallTime)) }
            ?: ""

        // With no package record, both date strings stay empty, and firstInstall and lastUpdated
        // below fall back to 0.
        val lastUpdateTimeStr = packageInfo
            ?.let { dateFormat.format(Date(it.lastUpdateTime)) }
            ?: ""

        val versionCode = if (packageInfo != null) {
            // From API 28 the long version code is read; older releases only have the int field,
            // which is widened, so both paths give a Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } else 0L

        // "Unknown" covers both a missing package record and a package that declares no
        // versionName.
        val versionName = packageInfo?.versionName ?: "Unknown"

        // Check if the app is enabled (only applicable for installed apps)
        val isEnabled = if (isUnavailable) {
            false
        } else {
            // DEFAULT defers to the manifest's enabled flag. Every disabled state, including
            // user-disabled and disabled-until-used, falls to else and gives false.
            when (packageManager.getApplicationEnabledSetting(applicationInfo.packageName)) {
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> applicationInfo.enabled
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                else -> false
            }
        }

        // Check if the app is in another profile
        val isInOtherProfile = isAppInOtherProfile(context, applicationInfo.packageName)

        // Get install source for installed apps, null for unavailable apps
        val installedFrom = if (isUnavailable) {
            null
        } else {
            try {
                // A system app is labelled "Preloaded" even if an update was later installed by a
                // store, so its install source is never queried.
                if ((applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
                    "Preloaded"
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // initiatingPackageName is the package that started the install and may be
                    // null, for example for a sideloaded app.
                    packageManager.getInstallSourceInfo(applicationInfo.packageName)
                        .initiatingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getInstallerPackageName(applicationInfo.packageName)
                }
            } catch (_: PackageManager.NameNotFoundException) {
                // A package removed between the list query and this call yields no source instead
                // of aborting the whole load.
                null
            }
        }

        // Get installer name for installed apps, null for unavailable apps
        val installerName = if (isUnavailable) {
            null
        } else {
            if ((applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
                "Preloaded"
            } else {
                // With a null installedFrom the name stays null. A source package that is no
                // longer installed gives "Unknown Source", while one that is installed gives its
                // label.
                installedFrom?.let { installerPackage ->
                    try {
                        val installerInfo = packageManager.getApplicationInfo(installerPackage, 0)
                        packageManager.getApplicationLabel(installerInfo).toString()
                    } catch (_: PackageManager.NameNotFoundException) {
                        "Unknown Source"
                    }
                }
            }
        }

        // Handle app category
        val appCategoryId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationInfo.category
        } else null

        // The category id is only read and mapped from API 26. Ids without a branch, such as
        // accessibility, come out as "Other".
        val categoryString = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            when (appCategoryId) {
                ApplicationInfo.CATEGORY_UNDEFINED -> "Undefined"
                ApplicationInfo.CATEGORY_GAME -> "Game"
                ApplicationInfo.CATEGORY_AUDIO -> "Audio"
                ApplicationInfo.CATEGORY_VIDEO -> "Video"
                ApplicationInfo.CATEGORY_IMAGE -> "Image"
                ApplicationInfo.CATEGORY_SOCIAL -> "Social"
                ApplicationInfo.CATEGORY_NEWS -> "News"
                ApplicationInfo.CATEGORY_MAPS -> "Maps"
                ApplicationInfo.CATEGORY_PRODUCTIVITY -> "Productivity"
                else -> "Other"
            }
        } else {
            "Android version too low to retrieve category"
        }

        // Other application info
        val isSystemApp = (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Raw timestamps in milliseconds sit beside the formatted strings; 0 stands for no package
        // record.
        val firstInstall = packageInfo?.firstInstallTime ?: 0L
        val lastUpdated = packageInfo?.lastUpdateTime ?: 0L

        // Local app info
        val currentVersion = AppInfo(
            packageName = applicationInfo.packageName,
            versionName = versionName,
            versionCode = versionCode,
            isSystemApp = isSystemApp,
            isEnabled = isEnabled,
            firstInstallTime = firstInstall,
            lastUpdateTime = lastUpdated,
            isDebuggable = isDebuggable,
            isUpdatedSystemApp = (applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
            appCategory = categoryString
        )

        val targetSdkVersion = applicationInfo.targetSdkVersion
        val minSdkVersion = applicationInfo.minSdkVersion

        // Construct AppDetails
        return AppDetails(
            appInfo = currentVersion,
            appIcon = appIcon,
            appName = appName,
            installDate = firstInstallTimeStr,
            lastUpdatedDate = lastUpdateTimeStr,
            targetSdkVersion = targetSdkVersion,
            minSdkVersion = minSdkVersion,
            isUnavailable = isUnavailable,
            isAppInOtherProfileEnabled = isInOtherProfile,
            installSource = installedFrom,
            installSourceAppName = installerName,
            appCategory = categoryString
        )
    }

    /**
     * Checks if a package is present in another profile (work/secondary) besides the current one.
     */
    private fun isAppInOtherProfile(context: Context, packageName: String): Boolean {
        // Runs once per application, so both system services are looked up again for every package
        // in a load.
        val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager

        val userProfiles = userManager.userProfiles
        // The current user's own profile is in this list too; the handle check below keeps it from
        // counting.
        for (profile in userProfiles) {
            val activities = launcherApps.getActivityList(packageName, profile)
            // Only launchable packages can match, since getActivityList returns launcher
            // activities; an installed app with none in the other profile still yields false.
            if (activities.isNotEmpty() && profile != android.os.Process.myUserHandle()) {
                return true
            }
        }
        return false
    }

    /**
     * Attempts to enable a system app (requires device policy, e.g. device owner/delegate).
     */
    fun enableSystemApp(packageName: String, onResult: (Boolean) -> Unit) {
        // Queued on the background thread, so it waits until any load already posted has finished.
        backgroundHandler.post {
            val context = getApplication<Application>().applicationContext

            var success = false
            Log.d("AppInfoViewModel", "Requested enableSystemApp for $packageName")
            try {
                // Below API 26, success stays false and the callback is told so without any call
                // being made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                    // A missing privilege surfaces as a thrown exception, which the catch below
                    // turns into a false result.
                    DpmEnableSysAppShim.enableSystemAppAsDelegate(dpm, packageName)
                    Log.d("AppInfoViewModel", "DPM.enableSystemApp completed for $packageName")
                    success = true
                } else {
                    Log.w("AppInfoViewModel", "Enabling system apps is not supported on this Android version")
                }
            } catch (t: Throwable) {
                // Catching Throwable means any failure, not only a security error, is logged and
                // reported instead of crashing the worker thread.
                Log.e("AppInfoViewModel", "Failed to enable system app $packageName", t)
                success = false
            }

            // The reload and the callback run on the main thread, matching where loadAppDetails
            // expects to set its flags.
            Handler(Looper.getMainLooper()).post {
                if (success) {
                    // loadAppDetails is called before onResult, so by the time the callback runs
                    // the loading flags have already been reset.
                    Log.d("AppInfoViewModel", "Reloading app details after enabling $packageName")
                    // Reload all app details to reflect changes
                    loadAppDetails()
                }
                onResult(success)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // quitSafely lets messages that are already due finish but drops later ones; main-looper
        // posts already queued still run.
        handlerThread.quitSafely()
    }
}
