// Stand-in for the maker's vpnurlregistrarclient library (the VPN URL Registrar's HTTP client), with
// only the members the project calls.
//
// Lookup: GET <registrarUrl>/subdomains/<url-encoded subdomain>
//   200 -> one JSON object (subdomain, peerId and isActive required): {"subdomain": "docs", "peerId": "12D3Koo...", "resolverData": "..." or null
//          (or absent), "isActive": true}
//   404 -> not registered (getSubdomain returns null)
//   any other status -> java.io.IOException
package vpnurlregistrarclient

import org.json.JSONObject
import vpnurlregistrarapi.SubdomainRegistration
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration

class HttpSubdomainStore(registrarUrl: String) {
    private val baseUrl = registrarUrl.trimEnd('/')
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /** Blocking lookup of [subdomain]; `null` when the registrar has no registration for it. */
    fun getSubdomain(subdomain: String): SubdomainRegistration? {
        val encoded = URLEncoder.encode(subdomain, StandardCharsets.UTF_8).replace("+", "%20")
        val request = HttpRequest.newBuilder(URI.create("$baseUrl/subdomains/$encoded"))
            .timeout(Duration.ofSeconds(30))
            .header("Accept", "application/json")
            .GET()
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        return when (response.statusCode()) {
            200 -> {
                val json = JSONObject(response.body())
                SubdomainRegistration(
                    subdomain = json.getString("subdomain"),
                    peerId = json.getString("peerId"),
                    resolverData = if (json.isNull("resolverData")) null else json.getString("resolverData"),
                    isActive = json.getBoolean("isActive")
                )
            }
            404 -> null
            else -> throw IOException(
                "Registrar $baseUrl answered HTTP ${response.statusCode()} for subdomain '$subdomain'"
            )
        }
    }
}
