/*
 * Keeps mediation agents keyed by unit ID in a concurrent map and routes ironSource events to the
 * agent registered for a unit. Lifecycle events look the agent up and leave it in place. Destroy,
 * error and show-failure events remove it first, so each of those reaches a registered agent at
 * most once.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.mediation.MediationAgent
import com.ironsource.mediationsdk.logger.IronSourceError
import java.util.concurrent.ConcurrentHashMap

abstract class IronSourceAgentPool {

    private val agents = ConcurrentHashMap<String, MediationAgent>()

    fun destroyAgent(unitId: String) {
        agents.remove(unitId)?.destroy()
    }

    fun failAgent(unitId: String, error: IronSourceError?) {
        agents.remove(unitId)?.onError(Exception(error?.errorMessage))
    }

    fun addAgent(agent: MediationAgent): Boolean {
        // putIfAbsent makes registration atomic: a second agent for a taken unit ID is logged and
        // rejected, and the first stays registered.
        if (agents.putIfAbsent(agent.unitId, agent) != null) {
            agent.logError("The instance ID is already used", 0, 5)
            return false
        }
        return true
    }

    fun startAgent(unitId: String) {
        agents[unitId]?.start()
    }

    fun pauseAgent(unitId: String) {
        agents[unitId]?.pause()
    }

    fun stopAgent(unitId: String) {
        agents[unitId]?.stop()
    }

    fun releaseAgent(unitId: String) {
        agents[unitId]?.release()
    }

    fun hideAgent(unitId: String) {
        agents[unitId]?.hide()
    }

    fun reportShowFailure(unitId: String, error: IronSourceError?) {
        val mediationError = error.toAdErrorOrNull()
        agents.remove(unitId)?.showFailed(mediationError.code, mediationError.message)
    }

    fun removeAgent(agent: MediationAgent): Boolean {
        // The two-argument remove deletes the entry only when the unit ID still maps to an agent
        // equal to this one, so it cannot unregister a different agent for the same unit.
        return agents.remove(agent.unitId, agent)
    }
}
