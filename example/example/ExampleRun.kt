/*
 * Runs ExampleActivity under Robolectric, which stands in for the device, with the media named by
 * -Dmedia, until the media ends or fails, or ten minutes of its time have passed.
 */
package example

import am.mediastre.mediastreamplatformsdkandroid.runSteps
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val media = System.getProperty("media") ?: error("name the media: -Dmedia=/path/to/file.wav")
        val screen = Robolectric.buildActivity(ExampleActivity::class.java, Intent().putExtra("media", media)).setup()
        screen.get().player.runSteps(60_000) { screen.get().finished }
        screen.pause().stop().destroy()
    }
}
