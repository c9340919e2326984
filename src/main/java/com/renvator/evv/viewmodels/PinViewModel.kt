/*
 * Holds the PIN being typed in a mutable buffer and a biometric crypto object built on first
 * access.
 */
package com.renvator.evv.viewmodels

import androidx.biometric.BiometricPrompt
import com.renvator.evv.utils.pin.BiometricUtil

class PinViewModel: BaseViewModel() {

    val pin = StringBuilder()

    /**
     * crypt object for Biometrics
     */
    val cryptoObject: BiometricPrompt.CryptoObject? by lazy {
        BiometricUtil.createCryptoObjectForEncryption()
    }
}
