package org.prilelix.packagesearch.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The app's one Preferences DataStore; every setting, flag and cached server answer is kept in it
 * under the keys of RestrictionPreferenceKeys.
 */
class PreferenceDataStoreHelper private constructor(private val appContext: Context) {

    /**
     * Built once per helper. Two helpers on the same file would mean two DataStores open on it,
     * which getInstance prevents.
     */
    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create {
        appContext.preferencesDataStoreFile(DATASTORE_NAME)
    }

    /**
     * Emits the stored value, or the default while the key has none; stays live, so callers that
     * want one value take first().
     */
    fun <T> getFirstPreference(key: Preferences.Key<T>, defaultValue: T): Flow<T> =
        dataStore.data.map { preferences -> preferences[key] ?: defaultValue }

    /**
     * edit suspends until the change is written to disk. A write that fails throws to the caller,
     * and nothing is stored.
     */
    suspend fun <T> putPreference(key: Preferences.Key<T>, value: T) {
        dataStore.edit { preferences -> preferences[key] = value }
    }

    companion object {
        private const val DATASTORE_NAME = "package_search_preferences"

        @Volatile
        private var instance: PreferenceDataStoreHelper? = null

        /**
         * One helper per application: a DataStore must be the only one open on its file, so every
         * caller of the same application shares it.
         */
        fun getInstance(context: Context): PreferenceDataStoreHelper {
            val appContext = context.applicationContext
            // Fast path without the lock. A helper cached for a different application context is
            // not returned.
            instance?.takeIf { it.appContext === appContext }?.let { return it }
            // Checked again under the lock, so two threads that both miss the fast path create
            // only one helper.
            return synchronized(this) {
                instance?.takeIf { it.appContext === appContext }
                    ?: PreferenceDataStoreHelper(appContext).also { instance = it }
            }
        }
    }
}
