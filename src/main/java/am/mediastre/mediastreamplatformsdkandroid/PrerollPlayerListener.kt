/*
 * Listens to the separate player that plays a preroll before the server-side ad insertion stream,
 * and forwards its events to MediastreamPlayer. When the preroll ends or fails, the listener
 * releases that player and then starts the SSAI stream, always in that order. Play and pause
 * changes are passed to every registered callback. They also drive the stream time ticker and feed
 * play and pause events to the collector.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent

class PrerollPlayerListener(private val mediastreamPlayer: MediastreamPlayer) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Refreshed on every state change of the preroll player; set to false once that player is
        // null.
        mediastreamPlayer.isAdPlaying = mediastreamPlayer.prerollPlayerForSsai?.isPlayingAd ?: false

        when (playbackState) {
            Player.STATE_ENDED -> {
                // Playback passes to the main stream only after the preroll has run to its end and
                // its player has been released.
                mediastreamPlayer.releasePrerollPlayerForSsai()
                mediastreamPlayer.playSsaiStream()
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        when (isPlaying) {
            true -> {
                synchronized(mediastreamPlayer.callbacksLock) {
                    mediastreamPlayer.msCallbacks.toList().forEach { callback ->
                        try {
                            callback?.onPlay()
                        } catch (e: Exception) {
                            Log.e(mediastreamPlayer.TAG, "Error executing callback: ${e.message}", e)
                        }
                    }
                }
                // Stopping before starting keeps a single ticker running when play is reported
                // more than once.
                mediastreamPlayer.stopStreamCurrentTime()
                mediastreamPlayer.startStreamCurrentTime()
                mediastreamPlayer.isPlaying = true
                // No play event is sent right after a seek or while dontSendPlayAtFirst is set.
                // Both flags are cleared afterwards, so only that one play is skipped.
                if (!mediastreamPlayer.isFromSeek && !mediastreamPlayer.dontSendPlayAtFirst) {
                    mediastreamPlayer.collector?.addPlayEvent(mediastreamPlayer.fixedCurrentTime)
                }
                mediastreamPlayer.dontSendPlayAtFirst = false
                mediastreamPlayer.isFromSeek = false
                mediastreamPlayer.collector?.stopCollector()
                mediastreamPlayer.collector?.startCollector()
            }
            false -> {
                synchronized(mediastreamPlayer.callbacksLock) {
                    mediastreamPlayer.msCallbacks.toList().forEach { callback ->
                        try {
                            callback?.onPause()
                        } catch (e: Exception) {
                            Log.e(mediastreamPlayer.TAG, "Error executing callback: ${e.message}", e)
                        }
                    }
                }
                mediastreamPlayer.stopStreamCurrentTime()
                mediastreamPlayer.collector?.stopCollector()
                mediastreamPlayer.isPlaying = false
                // Pause events use playerCurrentTime, while play events use fixedCurrentTime.
                mediastreamPlayer.collector?.addPlayingEvent(mediastreamPlayer.playerCurrentTime, MediastreamPlayerCollector.EventName.PAUSE)
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // A preroll playback failure reaches listeners as an ad play error, followed by
        // CONTENT_RESUME_REQUESTED so they treat the ad as finished before the main stream starts.
        val adError = AdError(
            AdError.AdErrorType.PLAY,
            AdError.AdErrorCode.INTERNAL_ERROR,
            "Playback error: ${error.message}"
        )
        synchronized(mediastreamPlayer.callbacksLock) {
            mediastreamPlayer.msCallbacks.toList().forEach { callback ->
                try {
                    callback?.onAdErrorEvent(adError)
                    callback?.onAdEvents(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED)
                } catch (e: Exception) {
                    Log.e(mediastreamPlayer.TAG, "Error executing callback: ${e.message}", e)
                }
            }
        }

        mediastreamPlayer.releasePrerollPlayerForSsai()
        mediastreamPlayer.playSsaiStream()
    }
}
