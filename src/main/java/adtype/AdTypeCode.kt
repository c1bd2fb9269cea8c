package adtype

/** The banner kind a bidding adapter bids for: the standard banner or the alternate (MREC) one. */
enum class AdTypeCode { STANDARD, ALTERNATE }
