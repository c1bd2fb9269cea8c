// Stand-in for Google's User Messaging Platform (UMP): FormError, an error from a consent
// request or form, with its error code constants.
package com.google.android.ump

/**
 * An error from a consent-info request or a consent form.
 */
class FormError(val errorCode: Int, val message: String) {

    /**
     * Error code values.
     */
    object ErrorCode {
        const val INTERNAL_ERROR = 1
        const val INTERNET_ERROR = 2
        const val INVALID_OPERATION = 3
        const val TIME_OUT = 4
    }
}
