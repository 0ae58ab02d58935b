package ru.dravitix.app.ui

/** Связь с экраном обрезки: save отдаёт байты результата */
internal object CropActions {
    /**
     * Null until a crop screen assigns it, and the returned bytes may also be null.
     */
    var save: (() -> ByteArray?)? = null
}
