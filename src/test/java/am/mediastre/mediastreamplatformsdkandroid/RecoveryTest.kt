/*
 * Checks how the player handles playback errors: the error reaching the callbacks, the on-screen
 * message, the offline retry loop, moving to the next episode, a single re-prepare, and jumps to
 * the live edge. Tests cause errors by pointing the source at a deleted temp file or by calling
 * the listener's onPlayerError directly. They control connectivity by switching the shadow
 * ConnectivityManager's active network between the one found at start and null. Every test starts
 * its player through start, and tearDown releases it. Tests that start more than once release the
 * earlier players themselves.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecoveryTest {
    private val recorder = Recorder()
    private lateinit var player: MediastreamPlayer
    private val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    /**
     * This is the network active when the test class is built; setOnline(true) puts it back after
     * a test has gone offline.
     */
    private val network = connectivity.activeNetworkInfo

    @After
    fun tearDown() = player.release()

    private fun setOnline(online: Boolean) = shadowOf(connectivity).setActiveNetworkInfo(if (online) network else null)

    private fun missingFile() = File.createTempFile("missing", ".wav").apply { delete() }.absolutePath

    private fun start(src: String, setup: MediastreamPlayerConfig.() -> Unit) {
        player = newPlayer(config(src, setup), recorder)
    }

    /**
     * The on-screen error text is media3's exo_error_message TextView, looked up inside
     * msplayerView.
     */
    private fun errorMessage() = player.msplayerView!!.findViewById<TextView>(androidx.media3.ui.R.id.exo_error_message)!!

    @Test
    fun anErrorReachesTheCallbacksAndShowsOnScreenWithoutRecovery() {
        start(missingFile()) { showPlaybackErrorsOnScreen = true }
        player.runUntil { "error" in recorder.events }

        assertEquals("ERROR_CODE_IO_FILE_NOT_FOUND", recorder.errors.single().getString("ERROR_TYPE"))
        assertTrue(recorder.errors.single().getString("MESSAGE").isNotEmpty())
        assertEquals(View.VISIBLE, errorMessage().visibility)
        assertTrue(errorMessage().text.contains("ERROR_CODE_IO_FILE_NOT_FOUND"))
        assertEquals(Player.STATE_IDLE, player.msPlayer!!.playbackState)
    }

    @Test
    fun anErrorWhileOfflineStartsTheRetryLoopInsteadOfTheMessage() {
        start(writeMp3(1000)) { automaticallyReconect = true; showPlaybackErrorsOnScreen = true }
        player.runUntil { "ready" in recorder.events }
        setOnline(false)
        // The error is raised by hand after READY and while offline, so it enters the retry loop;
        // the message then carries no error code.
        player.listener!!.onPlayerError(PlaybackException("lost", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))

        assertTrue(player.retryInit)
        assertFalse(errorMessage().text.contains("ERROR_CODE"))
    }

    @Test
    fun anErrorMovesToTheNextEpisode() {
        val next = writeMp3(1000)
        // With a next episode config set, the missing file fails once and msConfig switches to the
        // next source, which reaches READY.
        start(missingFile()) { tryToReconnectOnPlaybackError = true; loadNextAutomatically = true }
        player.nextEpisodeConfig = config(next)
        player.runUntil { "ready" in recorder.events }

        assertEquals(1, recorder.errors.size)
        assertEquals(next, player.msConfig!!.src)
    }

    @Test
    fun anErrorWithoutNextEpisodePreparesAgainOnceAndBehindLiveWindowGoesToTheLiveEdge() {
        start(missingFile()) { tryToReconnectOnPlaybackError = true; showPlaybackErrorsOnScreen = true }
        // The missing file fails, is prepared once more and fails again before READY; 100 extra
        // steps bring no third error, and the message then shows.
        player.runUntil { recorder.errors.size >= 2 }
        player.runSteps(100)
        assertEquals(2, recorder.errors.size) // failed again before READY: no more tries
        assertTrue(errorMessage().text.contains("ERROR_CODE_IO_FILE_NOT_FOUND"))
        player.release()

        start(writeMp3(5000)) { tryToReconnectOnPlaybackError = true }
        // Pausing on READY means the playWhenReady asserted true below shows that the
        // behind-live-window error resumed playback, and it did so at position 0.
        recorder.onceOn["ready"] = { player.msPlayer!!.pause() }
        player.runUntil { "ready" in recorder.events }
        player.msPlayer!!.seekTo(5000)
        player.listener!!.onPlayerError(PlaybackException("behind", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW))
        assertEquals(0L, player.msPlayer!!.currentPosition)
        assertTrue(player.msPlayer!!.playWhenReady)
    }

    @Test
    fun bufferingOfflineStartsTheRetryLoopThatRecoversOnceOnline() {
        val src = missingFile()
        // Going offline before start means the first error shows its message while the retry loop
        // is already running.
        setOnline(false)
        start(src) { automaticallyReconect = true; showPlaybackErrorsOnScreen = true }
        player.runUntil { "error" in recorder.events }
        assertTrue(player.retryInit)
        // Had the error started the loop, it would have shown no message
        assertTrue(errorMessage().text.contains("ERROR_CODE_IO_FILE_NOT_FOUND"))

        // The file now exists, but runSteps given RETRY_INTERVAL_MS divided by 10 still brings no
        // READY while offline; only going online lets the loop recover and clear retryInit.
        File(writeMp3(1000)).copyTo(File(src))
        player.runSteps(MediastreamPlayer.RETRY_INTERVAL_MS.toInt() / 10)
        assertFalse("ready" in recorder.events) // still offline
        setOnline(true)
        player.runUntil { "ready" in recorder.events }
        assertFalse(player.retryInit)
    }

    @Test
    fun playAfterAUserPauseOfLiveWithoutDvrGoesToTheLiveEdge() {
        // The same steps run for a live stream without and with DVR: after a seek to 5000 ms while
        // paused, play returns to 0 without DVR and keeps 5000 with it.
        for (dvr in listOf(false, true)) {
            start(writeMp3(5000)) { type = MediastreamPlayerConfig.VideoTypes.LIVE; this.dvr = dvr }
            recorder.onceOn["ready"] = { player.msPlayer!!.pause() }
            // The previous round's events are cleared, so the wait below needs this player's own
            // READY.
            recorder.events.clear()
            player.runUntil { "ready" in recorder.events }
            player.msPlayer!!.seekTo(5000)
            player.msPlayer!!.play()
            assertEquals(if (dvr) 5000L else 0L, player.msPlayer!!.currentPosition)
            player.release()
        }
    }
}
