package com.solvonia.terrastate

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME

/** The lock info that Terraform's http backend sends as the body of LOCK and UNLOCK. */
data class LockInfo(
        @field:SerializedName("ID") val id: String,
        @field:SerializedName("Operation") val operation: String,
        @field:SerializedName("Info") val info: String,
        @field:SerializedName("Who") val who: String,
        @field:SerializedName("Version") val version: String,
        @field:[SerializedName("Created") JsonAdapter(LockInfo.CreatedAdapter::class)] val created: LocalDateTime,
        @field:SerializedName("Path") val path: String) {

    /**
     * Created is RFC 3339 in UTC. Gson cannot reflect into LocalDateTime, and the client refuses a
     * time without a zone, so it is read and written with its offset here.
     */
    class CreatedAdapter : TypeAdapter<LocalDateTime>() {
        override fun write(out: JsonWriter, value: LocalDateTime) {
            out.value(ISO_OFFSET_DATE_TIME.format(value.atOffset(ZoneOffset.UTC)))
        }

        override fun read(reader: JsonReader): LocalDateTime =
                OffsetDateTime.parse(reader.nextString()).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime()
    }
}
