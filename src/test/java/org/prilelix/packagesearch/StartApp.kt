/*
 * Launches MainActivity on a phone-sized Robolectric screen in native graphics mode, so the window
 * can be drawn into a real bitmap. After FM Radio appears and the view model settles, it walks the
 * semantics tree depth first and prints each text and each editable field. It then compresses the
 * decor view's bitmap as a PNG.
 */
package org.prilelix.packagesearch

import android.content.Context
import android.content.RestrictionsManager
import android.graphics.Bitmap
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.prilelix.packagesearch.viewmodels.MainActivityViewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the host gets a few packages (user apps, system apps, one unavailable system
 * app) and no managed configuration, then MainActivity starts as a launcher would start it. Prints
 * the texts on the screen and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        TestHost.installApp("com.example.store", "Store")
        TestHost.installApp("org.example.notes", "Notes", installer = "com.example.store")
        TestHost.installApp("org.example.camera", "Camera", system = true)
        // A hidden system app, so it is listed as unavailable. Waiting for its label below
        // therefore waits for that section too.
        TestHost.installApp("org.example.radio", "FM Radio", system = true, hidden = true)
        val restrictionsManager = TestHost.context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        // An empty Bundle, so no managed option is set.
        shadowOf(restrictionsManager).setApplicationRestrictions(Bundle())

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("FM Radio").fetchSemanticsNodes().isNotEmpty() }
            // Lets the view model's coroutines finish, so none stays suspended after the test.
            TestHost.settle(scenario, MainActivityViewModel::class.java)
            println("== Texts on the main screen ==")
            // The unmerged tree gives each text its own node instead of folding it into a
            // clickable parent.
            printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            // A relative path, so the file lands under the test's working directory.
            val screenshot = File("target/main-screen.png")
            // onActivity runs on the main thread, where the view can be drawn. PNG is lossless, so
            // the quality of 100 does not change the output.
            scenario.onActivity { activity ->
                screenshot.outputStream().use { out ->
                    activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)
                }
            }
            println("== Screenshot: ${screenshot.absolutePath} ==")
        }
    }

    private fun printTexts(node: SemanticsNode) {
        // A Text property can hold several strings, and each is printed. Children are visited
        // after their parent, so output follows the tree order.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
        node.children.forEach { printTexts(it) }
    }
}
