/*
 * After permissions are granted for a node, posts a status naming each granted permission. The
 * names come from PermissionName and are joined with commas. It then sets up diagnostics for that
 * same node. A null result array throws at the !!, so setupDiagnostics is not reached.
 */
package com.priviria.phone

import com.xiaomi.xms.wearable.auth.Permission
import com.xiaomi.xms.wearable.node.Node

internal class PermissionGrantHandler(private val node: Node) : (Array<Permission>?) -> Unit {
            override fun invoke(result: Array<Permission>?) {
                WearComms.onStatus?.invoke("已连接手表（权限已授予：${result!!.joinToString(transform = PermissionName())}）")
                WearComms.setupDiagnostics(node)
            }
        }
