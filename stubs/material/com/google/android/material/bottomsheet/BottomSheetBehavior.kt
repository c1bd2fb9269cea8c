// Stand-in for Material Components' BottomSheetBehavior: the sheet's state and its draggable
// flag, for the plain BottomSheetDialog stand-in.
package com.google.android.material.bottomsheet

import android.app.Dialog

/**
 * State of a bottom sheet. There is no drag gesture in this plain
 * form, so isDraggable is only kept; STATE_HIDDEN dismisses the
 * sheet's dialog.
 */
class BottomSheetBehavior internal constructor(private val dialog: Dialog) {

    var isDraggable: Boolean = true

    var state: Int = STATE_COLLAPSED
        set(value) {
            field = value
            if (value == STATE_HIDDEN) dialog.dismiss()
        }

    companion object {
        const val STATE_EXPANDED = 3
        const val STATE_COLLAPSED = 4
        const val STATE_HIDDEN = 5
    }
}
