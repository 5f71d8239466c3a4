package com.solvonia.terrastate

import com.google.gson.Gson
import java.nio.file.Paths
import spark.kotlin.port

fun main() {
    // Spark takes the port only before the first route is mapped.
    port(Integer.getInteger("terrastate.port", 4567))
    val gson = Gson()
    val stateService = StateService(Paths.get(System.getProperty("terrastate.dir", "state")),
            System.getProperty("terrastate.history").toBoolean(), gson)
    TerraController(stateService, gson)
}
