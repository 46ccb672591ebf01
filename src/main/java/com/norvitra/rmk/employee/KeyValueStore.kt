/*
 * A minimal string store keyed by name: read, write and remove.
 */
package com.norvitra.rmk.employee

interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun remove(key: String)
}
