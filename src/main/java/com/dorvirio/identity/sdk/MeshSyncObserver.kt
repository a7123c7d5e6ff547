/*
 * Watches one sync-state content URI and, on each change, fetches the current account list off the
 * main thread and hands it to the listener on the main thread. Callers pair register and
 * unregister, which are synchronized on the instance and guarded by a flag, so repeated calls do
 * nothing.
 */
package com.dorvirio.identity.sdk

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper

class MeshSyncObserver(
    private val context: Context,
    private val listener: (List<MeshAccount>) -> Unit
) : ContentObserver(Handler(Looper.getMainLooper())) {

    companion object {
        val SYNC_URI: Uri = Uri.parse("content://com.dorvirio.identity.sync/state")
    }

    private var isRegistered = false

    @Synchronized
    fun register() {
        if (!isRegistered) {
            try {
                // Passing false means only notifications for this exact URI arrive, not for paths
                // below it.
                context.contentResolver.registerContentObserver(SYNC_URI, false, this)
                isRegistered = true
            } catch (e: Exception) {
                // Ignore registration errors
            }
        }
    }

    @Synchronized
    fun unregister() {
        if (isRegistered) {
            try {
                context.contentResolver.unregisterContentObserver(this)
            } catch (e: Exception) {
                // Ignore unregister errors
            }
            // Cleared even when unregistering throws, so a later register tries again.
            isRegistered = false
        }
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
        // Fetch accounts on a background thread, then deliver them to the listener on the main thread
        Thread {
            val accounts = IdentityClient.getAccounts(context)
            Handler(Looper.getMainLooper()).post {
                listener(accounts)
            }
        }.start()
    }
}
