package com.velvovik.sdk.screen

import ads.ImpressionInfo

/** Told, on the main thread, that the user earned the reward of a rewarded ad; before its close. */
fun interface RewardListener {
    fun onRewarded(impression: ImpressionInfo)
}
