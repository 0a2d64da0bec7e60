/*
 * Gson-mapped identifiers for one cell tower; every field is a nullable Int defaulting to null,
 * and Gson omits null fields by default.
 */
package com.evtetro.sdk.tracking.core.model.geolocation

import com.google.gson.annotations.SerializedName

data class CellTowers (
    @SerializedName("cellId")
    var cellId : Int? = null,
    @SerializedName("locationAreaCode")
    var locationAreaCode : Int? = null,
    @SerializedName("mobileCountryCode")
    var mobileCountryCode : Int? = null,
    @SerializedName("mobileNetworkCode")
    var mobileNetworkCode : Int? = null)
