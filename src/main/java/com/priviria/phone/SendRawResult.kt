/*
 * Success handler for a raw send. It logs the payload length, which is counted in characters of s,
 * and at most the first 60 characters. It then reports true to onResult.
 */
package com.priviria.phone

import android.util.Log

internal class SendRawResult(private val s: String, private val onResult: (Boolean) -> Unit) : (Void?) -> Unit {
            override fun invoke(it: Void?) {
                Log.d("WearComms", "send ok(${s.length}B): ${s.take(60)}")
                onResult(true)
            }
        }
