/*
 * Success callback for the ITEM_CONNECTION subscription, which only writes a debug log line.
 */
package com.priviria.phone

import android.util.Log

internal object SetupDiagnosticsItemCallback : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Log.d("WearComms", "subscribe ITEM_CONNECTION ok")
    }
}
