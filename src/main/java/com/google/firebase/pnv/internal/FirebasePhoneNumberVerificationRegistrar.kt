/*
 * Registers with Firebase's component system a factory that builds the phone number verification
 * service for a FirebaseApp. The factory declares the app as a required dependency, then uses the
 * app's application context, API key and application ID to construct the implementation together
 * with a new internal client, a CredentialManager and a TestSessionManager.
 */
package com.google.firebase.pnv.internal

import androidx.credentials.CredentialManager
import com.google.firebase.FirebaseApp
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.Dependency
import com.google.firebase.pnv.FirebasePhoneNumberVerification
import com.google.firebase.pnv.FirebasePhoneNumberVerificationImpl
import com.google.firebase.pnv.InternalFpnvClient
import com.google.firebase.pnv.TestSessionManager

/**
 * A [ComponentRegistrar] that sets up the components necessary for Firebase Phone Number Verification feature.
 */
class FirebasePhoneNumberVerificationRegistrar: ComponentRegistrar{

    override fun getComponents(): List<Component<*>> {
        // The list holds one component, and its FirebaseApp dependency must be declared so the
        // container can resolve the app inside the factory.
        return listOf(
            Component.builder(FirebasePhoneNumberVerification::class.java)
                .add(Dependency.required(FirebaseApp::class.java))
                .factory { componentContainer ->
                    val firebaseApp = componentContainer.get(FirebaseApp::class.java)
                    // Each factory call creates new collaborator instances, and the three that
                    // take a context all receive the application context.
                    FirebasePhoneNumberVerificationImpl(
                        firebaseApp.applicationContext,
                        InternalFpnvClient(firebaseApp.applicationContext),
                        CredentialManager.create(firebaseApp.applicationContext),
                        TestSessionManager(),
                        firebaseApp.options.apiKey,
                        firebaseApp.options.applicationId
                    )
                }.build()
        )
    }
}
