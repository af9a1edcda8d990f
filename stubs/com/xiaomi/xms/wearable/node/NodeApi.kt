// Stand-in of the watch maker's wearable SDK, written here (not the real SDK): it stands in
// for a paired watch living in the same process, with only the members this app calls.
package com.xiaomi.xms.wearable.node

import com.xiaomi.xms.wearable.FakeWatch
import com.xiaomi.xms.wearable.Task

class NodeApi internal constructor() {
    /** One node while [FakeWatch.paired], else an empty list. */
    fun getConnectedNodes(): Task<List<Node>> =
        Task.forResult(if (FakeWatch.paired) listOf(FakeWatch.node()) else emptyList())

    fun isWearAppInstalled(nodeId: String): Task<Boolean> =
        if (FakeWatch.knows(nodeId)) Task.forResult(FakeWatch.appInstalled) else Task.forException(noNode(nodeId))

    /** Records the page in [FakeWatch.launched]; fails when the watch app is missing. */
    fun launchWearApp(nodeId: String, uri: String): Task<Void?> {
        if (!FakeWatch.knows(nodeId)) return Task.forException(noNode(nodeId))
        if (!FakeWatch.appInstalled) return Task.forException(IllegalStateException("wear app not installed"))
        synchronized(FakeWatch.launched) { FakeWatch.launched.add(uri) }
        return Task.forResult(null)
    }

    fun query(nodeId: String, item: DataItem): Task<DataQueryResult> =
        if (FakeWatch.knows(nodeId)) Task.forResult(DataQueryResult(FakeWatch.battery, true)) else Task.forException(noNode(nodeId))

    fun subscribe(nodeId: String, item: DataItem, listener: OnDataChangedListener): Task<Void?> {
        if (!FakeWatch.knows(nodeId)) return Task.forException(noNode(nodeId))
        FakeWatch.dataListeners[nodeId] = listener
        return Task.forResult(null)
    }

    fun unsubscribe(nodeId: String, item: DataItem): Task<Void?> {
        FakeWatch.dataListeners.remove(nodeId)
        return Task.forResult(null)
    }

    private fun noNode(id: String) = IllegalStateException("node not connected: $id")
}
