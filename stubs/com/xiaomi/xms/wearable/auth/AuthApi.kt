// Stand-in of the watch maker's wearable SDK, written here (not the real SDK): it stands in
// for a paired watch living in the same process, with only the members this app calls.
package com.xiaomi.xms.wearable.auth

import com.xiaomi.xms.wearable.FakeWatch
import com.xiaomi.xms.wearable.Task

/** Permissions the phone app may hold on the watch; printed by [name]. */
enum class Permission { DEVICE_MANAGER, NOTIFY }

class AuthApi internal constructor() {
    fun checkPermission(nodeId: String, permission: Permission): Task<Boolean> =
        Task.forResult(FakeWatch.knows(nodeId) && permission in FakeWatch.granted)

    /** Grants every asked permission, unless [FakeWatch.denyPermissions]. */
    fun requestPermission(nodeId: String, vararg permissions: Permission): Task<Array<Permission>> {
        if (!FakeWatch.knows(nodeId)) return Task.forException(IllegalStateException("node not connected: $nodeId"))
        if (FakeWatch.denyPermissions) return Task.forException(SecurityException("permission denied"))
        FakeWatch.granted.addAll(permissions)
        return Task.forResult(arrayOf(*permissions))
    }
}
