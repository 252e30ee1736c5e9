/*
 * Lets a ViewModel provider build an AppDetailViewModel that holds the given application and
 * package name, which a no-argument constructor could not receive.
 */
package org.prilelix.packagesearch.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Factory for creating AppDetailViewModel with package name argument.
 */
@Suppress("UNCHECKED_CAST")
class AppDetailViewModelFactory(
    private val application: Application,
    private val packageName: String
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Passes when the requested class is AppDetailViewModel or one of its supertypes, so the
        // unchecked cast to T holds; any other class throws below.
        if (modelClass.isAssignableFrom(AppDetailViewModel::class.java)) {
            return AppDetailViewModel(application, packageName) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
