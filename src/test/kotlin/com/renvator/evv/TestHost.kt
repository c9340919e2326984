/*
 * Holds two pieces of JVM-wide setup that AppDriver.useStandIns relies on. One is the URL stream
 * handler factory, which the JVM accepts only once per process. The other is the server process,
 * whose handle is kept in the system properties so that every sandbox finds it. startServer always
 * stops the old process first, then blocks until the port accepts connections.
 */
package com.renvator.evv

import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import java.io.File
import java.net.Socket
import java.net.URL

/**
 * What a device gives the app and Robolectric does not: Android's OkHttp-based URL stack (the app
 * sends PATCH, which the JVM's refuses) and a server to talk to (the stand-in in stubs/).
 */
object TestHost {
    /**
     * The flag belongs to each loaded copy of this object; a sandbox that loads the object again
     * tries again and meets the caught Error.
     */
    private var urlHandlerInstalled = false
    // kept in the JVM's properties, so each Robolectric sandbox sees the same process
    private var server: Process?
        get() = System.getProperties()["evv.stub-server"] as Process?
        set(value) { if (value == null) System.getProperties().remove("evv.stub-server") else System.getProperties()["evv.stub-server"] = value }
    const val PORT = 8089

    fun installUrlHandler() {
        if (urlHandlerInstalled) return
        try {
            // URL.setURLStreamHandlerFactory throws an Error when a factory has already been set
            // in this JVM.
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
        } catch (e: Error) {
            // set already by an earlier sandbox of this JVM
        }
        urlHandlerInstalled = true
    }

    /** Starts stubs/Server.java afresh, so each caller begins from the seed. */
    fun startServer() {
        // Stopping first means each start gets a new process, so state written by earlier tests is
        // gone.
        stopServer()
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The JDK's java launcher runs the single source file directly; its output and errors both
        // go to one log file in the temp folder.
        server = ProcessBuilder(java, "stubs/Server.java")
            .redirectErrorStream(true)
            .redirectOutput(File(System.getProperty("java.io.tmpdir"), "evv-stub-server.log"))
            .start()
        val started = server!!
        // The hook destroys the process if the JVM exits without stopServer.
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        // Polls every 200 ms for up to 60 s; a connection that succeeds shows the server is
        // listening.
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            try {
                Socket("127.0.0.1", PORT).close()
                return
            } catch (e: Exception) {
                Thread.sleep(200)
            }
        }
        error("stub server did not start; see evv-stub-server.log in the temp folder")
    }

    fun stopServer() {
        // waitFor after the forced destroy blocks until the process has gone, so the next start
        // can bind the same port.
        server?.destroyForcibly()?.waitFor()
        server = null
    }
}
