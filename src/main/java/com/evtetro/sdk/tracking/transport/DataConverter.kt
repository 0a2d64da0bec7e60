/*
 * Converts location transport and metadata models to and from JSON with Gson, creating a new Gson
 * instance on every call.
 */
package com.evtetro.sdk.tracking.transport

import com.google.gson.Gson
import com.evtetro.sdk.tracking.core.db.vo.LocationTransportModel
import com.evtetro.sdk.tracking.core.db.vo.MetaDataModel

class DataConverter {

    fun fromData(locationTransportModel: LocationTransportModel): String {
        val gson = Gson()
        return gson.toJson(locationTransportModel)
    }

    /**
     * A null or empty string gives a default-constructed model, never null, while toMetaData
     * returns null for the same input.
     */
    fun toData(dataString: String?): LocationTransportModel {
        if (dataString.isNullOrEmpty()) {
            return LocationTransportModel()
        }
        val gson = Gson()
        return gson.fromJson(dataString, LocationTransportModel::class.java)
    }

    fun fromMetaData(metaDataModel: MetaDataModel): String {
        val gson = Gson()
        return gson.toJson(metaDataModel)
    }

    fun toMetaData(dataString: String?): MetaDataModel? {
        if (dataString.isNullOrEmpty()) {
            return null
        }
        val gson = Gson()
        return gson.fromJson(dataString, MetaDataModel::class.java)
    }
}
