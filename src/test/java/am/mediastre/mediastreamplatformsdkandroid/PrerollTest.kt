/*
 * Checks that a preroll ad comes before the stream and is handled correctly. While the preroll
 * plays, the view shows a separate preroll player and the stream has no media item loaded. When
 * the preroll ends, or when its file cannot be read, the stream's own player takes over the view
 * with the source loaded. Each test builds a player with a source and a preroll URL, waits until
 * the recorder sees an event, and checks the order of the recorded events.
 */
package am.mediastre.mediastreamplatformsdkandroid

import com.google.ads.interactivemedia.v3.api.AdError
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrerollTest {
    private val recorder = Recorder()
    private val src = writeMp3(1000)
    private lateinit var player: MediastreamPlayer

    @After
    fun tearDown() = player.release()

    /**
     * This is the end state both tests share: once the player is ready, prerollPlayerForSsai is
     * null, the view holds msPlayer, and its current item's URI is the source path.
     */
    private fun assertTheStreamPlays() {
        player.runUntil { "ready" in recorder.events }
        assertNull(player.prerollPlayerForSsai)
        assertSame(player.msPlayer, player.msplayerView!!.player)
        assertEquals(src, player.msPlayer!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun thePrerollPlaysToItsEndBeforeTheStream() {
                player = newPlayer(config(src) { prerollUrl = writeMp3(1000) }, recorder)
        var preroll: Any? = null
        var shown: Any? = null
        // It starts as Unit rather than null, so the null asserted below proves the callback ran
        // and found no stream item.
        var streamItem: Any? = Unit
        // On the first play, which belongs to the preroll, the test captures the state and pauses
        // the preroll so the stream cannot start yet.
        recorder.onceOn["play"] = {
            preroll = player.prerollPlayerForSsai
            shown = player.msplayerView!!.player
            streamItem = player.msPlayer!!.currentMediaItem
            player.prerollPlayerForSsai!!.pause()
        }
        player.runUntil { "pause" in recorder.events }
        assertSame(preroll, shown)
        assertNotSame(player.msPlayer, shown)
        assertNull(streamItem) // the stream waits
        player.prerollPlayerForSsai!!.play()
        assertTheStreamPlays()
        // The events before buffering show that the preroll played, paused and resumed before the
        // stream began.
        assertEquals(listOf("play", "pause", "play"), recorder.events.takeWhile { it != "buffering" })
    }

    @Test
    fun aPrerollThatFailsIsAnAdErrorThenTheStreamPlays() {
        // The temp file is deleted at once, so the preroll points at a path that does not exist.
        val missing = File.createTempFile("missing", ".wav").apply { delete() }.absolutePath
        player = newPlayer(config(src) { prerollUrl = missing }, recorder)
        assertTheStreamPlays()

        // The failed preroll is reported first, as a single ad error of type PLAY with code
        // INTERNAL_ERROR, followed by a content resume request.
        assertEquals(listOf("adError", "CONTENT_RESUME_REQUESTED"), recorder.events.take(2))
        assertEquals(AdError.AdErrorType.PLAY, recorder.adErrors.single().errorType)
        assertEquals(AdError.AdErrorCode.INTERNAL_ERROR, recorder.adErrors.single().errorCode)
    }
}
