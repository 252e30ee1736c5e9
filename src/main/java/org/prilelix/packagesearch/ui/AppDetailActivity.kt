/*
 * Shows the details of one installed package, named by the launching intent's "PACKAGE_NAME"
 * extra. The activity's only state lives in AppDetailViewModel, whose flows are collected inside
 * the Compose tree. Any emission recomposes the screen, which then shows one of three views: the
 * detail screen, a loading spinner, or a not-found message.
 */
package org.prilelix.packagesearch.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.prilelix.packagesearch.R
import org.prilelix.packagesearch.ui.theme.AppInfoTheme
import org.prilelix.packagesearch.viewmodels.AppDetailViewModel
import org.prilelix.packagesearch.viewmodels.AppDetailViewModelFactory

class AppDetailActivity : ComponentActivity() {
    /**
     * viewModels builds lazily, so the intent is first read when the view model is first touched
     * in setContent. The factory runs only if no instance already exists for this activity, and a
     * missing extra reaches it as an empty string.
     */
    private val appDetailViewModel: AppDetailViewModel by viewModels {
        AppDetailViewModelFactory(application, intent.getStringExtra("PACKAGE_NAME") ?: "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            AppInfoTheme {
                Surface(modifier = Modifier.fillMaxSize().background(color = MaterialTheme.colorScheme.background)) {
                    // All seven flows are collected on every composition, although only the detail
                    // branch reads anything beyond isLoading and appDetails.
                    val isLoading by appDetailViewModel.isLoading.collectAsState()
                    val appDetails by appDetailViewModel.appDetails.collectAsState()
                    val manifestInfo by appDetailViewModel.manifestInfo.collectAsState()
                    val managedConfigs by appDetailViewModel.managedConfigs.collectAsState()
                    val managedConfigsError by appDetailViewModel.managedConfigsError.collectAsState()
                    val remoteVersionInfo by appDetailViewModel.remoteVersionInfo.collectAsState()
                    val activities by appDetailViewModel.activities.collectAsState()
                    // appDetails is a delegated property, so Kotlin cannot smart-cast it after
                    // this null check, and the !! below depends on the check just made.
                    if (!isLoading && appDetails != null) {
                        // The back action only finishes this activity and leaves the view model to
                        // be cleared with it.
                        AppDetailScreen(
                            appDetails = appDetails!!,
                            onBackClick = { finish() },
                            manifestInfo = manifestInfo,
                            managedConfigs = managedConfigs,
                            managedConfigsError = managedConfigsError,
                            remoteVersionInfo = remoteVersionInfo,
                            appDetailViewModel = appDetailViewModel,
                            activities = activities
                        )
                    } else {
                        // Loading takes precedence: with isLoading true, the spinner shows even if
                        // appDetails already holds a value.
                        if (isLoading) {
                            // Show a loading indicator
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(32.dp)
                                )
                            }
                        } else {
                            // Reached only when loading has finished with appDetails still null,
                            // for example isLoading false and appDetails null.
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                    // The content description is a fixed string rather than a
                                    // string resource, so it is not localized.
                                    Image(painter = painterResource(id = R.drawable.baydroid_thinking), contentDescription = "baydroid thinking", modifier = Modifier.size(94.dp).padding(bottom = 16.dp))
                                    Text(text = stringResource(R.string.app_details_not_found), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
