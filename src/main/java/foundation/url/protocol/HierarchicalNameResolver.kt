/*
 * Defines the contract for turning a service identifier into a NameAuthorizationDecision. The
 * descriptor and persistence methods default to rejecting, returning nothing or doing nothing, so
 * implementations override only what they support.
 */
package foundation.url.protocol

import okio.FileSystem
import okio.Path

interface HierarchicalNameResolver {
	fun resolve(serviceIdentifier: String): NameAuthorizationDecision
	fun addTldDescriptor(descriptor: SignedTldDescriptor): Boolean = false
	fun getTldDescriptors(): List<SignedTldDescriptor> = emptyList()
	fun addDelegationDescriptor(descriptor: SignedNameDelegationDescriptor): Boolean = false
	fun getDelegationDescriptors(): List<SignedNameDelegationDescriptor> = emptyList()
	fun attachTldPersistence(filesystem: FileSystem, directory: Path) {}
	fun saveTldDescriptors() {}
}
