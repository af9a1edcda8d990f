// Stand-in of the watch maker's wearable SDK, written here (not the real SDK): it stands in
// for a paired watch living in the same process, with only the members this app calls.
package com.xiaomi.xms.wearable

import com.xiaomi.xms.wearable.auth.Permission
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener
import com.xiaomi.xms.wearable.node.DataItem
import com.xiaomi.xms.wearable.node.DataSubscribeResult
import com.xiaomi.xms.wearable.node.Node
import com.xiaomi.xms.wearable.node.OnDataChangedListener
import com.xiaomi.xms.wearable.service.OnServiceConnectionListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The watch on the other end. By default one watch is paired, its app is installed and its
 * battery is 80. Everything the phone sends is kept in [received]; [deliver] plays a
 * watch→phone message into the listener the phone registered.
 */
object FakeWatch {
    @Volatile var paired: Boolean = true
    @Volatile var appInstalled: Boolean = true
    @Volatile var battery: Int = 80
    @Volatile var nodeId: String = "watch-1"
    @Volatile var nodeName: String = "Watch"
    /** When true every phone→watch send fails. */
    @Volatile var failSends: Boolean = false
    /** When true permission requests fail. */
    @Volatile var denyPermissions: Boolean = false
    /** Called with each text the phone sends, after it is stored (e.g. to auto-reply). */
    @Volatile var onReceive: ((String) -> Unit)? = null

    /** Phone→watch messages, oldest first. */
    val received: MutableList<ByteArray> = CopyOnWriteArrayList()
    /** Pages opened by launchWearApp. */
    val launched: MutableList<String> = CopyOnWriteArrayList()
    /** Notifications as (title, message). */
    val notifications: MutableList<Pair<String, String>> = CopyOnWriteArrayList()
    val granted: MutableSet<Permission> = java.util.Collections.synchronizedSet(mutableSetOf())

    internal val messageListeners = ConcurrentHashMap<String, OnMessageReceivedListener>()
    internal val dataListeners = ConcurrentHashMap<String, OnDataChangedListener>()
    internal val serviceListeners: MutableList<OnServiceConnectionListener> = CopyOnWriteArrayList()

    fun node(): Node = Node(nodeId, nodeName)

    internal fun knows(id: String): Boolean = paired && id == nodeId

    internal fun receive(bytes: ByteArray) {
        received.add(bytes)
        onReceive?.invoke(String(bytes, Charsets.UTF_8))
    }

    /** Received messages as UTF-8 text. */
    fun receivedTexts(): List<String> = received.map { String(it, Charsets.UTF_8) }

    /** The last received text, or null. */
    fun lastReceived(): String? = received.lastOrNull()?.let { String(it, Charsets.UTF_8) }

    /** Watch→phone message; false when unpaired or no listener is registered. */
    fun deliver(text: String): Boolean = deliver(text.toByteArray(Charsets.UTF_8))

    fun deliver(bytes: ByteArray): Boolean {
        if (!paired) return false
        val listener = messageListeners[nodeId] ?: return false
        listener.onMessageReceived(nodeId, bytes)
        return true
    }

    /** True once the phone has registered a message listener. */
    fun hasListener(): Boolean = messageListeners.containsKey(nodeId)

    /** Fires the connection subscription (link up or down); does not change [paired]. */
    fun setConnected(connected: Boolean) {
        val status = if (connected) DataSubscribeResult.RESULT_CONNECTION_CONNECTED
        else DataSubscribeResult.RESULT_CONNECTION_DISCONNECTED
        dataListeners[nodeId]?.onDataChanged(nodeId, DataItem.ITEM_CONNECTION, DataSubscribeResult(status))
    }

    fun connectService() = serviceListeners.forEach { it.onServiceConnected() }
    fun disconnectService() = serviceListeners.forEach { it.onServiceDisconnected() }

    fun clearReceived() { received.clear() }

    /** Back to the defaults: paired, installed, battery 80, nothing stored, no listeners. */
    fun reset() {
        paired = true; appInstalled = true; battery = 80
        nodeId = "watch-1"; nodeName = "Watch"
        failSends = false; denyPermissions = false; onReceive = null
        received.clear(); launched.clear(); notifications.clear(); granted.clear()
        messageListeners.clear(); dataListeners.clear(); serviceListeners.clear()
    }
}
