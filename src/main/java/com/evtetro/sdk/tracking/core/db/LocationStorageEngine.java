/*
 * Queues location packets in one SQLite table until they are uploaded. addRecords serialises the
 * packet's model through DataConverter and writes the new row id back onto the packet, and query
 * reverses that, rebuilding LocationPacket objects from rows in a given order. Because ids
 * autoincrement, ascending id is insertion order, which getRecords and getLastLocationPacket both
 * depend on. Rows leave only through the delete methods, and schedule asks
 * LocationTransportManager's worker for the next upload pass.
 */
package com.evtetro.sdk.tracking.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtetro.sdk.tracking.core.db.vo.LocationPacket;
import com.evtetro.sdk.tracking.transport.DataConverter;
import com.evtetro.sdk.tracking.transport.LocationTransportManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Location packets waiting to be sent: one row each, with the time it was stored and the model as
 * JSON.
 */
public class LocationStorageEngine extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "location_packets.db";
    private static final String TABLE = "location_packet";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_PACKET = "packet";

    private final Context context;
    private final DataConverter dataConverter = new DataConverter();

    /**
     * Schema version 1; SQLiteOpenHelper opens the database lazily on the first
     * getReadableDatabase or getWritableDatabase call, which is when onCreate builds the table.
     */
    LocationStorageEngine(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses one after deletes, so id order stays
        // insertion order for deleteRecordBeforeId.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_TIMESTAMP + " INTEGER NOT NULL, " + COLUMN_PACKET + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int getRecordsCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    public void addRecords(LocationPacket locationPacket) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TIMESTAMP, locationPacket.getTimestamp());
        values.put(COLUMN_PACKET, dataConverter.fromData(locationPacket.getLocationPacket()));
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
        // value is stored on the packet either way.
        locationPacket.set_id(getWritableDatabase().insert(TABLE, null, values));
    }

    /**
     * The oldest records first, at most limit of them.
     */
    public List<LocationPacket> getRecords(int limit) {
        return query(COLUMN_ID + " ASC", limit);
    }

    /**
     * The newest record, null when none is stored.
     */
    public LocationPacket getLastLocationPacket() {
        List<LocationPacket> records = query(COLUMN_ID + " DESC", 1);
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * Removes every row with exactly this timestamp, so two packets stored under the same
     * timestamp are deleted together.
     */
    public void deleteRecord(long timestamp) {
        delete(COLUMN_TIMESTAMP + " = ?", timestamp);
    }

    /**
     * Inclusive bound: deleteRecordBefore(1000) also removes a row stored at 1000.
     */
    public void deleteRecordBefore(long timestamp) {
        delete(COLUMN_TIMESTAMP + " <= ?", timestamp);
    }

    /**
     * Deletes the record with that id and every older one.
     */
    public void deleteRecordBeforeId(long id) {
        delete(COLUMN_ID + " <= ?", id);
    }

    /**
     * After that many seconds, another upload pass over what is stored.
     */
    public void schedule(int seconds) {
        LocationTransportManager.getWorker(context).scheduleNext(seconds);
    }

    private void delete(String where, long value) {
        getWritableDatabase().delete(TABLE, where, new String[]{String.valueOf(value)});
    }

    /**
     * The limit goes in as SQL LIMIT text; try-with-resources closes the cursor even when
     * getColumnIndexOrThrow throws on a missing column.
     */
    private List<LocationPacket> query(String orderBy, int limit) {
        List<LocationPacket> records = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, orderBy,
                String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                LocationPacket packet = new LocationPacket();
                packet.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)));
                packet.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP)));
                packet.setLocationPacket(dataConverter.toData(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PACKET))));
                records.add(packet);
            }
        }
        return records;
    }
}
