package com.velvovik.internal

import org.json.JSONObject

/**
 * Writes JSON text into buffer as it goes. Scopes, as in android.util.JsonWriter: 1 empty array,
 * 2 array with values, 3 empty object, 4 name written, 5 object with values, 6 empty document,
 * 7 document with a value.
 */
internal class JsonWriter {

    @JvmField
    val buffer = StringBuilder()

    private val scopes = ArrayList<Int>().apply { add(6) }

    /** Starts an array ("[", scope 1) or an object ("{", scope 3) as the next value. */
    fun open(scope: Int, bracket: String): JsonWriter {
        beforeValue()
        scopes.add(scope)
        buffer.append(bracket)
        return this
    }

    /** Ends the innermost array or object, which must be in emptyScope or nonEmptyScope. */
    fun close(bracket: String, emptyScope: Int, nonEmptyScope: Int): JsonWriter {
        val top = scopes.last()
        check(top == emptyScope || top == nonEmptyScope) { "Nesting problem: $top at $bracket" }
        scopes.removeAt(scopes.lastIndex)
        buffer.append(bracket)
        return this
    }

    /** Writes a key of the innermost object; its value must follow. */
    fun name(key: String): JsonWriter {
        when (scopes.last()) {
            5 -> buffer.append(',')
            3 -> {}
            else -> throw IllegalStateException("Nesting problem: name $key")
        }
        scopes[scopes.lastIndex] = 4
        buffer.append(JSONObject.quote(key)).append(':')
        return this
    }

    /** A string, or null. */
    fun value(value: String?): JsonWriter {
        beforeValue()
        buffer.append(if (value == null) "null" else JSONObject.quote(value))
        return this
    }

    fun value(value: Long): JsonWriter {
        beforeValue()
        buffer.append(value)
        return this
    }

    fun value(value: Int): JsonWriter = value(value.toLong())

    fun value(value: Boolean): JsonWriter {
        beforeValue()
        buffer.append(value)
        return this
    }

    /** A finite number; NaN and infinities are written as null. */
    fun decimal(value: Double): JsonWriter {
        beforeValue()
        buffer.append(if (value.isNaN() || value.isInfinite()) "null" else JSONObject.numberToString(value))
        return this
    }

    /** Numbers and booleans as they are, null as null, anything else as its string. */
    fun valueObject(value: Any?): JsonWriter = when (value) {
        null -> value(null as String?)
        is Boolean -> value(value)
        is Int, is Long, is Short, is Byte -> value((value as Number).toLong())
        is Number -> decimal(value.toDouble())
        else -> value(value.toString())
    }

    /** Puts the separator a value needs and moves its scope on. */
    private fun beforeValue() {
        when (scopes.last()) {
            6 -> scopes[scopes.lastIndex] = 7
            1 -> scopes[scopes.lastIndex] = 2
            2 -> buffer.append(',')
            4 -> scopes[scopes.lastIndex] = 5
            else -> throw IllegalStateException("Nesting problem: value in scope ${scopes.last()}")
        }
    }

    override fun toString(): String = buffer.toString()
}
