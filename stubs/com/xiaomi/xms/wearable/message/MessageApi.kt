// Stand-in of the watch maker's wearable SDK, written here (not the real SDK): it stands in
// for a paired watch living in the same process, with only the members this app calls.
package com.xiaomi.xms.wearable.message

import com.xiaomi.xms.wearable.FakeWatch
import com.xiaomi.xms.wearable.Task

/** Watch→phone message callback. */
fun interface OnMessageReceivedListener {
    fun onMessageReceived(nodeId: String, message: ByteArray)
}

class MessageApi internal constructor() {
    /** Phone→watch: stored in [FakeWatch.received]; fails when unpaired or [FakeWatch.failSends]. */
    fun sendMessage(nodeId: String, message: ByteArray): Task<Void?> {
        if (!FakeWatch.knows(nodeId)) return Task.forException(IllegalStateException("node not connected: $nodeId"))
        if (FakeWatch.failSends) return Task.forException(IllegalStateException("send failed"))
        FakeWatch.receive(message)
        return Task.forResult(null)
    }

    /** One listener per node; a new one replaces the old. */
    fun addListener(nodeId: String, listener: OnMessageReceivedListener): Task<Void?> {
        if (!FakeWatch.knows(nodeId)) return Task.forException(IllegalStateException("node not connected: $nodeId"))
        FakeWatch.messageListeners[nodeId] = listener
        return Task.forResult(null)
    }

    fun removeListener(nodeId: String): Task<Void?> {
        FakeWatch.messageListeners.remove(nodeId)
        return Task.forResult(null)
    }
}
