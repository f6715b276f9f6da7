/*
 * A stateless function object that ignores its argument and always returns null.
 */
package com.brivemex.app.ui.screens

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
