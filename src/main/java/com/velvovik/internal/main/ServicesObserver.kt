package com.velvovik.internal.main

/** Told when a remote config has been applied. */
internal interface ServicesObserver {
    fun applyConfig(services: InitServices)
}
