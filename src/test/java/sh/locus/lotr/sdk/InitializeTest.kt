package sh.locus.lotr.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import sh.locus.lotr.sdk.auth.UserAuthParams
import sh.locus.lotr.sdk.exception.LotrSdkError

class InitializeTest : SdkTestBase() {
    @Test
    fun goodCredentialsAuthenticateAndStoreConfig() {
        assertNull(initialize(available = true))
        assertEquals(LocusLotrSdkState.AUTHENTICATED, sdk.getState())
        assertEquals("AVAILABLE", server.userStatus(CLIENT, USER))
        assertEquals("key-1", sdk.preferencesManager.getClientAppConfig()!!.locationSetting.skyhookKey)
    }

    @Test
    fun wrongPasswordIsBadAuthAndStoresNothing() {
        assertEquals(LotrSdkError.Code.BAD_AUTH, initialize(UserAuthParams(CLIENT, USER, "wrong"))!!.code)
        assertEquals(LocusLotrSdkState.NOT_INITIALIZED, sdk.getState())
        assertNull(sdk.preferencesManager.getContextParams())
        assertNull(sdk.preferencesManager.getUser())
    }
}
