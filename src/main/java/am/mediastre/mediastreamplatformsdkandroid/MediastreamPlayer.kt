/*
 * The player an app creates with its config and its PlayerView. It builds the ExoPlayer, registers
 * MediastreamPlayerListener on it and plays config.src; when config.prerollUrl is set, that media
 * plays first on a player of its own (PrerollPlayerListener) and src waits until it ends or fails.
 * The listeners read and write the state below; the loops here (current-time ticker, controller
 * hide, reconnect, now-playing poll) run as coroutines on the main thread and end with release().
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.utils.isInternetAvailable
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.ui.PlayerView
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class MediastreamPlayer(context: Context, config: MediastreamPlayerConfig, playerView: PlayerView) {
    val TAG = "MediastreamPlayer"

    var msContext: Context? = context
    var msConfig: MediastreamPlayerConfig? = config
    var msBandWidthMeter: DefaultBandwidthMeter? = DefaultBandwidthMeter.Builder(context).build()
    var msPlayer: ExoPlayer? = ExoPlayer.Builder(context).setBandwidthMeter(msBandWidthMeter!!).build()
    var msplayerView: PlayerView? = playerView
    var collector: MediastreamPlayerCollector? = config.collectorUrl?.let { MediastreamPlayerCollector(it) }

    val callbacksLock = Any()
    val msCallbacks = ArrayList<MediastreamPlayerCallback?>()

    var isAdPlaying = false
    var isPlaying = false
    var isFromSeek = false
    var dontSendPlayAtFirst = false
    var firstPlay = false
    var isBuffering = false
    var bufferingInit: Long? = null
    var initPreparePlayerTimestamp: Date? = null
    var isFirstTimeSeekCompleted = false
    var playerCurrentTime = 0L
    var previousCurrentTime = 0L
    var widthResolution = 0
    var heigthResolution = 0
    var mediaMetadata: MediaMetadata? = null
    var mediaTitle: String? = null
    var mediaPoster: String? = null
    var isPlayingLocal = false
    var retryInit = false
    var lastFetchedSongCode: String? = null
    var nextEpisodeConfig: MediastreamPlayerConfig? = null
    var prevEpisodeConfig: MediastreamPlayerConfig? = null
    var youboraOptions: Options? = null
    var youboraPlugin: Plugin? = null
    var hideControllerJob: Job? = null
    var prerollPlayerForSsai: ExoPlayer? = null

    /** An ads loader the app hands in; released before an error moves on to the next episode. */
    var adsLoader: AdsLoader? = null

    /** The player's position read now; playerCurrentTime is the ticker's last value. */
    val fixedCurrentTime: Long
        get() = msPlayer?.currentPosition ?: 0L

    /** Base URLs of the now-playing posters. Placeholders: set the platform's hosts here. */
    enum class NowPlayingCropUrl(private val url: String) {
        PRODUCTION("https://images.example.com/crop"),
        DEV("https://images.dev.example.com/crop");

        override fun toString() = url
    }

    private val scope = MainScope()
    private val wasUserPaused = Ref.BooleanRef()
    internal var listener: MediastreamPlayerListener? = null
        private set
    private var prerollListener: PrerollPlayerListener? = null
    private var currentTimeJob: Job? = null
    private var retryJob: Job? = null
    private var lastMetadataSong: Pair<String?, String?>? = null

    init {
        // Started on the next turn of the main loop, so the callbacks that the app adds right
        // after creating the player hear every event
        scope.launch {
            val prerollUrl = config.prerollUrl
            if (prerollUrl != null) playPreroll(context, prerollUrl) else play(config)
            val nowPlayingUrl = config.nowPlayingUrl
            if (nowPlayingUrl != null && config.type == MediastreamPlayerConfig.VideoTypes.LIVE) {
                pollNowPlaying(nowPlayingUrl)
            }
        }
    }

    fun addPlayerCallback(callback: MediastreamPlayerCallback) {
        synchronized(callbacksLock) { msCallbacks.add(callback) }
    }

    /** Registers a listener for this config, shows the main player and plays the config's src. */
    private fun play(config: MediastreamPlayerConfig) {
        val player = msPlayer ?: return
        listener?.let { player.removeListener(it) }
        listener = MediastreamPlayerListener(this, config, wasUserPaused).also { player.addListener(it) }
        msplayerView?.player = player
        // Hidden until READY, so a background image set on the view shows while the media loads
        msplayerView?.videoSurfaceView?.visibility = View.INVISIBLE
        val src = config.src ?: return
        isPlayingLocal = Uri.parse(src).scheme.let { it == null || it == "file" }
        firstPlay = true
        isFirstTimeSeekCompleted = false
        // The play request comes before the media has loaded: no play event for it
        dontSendPlayAtFirst = true
        initPreparePlayerTimestamp = Date()
        player.setMediaItem(MediaItem.fromUri(src))
        // The play request first: it stops a reconnect loop, which buffering offline then starts
        player.playWhenReady = true
        player.prepare()
    }

    private fun playPreroll(context: Context, url: String) {
        val preroll = ExoPlayer.Builder(context).build()
        prerollListener = PrerollPlayerListener(this).also { preroll.addListener(it) }
        prerollPlayerForSsai = preroll
        msplayerView?.player = preroll
        preroll.setMediaItem(MediaItem.fromUri(url))
        preroll.prepare()
        preroll.playWhenReady = true
    }

    fun releasePrerollPlayerForSsai() {
        prerollPlayerForSsai?.let { player ->
            prerollListener?.let { player.removeListener(it) }
            player.release()
        }
        prerollListener = null
        prerollPlayerForSsai = null
    }

    fun playSsaiStream() {
        msConfig?.let { play(it) }
    }

    /** The next episode's config becomes current and plays; the current one becomes the previous. */
    fun playNext() {
        val next = nextEpisodeConfig ?: return
        prevEpisodeConfig = msConfig
        nextEpisodeConfig = null
        msConfig = next
        play(next)
    }

    fun startStreamCurrentTime() {
        currentTimeJob = scope.launch {
            while (isActive) {
                playerCurrentTime = fixedCurrentTime
                delay(CURRENT_TIME_INTERVAL_MS)
            }
        }
    }

    fun stopStreamCurrentTime() {
        currentTimeJob?.cancel()
        currentTimeJob = null
    }

    /** While paused the view shows the controller for good; hide it after its timeout instead. */
    fun restartControllerAutoHideIfPaused() {
        hideControllerJob?.cancel()
        val view = msplayerView ?: return
        // A timeout of 0 means the controller is never hidden automatically
        if (msPlayer?.isPlaying == true || view.controllerShowTimeoutMs <= 0) return
        hideControllerJob = scope.launch {
            delay(view.controllerShowTimeoutMs.toLong())
            view.hideController()
        }
    }

    fun removeBackgroundImageFromPlayerView() {
        msplayerView?.background = null
    }

    fun setErrorMessageFromPlayer(errorCode: Int) {
        msplayerView?.setCustomErrorMessage("Playback error: ${PlaybackException.getErrorCodeName(errorCode)}")
    }

    /** Checks the connection every RETRY_INTERVAL_MS; once online, prepares the player again. */
    fun startRetryConnection() {
        retryJob?.cancel()
        retryInit = true
        retryJob = scope.launch {
            while (isActive) {
                delay(RETRY_INTERVAL_MS)
                if (msContext?.let { isInternetAvailable(it) } != false) {
                    stopRetryConnection()
                    msPlayer?.prepare()
                    msPlayer?.playWhenReady = true
                }
            }
        }
    }

    fun stopRetryConnection() {
        retryJob?.cancel()
        retryJob = null
        retryInit = false
    }

    fun releaseAdsLoader() {
        adsLoader?.release()
        adsLoader = null
    }

    /** TIT2 (title) and TPE1 (artist) frames: each new song goes to every callback once. */
    fun processMetadataAudio(entries: List<Metadata.Entry>) {
        var song: String? = null
        var artist: String? = null
        for (entry in entries) {
            if (entry !is TextInformationFrame) continue
            when (entry.id) {
                "TIT2" -> song = entry.values.firstOrNull()
                "TPE1" -> artist = entry.values.firstOrNull()
            }
        }
        val current = Pair(song, artist)
        if ((song == null && artist == null) || current == lastMetadataSong) return
        lastMetadataSong = current
        val data = JSONObject().put("song", song).put("artist", artist)
        synchronized(callbacksLock) {
            msCallbacks.toList().forEach { callback ->
                try {
                    callback?.onLiveAudioCurrentSongChanged(data)
                } catch (e: Exception) {
                    Log.e(TAG, "Error executing callback: ${e.message}", e)
                }
            }
        }
    }

    private fun pollNowPlaying(url: String) = scope.launch {
        while (isActive) {
            val result = withContext(Dispatchers.IO) { fetch(url) }
            try {
                applySongMetadataUpdate(result)
            } catch (e: JSONException) {
                Log.e(TAG, "Now-playing response is not JSON: ${e.message}")
            }
            delay(NOW_PLAYING_INTERVAL_MS)
        }
    }

    private fun fetch(url: String): Triple<Boolean, String?, String?> = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                Triple(true, connection.inputStream.bufferedReader().use { it.readText() }, null)
            } else {
                Triple(false, null, "HTTP ${connection.responseCode}")
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        Triple(false, null, e.message)
    }

    fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    /** Stops every loop and releases the players; the object is not used afterwards. */
    fun release() {
        scope.cancel()
        collector?.release()
        releasePrerollPlayerForSsai()
        releaseAdsLoader()
        msPlayer?.release()
        msPlayer = null
    }

    companion object {
        const val CURRENT_TIME_INTERVAL_MS = 500L
        const val RETRY_INTERVAL_MS = 3_000L
        const val NOW_PLAYING_INTERVAL_MS = 10_000L
    }
}
