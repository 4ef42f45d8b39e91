/*
 * What a mini player shows for the current media: its image, its song name and whether a next and
 * a previous episode exist. MediastreamPlayerListener fills it on READY.
 */
package am.mediastre.mediastreamplatformsdkandroid

class MediastreamMiniPlayerConfig {
    private var imageUrl: String? = null
    private var songName: String? = null
    private var stateNext = false
    private var statePrev = false

    fun setImageUrl(imageUrl: String?) { this.imageUrl = imageUrl }
    fun setSongName(songName: String?) { this.songName = songName }
    fun setSetStateNext(hasNext: Boolean) { stateNext = hasNext }
    fun setSetStatePrev(hasPrev: Boolean) { statePrev = hasPrev }

    fun getImageUrl(): String? = imageUrl
    fun getSongName(): String? = songName
    fun hasNext(): Boolean = stateNext
    fun hasPrev(): Boolean = statePrev
}
