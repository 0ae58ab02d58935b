package ru.dravitix.app

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Starts stubs/site as its own process when nothing answers on app.example yet, and stops what it
 * started when the test JVM ends. Mail links land in <site.dir>/mail/<address>.txt.
 */
object SiteServer {
    private val ip = System.getProperty("site.ip", "127.0.0.1")
    val dir = File(System.getProperty("site.dir", "target/site"))

    @Synchronized fun ensure() {
        if (answers()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        dir.mkdirs()
        val p = ProcessBuilder(java, "-cp", System.getProperty("site.cp"), "site.Site", "--ip", ip,
            "--keystore", System.getProperty("rt.keystore"), "--dir", dir.path, "--data", "stubs/site/data.json")
            .redirectErrorStream(true).redirectOutput(File(dir, "server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy(); p.waitFor() })   // gone before the next class starts its own
        repeat(300) { if (answers()) return; check(p.isAlive) { File(dir, "server.log").readText() }; Thread.sleep(100) }
        error("stubs/site did not start")
    }

    private fun answers() = runCatching { Socket().use { it.connect(InetSocketAddress(ip, 443), 300) } }.isSuccess

    /** The code of the last sign-in link mailed to [email]. */
    fun mailCode(email: String): String =
        File(dir, "mail/$email.txt").readLines().last().substringAfter("code=")
}
