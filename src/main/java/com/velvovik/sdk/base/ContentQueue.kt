package com.velvovik.sdk.base

import com.velvovik.sdk.screen.ScreenAdListener
import java.util.concurrent.CopyOnWriteArrayList

/** The app's listeners of a manager's screen ads; each event goes to every one, in the order added. */
class ContentQueue : CopyOnWriteArrayList<ScreenAdListener>()
