/*
 * Example: an app screen that plays the media named in its "media" extra and prints each event
 * that the player reports. ExampleRun starts it under Robolectric (see the README).
 */
package example

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayer
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerCallback
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig
import android.app.Activity
import android.os.Bundle
import androidx.media3.ui.PlayerView
import org.json.JSONObject

/**
 * A screen that ExampleRun drives under Robolectric: it plays one media and prints each player
 * event.
 */
class ExampleActivity : Activity() {
    lateinit var player: MediastreamPlayer
    /**
     * Turned true by the first end or error event; ExampleRun checks it between steps and stops
     * stepping once it holds.
     */
    var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val playerView = PlayerView(this)
        setContentView(playerView)
        // A missing "media" extra leaves src null, and the player then loads no media.
        val config = MediastreamPlayerConfig().apply { src = intent.getStringExtra("media") }
        player = MediastreamPlayer(this, config, playerView)
        // Added right after construction, before the player's init coroutine runs on the next turn
        // of the main loop, so this callback hears the first events.
        player.addPlayerCallback(object : MediastreamPlayerCallback {
            override fun onReady() = println("ready")
            override fun onPlay() = println("play")
            override fun onPause() = println("pause")
            override fun onBuffering() = println("buffering")
            override fun onEnd() {
                println("end")
                finished = true
            }
            override fun onPlaybackErrors(error: JSONObject?) {
                println("error: $error")
                finished = true
            }
            override fun onLiveAudioCurrentSongChanged(data: JSONObject?) = println("song: $data")
        })
    }

    override fun onDestroy() {
        // Stops the player's loops and frees its players before the activity's own teardown;
        // ExampleRun reaches this through destroy().
        player.release()
        super.onDestroy()
    }
}
