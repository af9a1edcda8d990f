/*
 * Stateless singleton passed where a () -> Unit is required but nothing should happen.
 */
package com.priviria.phone.music

// No-op callback.
internal object LibPlayEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
