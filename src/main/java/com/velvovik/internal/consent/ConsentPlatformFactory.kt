/*
 * Creates consent UI: createPlatform returns a UmpConsentPlatform for a context, and
 * createBottomSheet builds a bottom sheet dialog holding the consent layout. The sheet cannot be
 * canceled or dragged and opens expanded. Its setters are reached through reflection, so a missing
 * method shows up as one of the declared checked exceptions for the caller to handle.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import com.velvovik.sdk.android.ResourceIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.lang.reflect.InvocationTargetException

internal object ConsentPlatformFactory {

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun createBottomSheet(activity: Activity): Dialog {
        // Built with the activity as its Context, so the sheet is tied to that activity's window.
        val sheet: Dialog = BottomSheetDialog::class.java.getConstructor(
            Context::class.java
        ).newInstance(activity)

        BottomSheetDialog::class.java.getMethod(
            "setCancelable", Boolean::class.javaPrimitiveType
        ).invoke(sheet, false)

        BottomSheetDialog::class.java.getMethod(
            "setDismissWithAnimation", Boolean::class.javaPrimitiveType
        ).invoke(sheet, true)

        BottomSheetDialog::class.java.getMethod(
            "setContentView", Int::class.javaPrimitiveType
        ).invoke(sheet, ResourceIds.consentLayout)

        // The behavior is fetched reflectively, and its methods are looked up on its runtime
        // class.
        val behavior = BottomSheetDialog::class.java.getMethod(
            "getBehavior"
        ).invoke(sheet)
        behavior.javaClass.getMethod(
            "setDraggable", Boolean::class.javaPrimitiveType
        ).invoke(behavior, false)
        // Opened fully expanded because dragging is disabled above, so the whole layout is visible
        // at once.
        behavior.javaClass.getMethod(
            "setState", Int::class.javaPrimitiveType
        ).invoke(behavior, BottomSheetBehavior.STATE_EXPANDED)
        return sheet
    }

    /**
     * showConsentForm wraps this call and uses the simple platform when it throws an Exception.
     */
    fun createPlatform(context: Context): ConsentPlatform {
        return UmpConsentPlatform(context)
    }
}
