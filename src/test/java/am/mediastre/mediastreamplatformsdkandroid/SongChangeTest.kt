/*
 * Checks how the player reports a new song, both from polling a now-playing URL on a live stream
 * and from ID3 title and artist frames. Each test counts the song bundles the recorder collects.
 * It expects one bundle per new song and none for a repeated song, a failed fetch or empty
 * metadata. The poll test serves JSON from a local server and changes it between polls.
 */
package am.mediastre.mediastreamplatformsdkandroid

import androidx.media3.common.Metadata
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class SongChangeTest {
    private val recorder = Recorder()
    private lateinit var player: MediastreamPlayer

    @After
    fun tearDown() = player.release()

    /**
     * This runs the player through NOW_PLAYING_INTERVAL_MS divided by 10, plus 10 extra steps, to
     * cover one poll.
     */
    private fun pollOnce() = player.runSteps((MediastreamPlayer.NOW_PLAYING_INTERVAL_MS / 10 + 10).toInt())

    @Test
    fun eachNewSongOfTheNowPlayingPollIsNotifiedOnce() {
        StandInServer().use { server ->
            server.nowPlaying = """{"song_code":"Song A","artist_code":"Artist A","image_src":"a.jpg"}"""
            player = newPlayer(config(writeMp3(1000)) {
                type = MediastreamPlayerConfig.VideoTypes.LIVE
                nowPlayingUrl = server.nowPlayingUrl
                notificationImageUrl = "https://images.test/notification.jpg"
            }, recorder)
            player.runUntil { recorder.songs.size == 1 }
            val first = recorder.songs[0]
            assertEquals("Artist A", first.getString("artist"))
            assertEquals("Song A", first.getString("song"))
            assertEquals("Song A", first.getString("song_code"))
            // The image_src is appended to the production crop URL to form the poster.
            assertEquals("${MediastreamPlayer.NowPlayingCropUrl.PRODUCTION}/a.jpg", first.get("poster").toString())

            pollOnce() // the same song
            // A null body makes the server answer 404, so the next poll is a failed fetch.
            server.nowPlaying = null
            pollOnce() // a failed fetch
            assertEquals(1, recorder.songs.size)

            server.nowPlaying = """{"song_code":"Song B","artist_code":"Artist B"}"""
            player.runUntil { recorder.songs.size == 2 }
            assertEquals("Song B", recorder.songs[1].getString("song"))
            // Song B has no image_src, so its poster falls back to notificationImageUrl.
            assertEquals("https://images.test/notification.jpg", recorder.songs[1].getString("poster"))
        }
    }

    @Test
    fun id3TitleAndArtistFramesNotifyANewSong() {
        player = newPlayer(config(writeMp3(1000)), recorder)
        // The test waits for the listener to exist so onMetadata can be called on it directly.
        player.runUntil { player.listener != null }
        val song = Metadata(TextInformationFrame("TIT2", null, listOf("Song")), TextInformationFrame("TPE1", null, listOf("Artist")))
        player.listener!!.onMetadata(song)
        player.listener!!.onMetadata(song)
        // The same title and artist sent twice, then metadata with no entries, still yield only
        // one song.
        player.listener!!.onMetadata(Metadata())

        assertEquals(1, recorder.songs.size)
        assertEquals("Song", recorder.songs[0].getString("song"))
        assertEquals("Artist", recorder.songs[0].getString("artist"))
    }
}
