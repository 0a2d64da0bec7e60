/*
 * Carries one location sample together with device, network, sensor and vehicle readings, and
 * converts it to and from SendLocationModelTcp. The secondary constructor fills the position
 * fields from an Android Location and derives timestamp, locationSource, satellite count and hdop
 * from it, while every other field keeps its default until a caller sets it.
 * toSendLocationModelTcp and fromSendLocationModelTcp copy the same set of fields in opposite
 * directions, with MetaDataModel converted through its own helpers, so a field added here has to
 * be added to both methods to survive a round trip.
 */
package com.evtetro.sdk.tracking.core.db.vo

import android.location.Location

class LocationTransportModel {
    var uniqueId = ""

    var latitude: Double = 0.0

    var longitude: Double = 0.0

    var serviceProvider: String? = ""

    var speed: Int = 0

    var heading: Int = 0

    var cellId: String? = null

    var accuracy: Int = 0

    var altitude: Double = 0.0

    var areaCode: String? = ""

    var cellIdSignalStrength: Int? = null

    var hdop: Double = 0.0

    var numberOfSatellites: Int = 0

    var internalBatteryVoltage: Double = 0.0

    var internalBatteryLevel: Int = 0

    var gsmlevel: Int = 0

    var timestamp: Long = 0

    /**
     * Defaults to 2, the same value the Location constructor picks when the fix has no accuracy or
     * an accuracy worse than 50 m.
     */
    var locationSource = 2

    var wifissid: String? = ""

    var power: Int = 0

    var accelerometerX: Double? = null

    var accelerometerY: Double? = null

    var accelerometerZ: Double? = null

    var gyroX: Double? = null

    var gyroY: Double? = null

    var gyroZ: Double? = null

    var sos: Int? = null

    var gpsState: Int? = null

    var gprsState: Int? = null

    var mockLocation: Int? = null

    var phoneEvent: Int? = null

    var proximitySensor: Float? = null

    var barometerSensor: Float? = null

    var temperatureSensor: Float? = null

    var lightSensor: Float? = null

    var gprsType: String? = null

    var callStatus: Int? = null

    var wifiStrength: String? = null

    /**
     * Starts at 1 rather than null, so a model built from a Location carries 1 unless a caller
     * changes it.
     */
    var tripStatus: Int = 1

    var distanceToEmpty: Int? = null

    var fastChargeIndicator: Int? = null

    var stateOfCharge: Int? = null

    var totalMileage: Int? = null

    var chargingFinishTime: Int? = null

    /**
     * Unlike the other vehicle fields, this one starts at 0 instead of null.
     */
    var greenDriveType: Int? = 0

    var deviceState: Int? = null

    var isAirplanemode: Boolean? = null

    /**
     * Converted to MetaData when sending and back when receiving; a null value stays null in both
     * directions.
     */
    var metaDataModel: MetaDataModel? = null

    /**
     * Leaves every field at its default; fromSendLocationModelTcp starts from this before copying
     * values in.
     */
    constructor()

    /**
     * Labels itself LocationModel and prints only the position, network and battery fields up to
     * power; sensor, vehicle, trip and metadata fields are left out, and a null string prints as
     * null inside the quotes.
     */
    override fun toString(): String {
        return ("LocationModel{"
                + "timestamp=" + timestamp
                + ", uniqueId='" + uniqueId + '\''
                + ", latitude=" + latitude
                + ", longitude=" + longitude
                + ", serviceProvider='" + serviceProvider + '\''
                + ", speed=" + speed
                + ", heading=" + heading
                + ", cellId='" + cellId + '\''
                + ", accuracy=" + accuracy
                + ", altitude=" + altitude
                + ", areaCode='" + areaCode + '\''
                + ", cellIdSignalStrength=" + cellIdSignalStrength
                + ", hdop=" + hdop
                + ", numberOfSatellites=" + numberOfSatellites
                + ", internalBatteryVoltage=" + internalBatteryVoltage
                + ", internalBatteryLevel=" + internalBatteryLevel
                + ", gsmlevel=" + gsmlevel
                + ", locationSource=" + locationSource
                + ", wifissid='" + wifissid + '\''
                + ", power=" + power
                + '}')
    }

    /**
     * With a null location the position is all zeros, the timestamp is the current time,
     * locationSource is 2 and hdop is 0.0; numberOfSatellites then keeps the argument or stays 0,
     * because the latitude fallback sees 0.0.
     */
    constructor(uniqueId: String, location: Location?, numberOfSatellites: Int) {
        this.uniqueId = uniqueId
        this.latitude = location?.latitude ?: 0.0
        this.longitude = location?.longitude ?: 0.0
        // Accuracy, speed and bearing are truncated toward zero by toInt, so an accuracy of 12.7 m
        // becomes 12 and a speed of 0.9 becomes 0.
        this.accuracy = location?.accuracy?.toInt() ?: 0
        this.altitude = location?.altitude ?: 0.0
        this.speed = location?.speed?.toInt() ?: 0
        this.heading = location?.bearing?.toInt() ?: 0
        // Fix time in seconds, falling back to the current time when the fix has none
        val time = location?.time ?: 0
        // Integer division drops the milliseconds, so a fix time of 5500 gives 5.
        this.timestamp = (if (time <= 0) System.currentTimeMillis() else time) / 1000
        // 1 for an accurate fix (within 50 m), 2 otherwise
        this.locationSource = if (location != null && location.hasAccuracy() && location.accuracy <= 50.0f) 1 else 2
        // A non-zero argument wins; otherwise the count is read from the fix extras under the
        // satellites key, which Bundle.getInt returns as 0 when the key is absent.
        if (numberOfSatellites != 0) {
            this.numberOfSatellites = numberOfSatellites
        } else if (location?.extras != null) {
            this.numberOfSatellites = location.extras?.getInt("satellites") ?: 0
        }
        // If both sources gave 0, a latitude above 0 sets 4 and anything else keeps 0, so a fix at
        // latitude 12.9 reports 4 while one at -33.8 or exactly 0 reports 0.
        if (this.numberOfSatellites == 0) {
            this.numberOfSatellites = if ((location?.latitude ?: 0.0) > 0) 4 else 0
        }
        // hdop is a quarter of the raw float accuracy taken before truncation: 12.7 m gives 3.175
        // and 20 m gives 5.0, and a fix with no accuracy gives 0.0.
        this.hdop = if (location != null && location.hasAccuracy()) location.accuracy * 0.25 else 0.0
        // Set to 0 here, whereas the no-argument constructor leaves it null.
        this.cellIdSignalStrength = 0
    }

    /**
     * Copies field by field into a new SendLocationModelTcp and leaves this object unchanged; some
     * names differ on that side, for example proximitySensor maps to proximity_sensor, deviceState
     * to device_state and isAirplanemode to airplanemode.
     */
    fun toSendLocationModelTcp(): SendLocationModelTcp {
        val locationModelTcp = SendLocationModelTcp()
        locationModelTcp.timestamp = this.timestamp
        locationModelTcp.uniqueId = this.uniqueId
        locationModelTcp.latitude = this.latitude
        locationModelTcp.longitude = this.longitude
        locationModelTcp.speed = this.speed
        locationModelTcp.heading = this.heading
        locationModelTcp.accuracy = this.accuracy
        locationModelTcp.altitude = this.altitude
        locationModelTcp.hdop = this.hdop
        locationModelTcp.serviceProvider = this.serviceProvider
        locationModelTcp.cellId = this.cellId
        locationModelTcp.areaCode = this.areaCode
        locationModelTcp.cellIdSignalStrength = this.cellIdSignalStrength
        locationModelTcp.numberOfSatellites = this.numberOfSatellites
        locationModelTcp.internalBatteryVoltage = this.internalBatteryVoltage
        locationModelTcp.internalBatteryLevel = this.internalBatteryLevel
        locationModelTcp.gsmlevel = this.gsmlevel
        locationModelTcp.locationSource = this.locationSource
        locationModelTcp.wifissid = this.wifissid
        locationModelTcp.power = this.power
        locationModelTcp.accelerometerX = this.accelerometerX
        locationModelTcp.accelerometerY = this.accelerometerY
        locationModelTcp.accelerometerZ = this.accelerometerZ
        locationModelTcp.gyroX = this.gyroX
        locationModelTcp.gyroY = this.gyroY
        locationModelTcp.gyroZ = this.gyroZ
        locationModelTcp.sos = this.sos
        locationModelTcp.gpsState = this.gpsState
        locationModelTcp.gprsState = this.gprsState
        locationModelTcp.mockLocation = this.mockLocation
        locationModelTcp.phoneEvent = this.phoneEvent
        locationModelTcp.proximity_sensor = this.proximitySensor
        locationModelTcp.barometer_sensor = this.barometerSensor
        locationModelTcp.temperature_sensor = this.temperatureSensor
        locationModelTcp.light_sensor = this.lightSensor
        locationModelTcp.device_state = this.deviceState
        locationModelTcp.airplanemode = this.isAirplanemode
        locationModelTcp.gprs_type = this.gprsType
        locationModelTcp.callStatus = this.callStatus
        locationModelTcp.wifiStrength = this.wifiStrength
        locationModelTcp.tripStatus = this.tripStatus
        locationModelTcp.distanceToEmpty = this.distanceToEmpty
        locationModelTcp.fastChargeIndicator = this.fastChargeIndicator
        locationModelTcp.stateOfCharge = this.stateOfCharge
        locationModelTcp.totalMileage = this.totalMileage
        locationModelTcp.chargingFinishTime = this.chargingFinishTime
        locationModelTcp.greenDriveType = this.greenDriveType
        // toMetaData passes on only the location type and its flag, not key; a null metaDataModel
        // sends null metadata.
        locationModelTcp.metaData = this.metaDataModel?.toMetaData()
        return locationModelTcp
    }

    companion object {
        @JvmStatic
        fun fromSendLocationModelTcp(locationModelTcp: SendLocationModelTcp): LocationTransportModel {
            val transportModel = LocationTransportModel()
            transportModel.timestamp = locationModelTcp.timestamp
            transportModel.uniqueId = locationModelTcp.uniqueId
            transportModel.latitude = locationModelTcp.latitude
            transportModel.longitude = locationModelTcp.longitude
            transportModel.speed = locationModelTcp.speed
            transportModel.heading = locationModelTcp.heading
            transportModel.accuracy = locationModelTcp.accuracy
            transportModel.altitude = locationModelTcp.altitude
            transportModel.hdop = locationModelTcp.hdop
            transportModel.serviceProvider = locationModelTcp.serviceProvider
            transportModel.cellId = locationModelTcp.cellId
            transportModel.areaCode = locationModelTcp.areaCode
            transportModel.cellIdSignalStrength = locationModelTcp.cellIdSignalStrength
            transportModel.numberOfSatellites = locationModelTcp.numberOfSatellites
            // A null battery voltage on the TCP side becomes 0.0, so after a round trip a missing
            // voltage cannot be told apart from zero.
            transportModel.internalBatteryVoltage = locationModelTcp.internalBatteryVoltage ?: 0.0
            transportModel.internalBatteryLevel = locationModelTcp.internalBatteryLevel
            transportModel.gsmlevel = locationModelTcp.gsmlevel
            transportModel.locationSource = locationModelTcp.locationSource
            transportModel.wifissid = locationModelTcp.wifissid
            transportModel.power = locationModelTcp.power
            transportModel.accelerometerX = locationModelTcp.accelerometerX
            transportModel.accelerometerY = locationModelTcp.accelerometerY
            transportModel.accelerometerZ = locationModelTcp.accelerometerZ
            transportModel.gyroX = locationModelTcp.gyroX
            transportModel.gyroY = locationModelTcp.gyroY
            transportModel.gyroZ = locationModelTcp.gyroZ
            transportModel.sos = locationModelTcp.sos
            transportModel.gpsState = locationModelTcp.gpsState
            transportModel.gprsState = locationModelTcp.gprsState
            transportModel.mockLocation = locationModelTcp.mockLocation
            transportModel.phoneEvent = locationModelTcp.phoneEvent
            transportModel.proximitySensor = locationModelTcp.proximity_sensor
            transportModel.barometerSensor = locationModelTcp.barometer_sensor
            transportModel.temperatureSensor = locationModelTcp.temperature_sensor
            transportModel.lightSensor = locationModelTcp.light_sensor
            transportModel.deviceState = locationModelTcp.device_state
            transportModel.isAirplanemode = locationModelTcp.airplanemode
            transportModel.gprsType = locationModelTcp.gprs_type
            transportModel.callStatus = locationModelTcp.callStatus
            transportModel.wifiStrength = locationModelTcp.wifiStrength
            transportModel.tripStatus = locationModelTcp.tripStatus
            transportModel.distanceToEmpty = locationModelTcp.distanceToEmpty
            transportModel.fastChargeIndicator = locationModelTcp.fastChargeIndicator
            transportModel.stateOfCharge = locationModelTcp.stateOfCharge
            transportModel.totalMileage = locationModelTcp.totalMileage
            transportModel.chargingFinishTime = locationModelTcp.chargingFinishTime
            transportModel.greenDriveType = locationModelTcp.greenDriveType
            // fromMetaData returns null for null metadata; otherwise the rebuilt model has key 0.
            transportModel.metaDataModel = MetaDataModel.fromMetaData(locationModelTcp.metaData)
            return transportModel
        }
    }
}
