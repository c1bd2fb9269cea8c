package ads

import com.velvovik.sdk.AdFormat

/** What the app learns of a shown ad: its source, unit, creative and revenue. */
interface ImpressionInfo {
    val format: AdFormat
    /** The mediation that served it. */
    val network: String
    val sourceId: Int
    val label: String
    val unitId: String
    val unitLabel: String?
    val creativeId: String?
    val costPerMille: Double
    /** 0 precise, 1 floor, 2 estimated. */
    val revenuePrecision: Int
    /** 2 precise, 1 floor, 0 estimated. */
    val revenueAccuracy: Int
    /** The session's revenue so far, in dollars. */
    val revenueScale: Double
    val sessionType: Int
    val priority: Int
}
