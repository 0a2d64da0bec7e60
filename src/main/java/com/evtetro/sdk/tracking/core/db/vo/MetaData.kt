/*
 * A mutable holder of one nullable Int and one Boolean flag.
 */
package com.evtetro.sdk.tracking.core.db.vo

data class MetaData(var hdfcLocationType: Int?, var ishdfcLocationCorrect: Boolean)
