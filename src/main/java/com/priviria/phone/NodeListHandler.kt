/*
 * Handles the node list returned by a node query. When at least one watch is present, it stores
 * the first node as WearComms.curNode. Then, in order, it requests permissions, registers the
 * message listener and pushes the current translate and answer-book modes. An empty list clears
 * the activated state and asks the user to pair the watch. Errors are logged and shown as a
 * status.
 */
package com.priviria.phone

import android.util.Log

import com.xiaomi.xms.wearable.node.Node

internal object NodeListHandler : (List<Node>?) -> Unit {
            override fun invoke(nodes: List<Node>?) {
                try {
                    if (nodes!!.isNotEmpty()) {
                        // Only the first node is used, and any further nodes are ignored.
                        WearComms.curNode = nodes[0]
                        WearComms.onStatus?.invoke("已连接手表")
                        WearComms.ensurePermission(WearComms.curNode!!)
                        WearComms.registerListener()
                        // Each mode is read from WearComms at this moment, so the watch gets
                        // whatever is current when the node is found.
                        WearComms.sendTransCfg(WearComms.translateMode())   // 下发翻译模式到手表W
                        WearComms.sendAnswerCfg(WearComms.answerBookMode())   // 下发答读模式到手表W
                    } else {
                        WearComms.setWearActivated(null)
                        WearComms.onStatus?.invoke("未连接手表（请在小米穿戴 App 中配对）")
                    }
                } catch (t: Throwable) {
                    Log.e("WearComms", "refreshNodes onSuccess", t)
                    WearComms.onStatus?.invoke("查询节点失败：${t.javaClass.simpleName}: ${t.message}")
                }
            }
        }
