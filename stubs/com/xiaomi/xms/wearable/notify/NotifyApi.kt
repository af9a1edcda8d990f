// Stand-in of the watch maker's wearable SDK, written here (not the real SDK): it stands in
// for a paired watch living in the same process, with only the members this app calls.
package com.xiaomi.xms.wearable.notify

import com.xiaomi.xms.wearable.FakeWatch
import com.xiaomi.xms.wearable.Status
import com.xiaomi.xms.wearable.Task

class NotifyApi internal constructor() {
    /** Shows a notification on the watch: stored in [FakeWatch.notifications] as (title, message). */
    fun sendNotify(nodeId: String, title: String, message: String): Task<Status> {
        if (!FakeWatch.knows(nodeId)) return Task.forResult(Status(false, "node not connected"))
        synchronized(FakeWatch.notifications) { FakeWatch.notifications.add(title to message) }
        return Task.forResult(Status(true))
    }
}
