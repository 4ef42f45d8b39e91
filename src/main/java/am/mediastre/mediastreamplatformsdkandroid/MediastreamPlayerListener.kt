/*
 * Turns ExoPlayer listener events into state changes on the owning MediastreamPlayer, calls to the
 * registered callbacks, analytics events on its collector, and UI adjustments on its player view.
 * Data moves one way: ExoPlayer calls an override here, and the override reads and writes
 * MediastreamPlayer fields such as isPlaying, isFromSeek, dontSendPlayAtFirst, firstPlay and
 * isBuffering. Later handlers depend on those fields, so the order of events matters. For example,
 * a seek discontinuity sets isFromSeek, and the next play transition reads it and clears it.
 * Callback fan-out always copies msCallbacks under callbacksLock and catches exceptions per
 * callback.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.isInternetAvailable
import android.app.Activity
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.emsg.EventMessage
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.ui.PlayerControlView
import com.npaw.youbora.lib6.media3.Media3Adapter
import com.npaw.youbora.lib6.plugin.Plugin
import java.util.Date
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject

/**
 * Player.Listener bound to one MediastreamPlayer and its config. wasUserPaused is a shared Ref, so
 * the flag set and cleared here is the same object the creator holds. msConfig is read through
 * mediastreamPlayer in some places, while the constructor's config is read in others.
 */
class MediastreamPlayerListener(
    private val mediastreamPlayer: MediastreamPlayer,
    private val config: MediastreamPlayerConfig,
    private val wasUserPaused: Ref.BooleanRef
) : Player.Listener {

    // Runs the end sequence that VOD buffering in its last second posts. READY, ENDED and a seek
    // cancel it; once it has run, endedFromBuffering keeps ENDED from running the sequence again.
    private val endHandler = android.os.Handler(Looper.getMainLooper())
    private var endedFromBuffering = false

    // Set when the play request or READY has dealt with the play event of a transition to playing,
    // so that onIsPlayingChanged, which comes last, records no second one.
    private var playEventHandled = false

    // Set when an error prepares the same item again; READY clears it. A second error before that
    // READY shows or logs the error instead of preparing again.
    private var preparedAgainOnError = false

    /**
     * Only logs each batch of events. All state handling happens in the specific overrides below.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        Log.d(mediastreamPlayer.TAG, "onEvents: $events")
    }

    /**
     * Drives the play/pause side of the player. A true value starts time streaming and collection,
     * and a false value stops them and records a PAUSE event.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super.onIsPlayingChanged(isPlaying)
        if (isPlaying) {
            mediastreamPlayer.hideControllerJob?.cancel() // cancelar el proceso que oculta el controller
            // Execute play callback for each enabled callback
            synchronized(mediastreamPlayer.callbacksLock) {
                // Iterating a copy means a callback that adds or removes entries from msCallbacks
                // during the loop cannot disturb the iteration. Catching exceptions per callback
                // keeps one failing callback from stopping the rest.
                val callbacksCopy =
                    ArrayList(mediastreamPlayer.msCallbacks) // Thread-safe copy
                for (callback in callbacksCopy) {
                    try {
                        callback?.onPlay()
                    } catch (e: Exception) {
                        Log.e(mediastreamPlayer.TAG, "Error executing callback: ${e.message}", e)
                    }
                }
            }

            // Stream current time
            mediastreamPlayer.stopStreamCurrentTime()
            // The stop call always comes before start, so every transition to playing restarts
            // current-time streaming rather than adding to it.
            mediastreamPlayer.startStreamCurrentTime()
            mediastreamPlayer.isPlaying = true

            // A play event is skipped when playback resumes after a seek or when
            // dontSendPlayAtFirst is set, or when the play request or READY dealt with it already.
            // The flags are cleared right after, so the suppression covers a single transition only.
            if (!mediastreamPlayer.isFromSeek && !mediastreamPlayer.dontSendPlayAtFirst && !playEventHandled) {
                mediastreamPlayer.collector?.addPlayEvent(mediastreamPlayer.fixedCurrentTime)
            }
            mediastreamPlayer.dontSendPlayAtFirst = false
            mediastreamPlayer.isFromSeek = false
            playEventHandled = false
            // The collector is stopped and started again, so each resume begins a new collection
            // cycle.
            mediastreamPlayer.collector?.stopCollector()
            mediastreamPlayer.collector?.startCollector()
        } else {
            // Pause path: it restores controller auto-hide, notifies onPause, stops time streaming
            // and collection, then logs PAUSE.
            mediastreamPlayer.restartControllerAutoHideIfPaused()
            // Execute pause callback for each enabled callback
            synchronized(mediastreamPlayer.callbacksLock) {
                val callbacksCopy =
                    ArrayList(mediastreamPlayer.msCallbacks) // Thread-safe copy
                for (callback in callbacksCopy) {
                    try {
                        callback?.onPause()
                    } catch (e: Exception) {
                        Log.e(mediastreamPlayer.TAG, "Error executing callback: ${e.message}", e)
                    }
                }
            }
            // Stream curent time
            mediastreamPlayer.stopStreamCurrentTime()

            // Npaw
            mediastreamPlayer.collector?.stopCollector()
            mediastreamPlayer.isPlaying = false

            // The PAUSE event uses playerCurrentTime, while the play event above uses
            // fixedCurrentTime.
            mediastreamPlayer.collector?.addPlayingEvent(
                mediastreamPlayer.playerCurrentTime,
                MediastreamPlayerCollector.EventName.PAUSE
            )
        }
    }

    /**
     * Keeps the latest MediaMetadata on the player so other code can read it after this event.
     */
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        super.onMediaMetadataChanged(mediaMetadata)
        mediastreamPlayer.mediaMetadata = mediaMetadata
    }

    /**
     * isAdPlaying is refreshed first on every state change. onPositionDiscontinuity reads this
     * cached value to tell content transitions from ad transitions.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        // PLAYER_STATE_BUFFERING -- 2
        // PLAYER_STATE_READY -- 3
        // PLAYER_STATE_ENDED -- 4
        mediastreamPlayer.isAdPlaying = mediastreamPlayer.msPlayer?.isPlayingAd ?: false
        Log.e(
            mediastreamPlayer.TAG,
            "onPlaybackStateChanged: $playbackState, playwhenready: ${mediastreamPlayer.msPlayer?.playWhenReady}, isAdPlaying: ${mediastreamPlayer.msPlayer?.isPlayingAd}"
        )

        // When msPlayer is null, nothing beyond the ad flag and the log happens.
        if (mediastreamPlayer.msPlayer != null) {
            when (playbackState) {
                // For VOD, buffering within the last 1000 ms is treated as the end of the media.
                // Example: with duration 60000 and fixedCurrentTime 59500, 59500 >= 59000 holds,
                // so onEnd runs 500 ms later (60000 - 59500). Otherwise this is ordinary
                // buffering. The position is read now: playerCurrentTime still holds the time
                // from before a seek.
                Player.STATE_BUFFERING -> {
                    // Player Buffering
                    if (mediastreamPlayer.fixedCurrentTime >= (mediastreamPlayer.msPlayer?.duration
                            ?.minus(1000)
                            ?: 0) && config.type == MediastreamPlayerConfig.VideoTypes.VOD
                    ) {
                        // The delay equals the milliseconds left until the duration, so the end
                        // sequence fires roughly when the content would have finished.
                        endHandler.postDelayed(
                            {
                                endedFromBuffering = true
                                // Execute onEnd callback for each enabled callback
                                synchronized(mediastreamPlayer.callbacksLock) {
                                    val callbacksCopy =
                                        ArrayList(mediastreamPlayer.msCallbacks) // Thread-safe copy
                                    for (callback in callbacksCopy) {
                                        try {
                                            callback?.onEnd()
                                        } catch (e: Exception) {
                                            Log.e(
                                                mediastreamPlayer.TAG,
                                                "Error executing callback: ${e.message}",
                                                e
                                            )
                                        }
                                    }
                                }
                                // The end sequence snaps the time to the duration, marks the
                                // player not playing, stops the collector, records ENDED at the
                                // duration, and may advance to the next episode.
                                mediastreamPlayer.playerCurrentTime =
                                    mediastreamPlayer.msPlayer?.duration ?: 0
                                mediastreamPlayer.isPlaying = false
                                mediastreamPlayer.collector?.stopCollector()
                                mediastreamPlayer.collector?.addPlayingEvent(
                                    mediastreamPlayer.msPlayer?.duration ?: 0,
                                    MediastreamPlayerCollector.EventName.ENDED
                                )
                                // Auto-advance needs both loadNextAutomatically in msConfig and a
                                // non-null nextEpisodeConfig.
                                if (mediastreamPlayer.msConfig?.loadNextAutomatically == true && mediastreamPlayer.nextEpisodeConfig != null) {
                                    mediastreamPlayer.playNext()
                                }
                            },
                            (mediastreamPlayer.msPlayer?.duration
                                ?: 0) - mediastreamPlayer.fixedCurrentTime
                        )
                    } else {
                        // bufferingInit is the start mark that the READY branch subtracts from the
                        // current time to measure how long buffering lasted.
                        mediastreamPlayer.bufferingInit = System.currentTimeMillis()
                        mediastreamPlayer.isBuffering = true
                        // Execute onBuffering callback for each enabled callback
                        synchronized(mediastreamPlayer.callbacksLock) {
                            val callbacksCopy =
                                ArrayList(mediastreamPlayer.msCallbacks) // Thread-safe copy
                            for (callback in callbacksCopy) {
                                try {
                                    callback?.onBuffering()
                                } catch (e: Exception) {
                                    Log.e(
                                        mediastreamPlayer.TAG,
                                        "Error executing callback: ${e.message}",
                                        e
                                    )
                                }
                            }
                        }
                    }

                    // If there is no internet connection, automatically try to reconnect
                    mediastreamPlayer.msContext?.let {
                        // A reconnect loop starts only when offline, when automaticallyReconect is
                        // true, and while retryInit is false. Repeated buffering states therefore
                        // do not start it again.
                        if (!isInternetAvailable(it)) {
                            if (mediastreamPlayer.msConfig?.automaticallyReconect == true && !mediastreamPlayer.retryInit) {
                                mediastreamPlayer.startRetryConnection()
                            }
                        }
                    }
                }

                // Same end sequence as the delayed buffering path, except that the ENDED event is
                // recorded at getContentDuration instead of getDuration. It runs once per end: a
                // pending delayed sequence is cancelled, and one that already ran stands for it.
                Player.STATE_ENDED -> {
                    endHandler.removeCallbacksAndMessages(null)
                    if (endedFromBuffering) return
                    // Player Ended or Live stopped
                    // Execute onEnd callback for each enabled callback
                    synchronized(mediastreamPlayer.callbacksLock) {
                        val callbacksCopy =
                            ArrayList(mediastreamPlayer.msCallbacks) // Thread-safe copy
                        for (callback in callbacksCopy) {
                            try {
                                callback?.onEnd()
                            } catch (e: Exception) {
                                Log.e(
                                    mediastreamPlayer.TAG,
                                    "Error executing callback: ${e.message}",
                                    e
                                )
                            }
                        }
                    }
                    // The reported time is pinned to the full duration so position readers see the
                    // media as finished.
                    mediastreamPlayer.playerCurrentTime = mediastreamPlayer.msPlayer?.duration ?: 0
                    mediastreamPlayer.isPlaying = false
                    mediastreamPlayer.collector?.stopCollector()
                    mediastreamPlayer.collector?.addPlayingEvent(
                        mediastreamPlayer.msPlayer?.contentDuration ?: 0,
                        MediastreamPlayerCollector.EventName.ENDED
                    )
                    if (mediastreamPlayer.msConfig?.loadNextAutomatically == true && mediastreamPlayer.nextEpisodeConfig != null) {
                        mediastreamPlayer.playNext()
                    }
                }

                // READY runs every time the player becomes ready, including after each seek or
                // buffering. Some steps here are therefore guarded to run once, through
                // isFirstTimeSeekCompleted, firstPlay and youboraPlugin being null.
                Player.STATE_READY -> {
                    // Player Playing
                    // Buffering ended before the end: no delayed end sequence, and errors may
                    // prepare the item again
                    endHandler.removeCallbacksAndMessages(null)
                    preparedAgainOnError = false
                    // Assign layout to show as soon as the video loads and before playing
                    mediastreamPlayer.msplayerView?.videoSurfaceView?.visibility = View.VISIBLE
                    // useController follows showControls on every READY. When controls are off,
                    // the timeout and auto-show settings below are skipped.
                    mediastreamPlayer.msplayerView?.useController = config.showControls
                    if (config.showControls) {
                        // Configurar el tiempo de muestra del controlador según la configuración
                        if (config.initialHideController) {
                            // Cuando se oculta inicialmente el controlador:
                            // Desactivar el autoshow y establecer el timeout a 0 para que nunca se auto-oculte
                            mediastreamPlayer.msplayerView?.controllerAutoShow = false
                            mediastreamPlayer.msplayerView?.controllerShowTimeoutMs = 0

                            // Luego de un delay de 2000ms, volver a habilitar el autoshow y
                            // configurar el timeout a 5000ms para que se oculte después de 5 seg de inactividad
                            val handler = android.os.Handler(Looper.getMainLooper())
                            // Posted on the main looper, so the view changes run on the UI thread
                            // whatever thread this event came from.
                            handler.postDelayed({
                                mediastreamPlayer.msplayerView?.controllerAutoShow = true
                                mediastreamPlayer.msplayerView?.controllerShowTimeoutMs = PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS
                            }, 2000)
                        } else {
                            // Cuando se quiere que el controlador se muestre automáticamente:
                            // Activar autoshow y mantener el tiempo de muestra en 5000ms
                            mediastreamPlayer.msplayerView?.controllerAutoShow = true
                            mediastreamPlayer.msplayerView?.controllerShowTimeoutMs = PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS

                            // Verificar si se está reproduciendo un ad y ocultar el controlador en ese caso
                            if (mediastreamPlayer.msPlayer?.isPlayingAd == true) {
                                mediastreamPlayer.msplayerView?.hideController()
                            } else {
                                mediastreamPlayer.msplayerView?.showController()
                            }
                        }
                    }

                    // NPAW
                    if (mediastreamPlayer.youboraOptions != null && mediastreamPlayer.youboraPlugin == null && !mediastreamPlayer.isPlayingLocal) {
                        // The analytics plugin is created at most once per player: options must
                        // exist, no plugin may exist yet, and the playback must not be local.
                        // msContext is cast to Activity for the plugin.
                        mediastreamPlayer.youboraPlugin = Plugin(mediastreamPlayer.youboraOptions, mediastreamPlayer.msContext)
                        mediastreamPlayer.youboraPlugin?.activity = mediastreamPlayer.msContext as Activity?
                        val adapter = Media3Adapter(mediastreamPlayer.msPlayer as ExoPlayer)
                        try {
                            adapter.setBandwidthMeter(mediastreamPlayer.msBandWidthMeter)
                            mediastreamPlayer.youboraPlugin?.adapter = adapter
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } // FIN_NPAW

                    // Check if DVR is enabled or config.windowDvr is set to a positive value or startDVR or endDVR are filled
                    val isDvrConfigured = config.dvr || config.windowDvr > 0 || config.dvrStart != null || config.dvrEnd != null

                    // The startAt seek happens once and only without DVR. Example: startAt 30
                    // gives seekTo(30000). With windowDvr 0 but dvrStart set, isDvrConfigured is
                    // true and no seek happens.
                    if (!mediastreamPlayer.isFirstTimeSeekCompleted && !isDvrConfigured) {
                        mediastreamPlayer.isFirstTimeSeekCompleted = true
                        // seek to initial time defined in startAt (config)
                        mediastreamPlayer.msPlayer?.seekTo(config.startAt * C.MILLIS_PER_SECOND) // media3 receives milliseconds
                    }
                    // Closes a buffering interval opened in the BUFFERING branch. Example:
                    // bufferingInit 1000 and now 3500 give a 2500 ms buffering event at the
                    // current position.
                    if (mediastreamPlayer.isBuffering) {
                        val endBufferingTimeMillis = System.currentTimeMillis()
                        val bufferingDuration = endBufferingTimeMillis - mediastreamPlayer.bufferingInit!!
                        mediastreamPlayer.collector?.addBufferingEvent(mediastreamPlayer.msPlayer?.currentPosition, bufferingDuration)
                        mediastreamPlayer.isBuffering = false
                    }

                    // Npaw
                    if (mediastreamPlayer.firstPlay) {
                        // Load time is measured from initPreparePlayerTimestamp to this READY
                        // while firstPlay is still true, and then tracking is sent.
                        mediastreamPlayer.collector?.addPlayerLoadEvent(Date().time - mediastreamPlayer.initPreparePlayerTimestamp!!.time)
                        mediastreamPlayer.collector?.track()
                    }

                    // Execute onReady callback for each enabled callback
                    synchronized(mediastreamPlayer.callbacksLock) {
                        val callbacksCopy =
                            ArrayList(mediastreamPlayer.msCallbacks) // Thread-safe copy
                        for (callback in callbacksCopy) {
                            try {
                                callback?.onReady()
                                val miniPlayerConfig = MediastreamMiniPlayerConfig()
                                miniPlayerConfig.setImageUrl("https:" + mediastreamPlayer.mediaPoster)
                                miniPlayerConfig.setSongName(mediastreamPlayer.mediaTitle)
                                miniPlayerConfig.setSetStateNext(mediastreamPlayer.nextEpisodeConfig != null)
                                miniPlayerConfig.setSetStatePrev(mediastreamPlayer.prevEpisodeConfig != null)

                                callback?.onConfigChange(miniPlayerConfig)
                            } catch (e: Exception) {
                                Log.e(
                                    mediastreamPlayer.TAG,
                                    "Error executing callback: ${e.message}",
                                    e
                                )
                            }
                        }
                    }

                    // Ready but not set to play, as with a paused start, only clears firstPlay.
                    // Ready while set to play also stops reconnect attempts and logs a play event.
                    if (mediastreamPlayer.msPlayer != null && !mediastreamPlayer.msPlayer!!.playWhenReady) {
                        if (mediastreamPlayer.firstPlay) {
                            mediastreamPlayer.firstPlay = false
                        }
                    } else {
                        // Stop reconnect attempts once playback is ready
                        if (mediastreamPlayer.msConfig?.automaticallyReconect == true) {
                            mediastreamPlayer.stopRetryConnection()
                        }

                        if (mediastreamPlayer.firstPlay) {
                            mediastreamPlayer.firstPlay = false
                        }

                        // This uses the same seek suppression as onIsPlayingChanged, clearing
                        // isFromSeek so it applies once.
                        if (!mediastreamPlayer.isFromSeek) {
                            mediastreamPlayer.collector?.addPlayEvent(
                                mediastreamPlayer.fixedCurrentTime
                            )
                        }

                        mediastreamPlayer.isFromSeek = false
                        playEventHandled = true
                        mediastreamPlayer.collector?.stopCollector()
                        mediastreamPlayer.collector?.startCollector()
                    }
                    // The background image is removed on every READY, whether or not playback
                    // starts.
                    mediastreamPlayer.removeBackgroundImageFromPlayerView()
                }
            }
        }
    }


    /**
     * Tracks user pauses and restarts collection when playWhenReady turns true. For live streams
     * without DVR, it jumps to the live edge after a user pause.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)

        // Track if the user has explicitly paused the player
        if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
            // wasUserPaused is set only here, for a pause the user requested. Pauses from audio
            // focus loss or other reasons leave it untouched.
            wasUserPaused.element = true // User-initiated pause
        }

        // Handle changes in play state
        if (playWhenReady) {
            Log.d(
                mediastreamPlayer.TAG,
                "onPlayWhenReadyChanged: Playback is ready to start or resume"
            )
            // When playback is requested again, any running reconnect loop is stopped.
            if (mediastreamPlayer.msConfig?.automaticallyReconect == true) {
                mediastreamPlayer.stopRetryConnection()
            }

            // Track the play event if not coming from a seek operation
            if (!mediastreamPlayer.isFromSeek && !mediastreamPlayer.dontSendPlayAtFirst) {
                mediastreamPlayer.collector?.addPlayEvent(mediastreamPlayer.fixedCurrentTime)
            }

            // track() is suppressed by the same dontSendPlayAtFirst flag, which is then cleared,
            // so only that first request goes untracked.
            if (!mediastreamPlayer.dontSendPlayAtFirst) {
                mediastreamPlayer.collector?.track()
            }

            mediastreamPlayer.dontSendPlayAtFirst = false
            mediastreamPlayer.isFromSeek = false
            playEventHandled = true
            mediastreamPlayer.collector?.stopCollector()
            mediastreamPlayer.collector?.startCollector()

            // Check if DVR is enabled or config.windowDvr is set to a positive value or startDVR or endDVR are filled
            val isDvrConfigured = config.dvr || config.windowDvr > 0 || config.dvrStart != null || config.dvrEnd != null

            // Check if user was the one who paused it and resume live playback
            if (wasUserPaused.element && config.type == MediastreamPlayerConfig.VideoTypes.LIVE && !isDvrConfigured) {
                // A user who paused a live stream that has no DVR resumes at the live edge instead
                // of the stale paused point. With DVR configured, the paused position is kept and
                // the flag stays set.
                if (wasUserPaused.element) {
                    wasUserPaused.element = false // Reset flag after resuming live stream
                    mediastreamPlayer.msPlayer?.seekToDefaultPosition() // Jump to the live edge
                }
            }
        } else {
            // Pause reasons are only logged here. The pause side effects live in
            // onIsPlayingChanged.
            when (reason) {
                Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> {
                    // Playback was paused by the user (user pressed pause)
                    Log.d(
                        mediastreamPlayer.TAG,
                        "onPlayWhenReadyChanged: Playback was paused due to a user request (e.g., user pressed pause)."
                    )
                }

                Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> {
                    // Playback was paused due to audio focus loss
                    Log.d(
                        mediastreamPlayer.TAG,
                        "onPlayWhenReadyChanged: Playback was paused due to audio focus loss."
                    )
                }

                else -> {
                }
            }
        }
    }


    /**
     * Builds a JSON error payload, sends it to every callback, then picks exactly one recovery:
     * start reconnecting when offline, advance to the next episode, re-prepare in place, or show
     * or log the error.
     */
    override fun onPlayerError(error: PlaybackException) {
        val dataError = JSONObject()
        try {
            Log.e(mediastreamPlayer.TAG, "onPlayerErrorCheck")
            // The payload carries the error code name under ERROR_TYPE and the exception message
            // under MESSAGE.
            dataError.put("ERROR_TYPE", error.errorCodeName)
            dataError.put("MESSAGE", error.message)
            // With no msContext the player counts as online, so the offline retry path cannot be
            // taken.
            val isOffline = mediastreamPlayer.msContext?.let { !isInternetAvailable(it) } ?: false
            val hasNextEpisode = mediastreamPlayer.nextEpisodeConfig != null

            // Notify callbacks about the error
            synchronized(mediastreamPlayer.callbacksLock) {
                val callbacksCopy = ArrayList(mediastreamPlayer.msCallbacks) // Thread-safe copy
                for (callback in callbacksCopy) {
                    try {
                        callback?.onPlaybackErrors(dataError)
                    } catch (e: Exception) {
                        Log.e(mediastreamPlayer.TAG, "Error executing callback: ${e.message}", e)
                    }
                }
            }

            // Retry logic for offline state
            if (isOffline && mediastreamPlayer.msConfig?.automaticallyReconect == true && !mediastreamPlayer.retryInit) {
                // The early return means an offline error handled by retry never reaches the
                // on-screen error message.
                mediastreamPlayer.startRetryConnection()
                return // Retry handled, exit early
            }

            // Handle next episode logic
            if (!isOffline && config.tryToReconnectOnPlaybackError && !preparedAgainOnError) {
                // Online with tryToReconnectOnPlaybackError set, the error moves to the next
                // episode when one exists and the constructor config allows auto-load. Otherwise
                // the same item is prepared again, once until it is READY again.
                if (hasNextEpisode && config.loadNextAutomatically) {
                    // The ads loader is released before moving to the next media item and calling
                    // playNext.
                    mediastreamPlayer.releaseAdsLoader()
                    mediastreamPlayer.msPlayer?.seekToNextMediaItem()
                    mediastreamPlayer.playNext()
                } else {
                    // Reset position errors
                    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        mediastreamPlayer.msPlayer?.seekToDefaultPosition()
                    }
                    preparedAgainOnError = true
                    mediastreamPlayer.msPlayer?.prepare()
                    // Resume playback
                    mediastreamPlayer.msPlayer?.playWhenReady = true
                }
            } else {
                // Display error message or log if UI notifications are disabled
                if (config.showPlaybackErrorsOnScreen) {
                    // This is reached when offline without automatic reconnection, online with
                    // tryToReconnectOnPlaybackError off, or when the item prepared again failed.
                    mediastreamPlayer.setErrorMessageFromPlayer(error.errorCode)
                } else {
                    Log.d(
                        mediastreamPlayer.TAG,
                        "onPlayerErrorCheck: Playback error occurred. Error suppressed from UI."
                    )
                }
            }
        } catch (e: JSONException) {
            // Only JSONException from building the payload is caught here. Other exceptions
            // propagate to the caller.
            e.printStackTrace()
        }
    }


    /**
     * Reacts to seeks and automatic item transitions. A seek marks the next play as seek-driven,
     * and a content auto-transition runs the end sequence and advances.
     */
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        @Player.DiscontinuityReason reason: Int
    ) {
        // Handle position discontinuity
        // This can happen during seek operations or transitions like ad switching
        val ms = mediastreamPlayer.msPlayer
        Log.e(mediastreamPlayer.TAG, "onPositionDiscontinuity: $newPosition reason: $reason, playbackState: ${ms?.playbackState}, isAdPlaying: ${mediastreamPlayer.isAdPlaying}")

        // Handle position discontinuity for a SEEK operation
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            // isFromSeek makes the next play transition in onIsPlayingChanged or the READY branch
            // skip its play event. Those handlers reset it.
            mediastreamPlayer.isFromSeek = true
            endHandler.removeCallbacksAndMessages(null)
            endedFromBuffering = false

            // Track the seek event with the current position
            mediastreamPlayer.collector?.addPlayingEvent(mediastreamPlayer.playerCurrentTime, MediastreamPlayerCollector.EventName.SEEK)

            // Update previous playback position
            mediastreamPlayer.runOnUiThread {
                // The position is read and stored on the UI thread through runOnUiThread, after
                // the SEEK event has logged the pre-seek playerCurrentTime.
                mediastreamPlayer.previousCurrentTime = (mediastreamPlayer.msPlayer?.currentPosition ?: 0L)
            }
        }

        // Automatic transition outside of an ad while ready: the content item has ended
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && !mediastreamPlayer.isAdPlaying && ms?.playbackState == Player.STATE_READY) {
            // Validate if "loadNextAutomatically" and if there is a next episode
            if (mediastreamPlayer.msConfig?.loadNextAutomatically == true && mediastreamPlayer.nextEpisodeConfig != null) {
                // Video has ended and not an ad, player is going to play the next episode
                // Execute onEnd callback for each enabled callback
                synchronized(mediastreamPlayer.callbacksLock) {
                    // Reached only for an automatic transition that is not an ad, while READY and
                    // with auto-load and a next episode available. It mirrors the ENDED handling,
                    // so callbacks see onEnd before the next episode loads.
                    val callbacksCopy =
                        ArrayList(mediastreamPlayer.msCallbacks) // Thread-safe copy
                    for (callback in callbacksCopy) {
                        try {
                            callback?.onEnd()
                        } catch (e: Exception) {
                            Log.e(mediastreamPlayer.TAG, "Error executing callback: ${e.message}", e)
                        }
                    }
                }
                mediastreamPlayer.playerCurrentTime = mediastreamPlayer.msPlayer?.duration ?: 0
                mediastreamPlayer.isPlaying = false
                mediastreamPlayer.collector?.stopCollector()
                mediastreamPlayer.collector?.addPlayingEvent(
                    mediastreamPlayer.msPlayer?.contentDuration ?: 0,
                    MediastreamPlayerCollector.EventName.ENDED
                )
                // playNext is called directly here, so advancing does not wait for an ENDED state.
                mediastreamPlayer.playNext()
            }
        }
    }

    /**
     * Stores the decoded video width and height on the player whenever they change. The log line
     * appears only in debug mode.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Handle video size changes (width, height)
        if (config.isDebug()) {
            Log.d(mediastreamPlayer.TAG, "onVideoSizeChanged: width: ${videoSize.width} height: ${videoSize.height}")
        }
        mediastreamPlayer.widthResolution = videoSize.width
        mediastreamPlayer.heigthResolution = videoSize.height
    }

    /**
     * Collects ID3 title and artist text frames from a metadata batch and hands them to
     * processMetadataAudio. The list is passed even when empty.
     */
    override fun onMetadata(metadata: Metadata) {
        val metadataArray = ArrayList<Metadata.Entry>()

        try {
            // Iterates over each metadata entry
            for (i in 0 until metadata.length()) {
                // Entries are read by index with the Metadata get operator, from 0 up to length()
                // - 1.
                val metaData = metadata[i]
                when (metaData) {
                    is TextInformationFrame -> {
                        // Processes frames of type ID3 text information
                        try {

                            when (metaData.id) {
                                "TIT2", "TPE1" -> {
                                    // Adds text frames that contain song title or artist
                                    metadataArray.add(metaData)
                                }
                                "TXXX" -> if (config.isDebug()) Log.e("onMetadata", "TXXX called") // Extra metadata in TXXX format
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.e("onMetadata", "Error processing a TextInformationFrame", e)
                        }
                    }
                    is EventMessage -> {
                        // Processes EventMessage type metadata
                        try {
                            // A failure handling one EventMessage entry is logged, and the loop
                            // continues with the next entry.
                            val messageData = metaData.messageData  // ByteArray
                            val messageContent = String(messageData, Charsets.UTF_8)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Log.e("onMetadata", "Error processing EventMessage", e)
                        }
                    }
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
            Log.e("onMetadata", "Index out of bounds while iterating over metadata", e)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("onMetadata", "Unexpected error while processing metadata", e)
        }
        // This runs in its own try block, so audio metadata processing still happens with whatever
        // entries were gathered before a failure in the loop above.
        try{
            mediastreamPlayer.processMetadataAudio(metadataArray)

        }catch (e: Exception) {
            e.printStackTrace()
            Log.e("onMetadata", "Error processing audio metadata", e)
        }
    }


}
