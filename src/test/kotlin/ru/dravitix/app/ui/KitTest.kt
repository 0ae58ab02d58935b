/*
 * Checks that `plural` picks the Russian form by number: the "one" form for 1 and 21, "few" for
 * 2–4 and 22, and "many" for 0, 5–20 and 111. It is checked both as a function and as an `Int`
 * extension.
 */
package ru.dravitix.app.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class KitTest {
    @Test fun pluralPicksRussianForms() {
        val f = { n: Int -> plural(n, "песня", "песни", "песен") }
        assertEquals("1 песня", f(1))
        assertEquals(listOf("2 песни", "3 песни", "4 песни"), (2..4).map(f))
        assertEquals((5..20).map { "$it песен" }, (5..20).map(f))
        assertEquals("21 песня", f(21))
        assertEquals("22 песни", f(22))
        assertEquals("111 песен", f(111))
        assertEquals("0 песен", f(0))
        assertEquals("3 голоса", 3.plural("голос", "голоса", "голосов"))
    }
}
