// Stand-in of the watch maker's wearable SDK, written here (not the real SDK): it stands in
// for a paired watch living in the same process, with only the members this app calls.
package com.xiaomi.xms.wearable.service

import com.xiaomi.xms.wearable.FakeWatch

/** Phone app ↔ wearable companion service link (not the watch link). */
interface OnServiceConnectionListener {
    fun onServiceConnected()
    fun onServiceDisconnected()
}

class ServiceApi internal constructor() {
    fun registerServiceConnectionListener(listener: OnServiceConnectionListener) {
        FakeWatch.serviceListeners.add(listener)
    }

    fun unregisterServiceConnectionListener(listener: OnServiceConnectionListener) {
        FakeWatch.serviceListeners.remove(listener)
    }
}
