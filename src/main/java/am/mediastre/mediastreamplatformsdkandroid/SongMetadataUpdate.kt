/*
 * Turns a now-playing response for live audio into a song-change notification for every registered
 * callback. Nothing happens when the Triple's first value is false or its second value, the JSON
 * body, is null. The song code is checked against lastFetchedSongCode, so listeners hear about
 * each song once. The poster URL is built on a crop URL chosen by the configured environment.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log

import java.net.MalformedURLException
import java.net.URL

import org.json.JSONObject

internal fun MediastreamPlayer.applySongMetadataUpdate(result: Triple<Boolean, String?, String?>) {
    if (result.first) {
        val currentSongResponse = result.second
        Log.e(TAG, "TimerCall: currentSongResponse: $currentSongResponse")
        currentSongResponse?.let {
            // A body that is not valid JSON throws here, and the function exits without notifying
            // anyone.
            val currentSongJSON = JSONObject(it)
            val newSongCode = currentSongJSON.optString("song_code", "")

            val dataToSend = JSONObject()
            // The mediaTitle default applies only when song_code is absent; an empty code is
            // replaced further down.
            var updatedMediaTitle = currentSongJSON.optString("song_code", mediaTitle)
            val updatedMediaPoster = currentSongJSON.optString("image_src", "")

            dataToSend.put("artist", currentSongJSON.optString("artist_code", ""))

            Log.e("TAG", "TimerCall: newSongCode: $newSongCode, lastFetchedSongCode: $lastFetchedSongCode")
            if (newSongCode != lastFetchedSongCode) {
                // Stored before any callback runs, so the same code on the next poll is skipped
                // even if a listener throws.
                lastFetchedSongCode = newSongCode

                if (currentSongJSON.has("image_src")) {
                    val baseUrl = if (msConfig?.environment == MediastreamPlayerConfig.Environment.DEV) {
                        MediastreamPlayer.NowPlayingCropUrl.DEV.toString()
                    } else {
                        MediastreamPlayer.NowPlayingCropUrl.PRODUCTION.toString()
                    }

                    try {
                        // For example, an image_src of a.jpg becomes the base URL, a slash, then
                        // a.jpg; a malformed result leaves poster unset.
                        dataToSend.put("poster", URL("${baseUrl}/${currentSongJSON.getString("image_src")}"))
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    }
                } else {
                    dataToSend.put("poster", msConfig?.notificationImageUrl)
                }

                if (updatedMediaTitle.isNullOrEmpty()) {
                    updatedMediaTitle = mediaTitle
                }

                // No poster in the response: fall back to the configured notification image
                if (updatedMediaPoster.isNullOrEmpty()) {
                    // This also covers an image_src that is present but empty, replacing the URL
                    // built above with the notification image or an empty string.
                    dataToSend.put("poster", msConfig?.notificationImageUrl ?: "")
                }

                dataToSend.put("song", updatedMediaTitle)
                dataToSend.put("song_code", newSongCode)

                // Iterates a copy of the list under the lock, and each call has its own try, so
                // one failing listener does not stop the rest.
                synchronized(callbacksLock) {
                    msCallbacks.toList().forEach { callback ->
                        try {
                            callback?.onLiveAudioCurrentSongChanged(dataToSend)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error executing callback: ${e.message}", e)
                        }
                    }
                }
            }
        }
    }
}
