/*
 * What the player tests share: an MP3 written on disk, a callback that records what it hears, a
 * real PlayerView in an Activity, and a loop that runs the loopers until a condition holds.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.app.Activity
import android.os.Looper
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/**
 * An MP3 of silent 128 kbit/s frames. Robolectric has no MP3 decoder, so ExoPlayer plays it by its
 * clock: it stays paused or playing as long as a test needs.
 */
fun writeMp3(millis: Int): String {
    val frame = ByteArray(417).apply { this[0] = -1; this[1] = -5; this[2] = -112; this[3] = -64 }
    val file = File.createTempFile("media", ".mp3").apply { deleteOnExit() }
    file.outputStream().use { out -> repeat(millis * 441 / 11520 + 1) { out.write(frame) } }
    return file.absolutePath
}

class Recorder : MediastreamPlayerCallback {
    val events = mutableListOf<String>()

    /** Runs once, as the named event arrives, within the player's own dispatch. */
    val onceOn = mutableMapOf<String, () -> Unit>()
    val errors = mutableListOf<JSONObject>()
    val configs = mutableListOf<MediastreamMiniPlayerConfig>()
    val songs = mutableListOf<JSONObject>()
    val adErrors = mutableListOf<AdError>()

    override fun onPlay() { record("play") }
    override fun onPause() { record("pause") }
    override fun onReady() { record("ready") }
    override fun onEnd() { record("end") }
    override fun onBuffering() { record("buffering") }
    override fun onPlaybackErrors(error: JSONObject?) { errors += error!!; record("error") }
    override fun onConfigChange(config: MediastreamMiniPlayerConfig?) { configs += config!! }
    override fun onAdEvents(type: AdEvent.AdEventType) { record(type.name) }
    override fun onAdErrorEvent(error: AdError) { adErrors += error; record("adError") }
    override fun onLiveAudioCurrentSongChanged(data: JSONObject?) { songs += data!! }

    private fun record(event: String) {
        events += event
        onceOn.remove(event)?.invoke()
    }
}

fun config(src: String?, setup: MediastreamPlayerConfig.() -> Unit = {}) =
    MediastreamPlayerConfig().apply { this.src = src; setup() }

fun newPlayer(config: MediastreamPlayerConfig, recorder: Recorder): MediastreamPlayer {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = PlayerView(activity)
    activity.setContentView(view)
    return MediastreamPlayer(activity, config, view).also { it.addPlayerCallback(recorder) }
}

/** Runs the main looper (10 ms of fake time a step) and the players' loopers until done() holds. */
fun MediastreamPlayer.runUntil(steps: Int = 3000, done: () -> Boolean) {
    runSteps(steps, done)
    if (!done()) fail("not reached in $steps steps")
}

fun MediastreamPlayer.runSteps(steps: Int, done: () -> Boolean = { false }) {
    repeat(steps) {
        if (done()) return
        Thread.sleep(1) // for the HTTP threads
        listOfNotNull(msPlayer, prerollPlayerForSsai).forEach { shadowOf(it.playbackLooper).idle() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/** The names of the events that reached the collector, POST by POST. */
fun StandInServer.collectorEvents(): List<List<String>> = collectorPosts.map { body ->
    val events = JSONObject(body).getJSONArray("events")
    (0 until events.length()).map { events.getJSONObject(it).getString("name") }
}
