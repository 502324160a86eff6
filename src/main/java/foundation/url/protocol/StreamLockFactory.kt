package foundation.url.protocol

/**
 * Factory creating a new lock object for each stream key.
 */
internal object StreamLockFactory : (String) -> Any {
    /**
     * Returns a fresh object on every call, so callers must cache it per key for locking to be
     * shared.
     */
    override fun invoke(key: String): Any = Any()
}
