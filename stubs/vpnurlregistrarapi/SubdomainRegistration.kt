// Stand-in for the maker's vpnurlregistrarapi library (the VPN URL Registrar's data types), with only
// the members the project uses: one registered subdomain and the peer serving it.
package vpnurlregistrarapi

data class SubdomainRegistration(
    val subdomain: String,
    val peerId: String,
    val resolverData: String?,
    val isActive: Boolean
)
