// Stand-in for the Kakao SDK's JSON helper (com.kakao.sdk.common.util.KakaoJson) over Gson: snake_case
// names and dates as ISO-8601 UTC strings, the form Kakao's servers use.
package com.kakao.sdk.common.util

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object KakaoJson {
    val base: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(Date::class.java, DateAdapter().nullSafe())
        .create()

    fun <T> fromJson(json: String, type: Class<T>): T = base.fromJson(json, type)

    fun toJson(model: Any?): String = base.toJson(model)

    private class DateAdapter : TypeAdapter<Date>() {
        private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        override fun write(out: JsonWriter, value: Date) {
            out.value(format().format(value))
        }

        override fun read(reader: JsonReader): Date =
            if (reader.peek() == JsonToken.NUMBER) Date(reader.nextLong() * 1000) else format().parse(reader.nextString())!!
    }
}
