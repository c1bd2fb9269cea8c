/*
 * Stands in for an unusable adapter: it reports fixed versions, throws ClassNotFoundException for
 * its activity class, starts with an init error already set, and ignores initAds.
 */
package com.velvovik.internal.mediation

import ads.AdError
import com.velvovik.mediation.core.AdapterInitRequest
import com.velvovik.mediation.core.MediationAdapter

internal object InvalidMediationAdapter : MediationAdapter() {

    override val sdkVersion: String
        get() = "1.0.0"

    override val adapterVersion: String
        get() = "1.0.0.0"

    override val activityClass: Class<*>
        @Throws(ClassNotFoundException::class)
        get() = throw ClassNotFoundException()

    init {
        config.initError = AdError(0, "Adapter is not valid")
    }

    override fun initAds(request: AdapterInitRequest) {}
}
