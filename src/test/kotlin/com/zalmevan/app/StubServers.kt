package com.zalmevan.app

/** Starts stubs/RouteServer.java and stubs/SearchServer.java once per test run and points the app at them. */
object StubServers {
    private val started by lazy {
        listOf("RouteServer" to 18081, "SearchServer" to 18082).forEach { (name, port) ->
            val process = ProcessBuilder("java", "stubs/$name.java", "$port").redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            process.inputStream.bufferedReader().readLine() // "… listening on …"
        }
        System.setProperty("zalmevan.routeUrl", "http://127.0.0.1:18081")
        System.setProperty("zalmevan.searchUrl", "http://127.0.0.1:18082")
    }

    fun start() = started
}
