package me.raltatia.dojo2box

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import me.raltatia.dojo2box.ui.capture.CaptureViewModel
import me.raltatia.dojo2box.widget.DeepLinks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 5 and 6: capturing pages and editing one. */
@RunWith(AndroidJUnit4::class)
class CaptureTest {
    @get:Rule val rule = MainThreadComposeRule()

    private fun ActivityScenario<MainActivity>.pages() =
        run { var ids = listOf<Int>(); onActivity { ids = captureViewModel(it).state.value.pages.map { p -> p.id } }; ids }

    private fun captureViewModel(activity: MainActivity) = ViewModelProvider(activity)[CaptureViewModel::class.java]

    private fun ActivityScenario<MainActivity>.takePhoto(color: Int) {
        rule.onNodeWithText("Add page").performClick()
        onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("data", page(color)))
        }
        rule.waitForIdle()
    }

    @Test fun pagesAreAddedReorderedRemovedEditedAndSent() {
        launch(DeepLinks.captureIntent(app())).use { scenario ->
            rule.onNodeWithText("Send").assertIsNotEnabled()
            scenario.takePhoto(Color.RED)
            scenario.takePhoto(Color.GREEN)
            scenario.takePhoto(Color.BLUE)
            rule.onNodeWithText("Capture (3 pages)").assertExists()
            rule.onNodeWithContentDescription("Move page 1 down").performClick()
            assertEquals(listOf(1, 0, 2), scenario.pages())
            rule.onNodeWithContentDescription("Move page 3 up").performClick()
            assertEquals(listOf(1, 2, 0), scenario.pages())
            rule.onNodeWithContentDescription("Remove page 2").performClick()
            assertEquals(listOf(1, 0), scenario.pages())
            rule.onNodeWithContentDescription("Edit page 1").performClick()
            rule.onNodeWithText("Annotate").assertExists()
            rule.onNodeWithText("Done").performClick()
            rule.onNodeWithText("Send").performClick()
            rule.onNodeWithText("Send (2 pages)").assertExists()
        }
    }

    @Test fun maskAndAnnotationStrokesAreDrawnUndoneAndApplied() {
        launch(DeepLinks.captureIntent(app())).use { scenario ->
            scenario.takePhoto(Color.WHITE)
            rule.onNodeWithContentDescription("Edit page 1").performClick()
            val canvas = rule.onNodeWithContentDescription("Journal page")
            // The 40 x 60 page is fitted into the box, centred; the mask runs over its middle half.
            var image = Rect.Zero
            canvas.performTouchInput {
                val scale = minOf(width / 40f, height / 60f)
                image = Rect(Offset((width - 40 * scale) / 2, (height - 60 * scale) / 2), Size(40 * scale, 60 * scale))
                swipe(Offset(image.left + image.width / 4, image.top + 10f), Offset(image.right - image.width / 4, image.top + 10f))
            }
            rule.onNodeWithText("Annotate").performClick()
            canvas.performTouchInput { swipe(Offset(10f, height / 2f), Offset(width - 10f, height / 2f)) }
            canvas.performTouchInput { swipe(Offset(10f, height - 10f), Offset(width - 10f, height - 10f)) }
            rule.onNodeWithContentDescription("Undo last stroke.").performClick()
            rule.onNodeWithText("Done").performClick()
            rule.onNodeWithText("Capture (1 pages)").assertExists()
            scenario.onActivity { activity ->
                val edited = captureViewModel(activity).state.value.pages.single()
                val mask = edited.maskPaths.single()
                // Its points are fractions of the image, and its 30 screen px are kept in bitmap px.
                assertEquals(0.75f, mask.points.last().first, 0.01f)
                mask.points.forEach { (x, y) -> assertTrue("($x, $y)", x in 0.2f..0.76f && y in 8f / image.height..12f / image.height) }
                assertEquals(30f * 40 / image.width, mask.strokeWidth, 0.01f)
                assertEquals(1, edited.annotationPaths.size)
                // The annotation kept is the one across the middle; the lower one was undone.
                edited.annotationPaths.single().points.forEach { (_, y) -> assertEquals(0.5f, y, 0.05f) }
            }
        }
    }
}
