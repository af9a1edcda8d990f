// Stand-in of the watch maker's wearable SDK, written here (not the real SDK): it stands in
// for a paired watch living in the same process, with only the members this app calls.
package com.xiaomi.xms.wearable.node

/** What a query or subscription is about. */
class DataItem private constructor(val type: Int) {
    companion object {
        @JvmField val ITEM_CONNECTION = DataItem(1)
        @JvmField val ITEM_BATTERY = DataItem(2)
    }
}

/** Answer to [NodeApi.query]. */
class DataQueryResult(val battery: Int, val isConnected: Boolean = true)

/** Payload of a subscription event. */
class DataSubscribeResult(val connectedStatus: Int) {
    companion object {
        const val RESULT_CONNECTION_CONNECTED = 1
        const val RESULT_CONNECTION_DISCONNECTED = 2
    }
}

fun interface OnDataChangedListener {
    fun onDataChanged(nodeId: String, dataItem: DataItem, data: DataSubscribeResult)
}
