// Stand-in of the watch maker's wearable SDK, written here (not the real SDK): it stands in
// for a paired watch living in the same process, with only the members this app calls.
package com.xiaomi.xms.wearable

/** 成功回调。 */
fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

/** 失败回调。 */
fun interface OnFailureListener { fun onFailure(e: Exception) }

/**
 * An already-finished result. Listeners run at once, on the calling thread, so the stand-in is
 * deterministic; each add returns the task itself so calls chain.
 */
class Task<T> private constructor(private val ok: Boolean, private val value: T?, private val error: Exception?) {
    val isSuccessful: Boolean get() = ok
    val exception: Exception? get() = error

    @Suppress("UNCHECKED_CAST")
    val result: T get() = if (ok) value as T else throw IllegalStateException("task failed", error)

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        if (ok) listener.onSuccess(value as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        if (!ok) listener.onFailure(error ?: Exception("failed"))
        return this
    }

    companion object {
        @JvmStatic fun <T> forResult(value: T): Task<T> = Task(true, value, null)
        @JvmStatic fun <T> forException(e: Exception): Task<T> = Task(false, null, e)
    }
}
