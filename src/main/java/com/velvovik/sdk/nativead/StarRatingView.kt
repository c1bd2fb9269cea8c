package com.velvovik.sdk.nativead

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/** Five stars as high as the view, filled up to the rating: 3.5 fills three and a half. */
open class StarRatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var rating = 0.0
    private val empty = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val filled = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 180, 0) }
    private val star = Path()

    /** Sets the rating, kept within 0 to 5. */
    fun setRating(rating: Double) {
        this.rating = rating.coerceIn(0.0, 5.0)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(height.toFloat(), width / 5f)
        if (size <= 0f) return
        for (index in 0 until 5) {
            buildStar(index * size, size)
            canvas.drawPath(star, empty)
            // The share of this star that the rating covers, from its left edge.
            val share = (rating - index).coerceIn(0.0, 1.0).toFloat()
            if (share > 0f) {
                canvas.save()
                canvas.clipRect(index * size, 0f, index * size + size * share, size)
                canvas.drawPath(star, filled)
                canvas.restore()
            }
        }
    }

    /** A five-pointed star in the square at left, of side size. */
    private fun buildStar(left: Float, size: Float) {
        star.reset()
        val cx = left + size / 2
        val cy = size / 2
        for (point in 0 until 10) {
            val radius = if (point % 2 == 0) size / 2 else size / 5
            val angle = Math.PI / 5 * point - Math.PI / 2
            val x = cx + (radius * cos(angle)).toFloat()
            val y = cy + (radius * sin(angle)).toFloat()
            if (point == 0) star.moveTo(x, y) else star.lineTo(x, y)
        }
        star.close()
    }
}
