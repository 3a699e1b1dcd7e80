/*
 * Lets an observer act on a LiveData value once: any later call on the same Event gets null.
 */
package com.torsalix.dingwei.entity

/**
 * A LiveData value that is handled once: the content is handed out a single time.
 */
class Event<T>(private val content: T) {

    private var handled = false

    fun getContentIfNotHandled(): T? {
        if (handled) return null
        handled = true
        return content
    }
}
