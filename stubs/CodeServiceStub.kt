/*
 * Stand-in for the pairing code service that CodeLink calls (POST /generateCode, GET /getDetails).
 * A plain stand-in, unpaid: it never activates a code by itself; only tests open it, by putting
 * a user code into [activated].
 */
package com.raltevan.xiboplayer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class CodeServiceStub {
    /** User code → (CMS address, CMS key). Starts empty; only tests fill it. */
    val activated = ConcurrentHashMap<String, Pair<String, String>>()
    /** User code → the device code generated with it. */
    private val issued = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/generateCode") { ex ->
            ex.requestBody.readBytes()
            val user = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
            val device = UUID.randomUUID().toString()
            issued[user] = device
            send(ex, 200, """{"user_code":"$user","device_code":"$device"}""")
        }
        server.createContext("/getDetails") { ex ->
            val q = ex.requestURI.rawQuery.orEmpty().split("&").associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val user = q["user_code"].orEmpty()
            val cms = activated[user]
            if (cms == null || issued[user] != q["device_code"]) send(ex, 404, """{"message":"not found"}""")
            else send(ex, 200, """{"cmsAddress":"${json(cms.first)}","cmsKey":"${json(cms.second)}"}""")
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun json(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun send(ex: HttpExchange, code: Int, body: String) {
        val b = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }
}
