/*
 * Holds location metadata plus a key and converts it to and from MetaData, which carries only the
 * type and its flag.
 */
package com.evtetro.sdk.tracking.core.db.vo

class MetaDataModel {

    var key: Long = 0

    var hdfcLocationType: Int? = null

    var ishdfcLocationCorrect: Boolean = false

    /**
     * key is not passed on, so a model converted back through fromMetaData has key 0.
     */
    fun toMetaData(): MetaData? {
        return MetaData(hdfcLocationType, ishdfcLocationCorrect)
    }

    companion object {
        @JvmStatic
        fun fromMetaData(metaData: MetaData?): MetaDataModel? {
            if (metaData == null) return null
            val metaDataModel = MetaDataModel()
            metaDataModel.hdfcLocationType = metaData.hdfcLocationType
            metaDataModel.ishdfcLocationCorrect = metaData.ishdfcLocationCorrect
            return metaDataModel
        }
    }
}
