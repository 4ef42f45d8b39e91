/*
 * Stand-in for the Youbora plugin's media3 adapter, which no registry here serves. It keeps the
 * player and the bandwidth meter it is given and reads nothing from them.
 */
package com.npaw.youbora.lib6.media3

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.BandwidthMeter

class Media3Adapter(val player: ExoPlayer) {
    var bandwidthMeter: BandwidthMeter? = null
        private set

    fun setBandwidthMeter(meter: BandwidthMeter?) {
        bandwidthMeter = meter
    }
}
