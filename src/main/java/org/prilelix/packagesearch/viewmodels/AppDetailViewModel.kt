/*
 * Gathers everything shown about one installed package, named by the constructor's packageName,
 * and exposes it as read-only StateFlows backed by private MutableStateFlows. Package manager
 * queries, activity label resolution and signature hashing run as one task on a dedicated
 * HandlerThread, and most results are posted back to the main looper before they are published.
 * Managed configurations are read through DevicePolicyManager only when this app holds the
 * app-restrictions delegation, and nested Bundles are turned into ManagedConfigItem trees; when
 * reading fails, a localized error string is published instead of a list. When version tracking is
 * enabled in preferences, a Retrofit call fetches remote version data for the same package. The
 * handler thread is created with the ViewModel and quit in onCleared.
 */
package org.prilelix.packagesearch.viewmodels

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Parcelable
import android.os.UserManager
import android.util.Base64
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.prilelix.packagesearch.ActivityDetails
import org.prilelix.packagesearch.AppDetails
import org.prilelix.packagesearch.AppInfo
import org.prilelix.packagesearch.ManagedConfigItem
import org.prilelix.packagesearch.PermissionDetail
import org.prilelix.packagesearch.R
import org.prilelix.packagesearch.SigningCertificate
import org.prilelix.packagesearch.VersionData
import org.prilelix.packagesearch.data.local.AndroidVersionCatalog
import org.prilelix.packagesearch.data.local.PreferenceDataStoreHelper
import org.prilelix.packagesearch.data.local.RestrictionPreferenceKeys
import org.prilelix.packagesearch.data.local.extractSigningCertificateDetails
import org.prilelix.packagesearch.data.local.selectSigningSignatures
import org.prilelix.packagesearch.data.local.signingCertificatePackageInfoFlags
import org.prilelix.packagesearch.data.remote.PackageSyncApiService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The packageName passed in is fixed for the ViewModel's lifetime and drives every load, refresh
 * and remote lookup; loadAppDetails and loadManagedConfigurations take it as a parameter but are
 * only called with this same value.
 */
class AppDetailViewModel(application: Application, private val packageName: String) : AndroidViewModel(application) {

    /**
     * Null until the background load succeeds, and set back to null when the package cannot be
     * found, so read it together with isLoading to tell still loading apart from missing.
     */
    private val _appDetails = MutableStateFlow<AppDetails?>(null)
    val appDetails: StateFlow<AppDetails?> = _appDetails

    private val _activities = MutableStateFlow<List<ActivityDetails>>(emptyList())
    val activities: StateFlow<List<ActivityDetails>> = _activities

    /**
     * Filled only by fetchRemoteVersionFor, which init calls only when version tracking is
     * enabled; otherwise it stays null.
     */
    private val _remoteVersionInfo = MutableStateFlow<VersionData?>(null)
    val remoteVersionInfo: StateFlow<VersionData?> = _remoteVersionInfo

    /**
     * Starts true so a loading state shows before the first background task runs; it is cleared
     * only from the main looper in loadAppDetails.
     */
    private val _isLoading = MutableStateFlow<Boolean>(true)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * Started at once because getLooper returns null for a thread that was never started, and
     * backgroundHandler on the next line needs that looper. This ViewModel owns the thread and
     * quits it in onCleared.
     */
    private val handlerThread = HandlerThread("AppDetailsHandlerThread").apply { start() }
    private val backgroundHandler = Handler(handlerThread.looper)

    /**
     * Keys are localized section titles from getManifestInfo and values are class or permission
     * names; unlike the other detail flows, this one is assigned straight from the background
     * thread.
     */
    private val _manifestInfo = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val manifestInfo: StateFlow<Map<String, List<String>>> = _manifestInfo

    private val _managedConfigs = MutableStateFlow<List<ManagedConfigItem>>(emptyList())
    val managedConfigs: StateFlow<List<ManagedConfigItem>> = _managedConfigs

    /**
     * Holds a localized message when managed configurations cannot be read; null means the last
     * read succeeded.
     */
    private val _managedConfigsError = MutableStateFlow<String?>(null)
    val managedConfigsError: StateFlow<String?> = _managedConfigsError

    /**
     * True only while refreshManagedConfigurations is running; the first read from init never sets
     * it.
     */
    private val _isManagedConfigLoading = MutableStateFlow<Boolean>(false)
    val isManagedConfigLoading: StateFlow<Boolean> = _isManagedConfigLoading

    /**
     * The catalog refresh and the preference read run as separate coroutines, and loadAppDetails
     * only posts work to the handler thread, whereas loadManagedConfigurations runs to completion
     * on the constructing thread before init returns.
     */
    init {
        Log.d("AppDetailViewModel", "ViewModel initialized for package: $packageName")
        viewModelScope.launch {
            AndroidVersionCatalog.refresh(getApplication())
        }
        loadAppDetails(packageName)
        loadManagedConfigurations(packageName)

        viewModelScope.launch {
            // The preference is stored as a string, so only the exact value "true" turns on the
            // remote lookup; a missing value falls back to "false", and first() reads the current
            // value once rather than observing changes.
            val enabled = PreferenceDataStoreHelper.getInstance(getApplication())
                .getFirstPreference(RestrictionPreferenceKeys.VERSION_TRACKING_ENABLED, "false")
                .first()
            if(enabled == "true") {
                Log.d("PING PKG service", "Package sync enabled, initiating API.")
                fetchRemoteVersionFor()
            }
        }
    }

    /**
     * The whole load is one task posted to backgroundHandler, so repeated calls queue in order on
     * the same thread. All results except manifestInfo are published in a single main-looper post.
     */
    private fun loadAppDetails(packageName: String) {
        _isLoading.value = true
        backgroundHandler.post {
            val context = getApplication<Application>().applicationContext
            val packageManager = context.packageManager
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

            try {
                // The component and permission flags fill activities, receivers, services,
                // providers and requestedPermissions; GET_META_DATA is needed because
                // queryDeviceAdminReceivers reads each receiver's metaData.
                val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES or PackageManager.GET_RECEIVERS or PackageManager.GET_SERVICES or PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA or PackageManager.GET_PERMISSIONS)
                val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                val usesAdmin = queryDeviceAdminReceivers(packageInfo)
                _manifestInfo.value = getManifestInfo(packageInfo)

                val permissionNames: List<String> = packageInfo.requestedPermissions?.toList() ?: emptyList()
                val requestedPermissionsString = packageInfo.requestedPermissions?.joinToString() ?: "None"
                Log.d("AppDetailViewModel", "Requested Permissions: $requestedPermissionsString")

                // Create a list of PermissionDetail based on the fetched permissions, granted or not
                // to the package shown
                val appPermissions: List<PermissionDetail> = permissionNames.map { permission ->
                    PermissionDetail(
                        permissionName = permission,
                        isGranted = packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED
                    )
                }

                // Built before the activity list. createAppDetails makes a second signing-flag
                // getPackageInfo call and reads remoteVersionInfo at this moment, so the embedded
                // version data includes only a remote result that has already arrived.
                val appDetails = createAppDetails(context, packageManager, dateFormat, packageInfo, applicationInfo, appPermissions, usesAdmin)

                // Get the application label first, to use for comparison
                val applicationLabel: String? = try {
                    // A failure leaves applicationLabel null, so the comparison below cannot blank
                    // out a real activity label.
                    packageManager.getApplicationLabel(applicationInfo).toString()
                } catch (e: Exception) {
                    null
                }

                // Activities exist only because GET_ACTIVITIES was requested; a package with none
                // gives a null array and so an empty list.
                val activityDetailsList = packageInfo.activities?.map { activityInfo ->
                    // 1. Load non-localized and resource labels first
                    val nonLocalizedLabel: String? = activityInfo.nonLocalizedLabel?.toString()
                    // The resource lookup runs only when there is no literal label and labelRes is
                    // set, since zero means no label resource; a missing resource falls through to
                    // loadLabel.
                    val resLabel: String? = if (nonLocalizedLabel == null && activityInfo.labelRes != 0) {
                        try {
                            packageManager.getResourcesForApplication(activityInfo.applicationInfo)
                                .getString(activityInfo.labelRes)
                        } catch (e: Exception) {
                            null
                        }
                    } else null

                    // Select the most reliable non-default label
                    var finalLabel: String? = nonLocalizedLabel ?: resLabel

                    // 2. If neither is available, try loadLabel()
                    if (finalLabel == null) {
                        // loadLabel falls back to the application's own label when the activity
                        // has none, which is why the comparison below is needed.
                        finalLabel = try {
                            activityInfo.loadLabel(packageManager)?.toString()
                        } catch (e: Exception) {
                            null
                        }
                    }

                    // 3. Comparison with the application label
                    // If the activity label is the same as the application label, treat it as missing
                    // to trigger a more descriptive class name parse.
                    if (finalLabel == applicationLabel) {
                        finalLabel = null
                    }

                    // 4. Final fallback: parse class name
                    if (finalLabel.isNullOrBlank()) {
                        // Example: "com.example.ui.SettingsActivity" gives the simple name
                        // "SettingsActivity", then "Settings Activity"; "Oauth2Login" becomes
                        // "Oauth2 Login" because a digit before a capital also splits. A name
                        // without dots is used whole.
                        val className = activityInfo.name
                        // Get the simple name (part after the last '.')
                        val simpleName = className.substringAfterLast('.', className)
                        // Use regex to insert a space before any capital letter that follows a lowercase letter or digit
                        finalLabel = simpleName.replace("(?<=[a-z0-9])(?=[A-Z])".toRegex(), " ")
                    }

                    // 5. Final object construction
                    ActivityDetails(
                        activityInfo.name,
                        finalLabel,
                        activityInfo.exported
                    )
                } ?: emptyList()

                // Publish the results on the main thread
                Handler(Looper.getMainLooper()).post {
                    // Published in one main-looper message, so the three updates happen together
                    // on the main thread.
                    _appDetails.value = appDetails
                    _isLoading.value = false
                    _activities.value = activityDetailsList
                }

            } catch (e: PackageManager.NameNotFoundException) {
                // Only a missing package is handled here: loading ends and appDetails becomes
                // null, while activities and manifestInfo keep whatever values they already had.
                Handler(Looper.getMainLooper()).post {
                    _isLoading.value = false
                    _appDetails.value = null
                }
            }
        }
    }

    // Helper function to create the `AppDetails` object
    private fun createAppDetails(
        context: Context,
        packageManager: PackageManager,
        dateFormat: SimpleDateFormat,
        packageInfo: PackageInfo,
        applicationInfo: ApplicationInfo,
        appPermissions: List<PermissionDetail>,
        usesAdministratorReceivers: List<String>
        ): AppDetails {

        // Runs on the handler thread inside loadAppDetails, and every lookup below calls the
        // package manager synchronously; the icon and label come from the ApplicationInfo passed
        // in.
        val appIcon = packageManager.getApplicationIcon(applicationInfo)
        val appName = packageManager.getApplicationLabel(applicationInfo).toString()
        // Both timestamps are epoch milliseconds formatted as yyyy-MM-dd in the default locale, so
        // the time of day is dropped.
        val installDate = dateFormat.format(Date(packageInfo.firstInstallTime))
        val updateDate = dateFormat.format(Date(packageInfo.lastUpdateTime))
        val inOtherProfile = isAppInOtherProfile(context, packageName)

        // Get installer info
        val installerPkgName: String? = if ((applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
            // For system apps installSource holds a localized label rather than a package name, so
            // it is never resolved as an installer below.
            context.getString(R.string.app_details_preloaded)
        } else {
            try {
                // From Android R the initiating package is used, meaning the app that started the
                // install; earlier versions use the deprecated installer-name lookup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val installSourceInfo = packageManager.getInstallSourceInfo(applicationInfo.packageName)
                    installSourceInfo.initiatingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getInstallerPackageName(applicationInfo.packageName)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // A package that vanished between lookups yields no installer instead of failing
                // the whole load.
                null
            }
        }

        // System apps never get an installer label: an updated system app is reported with the
        // preloaded-via-Play string and any other system app as preloaded.
        val installerDisplayName: String? = if ((applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
            if ((applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                context.getString(R.string.app_details_preloaded_via_play)
            } else {
                context.getString(R.string.app_details_preloaded)
            }
        } else {
            // A null installer gives a null display name, and an installer that is no longer
            // installed gives the unknown-source string.
            installerPkgName?.let { pkgName ->
                try {
                    val installerAppInfo = packageManager.getApplicationInfo(pkgName, 0)
                    packageManager.getApplicationLabel(installerAppInfo).toString()
                } catch (e: PackageManager.NameNotFoundException) {
                    context.getString(R.string.app_details_unknown_source)
                }
            }
        }

        // Application signing certificate information
        val flags = signingCertificatePackageInfoFlags()
        // A second query is needed because signing data requires the flags from
        // signingCertificatePackageInfoFlags, which the first getPackageInfo did not request; a
        // NameNotFoundException here reaches the catch in loadAppDetails.
        val packageInfoWithSignature = packageManager.getPackageInfo(packageName, flags)
        val signingSignatures: Array<Signature>? = selectSigningSignatures(packageInfoWithSignature)

        // rawSignatures keeps each signature as its hex character string.
        val signingCertificates = signingSignatures?.map { it.toCharsString() } ?: emptyList()
        // The digest covers the raw signature bytes. A 32-byte SHA-256 digest encodes to 44 Base64
        // characters with one '=' pad, and trimEnd removes it to leave 43 characters.
        val signingSha256Fingerprints: List<String> = signingSignatures?.map { signature ->
            // Compute SHA-256 of the certificate bytes
            val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            // Encode as unpadded URL-safe Base64
            Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP)
                .trimEnd('=')
        } ?: emptyList()

        // Compute various signature fingerprints (MD5, SHA-1, SHA-256) for relevant signatures
        val signatureHashes: List<Map<String, String>> = getSignatureHashes(signingSignatures)

        // Extract certificate details
        val signingCertificateDetailsList: List<SigningCertificate> = signingSignatures?.mapNotNull { signature ->
            try {
                // Certificates that fail to parse are dropped, so this list can be shorter than
                // rawSignatures; validity dates use the same yyyy-MM-dd format as the install
                // dates.
                val certDetails = extractSigningCertificateDetails(signature.toByteArray())
                val subject = certDetails.subject
                val issuer = certDetails.issuer

                // Format dates
                val notBefore = dateFormat.format(certDetails.notBefore)
                val notAfter = dateFormat.format(certDetails.notAfter)

                SigningCertificate(
                    subject = subject,
                    issuer = issuer,
                    notBefore = notBefore,
                    notAfter = notAfter
                )
            } catch (e: Exception) {
                // Return null if any step of certificate processing fails
                null
            }
        } ?: emptyList()

        // Categories exist only from Android O; any value not listed, including categories added
        // in later versions, maps to "Other".
        val category = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            when (applicationInfo.category) {
                ApplicationInfo.CATEGORY_GAME -> "Game"
                ApplicationInfo.CATEGORY_AUDIO -> "Audio"
                ApplicationInfo.CATEGORY_VIDEO -> "Video"
                ApplicationInfo.CATEGORY_IMAGE -> "Image"
                ApplicationInfo.CATEGORY_SOCIAL -> "Social"
                ApplicationInfo.CATEGORY_NEWS -> "News"
                ApplicationInfo.CATEGORY_MAPS -> "Maps"
                ApplicationInfo.CATEGORY_PRODUCTIVITY -> "Productivity"
                ApplicationInfo.CATEGORY_UNDEFINED -> "Undefined"
                else -> "Other"
            }
        } else {
            context.getString(R.string.app_details_category_too_low)
        }

        val appInfo = AppInfo(
            packageName = applicationInfo.packageName,
            versionName = packageInfo.versionName ?: context.getString(R.string.unknown),
            versionCode = if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong(),
            isSystemApp = (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
            isEnabled = when(val enabledSetting = packageManager.getApplicationEnabledSetting(applicationInfo.packageName)) {
                // DEFAULT defers to the manifest's enabled flag and ENABLED gives true; every
                // disabled state gives false.
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> applicationInfo.enabled
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                else -> enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            },
            firstInstallTime = packageInfo.firstInstallTime,
            lastUpdateTime = packageInfo.lastUpdateTime,
            isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
            isUpdatedSystemApp = (applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
            appCategory = category
        )

        // Get target and minimum SDK from ApplicationInfo
        val targetSdk = applicationInfo.targetSdkVersion
        val minSdk = applicationInfo.minSdkVersion

        // isUnavailable is always false here, since this function only runs after the package was
        // found.
        return AppDetails(
            appInfo = appInfo,
            appIcon = appIcon,
            appName = appName,
            installDate = installDate,
            lastUpdatedDate = updateDate,
            targetSdkVersion = targetSdk,
            minSdkVersion = minSdk,
            isUnavailable = false,
            isAppInOtherProfileEnabled = inOtherProfile,
            installSource = installerPkgName,
            installSourceAppName = installerDisplayName,
            permissions = appPermissions,
            appCategory = category,
            rawSignatures = signingCertificates,
            base64Signatures = signingSha256Fingerprints,
            deviceAdminReceivers = usesAdministratorReceivers,
            remoteVersionInfo = _remoteVersionInfo.value,
            signatureHashes = signatureHashes,
            signingCertificates = signingCertificateDetailsList
        )
    }

    /**
     * Each signature is parsed as an X.509 certificate and hashed over its encoded form, giving
     * one map per certificate that parses; failures are logged and skipped, and a null array gives
     * an empty list. Hex values are upper-case colon-separated pairs, so MD5's 16 bytes become 47
     * characters; the Base64 forms keep their '=' padding, so SHA-1's 20 bytes give 28 characters.
     */
    private fun getSignatureHashes(signatures: Array<Signature>?): List<Map<String, String>> {
        if (signatures == null) return emptyList()
        return signatures.mapNotNull { signature ->
            try {
                val cf = CertificateFactory.getInstance("X.509")
                val cert = cf.generateCertificate(ByteArrayInputStream(signature.toByteArray()))

                val md5 = MessageDigest.getInstance("MD5").digest(cert.encoded)
                val sha1 = MessageDigest.getInstance("SHA-1").digest(cert.encoded)
                val sha256 = MessageDigest.getInstance("SHA-256").digest(cert.encoded)

                mapOf(
                    "md5" to md5.joinToString(":") { "%02X".format(it) },
                    "sha1" to sha1.joinToString(":") { "%02X".format(it) },
                    "sha1_base64" to Base64.encodeToString(sha1, Base64.URL_SAFE or Base64.NO_WRAP),
                    "sha256" to sha256.joinToString(":") { "%02X".format(it) },
                    "sha256_base64" to Base64.encodeToString(sha256, Base64.URL_SAFE or Base64.NO_WRAP)
                )
            } catch (e: Exception) {
                Log.w("AppDetailViewModel", "Failed to generate signature hashes", e)
                null
            }
        }
    }

    /**
     * Returns true only when some user profile other than the calling user has a launcher activity
     * for the package; the handle comparison skips the current profile's own entry.
     */
    private fun isAppInOtherProfile(context: Context, packageName: String): Boolean {
        val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
        val userProfiles = userManager.userProfiles

        if (userProfiles.isEmpty()) return false

        for (userHandle in userProfiles) {
            val activityList = launcherApps.getActivityList(packageName, userHandle)
            if (activityList.isNotEmpty() && userHandle != android.os.Process.myUserHandle()) {
                return true
            }
        }
        return false
    }

    /**
     * Uses packageInfo.permissions, the permissions the package declares, not the ones it
     * requests. mutableMapOf keeps insertion order, so sections come out as permissions, services,
     * receivers, providers, and a section with nothing declared stays present with an empty list.
     */
    private fun getManifestInfo(packageInfo: PackageInfo): Map<String, List<String>> {
        val manifestInfo = mutableMapOf<String, List<String>>()
        // Get application context to access string resources
        val context = getApplication<Application>().applicationContext

        // Permissions
        val permissions = packageInfo.permissions?.map { it.name } ?: emptyList()
        val permissionTitle = context.getString(R.string.manifest_permissions_title)
        manifestInfo[permissionTitle] = permissions

        // Services
        val services = packageInfo.services?.map { it.name } ?: emptyList()
        val servicesTitle = context.getString(R.string.app_details_services_title)
        manifestInfo[servicesTitle] = services

        // Receivers
        val receivers = packageInfo.receivers?.map { it.name } ?: emptyList()
        val receiversTitle = context.getString(R.string.app_details_receivers_title)
        manifestInfo[receiversTitle] = receivers

        // Providers
        val providers = packageInfo.providers?.map { it.name } ?: emptyList()
        val providersTitle = context.getString(R.string.app_details_providers_title)
        manifestInfo[providersTitle] = providers

        return manifestInfo
    }

    /**
     * Only logs the delegated scopes and does not use the result; getManagedConfigurations repeats
     * the check itself.
     */
    private fun checkDelegatedScopes(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val scopes = dpm.getDelegatedScopes(null, context.packageName)
            Log.d("DelegationCheck", "Delegated scopes for ${context.packageName}: $scopes")
        } else {
            Log.d("DelegationCheck", "Delegated scopes check unavailable on this Android version")
        }
    }

    /**
     * Throws MissingDelegationException carrying a localized message when the device is below O,
     * when this app lacks the app-restrictions delegation, or when reading raises
     * SecurityException; other exceptions reach the caller. An empty restrictions Bundle returns
     * an empty list.
     */
    private fun getManagedConfigurations(context: Context, targetPackageName: String): List<ManagedConfigItem> {
        val items = mutableListOf<ManagedConfigItem>()
        val dpm: DevicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        // Always check for the required delegation before attempting to read
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A null admin component asks about this app as a delegate rather than as a device
            // admin.
            val scopes = dpm.getDelegatedScopes(null, context.packageName)
            if (!scopes.contains(DevicePolicyManager.DELEGATION_APP_RESTRICTIONS)) {
                // Throw exception with the localized string
                throw MissingDelegationException(context.getString(R.string.app_details_missing_delegated_scope))
            }
        } else {
            // Handle older Android versions by throwing the localized exception immediately
            throw MissingDelegationException(context.getString(R.string.app_details_managed_config_low_API))
        }

        try {
            // The title lookup is loaded first and never throws, so a missing or unreadable schema
            // only loses the friendly names.
            val titleLookup = loadManagedConfigTitleLookup(context, targetPackageName)
            // The null component again reads as a delegate; a SecurityException from this call is
            // mapped to the system-restrictions message below.
            val restrictions = dpm.getApplicationRestrictions(null, targetPackageName)

            if (!restrictions.isEmpty) {
                items.addAll(processBundle(restrictions, titleLookup))
            } else {
                Log.d("AppDetailViewModel", "No managed configurations available for $targetPackageName")
            }
        } catch (e: SecurityException) {
            // This catches system-level security issues, also treated as a missing delegation or restriction
            Log.e("AppDetailViewModel", "SecurityException when accessing $targetPackageName: ${e.message}")
            // Throw exception with the localized string
            throw MissingDelegationException(context.getString(R.string.app_details_managed_config_system_restrictions))
        }

        return items
    }

    private fun loadManagedConfigTitleLookup(
        context: Context,
        targetPackageName: String
    ): ManagedConfigTitleLookup = try {
        // Reads the target app's declared restriction entries so keys can be mapped to titles; a
        // null result becomes an empty list, and any exception is logged and replaced by
        // ManagedConfigTitleLookup.EMPTY so the values can still be read.
        val restrictionsManager = context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        val manifestRestrictions = restrictionsManager.getManifestRestrictions(targetPackageName) ?: emptyList()
        ManagedConfigTitleLookup.fromRestrictions(manifestRestrictions)
    } catch (e: Exception) {
        Log.w("AppDetailViewModel", "Unable to read managed config schema for $targetPackageName", e)
        ManagedConfigTitleLookup.EMPTY
    }

    private fun processBundle(
        bundle: Bundle,
        titleLookup: ManagedConfigTitleLookup,
        keyPath: List<String> = emptyList()
    ): List<ManagedConfigItem> {
        // Turns a restrictions Bundle into items in the Bundle's key order and carries the path of
        // keys from the root, so titleLookup can name nested entries: a key "proxy" inside
        // "network" is looked up with path [network, proxy]. Nested Bundles and arrays become
        // Groups, and everything else becomes a Value, with null shown as the text "null".
        val items = mutableListOf<ManagedConfigItem>()

        for (key in bundle.keySet()) {
            val value = bundle.get(key)
            val childPath = keyPath + key
            val displayName = titleLookup.displayNameFor(key, childPath)

            when (value) {
                is Bundle -> {
                    val nestedItems = processBundle(value, titleLookup, childPath)
                    items.add(ManagedConfigItem.Group(key = key, children = nestedItems, displayName = displayName))
                }
                is Array<*> -> {
                    // Arrays are treated as groups of their elements
                    val parsedValue = processArray(value, key, displayName, titleLookup, childPath)
                    items.add(ManagedConfigItem.Group(key = key, children = parsedValue, displayName = displayName))
                }
                else -> {
                    val displayValue = value?.let { formatValue(it) } ?: "null"
                    items.add(ManagedConfigItem.Value(key = key, value = displayValue, displayName = displayName))
                }
            }
        }

        return items
    }

    private fun processArray(
        array: Array<*>,
        parentKey: String,
        parentDisplayName: String,
        titleLookup: ManagedConfigTitleLookup,
        parentPath: List<String>
    ): List<ManagedConfigItem> {
        // Children are keyed by position: for key "servers" with display name "Servers", element 0
        // becomes "servers[0]" and "Servers[0]". Bundle elements become Groups whose contents are
        // looked up against the array's own path, with no index added; any other Parcelable shows
        // only its class name.
        val items = mutableListOf<ManagedConfigItem>()

        for (index in array.indices) {
            val item = array[index]
            val itemKey = "$parentKey[$index]"
            val itemDisplayName = "$parentDisplayName[$index]"

            when (item) {
                is Bundle -> {
                    items.add(ManagedConfigItem.Group(
                        key = itemKey,
                        children = processBundle(item, titleLookup, parentPath),
                        displayName = itemDisplayName
                    ))
                }
                is Parcelable -> {
                    val value = formatParcelable(item)
                    items.add(ManagedConfigItem.Value(key = itemKey, value = value, displayName = itemDisplayName))
                }
                else -> {
                    val value = item?.let { formatValue(it) } ?: "null"
                    items.add(ManagedConfigItem.Value(key = itemKey, value = value, displayName = itemDisplayName))
                }
            }
        }

        return items
    }

    /**
     * Strings are returned unchanged and boxed primitives go through toString; Parcelables are
     * summarized by formatParcelable rather than expanded.
     */
    private fun formatValue(value: Any): String {
        return when (value) {
            is String -> value
            is Int, is Long, is Float, is Double, is Boolean -> value.toString()
            is Parcelable -> formatParcelable(value)
            else -> value.toString()
        }
    }

    private fun formatParcelable(value: Parcelable): String {
        return when (value) {
            is Bundle -> {
                // The count is the number of top-level keys, since processBundle yields one item
                // per key: a Bundle with three keys gives "Bundle with 3 items". The empty lookup
                // is enough because only the count is used.
                val size = processBundle(value, ManagedConfigTitleLookup.EMPTY).size
                "Bundle with $size items"
            }
            else -> {
                value.javaClass.simpleName
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread. Only MissingDelegationException is caught here,
     * which empties the list and publishes its message; the refresh path also catches other
     * exceptions.
     */
    private fun loadManagedConfigurations(packageName: String) {
        val context = getApplication<Application>().applicationContext

        checkDelegatedScopes(context)

        try {
            val configs = getManagedConfigurations(context, packageName)
            _managedConfigs.value = configs
            _managedConfigsError.value = null // Clear any previous errors
        } catch (e: MissingDelegationException) {
            // Clear the list and use the pre-localized message from the exception
            _managedConfigs.value = emptyList()
            _managedConfigsError.value = e.message
        }
    }

    /**
     * A receiver counts as a device admin only if it carries the device_admin meta-data entry and
     * the package manager resolves it for the DEVICE_ADMIN_ENABLED action. metaData is filled only
     * because loadAppDetails requested GET_META_DATA, and receivers are reported by class name.
     */
    private fun queryDeviceAdminReceivers(packageInfo: PackageInfo): List<String> {
        // Get application context to access the package manager
        val context = getApplication<Application>().applicationContext
        val packageManager = context.packageManager
        val usesDeviceAdmin = mutableListOf<String>()

        // Check the receivers (including device admin receivers)
        packageInfo.receivers?.forEach { receiver ->
            receiver.metaData?.let {
                if (it.containsKey("android.app.device_admin")) {
                    if (hasDeviceAdminAction(receiver.name, packageInfo.packageName, packageManager)) {
                        usesDeviceAdmin.add(receiver.name)
                        Log.d("DeviceAdminReceiver", "Found Device Admin Receiver: ${receiver.name}")
                    }
                }
            }
        }

        return usesDeviceAdmin
    }

    private fun hasDeviceAdminAction(receiverName: String, packageName: String, packageManager: PackageManager): Boolean {
        // The intent names the receiver explicitly, so the query concerns only this one component
        // under this action.
        val intent = Intent("android.app.action.DEVICE_ADMIN_ENABLED")
        intent.setClassName(packageName, receiverName)

        val resolveInfoList = packageManager.queryBroadcastReceivers(intent, 0)
        return resolveInfoList.isNotEmpty()
    }

    /**
     * Builds a new Retrofit client on every call and takes only the first entry of the response's
     * data list. A missing entry, an unsuccessful status or any exception is logged and leaves
     * remoteVersionInfo unchanged. The result is posted to the main looper, and a null
     * latest_version_codes is stored as an empty string.
     */
    suspend fun fetchRemoteVersionFor(){
        try {
            val retrofit = Retrofit.Builder()
                .baseUrl("https://api.versionsync.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            val apiService = retrofit.create(PackageSyncApiService::class.java)

            val response = apiService.getVersionInfo(packageName)
            if (response.isSuccessful) {
                val responseData = response.body()?.data?.firstOrNull()
                if (responseData != null) {
                    Log.d("PING PKG service", "Remote version(s): (${responseData.latest_version_codes})")
                    Handler(Looper.getMainLooper()).post {
                        _remoteVersionInfo.value = VersionData(
                            responseData.latest_version,
                            responseData.latest_version_code,
                            responseData.latest_version_codes ?: ""
                        )
                    }
                }
            } else {
                Log.e("PING PKG service", "Package service API call failed: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e("PING PKG service", "Exception in version check: ${e.localizedMessage}")
        }
    }

    /**
     * Unlike the first read in init, this runs in a coroutine and raises isManagedConfigLoading
     * for its duration, and finally resets it on every outcome. A delegation failure clears the
     * list, while any other exception only sets a formatted error and keeps the items already
     * shown.
     */
    fun refreshManagedConfigurations() {
        viewModelScope.launch {
            _isManagedConfigLoading.value = true
            val context = getApplication<Application>().applicationContext

            try {
                // Call the retrieval logic
                val configs = getManagedConfigurations(context, packageName)
                _managedConfigs.value = configs
                _managedConfigsError.value = null // Clear any previous errors

            } catch (e: MissingDelegationException) {
                // Delegation failure, use the pre-localized message from the exception
                _managedConfigs.value = emptyList()
                _managedConfigsError.value = e.message
            } catch (e: Exception) {
                // Catch any generic exceptions during the process
                Log.e("AppDetailViewModel", "Unexpected error refreshing managed configs", e)
                // Use a formatted string for unexpected fetch errors
                _managedConfigsError.value = context.getString(
                    R.string.app_details_managed_config_fetch_error_details,
                    e.message ?: context.getString(R.string.unknown)
                )
            } finally {
                _isManagedConfigLoading.value = false
            }
        }
    }


    /**
     * quitSafely stops the handler thread's looper once the messages already due have been
     * handled.
     */
    override fun onCleared() {
        super.onCleared()
        handlerThread.quitSafely()
    }

    // A custom exception to handle the case where delegation is missing
    class MissingDelegationException(message: String) : Exception(message)
}
