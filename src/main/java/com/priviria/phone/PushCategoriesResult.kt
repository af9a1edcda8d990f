/*
 * Reports a category sync result. On success it names the category kind: type "image" means
 * images, and any other type means notes. A failure shows one generic message. The status is
 * posted before the optional callback runs.
 */
package com.priviria.phone

// 报告分类同步结果
internal class PushCategoriesResult(private val type: String, private val cb: ((Boolean) -> Unit)?) : (Boolean) -> Unit {
        override fun invoke(ok: Boolean) {
            WearComms.onStatus?.invoke(if (ok) "已同步${if (type == "image") "图片" else "笔记"}分类"
                                  else "分类同步失败")
            cb?.invoke(ok)
        }
    }
