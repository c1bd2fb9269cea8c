package ads

import android.content.Context
import android.graphics.Point

/**
 * A banner size in dp. The standard sizes are fixed; an adaptive or full-width size takes the
 * screen's width, and an inline size takes the app's width with its height as the limit.
 */
class AdSize private constructor(
    @JvmField val width: Int,
    @JvmField val height: Int,
    private val kind: Int
) {

    /** Adaptive: the height follows the screen's width. */
    val isAdaptive: Boolean get() = kind == ADAPTIVE

    /** Inline: the ad may be as tall as [height]. */
    val isInline: Boolean get() = kind == INLINE

    /** Sizes that follow the screen or the app rather than a standard size. */
    fun isDynamic(): Boolean = kind != FIXED

    fun getWidthPixels(context: Context): Int = toPixels(width, context)

    fun getHeightPixels(context: Context): Int = toPixels(height, context)

    fun toPixelSize(context: Context): Point = Point(getWidthPixels(context), getHeightPixels(context))

    /**
     * The standard size this one is served as: the first of MEDIUM_RECTANGLE, LARGE_BANNER and
     * BANNER that fits inside it, or itself when none fits (a thin size).
     */
    fun toBase(): AdSize =
        arrayOf(MEDIUM_RECTANGLE, LARGE_BANNER, BANNER).firstOrNull { it.width <= width && it.height <= height }
            ?: this

    override fun equals(other: Any?): Boolean =
        other is AdSize && other.width == width && other.height == height && other.kind == kind

    override fun hashCode(): Int = (width * 31 + height) * 31 + kind

    override fun toString(): String = "(${width}x$height)"

    companion object {
        private const val FIXED = 0
        private const val ADAPTIVE = 1
        private const val FULL_WIDTH = 2
        private const val INLINE = 3

        /** The standard banner, 320x50. */
        @JvmField
        val BANNER = AdSize(320, 50, FIXED)

        /** The leaderboard for tablets, 728x90 (the bid request's size type 1). */
        @JvmField
        val LARGE_BANNER = AdSize(728, 90, FIXED)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250, FIXED)

        /**
         * The screen's width, with a height of 50/320 of it, kept within 50..90 dp and, when
         * possible, within a sixth of the screen's height.
         */
        @JvmStatic
        fun adaptiveFor(context: Context): AdSize {
            val metrics = context.resources.displayMetrics
            val width = (metrics.widthPixels / metrics.density).toInt()
            val screenHeight = (metrics.heightPixels / metrics.density).toInt()
            val height = (width * 50 / 320).coerceIn(50, 90).coerceAtMost(maxOf(50, screenHeight / 6))
            return AdSize(width, height, ADAPTIVE)
        }

        /** The screen's width at the banner's height: 50 dp, or 90 dp from 728 dp wide. */
        @JvmStatic
        fun fullWidthFor(context: Context): AdSize {
            val metrics = context.resources.displayMetrics
            val width = (metrics.widthPixels / metrics.density).toInt()
            return AdSize(width, if (width >= 728) 90 else 50, FULL_WIDTH)
        }

        /** An inline banner of the app's width, at most maxHeight dp tall (not under 50). */
        @JvmStatic
        fun inlineBanner(width: Int, maxHeight: Int): AdSize = AdSize(width, maxOf(50, maxHeight), INLINE)

        private fun toPixels(dp: Int, context: Context): Int =
            Math.round(dp * context.resources.displayMetrics.density)
    }
}
