/*
 * Handles a Ninebot result message. It logs the message, shows it through WearComms.onStatus, and
 * then tries to forward it to the watch as a JSON message with t set to ninebot_result and msg
 * holding the text. Forwarding needs WearComms.curNode, so it happens only once a node has been
 * picked. The send outcome goes to NinebotSendDone.
 */
package com.priviria.phone

import android.util.Log

import org.json.JSONObject

internal class NinebotResult : (String) -> Unit {
            override fun invoke(msg: String) {
                DebugLog.d("WearComms", "九号结果(本地): $msg")
                WearComms.onStatus?.invoke(msg)
                // 也把结果回传给手表 App
                try {
                    // Copied to a local so that the null check smart-casts and the send uses the
                    // very node that was checked.
                    val n = WearComms.curNode
                    if (n != null) {
                        DebugLog.d("WearComms", "回传手表 ninebot_result: $msg")
                        WearComms.sendRaw(n, JSONObject().apply { put("t", "ninebot_result"); put("msg", msg) },
                            NinebotSendDone)
                    } else {
                        DebugLog.d("WearComms", "curNode==null，未回传手表")
                    }
                } catch (t: Throwable) {
                    Log.e("WearComms", "ninebot result send fail", t)
                }
            }
        }
