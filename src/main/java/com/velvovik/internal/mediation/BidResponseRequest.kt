package com.velvovik.internal.mediation

import com.velvovik.mediation.LogTagged

/** A group of units (the bidding or the waterfall) that hears each unit's load result. */
internal interface BidResponseRequest : LogTagged {
    fun getUnitCount(): Int
    fun getUnit(index: Int): AdSessionController
    /** A unit's load ended: loaded or failed. */
    fun onAdResponse(unit: AdSessionController, success: Boolean)
    /** The group's unit won against the other group's best unit, if any. */
    fun notifyWin(winner: AdSessionController, other: AdSessionController?)
    /** The other group's unit won. */
    fun notifyLoss(winner: AdSessionController)
}
