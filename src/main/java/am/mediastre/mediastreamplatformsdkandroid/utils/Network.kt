package am.mediastre.mediastreamplatformsdkandroid.utils

import android.content.Context
import android.net.ConnectivityManager

/** True when the active network is connected. Needs ACCESS_NETWORK_STATE. */
@Suppress("DEPRECATION") // NetworkInfo is what API 21 has
fun isInternetAvailable(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
}
