/*
 * Holds an offline state, a completed-task count and a completed-task weight in memory, each
 * backed by its own file store that is read once at construction. The mutators change the
 * in-memory value first and then write it through. A failed write is caught and printed, so memory
 * can run ahead of what is on disk. reload empties all three files and then re-reads them.
 */
package com.bitmovin.player.cache

import android.util.Log
import com.bitmovin.player.offline.storage.CounterFileStore
import com.bitmovin.player.offline.storage.OfflineState
import com.bitmovin.player.offline.storage.StateFileStore
import java.io.File
import java.io.IOException

/**
 * Keeps track of the offline state, the number of completed tasks and their weight,
 * each persisted in its own file.
 */
class DownloadStore(
    completedTasksFile: File,
    completedTaskWeightFile: File,
    offlineStateFile: File,
) {

    private val stateStore: StateFileStore = StateFileStore(offlineStateFile)
    private val completedTasksStore: CounterFileStore = CounterFileStore(completedTasksFile)
    private val completedWeightStore: CounterFileStore = CounterFileStore(completedTaskWeightFile)

    /**
     * Whatever the state store returns at construction, possibly null, is what getState reports
     * until saveState or reload replaces it.
     */
    private var state: OfflineState? = stateStore.read()

    private var completedTaskCount: Int = completedTasksStore.read()
    private var completedTaskWeight: Int = completedWeightStore.read()

    private fun persistCompletedWeight() {
        try {
            completedWeightStore.write(completedTaskWeight)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun persistCompletedTasks() {
        try {
            completedTasksStore.write(completedTaskCount)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun getState() = state

    fun getCompletedTaskWeight() = completedTaskWeight

    fun getCompletedTaskCount() = completedTaskCount

    fun incrementCompletedTasks() {
        // The lock makes the increment and its write one step, so two concurrent calls add two and
        // persist the final count.
        synchronized(this) {
            completedTaskCount++

            persistCompletedTasks()
        }
    }

    fun reload() {
        stateStore.clear()
        completedTasksStore.clear()
        completedWeightStore.clear()

        // Reading only after every clear keeps memory in line with what the stores give back once
        // emptied.
        state = stateStore.read()
        completedTaskCount = completedTasksStore.read()
        completedTaskWeight = completedWeightStore.read()
    }

    fun saveState(state: OfflineState) {
        this.state = state

        try {
            stateStore.write(state)
        } catch (ioException: IOException) {
            Log.d("PlayerSdk", "Could not store download manager state")
            ioException.printStackTrace()
        }
    }

    fun addCompletedWeight(weight: Int) {
        synchronized(this) {
            // For example, a stored weight of 7 plus 3 becomes 10, and 10 is what gets written.
            completedTaskWeight += weight

            persistCompletedWeight()
        }
    }
}
