/*
 * What MediastreamPlayer plays and how. An app sets the properties before it creates the player;
 * the URLs are settings, so each can point at any host.
 */
package am.mediastre.mediastreamplatformsdkandroid

class MediastreamPlayerConfig {
    enum class VideoTypes { VOD, LIVE }
    enum class Environment { PRODUCTION, DEV }

    /** The media to play: a URL or a local file path. */
    var src: String? = null
    var type = VideoTypes.VOD
    var environment = Environment.PRODUCTION

    /** Seconds; the first READY seeks there once when no DVR is configured. */
    var startAt: Long = 0
    var dvr = false
    var windowDvr = 0
    var dvrStart: String? = null
    var dvrEnd: String? = null
    var showControls = true
    var initialHideController = false
    var loadNextAutomatically = false
    var tryToReconnectOnPlaybackError = false
    var automaticallyReconect = false
    var showPlaybackErrorsOnScreen = false
    var notificationImageUrl: String? = null

    /** Analytics events are POSTed here; no collector when unset. */
    var collectorUrl: String? = null

    /** Played on its own player before the server-side ad insertion stream in src. */
    var prerollUrl: String? = null

    /** Now-playing JSON of a LIVE audio stream, polled while the player lives. */
    var nowPlayingUrl: String? = null
    var debug = false

    fun isDebug(): Boolean = debug
}
