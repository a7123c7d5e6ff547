/*
 * Runs the sign-in handoff end to end under Robolectric. A plain host activity launches the
 * vault's approval screen through AuthHandoffLauncher, the test runs that screen with a chosen
 * calling package and presses a dialog button, and the screen's result goes back to
 * handleActivityResult. Before each test the in-memory key store is installed and two accounts are
 * saved with b2 active, so the approval screen has an active account to offer.
 */
package com.dorvirio.identity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.dorvirio.identity.TestVault.app
import com.dorvirio.identity.TestVault.saveAccounts
import com.dorvirio.identity.sdk.AuthHandoffLauncher
import com.dorvirio.identity.sdk.MeshAccount
import com.dorvirio.identity.vault.TzAuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class AuthHandoffTest {

    /**
     * Built when the test instance is made, so each test has a resumed activity to launch from,
     * and its shadow records the intents it starts.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun signIn() {
        AndroidKeyStoreStub.install()
        saveAccounts(activeId = "b2")
    }

    /** Launches the handoff from the host app and runs the vault activity it starts. */
    private fun startApproval(caller: String = app.packageName, audience: String? = null): TzAuthActivity {
        assertTrue(AuthHandoffLauncher.launchAuthHandoff(host, "Mesh Mail"))
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(AuthHandoffLauncher.REQUEST_CODE_TZ_AUTH, started.requestCode)
        assertEquals(AuthHandoffLauncher.VAULT_AUTH_ACTIVITY, started.intent.component!!.className)
        // Replacing the audience extra after launch lets a test make caller and audience disagree.
        // setCallingPackage has to come before setup because TzAuthActivity reads callingPackage
        // in onCreate.
        audience?.let { started.intent.putExtra("request_audience", it) }
        val controller = Robolectric.buildActivity(TzAuthActivity::class.java, started.intent)
        shadowOf(controller.get()).setCallingPackage(caller)
        return controller.setup().get()
    }

    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // The dialog's button handler delivers the click through a message, so the main looper is
        // idled before the result is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun replyOf(activity: TzAuthActivity): MeshAccount? = shadowOf(activity).let {
        AuthHandoffLauncher.handleActivityResult(AuthHandoffLauncher.REQUEST_CODE_TZ_AUTH, it.resultCode, it.resultIntent)
    }

    @Test
    fun approvedHandoffReturnsTheActiveAccount() {
        assertTrue(AuthHandoffLauncher.isVaultAvailable(host))
        val vault = startApproval()
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(vault.isFinishing)
        assertEquals(MeshAccount("b2", "ben@mail.test", "Ben", "https://img.test/b", true), replyOf(vault))
    }

    @Test
    fun deniedForeignOrMismatchedRepliesGiveNoAccount() {
        val denied = startApproval()
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).resultCode)
        assertNull(replyOf(denied))

        // The first case fails the caller == audience check, since the caller stays this app's
        // package. The second case has a matching caller and audience, so with b2 active the
        // refusal can only come from CallerValidator rejecting com.example.spy.
        for (foreign in listOf(startApproval(audience = "com.dorvirio.elsewhere"), startApproval("com.example.spy", "com.example.spy"))) {
            assertTrue(foreign.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(foreign).resultCode)
        }

        // A fresh launch comes first, so the forged reply, whose nonce is 64 zeros rather than the
        // one just sent, is judged while a handoff is outstanding.
        startApproval()
        val otherNonce = Intent().putExtra("auth_nonce", "0".repeat(64)).putExtra("auth_account", """{"id":"b2"}""")
        assertNull(AuthHandoffLauncher.handleActivityResult(AuthHandoffLauncher.REQUEST_CODE_TZ_AUTH, Activity.RESULT_OK, otherNonce))

        shadowOf(app.packageManager).removePackage(AuthHandoffLauncher.VAULT_PACKAGE_NAME)
        assertFalse(AuthHandoffLauncher.launchAuthHandoff(host, "Mesh Mail"))
    }
}
