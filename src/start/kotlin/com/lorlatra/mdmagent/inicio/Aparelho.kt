package com.lorlatra.mdmagent.inicio

import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStub

/** Robolectric as the device: the Android Keystore is there before the app starts. */
class Aparelho(klass: Class<*>) : RobolectricTestRunner(klass) {
    init {
        AndroidKeyStoreStub.instalar()
    }
}
