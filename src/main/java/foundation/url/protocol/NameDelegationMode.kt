/*
 * VERIFIED limits acceptance to listed peers; FREE_TO_CLAIM accepts anyone.
 */
package foundation.url.protocol

enum class NameDelegationMode {
    VERIFIED,
    FREE_TO_CLAIM
}
