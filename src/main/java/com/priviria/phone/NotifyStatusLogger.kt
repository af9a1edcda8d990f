/*
 * Logs a successful notification send. A null status or a failed one is ignored, because isSuccess
 * must be exactly true.
 */
package com.priviria.phone

import android.util.Log

import com.xiaomi.xms.wearable.Status

internal object NotifyStatusLogger : (Status?) -> Unit {
        override fun invoke(s: Status?) {
            if (s?.isSuccess == true) Log.d("WearComms", "sendNotify ok")
        }
    }
