/*
 * Stores one text state under a base directory, guarded by a JSON lock file whose holder id must
 * match before a write or delete is allowed. Each public call first checks the lock. It then uses
 * private helpers that read or write the state, lock and history files. Every state write goes
 * through writeStateFile, which first copies the current state into the history folder when
 * history is on. A write without an id takes a short internal lock for its own duration, while a
 * write with an id needs the caller to hold the lock already.
 */
package com.solvonia.terrastate

import com.google.gson.Gson
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.CREATE_NEW
import java.nio.file.StandardOpenOption.SYNC
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.nio.file.StandardOpenOption.WRITE
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.time.temporal.TemporalAccessor
import java.util.Locale
import kotlin.streams.asSequence

class StateService(baseDir: Path, private val history: Boolean, private val gson: Gson) {

    companion object {
        private val fileCharset = StandardCharsets.UTF_8

        /**
         * History snapshots are named with this pattern: 14 digits of date and time plus 3 digits
         * of milliseconds, 17 characters in all, fixed to UTC so that format and parse agree.
         */
        val pattern: DateTimeFormatter = DateTimeFormatterBuilder()
                .appendPattern("yyyyMMddHHmmss")
                .appendValue(ChronoField.MILLI_OF_SECOND, 3)
                .toFormatter()
                .withLocale(Locale.ENGLISH)
                .withZone(ZoneOffset.UTC)
    }

    private val statePath = baseDir.normalize().toAbsolutePath()
    private val historyPath = statePath.resolve("history")
    private val lockFile = statePath.resolve("state.lock")
    private val stateFile = statePath.resolve("state")

    /**
     * The directories are made up front so later writes can assume they exist; the history folder
     * is made only when history is on.
     */
    init {
        Files.createDirectories(statePath)
        if (history) {
            Files.createDirectories(historyPath)
        }
    }

    private fun writeLockFile(lockInfo: LockInfo) {
        // CREATE_NEW makes the write fail when a lock file already exists, so two lockers cannot
        // both create it.
        Files.write(lockFile, gson.toJson(lockInfo).toByteArray(fileCharset), CREATE_NEW, SYNC)
    }

    private fun loadLockFile(): LockInfo = gson.fromJson(String(Files.readAllBytes(lockFile), fileCharset), LockInfo::class.java)

    private fun deleteLockFile() {
        Files.delete(lockFile)
    }

    private fun writeStateFile(state: String) {
        // The snapshot has to be taken before truncation, or the previous content would be lost.
        handleHistory()
        Files.write(stateFile, state.toByteArray(fileCharset), TRUNCATE_EXISTING, CREATE, WRITE, SYNC)
    }

    private fun loadStateFile(): String {
        // An absent state file reads as an empty string, the same value that deletion writes.
        return if (Files.exists(stateFile)) {
            String(Files.readAllBytes(stateFile), fileCharset)
        } else {
            ""
        }
    }

    private fun deleteStateFile() {
        // Deletion keeps the file and empties it, so the previous state still reaches history
        // through writeStateFile.
        writeStateFile("")
    }

    private fun handleHistory() {
        if (history && Files.exists(stateFile)) {
            // Files.copy without options throws if a snapshot with the same millisecond name
            // already exists.
            Files.copy(stateFile, historyPath.resolve(pattern.format(Instant.now())))
        }
    }

    private fun isLocked(): Boolean {
        return Files.exists(lockFile) && Files.isRegularFile(lockFile)
    }

    private fun canPerformAction(id: String?): Boolean {
        // A null id matches only a lock file whose stored id is also null.
        return isLocked() && loadLockFile().id == id
    }

    fun lock(lockInfo: LockInfo) {
        if (isLocked()) {
            throw AlreadyLockedException(loadLockFile())
        } else {
            writeLockFile(lockInfo)
        }
    }

    fun unlock(lockInfo: LockInfo) {
        // Unlocking when no lock exists does nothing and raises nothing.
        if (isLocked()) {
            if (canPerformAction(lockInfo.id)) {
                deleteLockFile()
            } else {
                throw AlreadyLockedException(loadLockFile())
            }
        }
    }

    fun getState(): String {
        return loadStateFile()
    }

    fun setState(id: String?, state: String) {
        if (id == null) {
            if (isLocked()) {
                throw AlreadyLockedException(loadLockFile())
            } else {
                // This lock is taken through lock() and released in the finally block, so other
                // clients see the state as locked during the write.
                val internalLock = LockInfo("System", "Internal", "Internal lock for actions without ID", "System", "0",
                        LocalDateTime.now(), "/")
                lock(internalLock)
                try {
                    writeStateFile(state)
                } finally {
                    // Released even when the write fails, or every later write would be refused.
                    unlock(internalLock)
                }
            }
        } else {
            if (isLocked()) {
                if (canPerformAction(id)) {
                    writeStateFile(state)
                } else {
                    throw AlreadyLockedException(loadLockFile())
                }
            } else {
                // A caller with an id must lock first; the id alone does not allow a write.
                throw NotLockedException()
            }
        }
    }

    fun delete(id: String?) {
        if (isLocked()) {
            if (canPerformAction(id)) {
                if (stateFileExists()) {
                    deleteStateFile()
                }
            } else {
                throw AlreadyLockedException(loadLockFile())
            }
        } else {
            throw NotLockedException()
        }
    }

    private fun stateFileExists(): Boolean {
        return Files.exists(stateFile)
    }

    fun listHistory() : List<TemporalAccessor> {
        return try {
            // Sorting by path gives time order because the names are fixed-width timestamps; only
            // IOException, for example from a history folder that was never made, becomes an empty
            // list.
            Files.list(historyPath).use { files -> files.asSequence().sorted().map { it.fileName.toString() }.map { pattern.parse(it) }.toList() }
        } catch (ex: IOException) {
            emptyList()
        }
    }

    fun getHistory(timestamp: TemporalAccessor) : String {
        // The timestamp must carry every field the pattern prints, as the values from listHistory
        // do; a missing snapshot gives an empty string.
        val file = historyPath.resolve(pattern.format(timestamp))
        return if (Files.exists(file)) {
            String(Files.readAllBytes(file), fileCharset)
        } else {
            ""
        }
    }
}
