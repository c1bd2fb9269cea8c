/*
 * Runs ad loads one at a time: the first request becomes active, later ones wait in a FIFO queue,
 * and each completion hands control to the next waiting request on the executor. The lock guards
 * activeRequest, pendingQueue and activeLoaders; adapter start-up and the load event run outside
 * it. A completion with an error drops the whole queue through cancelAll.
 */
package com.velvovik.internal.content

import ads.AdError
import android.util.Log
import com.velvovik.internal.content.screen.RewardedScreenUnit
import com.velvovik.internal.main.CandidateFactory
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.mediation.api.AdLoader
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.SdkExecutor
import config.SdkConfig

internal class LoadQueue {

    var activeRequest: ContentAdRequest? = null
    var pendingQueue = ArrayDeque<ContentAdRequest>()
    val lock = Any()
    /**
     * Holds loaders for native requests only, added when the request is started or queued.
     */
    var activeLoaders = arrayListOf<AdLoader>()

    fun onRequestCompleted(completedRequest: ContentAdRequest, error: AdError?) {
        if (error != null) {
            cancelAll(error)
            return
        }
        synchronized(lock) {
            // A request finishing while a different active request still has a callback only drops
            // its own loader and leaves the queue alone.
            if (activeRequest != null
                && completedRequest !== activeRequest
                && activeRequest!!.getCallback() != null
            ) {
                if (SdkConfig.settings.debugMode) Log.println(
                    Log.VERBOSE, ContentAd.TAG,
                    "${completedRequest.logTag}: Load queue completed not active request"
                )
                completedRequest.getCallback()?.let { activeLoaders.remove(it) }
                return
            }
            if (pendingQueue.isEmpty()) {
                if (SdkConfig.settings.debugMode) Log.println(
                    Log.VERBOSE, ContentAd.TAG,
                    "${completedRequest.logTag}: Load queue done with empty"
                )
                activeRequest = null
                activeLoaders.clear()
                return
            }
            activeRequest = null

            // activeRequest was just set to null, so at least one request is taken; queued
            // requests without a callback are discarded until one with a callback turns up or the
            // queue is empty.
            while (pendingQueue.isNotEmpty() && activeRequest?.getCallback() == null) {
                activeRequest = pendingQueue.removeFirst()
            }

            val nextRequest = activeRequest
            if (nextRequest != null) {
                val loader = nextRequest.getCallback()
                if (loader is BaseAdLoader) {
                    if (SdkConfig.settings.debugMode) Log.println(
                        Log.VERBOSE, ContentAd.TAG,
                        "${loader.logTag}: Load queue continue, left ${pendingQueue.size}"
                    )
                    // The next request is already active, so in startLoad the identity check lets
                    // it proceed instead of being queued again.
                    SdkExecutor.execute {
                        resumeLoad(nextRequest, this, loader)
                    }
                    return
                }
            }
            if (SdkConfig.settings.debugMode) Log.println(
                Log.VERBOSE, ContentAd.TAG,
                "${completedRequest.logTag}: Load queue done"
            )
            activeRequest = null
        }
    }

    fun startLoad(loader: BaseAdLoader, mainAd: MainAdAdapter) {
        val request = loader.adRequest
        val isNative = request.format == AdFormat.NATIVE
        request.setCallback(loader)

        // Decides under the lock whether this request runs now or waits; a request that is already
        // queued is not added twice.
        val paused = synchronized(lock) {
            if (activeRequest == null) {
                activeRequest = request
                if (isNative) activeLoaders.add(loader)
                return@synchronized false
            }
            if (activeRequest === request) return@synchronized false

            if (!pendingQueue.contains(request)) {
                pendingQueue.add(request)
                if (isNative) activeLoaders.add(loader)
            }
            true
        }
        if (paused) {
            if (SdkConfig.settings.debugMode) Log.println(
                Log.DEBUG, ContentAd.TAG, "${request.logTag}: Another ad is already in the process of loading. The next loading will continue after the current one is completed.")
            return
        }
        // Adapter start-up failures are reported to the loader as a LoadException, and no load
        // event is sent.
        try {
            request.setCallback(loader)
            request.initAdapter()
        } catch (e: Throwable) {
            loader.onRequestFailed(request, LoadException("Load ad content", e))
            return
        }
        // Rewarded screen units report the rewarded format in the load event, whatever the request
        // format is.
        val requestFormat = if (loader is RewardedScreenUnit) AdFormat.REWARDED else request.format
        mainAd.createEvent(0).apply {
            setFormat(requestFormat)
            setLoadMode(loader.loadMode)
            // Run on current thread
            run()
        }
    }

    fun cancelAll(error: AdError) {
        // Swaps in empty collections under the lock; only queued requests get onLoadFailed, and
        // that call runs after the lock is released.
        val queued = synchronized(lock) {
            val requests = pendingQueue
            pendingQueue = ArrayDeque()
            activeLoaders = arrayListOf()
            activeRequest = null
            requests
        }
        queued.forEach {
            it.onLoadFailed(error)
        }
    }

    companion object {
        @JvmStatic
        fun resumeLoad(request: ContentAdRequest, queue: LoadQueue, loader: BaseAdLoader) {
            queue.startLoad(loader, CandidateFactory.getOrCreateMainAdapter(request.casId))
        }
    }
}
