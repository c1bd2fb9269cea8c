package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.velvovik.internal.content.nativead.initAttributes

/**
 * The container of a native ad's media. Its size stays within maxWidth and maxHeight, and a known
 * aspectRatio (width over height) sets the height from the width.
 */
open class CASMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var maxWidth: Int = Int.MAX_VALUE
    var maxHeight: Int = Int.MAX_VALUE
    var aspectRatio: Float = 0f
        set(value) {
            field = value
            requestLayout()
        }

    /** How an image media is scaled in the view. */
    var imageScaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER

    init {
        initAttributes(context, attrs)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthSpec = limit(widthMeasureSpec, maxWidth)
        var heightSpec = limit(heightMeasureSpec, maxHeight)
        val width = MeasureSpec.getSize(widthSpec)
        // For example 1.91 at 382px wide gives 200px high, unless the parent allows less.
        if (aspectRatio > 0f && MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED) {
            var height = (width / aspectRatio).toInt()
            if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
                height = minOf(height, MeasureSpec.getSize(heightSpec))
            }
            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthSpec, heightSpec)
    }

    /** The spec with its size cut to the limit: an unspecified one becomes at most the limit. */
    private fun limit(spec: Int, max: Int): Int {
        if (max == Int.MAX_VALUE) return spec
        val mode = MeasureSpec.getMode(spec)
        val size = MeasureSpec.getSize(spec)
        return when (mode) {
            MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
            else -> MeasureSpec.makeMeasureSpec(minOf(size, max), mode)
        }
    }
}
