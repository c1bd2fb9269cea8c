package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The container of a native ad's AdChoices view, placed in a corner of the ad. */
open class CASChoicesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** Sets the corner within its FrameLayout parent, e.g. Gravity.TOP or Gravity.RIGHT. */
    fun setGravity(gravity: Int) {
        val params = layoutParams as? LayoutParams ?: return
        params.gravity = gravity
        layoutParams = params
    }
}
