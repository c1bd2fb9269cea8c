package com.velvovik.internal.consent

import android.app.Activity
import ads.ConsentRequest
import com.velvovik.internal.threads.HandlerRunnable

/**
 * Shows the flow's consent form on the activity the app gave, once it runs on the main looper
 * (HandlerRunnable reposts it there from any other thread).
 */
internal class ShowConsentFormTask(
    @JvmField val activity: Activity,
    @JvmField val flow: ConsentRequest,
    /** Presented by the app's call, so the form reopens for a user who already answered. */
    @JvmField val byCallback: Boolean,
    /** Presented automatically, so the form retries when offline. */
    @JvmField val showDeferred: Boolean
) : HandlerRunnable()
