package com.velvovik.internal.content

import com.velvovik.mediation.core.MediationAd
import java.lang.ref.WeakReference

/** A delayed load of a loader that may be gone by then. */
internal class ScheduledLoad(private val loader: WeakReference<BaseAdLoader>) : Runnable {
    override fun run() {
        loader.get()?.postLoad()
    }
}

/** The delayed hand-over of a loaded ad to its loader. */
internal class LoadedCallback(
    private val loader: WeakReference<BaseAdLoader>,
    private val ad: MediationAd
) : Runnable {
    override fun run() {
        loader.get()?.loadContent(ad)
    }
}
