package com.velvovik.internal

import java.lang.ref.WeakReference

/** Holds a listener or a piece of work weakly; a null reference means it is gone. */
internal class ListenerHolder<T>(@JvmField var reference: WeakReference<T>?)
