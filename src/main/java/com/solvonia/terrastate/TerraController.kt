/*
 * Maps HTTP requests on "/" to StateService calls and turns its exceptions into status codes. An
 * AlreadyLockedException gives 423 with the current lock holder as JSON, and a NotLockedException
 * gives 428. POST and DELETE name the lock holder through the optional ID query parameter, while
 * LOCK and UNLOCK read a LockInfo JSON body.
 */
package com.solvonia.terrastate

import com.google.gson.Gson
import spark.kotlin.after
import spark.kotlin.delete
import spark.kotlin.get
import spark.kotlin.halt
import spark.kotlin.post

class TerraController(private val stateService: StateService, private val gson: Gson) {
    companion object {
        private const val OK = 200
        private const val LOCKED = 423
        private const val PRECONDITION_REQUIRED = 428
    }

    init {
        // LOCK and UNLOCK are custom methods with no route of their own, so this after-filter
        // picks them out by method name and ends each one with halt.
        after("/") {
            if ("LOCK" == requestMethod()) {
                try {
                    stateService.lock(gson.fromJson(request.body(), LockInfo::class.java))
                    halt(OK)
                } catch (ex: AlreadyLockedException) {
                    halt(LOCKED, gson.toJson(ex.lockHolder))
                }
            } else if ("UNLOCK" == requestMethod()) {
                try {
                    stateService.unlock(gson.fromJson(request.body(), LockInfo::class.java))
                    halt(OK)
                } catch (ex: AlreadyLockedException) {
                    halt(LOCKED, gson.toJson(ex.lockHolder))
                }
            }
        }

        get("/") {
            stateService.getState()
        }

        post("/") {
            try {
                val body = request.body()
                // A missing ID gives null, which makes setState take its own short internal lock.
                stateService.setState(request.queryMap("ID").value(), body)
                halt(OK)
            } catch (ex: AlreadyLockedException) {
                halt(LOCKED, gson.toJson(ex.lockHolder))
            } catch (ex: NotLockedException) {
                halt(PRECONDITION_REQUIRED)
            }
        }

        delete("/") {
            try {
                // Unlike POST, a null ID here still needs a held lock whose stored id matches it.
                stateService.delete(request.queryMap("ID").value())
            } catch (ex: AlreadyLockedException) {
                halt(LOCKED, gson.toJson(ex.lockHolder))
            } catch (ex: NotLockedException) {
                halt(PRECONDITION_REQUIRED)
            }
        }
    }
}
