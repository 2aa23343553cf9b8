// Stand-in for the web app's server, which this machine cannot reach: serves the given data at the data "url".
package stubs

import android.content.Context

import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

class Site(data: String, context: Context) {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/data") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write(data.toByteArray()) } }
        server.start()
        context.getSharedPreferences("data", 0).edit().putString("url", "http://127.0.0.1:${server.address.port}/data").commit()
    }
}
