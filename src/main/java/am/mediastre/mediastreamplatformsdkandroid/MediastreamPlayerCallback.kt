/*
 * What an app hears from MediastreamPlayer. Every registered callback gets each event; the bodies
 * are empty by default, so an app overrides only the events it cares about.
 */
package am.mediastre.mediastreamplatformsdkandroid

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import org.json.JSONObject

interface MediastreamPlayerCallback {
    fun onPlay() {}
    fun onPause() {}
    fun onReady() {}
    fun onEnd() {}
    fun onBuffering() {}

    /** ERROR_TYPE is the error code name and MESSAGE the exception message. */
    fun onPlaybackErrors(error: JSONObject?) {}

    /** Sent after each onReady with what a mini player shows. */
    fun onConfigChange(config: MediastreamMiniPlayerConfig?) {}
    fun onAdEvents(type: AdEvent.AdEventType) {}
    fun onAdErrorEvent(error: AdError) {}

    /** song and artist; from a now-playing poll also song_code and poster. */
    fun onLiveAudioCurrentSongChanged(data: JSONObject?) {}
}
