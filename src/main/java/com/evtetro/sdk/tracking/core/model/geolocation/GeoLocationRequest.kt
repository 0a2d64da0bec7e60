/*
 * Wraps the cell tower list; it defaults to empty, so it serializes as an empty array.
 */
package com.evtetro.sdk.tracking.core.model.geolocation

import com.google.gson.annotations.SerializedName

data class GeoLocationRequest (
    @SerializedName("cellTowers")
    var cellTowers : ArrayList<CellTowers> = ArrayList())
