package com.zalmevan.app.domain.engine

/** Verdict for a single incoming fix. */
enum class FixQuality {
    /** Within the good accuracy limit and plausible. */
    GOOD,

    /** Plausible but less accurate than the good limit. */
    POOR,

    /** Inaccurate or implausible. */
    REJECT,
}
