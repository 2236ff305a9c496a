package com.privatra.privatra

import android.app.Application
import androidx.room.Room
import com.privatra.privatra.data.PrivaTraDatabase
import com.privatra.privatra.embedding.RagServiceManager
import com.privatra.privatra.inference.InferenceService
import com.privatra.privatra.repository.ChatRepository

/**
 * Holds the app-wide singletons. The database opens on first use, not at process start, so a
 * start that never touches chats pays nothing for it.
 */
class PrivaTraApplication : Application() {
    val database: PrivaTraDatabase by lazy {
        Room.databaseBuilder(this, PrivaTraDatabase::class.java, "privatra_database")
            .fallbackToDestructiveMigration(dropAllTables = true)
            .build()
    }

    val chatRepository: ChatRepository by lazy { ChatRepository(database.chatDao(), database.messageDao()) }

    val ragServiceManager: RagServiceManager by lazy { RagServiceManager(this) }

    // One for the whole app, so that at most one model is held in memory.
    val inferenceService: InferenceService by lazy { InferenceService(this) }
}
