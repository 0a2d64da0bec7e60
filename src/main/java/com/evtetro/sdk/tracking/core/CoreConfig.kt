package com.evtetro.sdk.tracking.core

import com.evtetro.sdk.tracking.core.model.autotrack.AutoTrackingConfig

/**
 * The beacon configuration as stored in CorePreference.
 */
class CoreConfig {
    var autoTrackingConfig: AutoTrackingConfig? = null
}
