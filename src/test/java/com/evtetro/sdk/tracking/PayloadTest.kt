/*
 * Checks the packet that LocationHelper builds from a fix and device state, and the beacon payload
 * it encodes. It also checks cell tower listing and the conversions between
 * LocationTransportModel, SendLocationModelTcp and DataConverter's stored forms. Device state is
 * set up before addLocation is called, through a sticky battery broadcast, global settings and the
 * SDK manager. The payload is then decoded through BeaconServer with the same key, and its fields
 * are read back.
 */
package com.evtetro.sdk.tracking

import android.Manifest
import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager

import beacon.BeaconServer

import com.evtetro.sdk.bleplugin.ExternalSensor
import com.evtetro.sdk.tracking.SdkTestSupport.KEY
import com.evtetro.sdk.tracking.SdkTestSupport.configure
import com.evtetro.sdk.tracking.SdkTestSupport.fix
import com.evtetro.sdk.tracking.base.InDashParams
import com.evtetro.sdk.tracking.base.SdkManagerProvider
import com.evtetro.sdk.tracking.core.db.vo.LocationTransportModel
import com.evtetro.sdk.tracking.core.db.vo.MetaData
import com.evtetro.sdk.tracking.core.db.vo.SendLocationModelTcp
import com.evtetro.sdk.tracking.core.model.geolocation.CellTowers
import com.evtetro.sdk.tracking.core.model.geolocation.GeoLocationResponse
import com.evtetro.sdk.tracking.transport.DataConverter
import com.evtetro.sdk.tracking.utils.LocationHelper
import com.google.gson.Gson

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoGsmBuilder
import org.robolectric.shadows.CellInfoLteBuilder

@RunWith(RobolectricTestRunner::class)
class PayloadTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BeaconServer

    @Before
    fun setUp() {
        server = SdkTestSupport.freshSdk(app)
        configure(app)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Passes a time of 1_700_000_005_999 ms and accelerometer x, y and z of 0.1, 0.2 and 0.3. The
     * packet's timestamp is that time in whole seconds, 1_700_000_005, not the fix's own time.
     */
    private fun addLocation(isSOS: Boolean? = true) = LocationHelper.addLocation(app, 1_700_000_005_999L, fix(), doubleArrayOf(0.1, 0.2, 0.3), 6, null, null, null, 12.5f, 2, null, 1, 1, 0, isSOS)

    @Test
    fun packetCarriesTheDeviceStateAndDecodesBackFromThePayload() {
        SdkTestSupport.battery(app, level = 55, voltage = 3900, plugged = 0)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        val manager = SdkManagerProvider.getSdkManager(app)
        manager.setInDashParams(InDashParams(1, 120, 80, 30, 15000))
        // bleContent is handed over once: the packet carries it as its external sensor list, and
        // the manager's field is null afterwards.
        manager.bleContent = ExternalSensor(42L)

        val packet = addLocation()
        assertEquals(1_700_000_005L, packet.timestamp)
        assertEquals(3900.0, packet.internalBatteryVoltage!!, 0.0)
        assertEquals(0, packet.power)
        assertEquals(55, DeviceStateChangeObserver.getInstance().batteryLevel)
        assertEquals(true, packet.airplanemode)
        assertEquals(1, packet.sos)
        // An isSOS of true becomes sos 1, and false becomes 0.
        assertEquals(0, addLocation(isSOS = false).sos)
        // distanceToEmpty and totalMileage come from the second and fifth InDashParams values, 120
        // and 15000.
        assertEquals(120, packet.distanceToEmpty)
        assertEquals(listOf<Any>(ExternalSensor(42L)), packet.externalSensor)
        assertNull(manager.bleContent)

        val single = Gson().fromJson(BeaconServer.decode(LocationHelper.getBeaconPayloadBytes(packet, KEY)!!, KEY), SendLocationModelTcp::class.java)
        assertEquals(28.61, single.latitude, 0.0)
        assertEquals(0.3, single.accelerometerZ!!, 0.0)
        assertEquals(15000, single.totalMileage)
        // A list of packets encodes to a JSON array, so two packets decode as an array of two.
        val list = Gson().fromJson(BeaconServer.decode(LocationHelper.getBeaconPayloadBytes(listOf(packet, packet), KEY)!!, KEY), Array<SendLocationModelTcp>::class.java)
        assertEquals(2, list.size)
    }

    @Test
    fun cellTowersListRegisteredCellsWithTheOperatorsCodesAndNeedPermission() {
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // The operator string "40410" is split into its first three digits and the rest, which
        // gives the 404 and 10 in the expected tower.
        telephony.setNetworkOperator("40410")
        telephony.setAllCellInfo(listOf(
            CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(1234).setTac(56).build()).build(),
            CellInfoGsmBuilder.newBuilder().setRegistered(false).build()
        ))
        // Without ACCESS_COARSE_LOCATION, no model is built. Once that permission is granted, only
        // the registered LTE cell is listed, and the unregistered GSM cell is left out.
        assertNull(LocationHelper.getGeoLocationModel(app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(listOf(CellTowers(1234, 56, 404, 10)), LocationHelper.getGeoLocationModel(app)!!.cellTowers)
    }

    @Test
    fun modelsConvertFromAFixAndBackWithoutLoss() {
        // Accuracy 20 gives locationSource 1, while accuracy 80 gives 2. The timestamp is the fix
        // time of 1_700_000_000_123 ms in whole seconds.
        val model = LocationTransportModel("TRK-1", fix(latitude = 12.0, accuracy = 20f), 0)
        assertEquals(1, model.locationSource)
        assertEquals(5.0, model.hdop, 0.0)
        assertEquals(4, model.numberOfSatellites)
        assertEquals(1_700_000_000L, model.timestamp)
        assertEquals(2, LocationTransportModel("TRK-1", fix(accuracy = 80f), 0).locationSource)

        model.metaDataModel = com.evtetro.sdk.tracking.core.db.vo.MetaDataModel.fromMetaData(MetaData(3, true))
        val tcp = model.toSendLocationModelTcp()
        assertEquals(MetaData(3, true), tcp.metaData)
        val back = LocationTransportModel.fromSendLocationModelTcp(tcp)
        // Comparing toString output checks that every printed field, metadata included, survives
        // the round trip.
        assertEquals(model.toString(), back.toString())
        assertEquals(3, back.metaDataModel!!.hdfcLocationType)

        val converter = DataConverter()
        assertEquals(model.toString(), converter.toData(converter.fromData(model)).toString())
        // A null stored model still converts, with locationSource 2, and an empty metadata string
        // gives null.
        assertEquals(2, converter.toData(null).locationSource)
        assertNull(converter.toMetaData(""))
        assertEquals(true, converter.toMetaData(converter.fromMetaData(model.metaDataModel!!))!!.ishdfcLocationCorrect)
        assertEquals(77.5, Gson().fromJson("{\"location\":{\"lat\":12.9,\"lon\":77.5}}", GeoLocationResponse::class.java).location!!.lon!!, 0.0)
    }
}
