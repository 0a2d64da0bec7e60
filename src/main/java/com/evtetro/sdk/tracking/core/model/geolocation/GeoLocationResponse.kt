/*
 * Wraps one Location, which defaults to coordinates 0.0, 0.0 when not supplied.
 */
package com.evtetro.sdk.tracking.core.model.geolocation

import com.google.gson.annotations.SerializedName

data class GeoLocationResponse (
    @SerializedName("location")
    var location : Location? = Location())
