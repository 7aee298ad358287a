/*
 * Declares the Room database over the trip, track, position, stop-over, live and sync tables, with
 * one DAO; Instant columns go through InstantConverter.
 */
package it.veltera.camper.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import java.time.Instant

/**
 * At version 1 with no exported schema, any change to an entity needs a version bump and a
 * migration, or Room will not open the existing file.
 */
@Database(
    entities = [
        TripEntity::class,
        TripTrackEntity::class,
        TrackEntity::class,
        PositionEntity::class,
        StopOverEntity::class,
        LiveRecordingEntity::class,
        SyncStateEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
@TypeConverters(InstantConverter::class)
abstract class CamperDatabase : RoomDatabase() {
    abstract fun trackingDao(): TrackingDao
}

/** Instants are stored as epoch milliseconds, so they sort in time order. */
class InstantConverter {
    @TypeConverter
    fun toMillis(instant: Instant?): Long? = instant?.toEpochMilli()

    @TypeConverter
    fun toInstant(millis: Long?): Instant? = millis?.let(Instant::ofEpochMilli)
}
