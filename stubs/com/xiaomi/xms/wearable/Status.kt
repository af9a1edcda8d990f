// Stand-in of the watch maker's wearable SDK, written here (not the real SDK): it stands in
// for a paired watch living in the same process, with only the members this app calls.
package com.xiaomi.xms.wearable

/** Outcome of a notification send. */
class Status(val isSuccess: Boolean, val message: String = "")
