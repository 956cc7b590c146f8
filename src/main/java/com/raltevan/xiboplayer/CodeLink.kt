/*
 * Pairs the device with a CMS in two steps. First, generate posts the hardware key and gets back a
 * user code and a device code. Then check is called with those codes until the service returns a
 * CMS address and key. Both calls block on HttpURLConnection with a 15 s connect and 20 s read
 * timeout, and both disconnect in finally. Generate reports failure by throwing, while check turns
 * anything short of complete details into null so a caller can keep retrying.
 */
package com.raltevan.xiboplayer

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Emparejamiento por código contra el servicio de códigos.
 *
 * Flujo:
 *  1. POST /generateCode {hardwareId, type, version} → {user_code, device_code}
 *  2. GET /getDetails?user_code=…&device_code=… → {cmsAddress, cmsKey}
 *     una vez activado el código.
 *
 * Las llamadas son bloqueantes (HttpURLConnection); debe invocarse desde un
 * hilo secundario.
 */
object CodeLink {
    private val BASE get() = System.getProperty("codelink.base", "https://auth.codes.example")

    data class Codes(val userCode: String, val deviceCode: String)
    data class Details(val cmsAddress: String, val cmsKey: String)

    fun generate(hardwareKey: String): Codes {
        val payload = JSONObject()
            .put("hardwareId", hardwareKey)
            .put("type", "android")
            .put("version", "3")
            .toString()
        /**
         * Encoded as UTF-8 to match the charset declared in the Content-Type header.
         */
        val body = payload.toByteArray(Charsets.UTF_8)
        val conn = URL("$BASE/generateCode").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            // The output stream is written and closed before responseCode is read, which is what
            // sends the request.
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // A non-2xx status throws before any body is read.
            if (code !in 200..299) throw XmdsException("El servicio de códigos respondió HTTP $code")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            // A 2xx body that has a message but no user_code is treated as an error and becomes
            // the exception text. If both keys are missing, getString throws a JSONException
            // instead.
            if (json.has("message") && !json.has("user_code"))
                throw XmdsException(json.optString("message"))
            return Codes(json.getString("user_code"), json.getString("device_code"))
        } finally {
            conn.disconnect()
        }
    }

    /** null mientras no haya detalles válidos, ante respuesta no 2xx o ante cualquier error. */
    fun check(c: Codes): Details? {
        // Both codes are URL-encoded so reserved characters cannot break the query string.
        val url = "$BASE/getDetails?user_code=${enc(c.userCode)}&device_code=${enc(c.deviceCode)}"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
        }
        try {
            val code = conn.responseCode
            // A non-2xx status, missing fields, unparsable JSON and network errors all give the
            // same null, so a caller cannot tell them apart.
            if (code !in 200..299) return null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            val addr = json.optString("cmsAddress")
            val key = json.optString("cmsKey")
            // optString gives an empty string for a missing key, so Details is built only when
            // both values are present and non-empty.
            return if (addr.isNotEmpty() && key.isNotEmpty()) Details(addr, key) else null
        } catch (e: Exception) {
            return null
        } finally {
            conn.disconnect()
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
