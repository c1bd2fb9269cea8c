package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup

/**
 * The consent dialog when Material's BottomSheetDialog is missing: a plain dialog that sits as a
 * sheet at the bottom of the screen, full width.
 */
internal class GdprDialog(activity: Activity) : Dialog(activity) {

    /** True keeps the dialog open on back press and outside taps, until a choice is made. */
    var blocking = false
        set(value) {
            field = value
            setCancelable(!value)
        }

    /** The sheet's placement; null until ensureBehavior() creates it. */
    var behavior: Behavior? = null
        private set

    fun ensureBehavior() {
        if (behavior == null) behavior = Behavior()
    }

    inner class Behavior {
        /** True lets the expanded sheet take the window's full height; false fits its content. */
        var expandable = true

        /** 3 (expanded) lays the sheet out at the bottom of the window; other states keep it. */
        fun setState(state: Int) {
            if (state != 3) return
            window?.let {
                it.setGravity(Gravity.BOTTOM)
                val height = if (expandable) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
            }
        }
    }
}
