package ru.dravitix.app.net

/** Короткий размер: КБ / МБ / ГБ. */
fun fmtBytes(b: Long): String = when {
    // Decimal units, not 1024-based: 1_500_000_000 bytes gives 1.5 ГБ.
    b >= 1_000_000_000L -> String.format("%.1f ГБ", b / 1e9)
    b >= 1_000_000L     -> String.format("%.0f МБ", b / 1e6)
    else                -> String.format("%.0f КБ", b / 1e3)
}
