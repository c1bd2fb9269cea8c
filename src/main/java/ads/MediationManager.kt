package ads

/** The manager an app gets from CAS.buildManager(). */
interface MediationManager {
    fun getManagerId(): String
}

/** A manager that hosts the screen ads. */
interface ScreenAdHost : MediationManager {
    fun setLastPage(page: LastPageAd?)
    fun onReturnToApp()
    fun isReady(): Boolean
}

/** The app's callback for manager events. */
interface ManagerCallback

/** Told once the manager has started, or failed to. */
fun interface InitListener {
    fun onInitialized(config: InitConfig)
}

/** The result of a start: an error or null, the manager, the user's country and consent state. */
class InitConfig(
    @JvmField val error: String?,
    @JvmField val manager: MediationManager,
    @JvmField val countryCode: String?,
    @JvmField val isConsentRequired: Boolean,
    @JvmField val consentFlowStatus: Int
) {
    override fun toString(): String =
        "InitConfig(error=$error, manager=${manager.getManagerId()}, country=$countryCode, " +
            "consentRequired=$isConsentRequired, consentFlowStatus=$consentFlowStatus)"
}

/** The app's own ad, shown last in the waterfall. */
class LastPageAd(
    @JvmField val headline: String,
    @JvmField val adText: String,
    @JvmField val destinationUrl: String
)
