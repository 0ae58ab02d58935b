/*
 * Pairs an image URL with its integer width and height.
 */
package ru.dravitix.app.chat

data class Img(val url: String, val w: Int, val h: Int)
