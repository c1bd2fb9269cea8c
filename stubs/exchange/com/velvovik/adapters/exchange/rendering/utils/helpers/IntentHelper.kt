// Stand-in for the exchange's rendering library: IntentHelper, starting an activity intent.
package com.velvovik.adapters.exchange.rendering.utils.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent

object IntentHelper {

    /**
     * Starts the intent, in a new task when the context is not an
     * activity. Throws as startActivity does, for example
     * ActivityNotFoundException.
     */
    fun openIntent(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
