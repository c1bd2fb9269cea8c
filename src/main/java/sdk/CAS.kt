package sdk

import ads.ConsentRequest
import ads.InitListener
import ads.MediationManager
import android.content.Context
import config.SdkConfig
import config.SdkSettings

/** The SDK's entry point for the app. */
object CAS {

    /** The settings the app can change. */
    @JvmStatic
    val settings: SdkSettings get() = SdkConfig.settings

    @JvmField
    val targetingOptions = TargetingOptions()

    /** The last manager built. */
    @JvmStatic
    var manager: MediationManager? = null

    @JvmStatic
    fun buildManager(): ManagerBuilder = com.velvovik.internal.mediation.ManagerBuilder()

    /** Builds a mediation manager for the app. */
    interface ManagerBuilder {
        fun withCasId(casId: String): ManagerBuilder
        fun withExtras(key: String, value: String): ManagerBuilder
        fun withTestAdMode(enabled: Boolean): ManagerBuilder
        fun withFramework(name: String, version: String): ManagerBuilder
        fun withUserId(userID: String): ManagerBuilder
        fun withConsentFlow(flow: ConsentRequest): ManagerBuilder
        fun withInitListener(listener: InitListener): ManagerBuilder
        fun build(context: Context): MediationManager
    }

    /** Who the user is, for targeting. */
    class TargetingOptions {
        @JvmField
        var userId: String? = null

        /** 0 unknown, 1 male, 2 female. */
        @JvmField
        var gender = 0

        /** Age in years; 0 when unknown. */
        @JvmField
        var age = 0

        @JvmField
        var keywords: Set<String>? = null

        fun setUserId(id: String) {
            userId = id
        }
    }
}
