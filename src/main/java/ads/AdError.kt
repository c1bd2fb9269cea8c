/*
 * Holds an ad error as a numeric code and a message. When no message is given, the companion's
 * messageOf supplies the default text for the code, and describe() and toString() both return that
 * message. The shared instances cover common codes, and subclasses may override describe().
 */
package ads

/** An ad error: a numeric code and an optional message. */
open class AdError(@JvmField val code: Int, message: String? = null) {

    /**
     * A null message takes the code's default text, for example AdError(8) gets "Timeout".
     */
    @JvmField
    val message: String = message ?: messageOf(code)

    /**
     * Code 0 has no case of its own in messageOf, but this constructor always passes a message, so
     * the default text is never used here.
     */
    constructor(message: String) : this(0, message)

    open fun describe(): String = message

    override fun toString(): String = describe()

    companion object {
        // These are single shared instances, so every caller that uses one gets the same object.
        @JvmField val NO_CONNECTION = AdError(1)
        @JvmField val NO_FILL = AdError(3)
        @JvmField val NETWORK_ERROR = AdError(4)
        @JvmField val TIMEOUT = AdError(8)
        @JvmField val NOT_INITIALIZED = AdError(9)
        @JvmField val EXPIRED = AdError(12)

        /** The default message of a code. */
        fun messageOf(code: Int): String = when (code) {
            // Any code not listed here, such as 0 or 5, falls to "Internal error".
            1 -> "No internet connection"
            2 -> "Not ready"
            3 -> "No Fill"
            4 -> "Network error"
            6 -> "Reached cap"
            7 -> "Adapter not integrated"
            8 -> "Timeout"
            9 -> "Not initialized"
            10 -> "Invalid configuration"
            11 -> "Interval not yet passed"
            12 -> "Ad expired"
            13 -> "Activity lost"
            else -> "Internal error"
        }
    }
}
