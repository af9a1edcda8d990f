/*
 * Posts a status for a single item send that names the item. Kind "image" is labelled as an image,
 * and every other kind is labelled as a note. On failure the same label and name follow a failure
 * prefix. The result is then passed to the optional onDone.
 */
package com.priviria.phone

// 报告单项笔记/图片的发送结果
internal class SendItemResult(
            private val item: LocalStore.Item,
            private val onDone: ((Boolean) -> Unit)?
        ) : (Boolean) -> Unit {
            override fun invoke(ok: Boolean) {
                if (ok) WearComms.onStatus?.invoke("已发送${if (item.kind == "image") "图片" else "笔记"}：${item.name}")
                else WearComms.onStatus?.invoke("发送失败：${if (item.kind == "image") "图片" else "笔记"}：${item.name}")
                onDone?.invoke(ok)
            }
        }
