package com.privatra.privatra.data

import android.content.Context
import androidx.room.Database
import androidx.room.RoomDatabase
import com.privatra.privatra.PrivaTraApplication

@Database(
    entities = [ChatEntity::class, MessageEntity::class, CreatorEntity::class, MemoryDocument::class, MemoryChunkEmbedding::class],
    version = 1,
    exportSchema = false
)
abstract class PrivaTraDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao

    abstract fun messageDao(): MessageDao

    abstract fun memoryDao(): MemoryDao

    companion object {
        /**
         * The application holds the one instance: Room's invalidation tracking only works when
         * every reader and writer shares it.
         */
        fun getDatabase(context: Context): PrivaTraDatabase =
            (context.applicationContext as PrivaTraApplication).database
    }
}
