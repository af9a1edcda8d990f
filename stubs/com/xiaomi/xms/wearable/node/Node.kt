// Stand-in of the watch maker's wearable SDK, written here (not the real SDK): it stands in
// for a paired watch living in the same process, with only the members this app calls.
package com.xiaomi.xms.wearable.node

/** A connected watch. */
class Node(val id: String, val name: String = "") {
    override fun toString(): String = "Node($id, $name)"
}
