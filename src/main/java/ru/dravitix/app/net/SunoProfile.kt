/*
 * Profile record with handle and name; avatar may be null, and shown defaults to true.
 */
package ru.dravitix.app.net

data class SunoProfile(val handle: String, val name: String, val avatar: String?, val shown: Boolean = true)
