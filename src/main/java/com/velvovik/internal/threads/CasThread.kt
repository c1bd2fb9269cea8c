package com.velvovik.internal.threads

/** A worker thread of the SDK's background executor, made by CasThreadFactory. */
internal class CasThread(r: Runnable, name: String, group: ThreadGroup) : Thread(group, r, name)
