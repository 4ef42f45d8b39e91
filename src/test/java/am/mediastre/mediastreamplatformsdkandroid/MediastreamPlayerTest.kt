/*
 * Robolectric tests that drive a real MediastreamPlayer over silent MP3 files from writeMp3, with
 * its analytics POSTed to a StandInServer. Each test builds the player through start(), steps the
 * loopers with runUntil or runSteps at 10 ms of fake time a step, and then checks what the
 * Recorder heard, the player's fields and the event names the server received. tearDown releases
 * the player and closes the server after every test.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import com.npaw.youbora.lib6.plugin.Options
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class MediastreamPlayerTest {
    private val server = StandInServer()
    /**
     * One Recorder per test; its events pile up across every player the test creates, so a test
     * that starts a second player clears it first.
     */
    private val recorder = Recorder()
    private lateinit var player: MediastreamPlayer

    @After
    fun tearDown() {
        player.release()
        server.close()
    }

    private fun start(src: String, setup: MediastreamPlayerConfig.() -> Unit = {}) {
        player = newPlayer(config(src) { collectorUrl = server.collectorUrl; setup() }, recorder)
    }

    /**
     * The pause runs inside the dispatch that delivers ready, so it happens before any further
     * looper step.
     */
    private fun pauseAtReady() {
        recorder.onceOn["ready"] = { player.msPlayer!!.pause() }
        player.runUntil { "ready" in recorder.events }
    }

    /**
     * The URI of the item loaded now, compared with a src path to tell which episode is playing.
     */
    private fun uri() = player.msPlayer!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test
    fun startPlaysSrcAndReportsReady() {
        start(writeMp3(3000)) { startAt = 1 }
        player.nextEpisodeConfig = config(writeMp3(500))
        player.msplayerView!!.background = ColorDrawable(0)
        assertNull(player.msplayerView!!.player) // started on the next turn of the main loop
        player.runUntil { "ready" in recorder.events }

        assertEquals(View.VISIBLE, player.msplayerView!!.videoSurfaceView!!.visibility)
        assertTrue(player.msplayerView!!.useController)
        assertEquals(5000, player.msplayerView!!.controllerShowTimeoutMs)
        // hasNext is true because nextEpisodeConfig was set before the first READY; no episode
        // came before, so hasPrev is false.
        assertTrue(recorder.configs.first().hasNext())
        assertFalse(recorder.configs.first().hasPrev())
        assertNull(player.msplayerView!!.background)
        // startAt is in seconds: 1 becomes a seek to 1000 ms.
        assertEquals(1000L, player.previousCurrentTime) // the startAt seek
        // Waits rather than asserts, since LOAD reaches the server only once the collector sends.
        player.runUntil { server.collectorEvents().flatten().contains("LOAD") }
    }

    @Test
    fun pauseAndPlayReachCallbacksTickerCollectorAndController() {
        start(writeMp3(5000))
        // The ticker reads the position every 500 ms, so it passes 500 only after playback has run
        // for at least that long.
        player.runUntil { player.playerCurrentTime >= 500 } // the ticker runs while playing
        player.msPlayer!!.pause()
        player.runUntil { recorder.events.last() == "pause" }
        // Kept so that the test can check later that play cancels it.
        val hide = player.hideControllerJob!!
        val pausedAt = player.playerCurrentTime
        // 100 steps are 1000 ms, two ticker intervals, and the time stays where the pause left it.
        player.runSteps(100)
        assertEquals(pausedAt, player.playerCurrentTime) // and stops on pause

        player.msPlayer!!.play()
        player.runUntil { recorder.events.last() == "play" }
        assertTrue(hide.isCancelled)
        player.msPlayer!!.pause()
        player.runUntil { recorder.events.last() == "pause" }

        val view = player.msplayerView!!
        view.showController()
        // 300 steps are 3000 ms, short of the 5000 ms timeout, so the controller must still show;
        // the next 300 steps reach past 5000 ms and it must hide.
        player.runSteps(300)
        assertTrue(view.isControllerFullyVisible)
        player.runUntil(300) { !view.isControllerFullyVisible }
        player.release() // sends the rest
        player.runUntil { server.collectorEvents().lastOrNull()?.last() == "PAUSE" }
        // One PLAY for the resume, though both the play request and the playing change see it
        assertEquals(listOf("PAUSE", "PLAY", "PAUSE"), server.collectorEvents().flatten().takeLast(3))
    }

    @Test
    fun bufferingIsReportedAndBufferingInTheLastSecondOfVodEnds() {
        // A 2000 ms file, so a seek to 1500 lands in its last second.
        start(writeMp3(2000))
        player.runUntil { player.msPlayer!!.playbackState == Player.STATE_ENDED }
        assertEquals("buffering", recorder.events.first())
        player.runUntil { server.collectorEvents().flatten().contains("BUFFERING") }

        val ends = { recorder.events.count { it == "end" } }
        val ended = ends()
        // Calls the listener directly to report buffering without the player buffering.
        val buffering = { player.listener!!.onPlaybackStateChanged(Player.STATE_BUFFERING) }
        fun seekTo(ms: Long) {
            player.msPlayer!!.seekTo(ms)
            player.runUntil { player.msPlayer!!.playbackState == Player.STATE_READY }
        }
        // A seek back from the end is no end, nor is buffering that a seek cuts short
        player.msPlayer!!.pause()
        seekTo(1500)
        buffering()
        seekTo(0)
        // 60 steps are 600 ms, longer than the delayed end takes below, yet the seek back to 0
        // leaves the end count as it was.
        player.runSteps(60)
        assertEquals(ended, ends())

        seekTo(1500)
        buffering()
        // After 400 ms of fake time no end yet; the next assertion allows up to 200 ms more for
        // the delayed one.
        player.runSteps(40)
        assertEquals(ended, ends())
        player.runUntil(20) { ends() == ended + 1 }
        assertEquals(player.msPlayer!!.duration, player.playerCurrentTime)
        // The player's own end, after or before the delayed one, ends it once
        player.listener!!.onPlaybackStateChanged(Player.STATE_ENDED)
        seekTo(1500)
        buffering()
        player.listener!!.onPlaybackStateChanged(Player.STATE_ENDED)
        player.runSteps(60)
        // ended + 1 came from the delayed end and the ENDED right after it added none; the ENDED
        // before a pending delayed end adds one, and that delayed end adds none.
        assertEquals(ended + 2, ends())
    }

    @Test
    fun endPlaysTheNextEpisode() {
        val first = writeMp3(1000)
        val next = writeMp3(1000)
        start(first) { loadNextAutomatically = true }
        val firstConfig = player.msConfig
        player.nextEpisodeConfig = config(next)
        var duration = 0L
        // Read while the first item is still loaded, before the next episode replaces it; the
        // ENDED event must carry this time.
        recorder.onceOn["end"] = { duration = player.msPlayer!!.duration }
        player.runUntil { "end" in recorder.events && uri() == next }

        // Playing the next episode moved the first config to prevEpisodeConfig and emptied
        // nextEpisodeConfig.
        assertSame(firstConfig, player.prevEpisodeConfig)
        assertNull(player.nextEpisodeConfig)
        player.runUntil { "ENDED" in server.collectorEvents().flatten() }
        val ended = server.collectorPosts.first { "ENDED" in it }
        assertTrue(ended, ended.contains("\"name\":\"ENDED\",\"time\":$duration"))
    }

    @Test
    fun automaticTransitionPlaysTheNextEpisode() {
        start(writeMp3(5000)) { loadNextAutomatically = true }
        val next = writeMp3(1000)
        player.nextEpisodeConfig = config(next)
        pauseAtReady()
        // The same position is passed as old and new; the AUTO_TRANSITION reason is what the test
        // exercises.
        val position = Player.PositionInfo(null, 0, null, null, 0, 0, 0, -1, -1)
        player.listener!!.onPositionDiscontinuity(position, position, Player.DISCONTINUITY_REASON_AUTO_TRANSITION)

        // Checked without stepping: the switch happens within the listener call.
        assertEquals(next, uri())
        assertTrue("end" in recorder.events)
    }

    @Test
    fun seekIsTrackedAndTheNextPlayEventSkipped() {
        start(writeMp3(5000))
        pauseAtReady()
        player.msPlayer!!.seekTo(500)
        // Asserted without stepping, so the seek request itself sets both fields.
        assertTrue(player.isFromSeek)
        assertEquals(500L, player.previousCurrentTime)
        player.runUntil { player.msPlayer!!.playbackState == Player.STATE_READY }
        player.msPlayer!!.play()
        player.runUntil { recorder.events.last() == "play" }
        assertFalse(player.isFromSeek)

        player.msPlayer!!.pause()
        player.release() // sends the rest
        player.runUntil { server.collectorEvents().lastOrNull()?.last() == "PAUSE" }
        val sent = server.collectorEvents().flatten()
        // No PLAY may follow the last SEEK in what the collector received.
        assertFalse(sent.toString(), "PLAY" in sent.subList(sent.lastIndexOf("SEEK"), sent.size))
    }

    @Test
    fun youboraIsAttachedOnceForPlaybackThatIsNotLocal() {
        start(writeMp3(1000))
        player.youboraOptions = Options()
        player.runUntil { "ready" in recorder.events }
        // Options are set but the media is a local file, so no plugin is attached.
        assertNull(player.youboraPlugin)
        player.release()
        recorder.events.clear()

        val media = File(writeMp3(5000)).readBytes()
        // Port 0 takes a free port; serving the MP3 over HTTP makes the src non-local.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/media.wav") {
            it.sendResponseHeaders(200, media.size.toLong())
            it.responseBody.use { out -> out.write(media) }
        }
        http.start()
        try {
            start("http://127.0.0.1:${http.address.port}/media.wav")
            player.youboraOptions = Options()
            pauseAtReady()
            val plugin = player.youboraPlugin!!
            // The plugin gets the Activity that newPlayer made and the player's own bandwidth
            // meter.
            assertSame(player.msContext as Activity, plugin.activity)
            assertSame(player.msBandWidthMeter, plugin.adapter!!.bandwidthMeter)
            player.msPlayer!!.seekTo(800)
            player.runUntil { player.msPlayer!!.playbackState == Player.STATE_READY }
            // A seek and a second READY keep the same plugin, so it is attached only once.
            assertSame(plugin, player.youboraPlugin)
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun videoSizeAndMediaMetadataAreKept() {
        start(writeMp3(1000))
        // The listener is registered on the init coroutine, so the test steps until it exists
        // before calling it directly.
        player.runUntil { player.listener != null }
        player.listener!!.onVideoSizeChanged(VideoSize(640, 360))
        player.listener!!.onMediaMetadataChanged(MediaMetadata.Builder().setTitle("Episode").build())

        assertEquals(640, player.widthResolution)
        assertEquals(360, player.heigthResolution)
        assertEquals("Episode", player.mediaMetadata!!.title)
    }
}
