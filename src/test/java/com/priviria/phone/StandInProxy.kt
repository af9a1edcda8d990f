package com.priviria.phone

import stubs.server.StandInServer

/** Starts the stand-in server and points the JVM's proxies at it; surefire sets its trust store. */
object StandInProxy {
    private val props = listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort")
    fun up() {
        val port = "${StandInServer.start(0)}"
        props.zip(listOf("127.0.0.1", port, "127.0.0.1", port)).forEach { (k, v) -> System.setProperty(k, v) }
    }
    fun down() { StandInServer.stop(); props.forEach { System.clearProperty(it) } }
}
