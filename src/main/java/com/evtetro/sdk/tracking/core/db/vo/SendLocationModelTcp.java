/*
 * Plain public fields make up the wire shape; primitive fields always carry a value, 0 when unset,
 * while boxed ones stay null until filled. The location constructor reuses LocationTransportModel
 * for the fix-derived fields rather than reading Location itself, then adds the motion sensor
 * axes.
 */
package com.evtetro.sdk.tracking.core.db.vo;

import android.location.Location;

import java.util.List;

/**
 * One location packet as it is sent, serialised with Gson under these field names.
 */
public class SendLocationModelTcp {
    public String uniqueId = "";
    public double latitude;
    public double longitude;
    public String serviceProvider;
    public int speed;
    public int heading;
    public String cellId;
    public int accuracy;
    public double altitude;
    public String areaCode;
    public Integer cellIdSignalStrength;
    public double hdop;
    public int numberOfSatellites;
    public Double internalBatteryVoltage;
    public int internalBatteryLevel;
    public int gsmlevel;
    public long timestamp;
    public int locationSource;
    public String wifissid;
    public int power;
    public Double accelerometerX;
    public Double accelerometerY;
    public Double accelerometerZ;
    public Double gyroX;
    public Double gyroY;
    public Double gyroZ;
    public Integer sos;
    public Integer gpsState;
    public Integer gprsState;
    public Integer mockLocation;
    public Integer phoneEvent;
    public Float proximity_sensor;
    public Float barometer_sensor;
    public Float temperature_sensor;
    public Float light_sensor;
    public Integer device_state;
    public Boolean airplanemode;
    public String gprs_type;
    public Integer callStatus;
    public String wifiStrength;
    public int tripStatus;
    public Integer distanceToEmpty;
    public Integer fastChargeIndicator;
    public Integer stateOfCharge;
    public Integer totalMileage;
    public Integer chargingFinishTime;
    public Integer greenDriveType;
    public List<Object> externalSensor;
    public MetaData metaData;

    /**
     * Leaves every field at its default: uniqueId empty, primitives 0, boxed values, strings and
     * the list null; callers then fill the fields directly.
     */
    public SendLocationModelTcp() {
    }

    /**
     * Takes the fix's values as LocationTransportModel reads them, and the accelerometer and gyro
     * axes (x, y, z) when they are given.
     */
    public SendLocationModelTcp(String trackingCode, Location location, double[] acceleration,
                                int totalSatelliteInFix, double[] gyro) {
        // A null tracking code is replaced before it reaches LocationTransportModel. Only the
        // thirteen fields copied below come from the fix; every other field keeps its default.
        SendLocationModelTcp fix = new LocationTransportModel(trackingCode == null ? "" : trackingCode,
                location, totalSatelliteInFix).toSendLocationModelTcp();
        uniqueId = fix.uniqueId;
        latitude = fix.latitude;
        longitude = fix.longitude;
        accuracy = fix.accuracy;
        speed = fix.speed;
        heading = fix.heading;
        altitude = fix.altitude;
        timestamp = fix.timestamp;
        locationSource = fix.locationSource;
        numberOfSatellites = fix.numberOfSatellites;
        hdop = fix.hdop;
        cellIdSignalStrength = fix.cellIdSignalStrength;
        tripStatus = fix.tripStatus;
        // Axes are taken only from an array of at least three values, extra entries ignored; a
        // null or shorter array leaves all three null, so {0.1, 9.8} sets none of them.
        if (acceleration != null && acceleration.length >= 3) {
            accelerometerX = acceleration[0];
            accelerometerY = acceleration[1];
            accelerometerZ = acceleration[2];
        }
        // Same rule for the gyro: indices 0, 1 and 2 fill gyroX, gyroY and gyroZ.
        if (gyro != null && gyro.length >= 3) {
            gyroX = gyro[0];
            gyroY = gyro[1];
            gyroZ = gyro[2];
        }
    }
}
