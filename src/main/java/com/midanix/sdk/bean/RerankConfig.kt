package com.midanix.sdk.bean

/**
 * Mutable rerank settings; each field keeps its documented default until reassigned.
 */
class RerankConfig {
    /** Batch size (default 8). */
    var batchSize: Int = 8

    /** Whether to normalize scores (default true). */
    var normalize: Boolean = true

    /** Normalize method (default "softmax"). */
    var normalizeMethod: String = "softmax"
}
