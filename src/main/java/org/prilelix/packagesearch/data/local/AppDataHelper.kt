/*
 * Keeps two stored preference entries, the tracked package list and the system package list, and
 * fills them from PackageManager queries. Every read and write goes through
 * PreferenceDataStoreHelper inside runBlocking, so each call blocks its caller until the store
 * answers. Tracked packages are kept as one comma-separated string and system packages as a JSON
 * array string. The getters return empty lists until a setter or update method has written a
 * value. collectSystemAppMetrics builds a per-app record of system apps that is returned, not
 * stored.
 */
package org.prilelix.packagesearch.data.local

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

//consolidated connector object to the datastore info.
object AppDataHelper {

    private const val TAG = "AppDataHelper"

    private val trackedPackagesKey = RestrictionPreferenceKeys.TRACKED_PACKAGES

    fun setTrackedPackagesFromViewModel(
        context: Context,
        installed: List<String>,
        unavailable: List<String>
    ){
        // distinct keeps the first occurrence, so the installed names come first; for example,
        // installed [a,b] and unavailable [b,c] give [a,b,c].
        val pkgList: List<String> = (installed + unavailable).distinct()                                //combine installed and unavailable packages into one list without duplicates

        // The write finishes before the method returns, so a read right after it sees the new
        // list.
        runBlocking {
            PreferenceDataStoreHelper
                .getInstance(context)
                .putPreference(trackedPackagesKey, pkgList.joinToString(","))          //stored as a comma separated list
        }

    }


    /**
     * Reverses the setter's format: "a, b" gives [a,b]. The blank check is needed because
     * splitting an empty string would give a list with one empty entry.
     */
    fun getAllTrackedPackages(context: Context): List<String> {
        return runBlocking {
            val flow = PreferenceDataStoreHelper
                .getInstance(context)
                .getFirstPreference(trackedPackagesKey, "")
            // first() reads the current stored value once and then stops collecting.
            val csv = flow.first()
            if (csv.isBlank()) {
                emptyList()
            } else {
                csv.split(",").map { it.trim() }
            }
        }
    }

    /**
     * Nullable fields are null when PackageInfo could not be read or the SDK value was zero.
     */
    data class BloatwarePackageMetrics(
        val packageName: String,
        val appName: String,
        val userFacing: Boolean,
        val apkSizeBytes: Long,
        val minSdk: Int?,
        val targetSdk: Int?,
        val updatedSystemApp: Boolean,
        val declaredPermissions: List<String>,
        val sourceDir: String,
        val originalSourceDir: String,
        val signingSha256: String?,
        val signingSubject: String?,
        val versionName: String?,
        val versionCode: Long?
    )

    /**
     * "[]" is the default when nothing has been stored yet, and it gives an empty list. Each
     * returned map has the same keys that setSystemPackagesFromViewModel writes, with appName
     * nested as a value and locale map.
     */
    fun getAllSystemPackages(context: Context): List<Map<String, Any>> {
        val json = runBlocking {
            PreferenceDataStoreHelper
                .getInstance(context)
                .getFirstPreference(RestrictionPreferenceKeys.SYSTEM_PACKAGES, "[]")
                .first()
        }
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i ->
                val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                // optString gives "" for a missing key, so such entries are removed by the blank
                // check below.
                val pkg = obj.optString("packageName")
                val appNameObj = obj.optJSONObject("appName")
                // A missing appName object leaves both value and locale as "".
                val appName = appNameObj?.optString("value") ?: ""
                val locale = appNameObj?.optString("locale") ?: ""
                val userFacing = obj.optBoolean("userFacing", false)
                if (pkg.isNotBlank()) {
                    mapOf(
                        "packageName" to pkg,
                        "appName" to mapOf("value" to appName, "locale" to locale),
                        "userFacing" to userFacing
                    )
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            // Any malformed stored text gives an empty list rather than an exception for the
            // caller.
            Log.e(TAG, "Failed to parse system packages JSON", e)
            emptyList()
        }
    }

    //stores the system packages with their app names, the locale of those names and whether each has a launcher entry
    fun setSystemPackagesFromViewModel(context: Context, systemPackages: List<Triple<String, String, Boolean>>, locale: String) {
        // Store as JSON array for structured access
        // The app name is escaped with JSONObject.quote, but the package name and locale are
        // inserted raw; getAllSystemPackages relies on them containing no quotes or backslashes to
        // parse. Example: two packages give "[{...},{...}]", an empty list gives "[]".
        val json = systemPackages.joinToString(
            prefix = "[",
            postfix = "]",
            separator = ","
        ) { (pkg, app, userFacing) ->
            """
                {
                    "packageName":"${pkg}",
                    "appName":{"value":${JSONObject.quote(app)},"locale":"${locale}"},
                    "userFacing":${userFacing}
                }
                """.trimIndent()
        }
        // The whole previous system list is replaced, not merged.
        runBlocking {
            PreferenceDataStoreHelper
                .getInstance(context)
                .putPreference(RestrictionPreferenceKeys.SYSTEM_PACKAGES, json)
        }
    }

    fun updateTrackedPackagesFromSystem(context: Context) {
        val pm = context.packageManager
        // Flag 0 lists packages installed for this user. MATCH_UNINSTALLED_PACKAGES below also
        // returns packages that were removed but had their data kept.
        val pkgInfoList = pm.getInstalledPackages(0)
        val pkgApplicationList = pm.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES)

        val installedPkgs = pkgInfoList.map { it.packageName }.toSet()
        val allPkgNames = pkgApplicationList.map { it.packageName }

        // Example: applications [a,b,c] with installed set {a,b} give installed [a,b] and
        // unavailable [c].
        val installed = allPkgNames.filter { it in installedPkgs }
        val unavailable = allPkgNames.filterNot { it in installedPkgs }

        // The stored value is overwritten with the fresh list.
        setTrackedPackagesFromViewModel(context, installed, unavailable)
        Log.d("PING PKG service", "Apps synced from worker: Installed ${installed.size}. Unavailable ${unavailable.size}.")
    }

    fun updateSystemPackagesFromSystem(context: Context) {
        val pm = context.packageManager
        val apps = pm.getInstalledApplications(
            PackageManager.MATCH_UNINSTALLED_PACKAGES or PackageManager.GET_META_DATA
        )
        // Only the first configured locale is used, and every stored name is tagged with it.
        val currentLocale = context.resources.configuration.locales.get(0).toLanguageTag()
        // Only applications with the FLAG_SYSTEM bit set are kept.
        val systemPackages = apps.filter { it.flags and ApplicationInfo.FLAG_SYSTEM != 0 }
            .map {
                val pkg = it.packageName
                // Falls back to the package name so every entry has a non-empty name.
                val appName = pm.getApplicationLabel(it)?.toString() ?: it.packageName
                val userFacing = pm.getLaunchIntentForPackage(it.packageName) != null   //true when the package has a launcher entry (is user facing)
                Triple(pkg, appName, userFacing)
            }
        setSystemPackagesFromViewModel(context, systemPackages, currentLocale)
        Log.d("PING PKG service", "System apps synced from worker: ${systemPackages.size} total.")
    }

    fun collectSystemAppMetrics(context: Context): List<BloatwarePackageMetrics> {
        val pm = context.packageManager
        val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA or PackageManager.MATCH_UNINSTALLED_PACKAGES)
        return apps.filter { it.flags and ApplicationInfo.FLAG_SYSTEM != 0 }.map { appInfo ->
            val pkgName = appInfo.packageName
            val appName = pm.getApplicationLabel(appInfo)?.toString() ?: pkgName
            val userFacing = pm.getLaunchIntentForPackage(pkgName) != null
            // PackageInfo is optional here; when it is null, the version, permission and signing
            // fields become null or empty, while the other fields still come from ApplicationInfo.
            val packageInfo = try {
                // From API 28, signing data is requested with GET_SIGNING_CERTIFICATES; older
                // versions use GET_SIGNATURES.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pm.getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_PERMISSIONS)
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES or PackageManager.GET_PERMISSIONS)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.d(TAG, "PackageInfo not available for $pkgName; likely removed or hidden for this user")
                null
            } catch (e: Exception) {
                Log.w(TAG, "Unexpected failure getting PackageInfo for $pkgName", e)
                null
            }
            val versionName = packageInfo?.versionName
            // On API 28 and newer, longVersionCode holds both the major and minor parts; older
            // versions widen the int versionCode.
            val versionCode = packageInfo?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    it.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    it.versionCode.toLong()
                }
            }
            // The size is the length of the base APK file. A missing or empty path, or a read
            // failure, gives 0. File.length also returns 0 for a file that does not exist.
            val apkSizeBytes = appInfo.sourceDir?.takeIf { it.isNotEmpty() }?.let { path ->
                try {
                    File(path).length()
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to read APK size for $pkgName", e)
                    0L
                }
            } ?: 0L
            // A zero SDK value is treated as unknown and stored as null.
            val minSdk = appInfo.minSdkVersion.takeIf { it > 0 }
            val targetSdk = appInfo.targetSdkVersion.takeIf { it > 0 }
            // This is true when a system app has been replaced by an installed update.
            val updatedSystemApp = appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
            val declaredPermissions = packageInfo?.requestedPermissions?.toList() ?: emptyList()
            // Only the first signature from selectSigningSignatures is used. Any exception while
            // extracting its details leaves both signing fields null.
            val signingMetadata = packageInfo?.let { info ->
                try {
                    selectSigningSignatures(info)
                        ?.firstOrNull()
                        ?.toByteArray()
                        ?.let { extractSigningCertificateDetails(it) }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to read signing certificate for $pkgName", e)
                    null
                }
            }
            // The public path is preferred, then sourceDir, then "".
            val originalSourceDir = appInfo.publicSourceDir
                ?: appInfo.sourceDir
                ?: ""
            BloatwarePackageMetrics(
                packageName = pkgName,
                appName = appName,
                userFacing = userFacing,
                apkSizeBytes = apkSizeBytes,
                minSdk = minSdk,
                targetSdk = targetSdk,
                updatedSystemApp = updatedSystemApp,
                declaredPermissions = declaredPermissions,
                sourceDir = appInfo.sourceDir ?: "",
                originalSourceDir = originalSourceDir,
                signingSha256 = signingMetadata?.sha256,
                signingSubject = signingMetadata?.subject,
                versionName = versionName,
                versionCode = versionCode
            )
        }
    }

}
