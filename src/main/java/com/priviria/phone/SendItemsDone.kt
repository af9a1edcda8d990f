/*
 * Completion callback for a batch send to one node. Only on success does it send a watch
 * notification counting the items, labelled images when type is "image" and notes otherwise.
 * onDone always receives the result and items.size, so a failed batch still reports the full list
 * size.
 */
package com.priviria.phone

import com.xiaomi.xms.wearable.node.Node

// 发送完成后在手表上提示同步条数，并回报结果与数量
internal class SendItemsDone(
            private val node: Node, private val items: List<LocalStore.Item>,
            private val type: String, private val onDone: (Boolean, Int) -> Unit
        ) : (Boolean) -> Unit {
            override fun invoke(ok: Boolean) {
                if (ok) {
                    WearComms.sendNotify(node.id, "PriviRia", "已同步 ${items.size} 条${if (type == "image") "图片" else "笔记"}到手表")
                }
                onDone(ok, items.size)
            }
        }
