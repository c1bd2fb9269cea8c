/*
 * run treats itself as a ShowConsentFormTask. On the callback handler's thread it shows the
 * consent form with the task's fields. On any other thread it sets consentFlow.shown and posts
 * itself there, so the form is shown on the next run.
 */
package com.velvovik.internal.threads

import android.os.Handler
import android.os.Looper
import com.velvovik.internal.consent.ShowConsentFormTask
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.SdkExecutor

internal abstract class HandlerRunnable(
    val callbackHandler: Handler = SdkExecutor.mainHandler()
) : Runnable {

    final override fun run() {
        val task = this as ShowConsentFormTask
        if (callbackHandler.looper == Looper.myLooper()) {
            Services.consentFlow.showConsentForm(task.activity, task.flow, task.byCallback, task.showDeferred)
        } else {
            Services.consentFlow.shown = true
            callbackHandler.post(this)
        }
    }
}
