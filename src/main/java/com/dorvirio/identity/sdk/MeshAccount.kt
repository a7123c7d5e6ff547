/*
 * Immutable value holding one account's id, email, name, avatar URL and active flag.
 */
package com.dorvirio.identity.sdk

data class MeshAccount(
    val id: String,
    val email: String,
    val name: String,
    val avatarUrl: String,
    val isActive: Boolean
)
