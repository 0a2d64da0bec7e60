/*
 * Builds one telemetry record per location sample by combining the location with connectivity,
 * battery, Wi-Fi, cell, in-dash and BLE readings, all gathered at call time. addLocation fills a
 * SendLocationModelTcp through private helpers, each of which catches its own exceptions so that
 * one failing source does not stop the record. A record can then be serialised, compressed,
 * encrypted and hex-encoded by getBeaconPayloadBytes, or queued for local storage by addToDb.
 * getGeoLocationModel separately collects every registered cell tower into a request that needs
 * only cell data.
 */
package com.evtetro.sdk.tracking.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation
import android.text.TextUtils

import androidx.core.app.ActivityCompat

import com.google.gson.Gson
import com.evtetro.sdk.bleplugin.ExternalSensor
import com.evtetro.sdk.tracking.DeviceStateChangeObserver
import com.evtetro.sdk.tracking.InTouchConnectionObserver
import com.evtetro.sdk.tracking.base.SdkManagerProvider
import com.evtetro.sdk.tracking.core.AppExecutors
import com.evtetro.sdk.tracking.core.db.LocationStorageProvider
import com.evtetro.sdk.tracking.core.db.vo.LocationPacket
import com.evtetro.sdk.tracking.core.db.vo.LocationTransportModel
import com.evtetro.sdk.tracking.core.db.vo.SendLocationModelTcp
import com.evtetro.sdk.tracking.core.model.geolocation.CellTowers
import com.evtetro.sdk.tracking.core.model.geolocation.GeoLocationRequest
import com.evtetro.sdk.tracking.core.utils.Connectivity
import com.evtetro.sdk.tracking.core.utils.CorePreference
import com.evtetro.sdk.tracking.core.utils.CoreUtils
import com.evtetro.sdk.tracking.core.utils.LogsUtils
import com.evtetro.sdk.tracking.core.utils.PhoneStateUtils

import java.nio.charset.StandardCharsets
import java.util.ArrayList

object LocationHelper {
    @JvmStatic
    val TOPIC_BEACON_ANDROID = "topic_beacon"
    const val SCHEDULER_TYPE_LOCATION = 0
    const val SCHEDULER_TYPE_ACCELEROMETER = 1
    const val SCHEDULER_TYPE_GYRO = 2
    const val SCHEDULER_TYPE_MULTIPLE_LOCATION = 3
    const val SCHEDULER_TYPE_HEART_BEAT = 4

    /**
     * Returns a fully populated record. The only state it changes is the shared BLE reading, which
     * it may clear, and the battery observer, which it notifies.
     */
    @JvmStatic
    fun addLocation(
        mContext: Context,
        locationTime: Long,
        pLocation: Location?,
        acceleration: DoubleArray?,
        totalSatelliteInFix: Int,
        proximity_sensor: Float?,
        barometer_sensor: Float?,
        temperature_sensor: Float?,
        light_sensor: Float?,
        device_state: Int,
        gyro: DoubleArray?,
        tripStatus: Int,
        locationPermission: Int?,
        greenDriveType: Int?,
        isSOS: Boolean?
    ): SendLocationModelTcp {
        val deviceConfig = CorePreference.getInstance().getInitializationConfig(mContext)
        val tcp = SendLocationModelTcp(
            deviceConfig?.trackingCode,
            pLocation,
            acceleration,
            totalSatelliteInFix,
            gyro
        )
        // A null isSOS counts as not SOS.
        tcp.sos = if (isSOS == true) 1 else 0
        // Converts milliseconds to whole seconds by integer division; for example, 5_999 becomes
        // 5.
        tcp.timestamp = locationTime / 1000
        tcp.gprsState = if (Connectivity.isConnected(mContext)) 1 else 0
        tcp.gpsState = if (CoreUtils.isLocationEnabled(mContext)) 1 else 0
        tcp.mockLocation = if (isMockLocation(pLocation)) 1 else 0
        tcp.light_sensor = light_sensor
        tcp.barometer_sensor = barometer_sensor
        tcp.temperature_sensor = temperature_sensor
        tcp.proximity_sensor = proximity_sensor
        tcp.device_state = device_state
        tcp.gprs_type = PhoneStateUtils.getGPRSType(mContext)
        tcp.airplanemode = CoreUtils.isAirplaneModeOn(mContext)
        // Zero or negative strengths are sent as null rather than "0". The strength is read twice,
        // so the check and the stored value come from separate reads.
        tcp.wifiStrength =
            if (Connectivity.getWifiSignalStrength(mContext) > 0) "" + Connectivity.getWifiSignalStrength(
                mContext
            ) else null
        tcp.tripStatus = tripStatus
        tcp.greenDriveType = greenDriveType
        // When the location provider is off, the provider-off event replaces the permission value
        // that was passed in.
        tcp.phoneEvent = if (CoreUtils.isLocationEnabled(mContext)) locationPermission else CoreUtils.EVENT_LOCATION_PROVIDER_OFF
        // The three helpers below write straight into tcp and leave their fields unset if the data
        // is unavailable or an exception occurs.
        getBattery(mContext, tcp)
        setWifiValues(mContext, tcp)
        setCellValues(mContext, tcp)

        val inDashParams = SdkManagerProvider.getSdkManager(mContext).getInDashParams()
        // In-dash vehicle values are copied only when the SDK manager has any; otherwise those
        // fields keep their defaults.
        inDashParams?.let {
            LogsUtils.d("Indash:-" + Gson().toJson(inDashParams))
            tcp.fastChargeIndicator = inDashParams.getFastChargeIndicator()
            tcp.distanceToEmpty = inDashParams.getDistanceToEmpty()
            tcp.stateOfCharge = inDashParams.getStateOfCharge()
            tcp.chargingFinishTime = inDashParams.getChargingFinishTime()
            tcp.totalMileage = inDashParams.getTotalMileage()
        }
        val bleContent = SdkManagerProvider.getSdkManager(mContext).getBleContent()
        if (bleContent != null) {
            // The single BLE reading is wrapped in a list, because the field holds a list of
            // external sensors.
            val externalSensors = mutableListOf<Any>()
            externalSensors.add(bleContent)
            tcp.externalSensor = externalSensors

            // Clear the BLE reading only if it has not been replaced in the meantime
            val latestBleContent = SdkManagerProvider.getSdkManager(mContext).getBleContent()
            latestBleContent?.let {
                // The reading is cleared only when its timestamp still matches, so a newer reading
                // stored after the first read stays in place for the next record.
                if ((bleContent as ExternalSensor).timestamp == (latestBleContent as ExternalSensor).timestamp) {
                    SdkManagerProvider.getSdkManager(mContext).setBleContent(null)
                }
            }
        }
        return tcp
    }

    @JvmStatic
    private fun setWifiValues(context: Context, locationModel: SendLocationModelTcp) {
        try {
            val wifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val mWifiInfo = wifiManager.connectionInfo
            var ssid: String? = null
            if (mWifiInfo != null && mWifiInfo.supplicantState == SupplicantState.COMPLETED) {
                // The SSID comes as reported by WifiInfo, which usually wraps it in quotes.
                ssid = mWifiInfo.ssid
            }
            if (ssid != null) {
                locationModel.wifissid = ssid
            }
        } catch (e: Exception) {
            LogsUtils.e(e)
        }
    }

    @JvmStatic
    private fun getBattery(context: Context, locationModel: SendLocationModelTcp) {
        try {
            // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky
            // battery intent without subscribing to updates.
            val batteryStatus = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            // Fetch battery level
            var level = -1
            // Without a sticky intent all three values stay at -1, so power becomes 0, voltage
            // null and level -1.
            var plugged = -1
            var volt = -1
            if (batteryStatus != null) {
                level = batteryStatus.getIntExtra(
                    BatteryManager.EXTRA_LEVEL,
                    0
                )
                plugged = batteryStatus.getIntExtra(
                    BatteryManager.EXTRA_PLUGGED,
                    0
                )
                volt = batteryStatus.getIntExtra(
                    BatteryManager.EXTRA_VOLTAGE,
                    0
                )
            }
            // EXTRA_PLUGGED is 0 on battery and positive for any charger type, so any charger at
            // all sets power to 1.
            locationModel.power = if (plugged > 0) 1 else 0
            // A voltage of 0 or below, including the missing-extra default, is stored as null.
            locationModel.internalBatteryVoltage = if (volt > 0) volt.toDouble() else null
            locationModel.internalBatteryLevel = level
            DeviceStateChangeObserver.getInstance().onBatteryChange(level)
        } catch (e: Exception) {
            LogsUtils.e(e)
        }
    }

    @JvmStatic
    private fun isMockLocation(location: Location?): Boolean {
        // A null location counts as not mocked.
        return location?.isFromMockProvider ?: false
    }

    @JvmStatic
    private fun setCellValues(context: Context, locationModel: SendLocationModelTcp) {
        try {
            val telephonyManager =
                context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                //Neither fine nor coarse location permission is granted
                return
            }
            // The "" + forces a String, so a null operator name becomes the text "null".
            locationModel.serviceProvider = "" + telephonyManager.networkOperatorName
            var cellId = 0
            var areaCode = 0
            val cellInfoList = telephonyManager.allCellInfo
            if (cellInfoList != null && cellInfoList.size > 0) {
                // Each registered cell overwrites the previous values, so the last registered cell
                // of a known type is the one reported. If none is registered, both values stay 0.
                for (cellInfo in cellInfoList) {
                    if (cellInfo.isRegistered) {
                        if (cellInfo is CellInfoGsm) {
                            val gsmCellIdentity = cellInfo.cellIdentity
                            cellId = gsmCellIdentity.cid
                            areaCode = gsmCellIdentity.lac
                            LogsUtils.d("CellIdentityGsm")
                        } else if (cellInfo is CellInfoLte) {
                            val cellIdentityLte = cellInfo.cellIdentity
                            LogsUtils.d("CellIdentityLte")
                            cellId = cellIdentityLte.ci
                            areaCode = cellIdentityLte.tac
                        } else if (cellInfo is CellInfoWcdma) {
                            val cellIdentityWcdma = cellInfo.cellIdentity
                            cellId = cellIdentityWcdma.cid
                            areaCode = cellIdentityWcdma.lac
                            LogsUtils.d("CellIdentityWcdma")
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo is CellInfoNr) {
                            val cellIdentityNr = cellInfo.cellIdentity as CellIdentityNr
                            // For NR the physical cell id (pci) is used as the cell id.
                            cellId = cellIdentityNr.pci
                            areaCode = cellIdentityNr.tac
                            LogsUtils.d("CellIdentityNr")
                        }
                    }
                }
            }
            locationModel.cellId = "" + cellId
            locationModel.areaCode = "" + areaCode

        } catch (e: Exception) {
            LogsUtils.e(e)
        }
    }

    @JvmStatic
    fun getBeaconPayloadBytes(payload: SendLocationModelTcp, key: String): String? {
        LogsUtils.i("sending data %s", Gson().toJson(payload))
        val bytePayload = CoreUtils.compress(
            Gson().toJson(payload).toByteArray(StandardCharsets.UTF_8)
        )
        val encryptedPayload = CoreUtils.encrypt(bytePayload, CoreUtils.getSecretKey(key))
        return if (encryptedPayload != null) {
            CoreUtils.bytesToHex(encryptedPayload)
        } else null
    }

    @JvmStatic
    fun getBeaconPayloadBytes(payload: List<SendLocationModelTcp>, key: String): String? {
        LogsUtils.i("sending data %s", Gson().toJson(payload))
        val bytePayload = CoreUtils.compress(
            Gson().toJson(payload).toByteArray(StandardCharsets.UTF_8)
        )
        val encryptedPayload = CoreUtils.encrypt(bytePayload, CoreUtils.getSecretKey(key))
        return if (encryptedPayload != null) {
            CoreUtils.bytesToHex(encryptedPayload)
        } else null
    }

    @JvmStatic
    fun addToDb(tcpContent: SendLocationModelTcp) {
        // Notify observers that the connection is down, then store the packet locally
        InTouchConnectionObserver.getInstance().onConnectionStateChange(false)
        AppExecutors.getInstance().networkIO().execute {
            val locationPacket = LocationPacket()
            locationPacket.locationPacket = LocationTransportModel.fromSendLocationModelTcp(
                tcpContent
            )
            // The stored timestamp is the time of storage, not the location time already inside
            // the record.
            locationPacket.timestamp = System.currentTimeMillis()
            LocationStorageProvider.getStorageEngine().addRecords(locationPacket)
        }
    }

    @JvmStatic
    @SuppressLint("MissingPermission")
    fun getGeoLocationModel(context: Context): GeoLocationRequest? {
        val geoLocationRequest: GeoLocationRequest
        try {
            val telephonyManager =
                context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                //Neither fine nor coarse location permission is granted
                return null
            }
            // networkOperator is MCC followed by MNC; for example, "310260" gives mcc 310 and mnc
            // 260. An empty operator leaves both at 0.
            val networkOperator = telephonyManager.networkOperator
            var mcc = 0
            var mnc = 0
            val cellTowersList = ArrayList<CellTowers>()
            if (!TextUtils.isEmpty(networkOperator)) {
                mcc = networkOperator.substring(0, 3).toInt()
                mnc = networkOperator.substring(3).toInt()
            }
            var cellId = 0
            var areaCode = 0
            val cellInfoList = telephonyManager.allCellInfo
            if (cellInfoList != null && cellInfoList.size > 0) {
                // Unlike setCellValues, this adds one CellTowers entry for every registered cell.
                // Cells of an unhandled type, or NR cells below API Q, are added with id and area
                // 0.
                for (cellInfo in cellInfoList) {
                    if (cellInfo.isRegistered) {
                        if (cellInfo is CellInfoGsm) {
                            val gsmCellIdentity = cellInfo.cellIdentity
                            cellId = gsmCellIdentity.cid
                            areaCode = gsmCellIdentity.lac
                            LogsUtils.d("CellIdentityGsm")
                        } else if (cellInfo is CellInfoLte) {
                            val cellIdentityLte = cellInfo.cellIdentity
                            LogsUtils.d("CellIdentityLte")
                            cellId = cellIdentityLte.ci
                            areaCode = cellIdentityLte.tac
                        } else if (cellInfo is CellInfoWcdma) {
                            val cellIdentityWcdma = cellInfo.cellIdentity
                            cellId = cellIdentityWcdma.cid
                            areaCode = cellIdentityWcdma.lac
                            LogsUtils.d("CellIdentityWcdma")
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo is CellInfoNr) {
                            val cellIdentityNr = cellInfo.cellIdentity as CellIdentityNr
                            cellId = cellIdentityNr.pci
                            areaCode = cellIdentityNr.tac
                            LogsUtils.d("CellIdentityNr")
                        } else {
                            cellId = 0
                            areaCode = 0
                        }
                        cellTowersList.add(
                            CellTowers(
                                cellId,
                                areaCode,
                                mcc,
                                mnc
                            )
                        )
                    }
                }
            } else {
                // This branch is used only when allCellInfo is null or empty, and falls back to
                // the older cellLocation API.
                val cellLocation = telephonyManager.cellLocation
                if (cellLocation != null) {
                    // The text form is split on commas: the first field, with "[" removed, is read
                    // as the cell id and the second as the area code. For example, "[123,456,…"
                    // gives cellId 123 and areaCode 456.
                    val values = cellLocation.toString().split(",".toRegex()).toTypedArray()
                    areaCode = Integer.valueOf(values[1])
                    cellId = Integer.valueOf(values[0].replace("[", ""))
                    cellTowersList.add(
                        CellTowers(
                            areaCode,
                            cellId,
                            mcc,
                            mnc
                        )
                    )
                } else {
                    // Runs when the first cellLocation read returned null and reads the property
                    // again, cast to GsmCellLocation.
                    val cellLocation = telephonyManager.cellLocation as GsmCellLocation
                    cellId = cellLocation.cid
                    areaCode = cellLocation.lac
                    cellTowersList.add(
                        CellTowers(
                            cellId,
                            areaCode,
                            mcc,
                            mnc
                        )
                    )
                }
            }

            // The request holds all collected towers. It can be empty when cell info exists but no
            // cell is registered.
            geoLocationRequest = GeoLocationRequest(cellTowersList)
        } catch (e: Exception) {
            LogsUtils.e(e)
            return null
        }
        return geoLocationRequest
    }
}
