// Stand-in for Material Components' BottomSheetDialog: a plain android.app.Dialog placed at the
// bottom of the screen, with a BottomSheetBehavior-like behavior.
package com.google.android.material.bottomsheet

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup

/**
 * A dialog at the bottom of the screen, full width.
 */
class BottomSheetDialog(context: Context) : Dialog(context) {

    val behavior = BottomSheetBehavior(this)

    /**
     * Kept only: this plain form has no animations.
     */
    var dismissWithAnimation: Boolean = false

    init {
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
