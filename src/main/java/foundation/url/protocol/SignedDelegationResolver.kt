/*
 * Decides, for a service identifier, whether its name is free to claim or verified and which peer
 * ids may serve it, by walking signed descriptors from the top-level segment downward. TLD
 * descriptors must verify against the root public key, and each delegation must verify against its
 * parent's child authority keys, both when added and again during resolution. Both tables are
 * insertion-ordered maps guarded by one lock and capped in size, with the oldest entries evicted
 * first and hard-pinned TLDs never evicted. Only TLD descriptors are written to and reloaded from
 * a JSON file, once persistence is attached.
 */
package foundation.url.protocol

import okio.FileSystem
import okio.Path
import org.json.JSONArray

class SignedDelegationResolver(
    private val rootPublicKey: String = PRODUCTION_TLD_ROOT_PUBLIC_KEY,
    tldDescriptors: List<SignedTldDescriptor> = emptyList(),
    delegationDescriptors: List<SignedNameDelegationDescriptor> = emptyList(),
    hardCodedPinnedTldDescriptors: List<SignedTldDescriptor> = emptyList(),
    private val maxTldDescriptors: Int = 1024,
    private val maxDelegationDescriptors: Int = 4096
) : HierarchicalNameResolver {
    private val lock = Any()
    private val tlds = linkedMapOf<String, SignedTldDescriptor>()
    private val delegations = linkedMapOf<String, SignedNameDelegationDescriptor>()
    /**
     * Holds the names of pinned descriptors that were accepted; eviction skips these names, but a
     * newer signed version can still replace a pinned descriptor.
     */
    private val hardPinnedTlds = mutableSetOf<String>()
    private var persistenceFilesystem: FileSystem? = null
    private var persistenceDirectory: Path? = null

    init {
        // Pinned descriptors go in first so that a later entry for the same TLD must carry a
        // higher version to replace them. Saving is a no-op here because persistence is not
        // attached yet.
        hardCodedPinnedTldDescriptors.forEach { descriptor ->
            if (addTldDescriptor(descriptor)) {
                hardPinnedTlds += descriptor.tld
            }
        }
        tldDescriptors.forEach(::addTldDescriptor)
        delegationDescriptors.forEach(::addDelegationDescriptor)
    }

    override fun resolve(serviceIdentifier: String): NameAuthorizationDecision {
        val parsed = parseServiceIdentifierForResolution(serviceIdentifier)
        if (parsed.segments.isEmpty()) {
            return NameAuthorizationDecision(NameDelegationMode.FREE_TO_CLAIM, service = serviceIdentifier)
        }
        // Segment zero is the TLD and deeper names are built as "tld.child". For segments [x, y],
        // "x" is looked up here and "x.y" in the loop below.
        val tld = synchronized(lock) { tlds[parsed.segments.first()] }
        if (tld == null) {
            // An unknown TLD leaves the whole name free to claim. Under a known TLD, a
            // non-canonical identifier or a missing delegation returns VERIFIED with no peers, so
            // nobody is authorized.
            return NameAuthorizationDecision(NameDelegationMode.FREE_TO_CLAIM, service = serviceIdentifier)
        }
        var currentName: String
        var authorityKeys: List<String>
        var authorizedPeerIds: List<String>
        var mode = tld.mode
        if (!parsed.isCanonical) {
            return NameAuthorizationDecision(NameDelegationMode.VERIFIED, emptyList(), serviceIdentifier)
        }
        if (tld.mode == NameDelegationMode.FREE_TO_CLAIM) {
            return NameAuthorizationDecision(NameDelegationMode.FREE_TO_CLAIM, service = serviceIdentifier)
        }
        currentName = tld.tld
        authorityKeys = tld.childAuthorityPublicKeys
        authorizedPeerIds = tld.authorizedPeerIds

        // Walk down the name, each delegation must be signed by its parent's child authority keys.
        for (index in 1 until parsed.segments.size) {
            // This tests the mode of the previous level, so once a level is free to claim, every
            // deeper name is too. The deepest level's own mode is returned at the end.
            if (mode == NameDelegationMode.FREE_TO_CLAIM) {
                return NameAuthorizationDecision(NameDelegationMode.FREE_TO_CLAIM, service = serviceIdentifier)
            }
            val childName = "$currentName.${parsed.segments[index]}"
            val delegation = synchronized(lock) { delegations[childName] }
            if (delegation == null) {
                return NameAuthorizationDecision(NameDelegationMode.VERIFIED, emptyList(), serviceIdentifier)
            }
            // Checked again here against the parent's current child authority keys, which may have
            // changed since the delegation was added.
            if (!delegation.verifiesWithAny(authorityKeys)) {
                return NameAuthorizationDecision(NameDelegationMode.VERIFIED, emptyList(), serviceIdentifier)
            }
            currentName = childName
            authorityKeys = delegation.childAuthorityPublicKeys
            authorizedPeerIds = delegation.authorizedPeerIds
            mode = delegation.mode
        }

        // For a single-segment name the loop does not run, so the TLD's mode and peers are
        // returned.
        return NameAuthorizationDecision(mode, authorizedPeerIds, serviceIdentifier)
    }

    override fun addTldDescriptor(descriptor: SignedTldDescriptor): Boolean {
        synchronized(lock) {
            // A rejected descriptor returns false and triggers no save.
            if (!isCanonicalSingleSegment(descriptor.tld) || descriptor.version <= 0L || !descriptor.verifiesWith(rootPublicKey)) {
                return false
            }
            val current = tlds[descriptor.tld]
            if (current != null) {
                // An equal version is rejected, so re-adding the same descriptor, for example
                // while reloading the file, changes nothing.
                if (descriptor.version <= current.version) {
                    return false
                }
                // A verified TLD may not be downgraded to free-to-claim.
                if (
                    current.mode == NameDelegationMode.VERIFIED &&
                    descriptor.mode == NameDelegationMode.FREE_TO_CLAIM
                ) {
                    return false
                }
            }
            // Re-insert so the entry moves to the end of the eviction order.
            tlds.remove(descriptor.tld)
            // Remove-then-put matters because a plain put on an existing key would keep its old
            // position in the linked map.
            tlds[descriptor.tld] = descriptor
            evictTldsIfNeeded()
        }
        // The save runs outside the lock and takes its own sorted snapshot.
        saveTldDescriptors()
        return true
    }

    override fun getTldDescriptors(): List<SignedTldDescriptor> =
        synchronized(lock) { tlds.values.sortedBy { it.tld } }

    override fun addDelegationDescriptor(descriptor: SignedNameDelegationDescriptor): Boolean {
        synchronized(lock) {
            if (
                !isCanonicalName(descriptor.parentName) ||
                !isCanonicalSingleSegment(descriptor.childSegment) ||
                descriptor.version <= 0L
            ) {
                return false
            }
            // The delegation must be signed by its parent's child authority keys, so an unsigned or
            // forged one can neither replace a valid entry nor push valid entries out.
            val parentKeys = delegations[descriptor.parentName]?.childAuthorityPublicKeys
                ?: tlds[descriptor.parentName]?.childAuthorityPublicKeys
                ?: return false
            if (!descriptor.verifiesWithAny(parentKeys)) {
                return false
            }
            val current = delegations[descriptor.fullName]
            if (current != null && descriptor.version <= current.version) {
                return false
            }
            delegations.remove(descriptor.fullName)
            delegations[descriptor.fullName] = descriptor
            evictDelegationsIfNeeded()
            return true
        }
    }

    override fun getDelegationDescriptors(): List<SignedNameDelegationDescriptor> =
        synchronized(lock) { delegations.values.sortedBy { it.fullName } }

    override fun attachTldPersistence(filesystem: FileSystem, directory: Path) {
        synchronized(lock) {
            persistenceFilesystem = filesystem
            persistenceDirectory = directory
        }
        // Each stored descriptor passes through addTldDescriptor, so the signature and version
        // checks apply again, and each accepted one rewrites the file.
        loadPersistedTlds()
    }

    override fun saveTldDescriptors() {
        // The whole file is rewritten with TLDs sorted by name. Any I/O or JSON error is
        // swallowed, leaving the in-memory state as it is.
        val fs = persistenceFilesystem ?: return
        val dir = persistenceDirectory ?: return
        val snapshot = getTldDescriptors()
        try {
            fs.createDirectories(dir)
            val file = dir / TLD_PERSISTENCE_FILE
            fs.write(file) {
                writeUtf8(JSONArray(snapshot.map { it.toJson() }).toString(2))
            }
        } catch (_: Exception) {
        }
    }

    private fun loadPersistedTlds() {
        val fs = persistenceFilesystem ?: return
        val dir = persistenceDirectory ?: return
        val file = dir / TLD_PERSISTENCE_FILE
        try {
            // A missing file is not an error. A malformed entry stops the loop, but descriptors
            // accepted before it stay.
            if (!fs.exists(file)) return
            val raw = fs.read(file) { readUtf8() }
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                val descriptor = SignedTldDescriptor.fromJson(array.getJSONObject(index))
                addTldDescriptor(descriptor)
            }
        } catch (_: Exception) {
        }
    }

    private fun evictTldsIfNeeded() {
        while (tlds.size > maxTldDescriptors) {
            // If only pinned TLDs remain, the loop stops with the table still above its cap.
            val eviction = tlds.keys.firstOrNull { it !in hardPinnedTlds } ?: return
            tlds.remove(eviction)
        }
    }

    private fun evictDelegationsIfNeeded() {
        while (delegations.size > maxDelegationDescriptors) {
            // No entries are pinned here. Evicting a parent delegation makes its children
            // unreachable in resolve, which then returns VERIFIED with no peers.
            delegations.remove(delegations.keys.first())
        }
    }

    private companion object {
        const val TLD_PERSISTENCE_FILE = "known-tld-descriptors.json"
    }
}
