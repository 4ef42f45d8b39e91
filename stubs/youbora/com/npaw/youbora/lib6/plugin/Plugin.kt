/*
 * Stand-in for the Youbora analytics plugin, which no registry here serves. It keeps what the
 * player hands it and sends nothing.
 */
package com.npaw.youbora.lib6.plugin

import android.app.Activity
import android.content.Context
import com.npaw.youbora.lib6.media3.Media3Adapter

class Plugin(val options: Options?, val context: Context?) {
    var activity: Activity? = null
    var adapter: Media3Adapter? = null
}
