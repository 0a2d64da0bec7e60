/*
 * Coordinate pair whose 0.0 defaults equal a real point, so they cannot mark a missing value.
 */
package com.evtetro.sdk.tracking.core.model.geolocation

import com.google.gson.annotations.SerializedName

data class Location (
    @SerializedName("lon")
    var lon : Double? = 0.0,
    @SerializedName("lat")
    var lat : Double? = 0.0)
