/*
 * Keeps service registrations in a ConcurrentHashMap keyed by serviceIdentifier, so a second
 * register call with the same identifier replaces the first; getAll and getServiceIdentifiers
 * return copies taken at the time of the call.
 */
package foundation.url.protocol

import java.util.concurrent.ConcurrentHashMap

class LocalServiceRegistry {
    private val services = ConcurrentHashMap<String, ServiceRegistrationImpl>()

    fun register(registration: ServiceRegistrationImpl) { services[registration.serviceIdentifier] = registration }
    fun unregister(serviceIdentifier: String) { services.remove(serviceIdentifier) }
    fun get(serviceIdentifier: String): ServiceRegistrationImpl? = services[serviceIdentifier]
    fun getAll(): List<ServiceRegistrationImpl> = services.values.toList()
    fun getServiceIdentifiers(): Set<String> = services.keys.toSet()
    fun hasService(serviceIdentifier: String): Boolean = services.containsKey(serviceIdentifier)
    val size: Int get() = services.size
}
