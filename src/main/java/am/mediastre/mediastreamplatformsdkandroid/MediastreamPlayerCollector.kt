/*
 * Analytics of one MediastreamPlayer. Events are kept in the order they are added; track() sends
 * the pending ones as one JSON POST to the collector URL on a background thread, one send after
 * another, so the collector receives them in order. While playing, startCollector() also sends
 * them every SEND_INTERVAL_MS.
 */
package am.mediastre.mediastreamplatformsdkandroid

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MediastreamPlayerCollector(private val collectorUrl: String) {
    enum class EventName { PLAY, PAUSE, SEEK, BUFFERING, LOAD, ENDED }

    private val pending = ArrayList<JSONObject>()
    private val sender = Executors.newSingleThreadExecutor()
    private val scope = MainScope()
    private var periodicJob: Job? = null

    fun addPlayEvent(time: Long) = addPlayingEvent(time, EventName.PLAY)

    /** time is the player position in milliseconds. */
    fun addPlayingEvent(time: Long, name: EventName) = add(JSONObject().put("name", name.name).put("time", time))

    fun addBufferingEvent(position: Long?, duration: Long) =
        add(JSONObject().put("name", EventName.BUFFERING.name).put("time", position ?: 0L).put("duration", duration))

    /** ms: from preparing the media to its first READY. */
    fun addPlayerLoadEvent(ms: Long) = add(JSONObject().put("name", EventName.LOAD.name).put("duration", ms))

    private fun add(event: JSONObject) {
        synchronized(pending) { pending.add(event.put("timestamp", System.currentTimeMillis())) }
    }

    fun startCollector() {
        periodicJob?.cancel()
        periodicJob = scope.launch {
            while (isActive) {
                delay(SEND_INTERVAL_MS)
                track()
            }
        }
    }

    fun stopCollector() {
        periodicJob?.cancel()
        periodicJob = null
    }

    fun track() {
        val events = synchronized(pending) {
            if (pending.isEmpty()) return
            JSONArray(pending).also { pending.clear() }
        }
        sender.execute { post(JSONObject().put("events", events).toString()) }
    }

    /** Sends what is still pending, then takes no more sends. */
    fun release() {
        stopCollector()
        track()
        sender.shutdown()
    }

    private fun post(body: String) {
        try {
            val connection = URL(collectorUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            if (connection.responseCode !in 200..299) {
                Log.e(TAG, "Collector answered ${connection.responseCode}")
            }
            connection.disconnect()
        } catch (e: Exception) {
            Log.e(TAG, "Error sending events: ${e.message}", e)
        }
    }

    companion object {
        private const val TAG = "MediastreamCollector"
        const val SEND_INTERVAL_MS = 10_000L
    }
}
