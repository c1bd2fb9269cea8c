package config

/** The SDK's global settings. */
object SdkConfig {
    @JvmField
    val settings = SdkSettings()
}

/** Settings the app changes through CAS.settings. */
class SdkSettings {
    @JvmField var debugMode = false
    /** Loading mode; 5 turns off automatic reloads of ad views. */
    @JvmField var loadingMode = 0
    @JvmField var testDeviceIds: Set<String> = emptySet()
    /** Banner refresh interval in seconds; 0 turns refresh off. */
    @JvmField var bannerRefreshInterval = 30
    /** Minimum interval in seconds between interstitial impressions. */
    @JvmField var interstitialInterval = 0
    /** Whether a failed rewarded load tries an interstitial when the remote config does not say. */
    @JvmField var extraFillDefault = true
}
