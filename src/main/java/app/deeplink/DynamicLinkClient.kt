/*
 * Adds a dynamicLinks property to Firebase that returns the shared FirebaseDynamicLinks instance.
 */
package app.deeplink

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks get() = FirebaseDynamicLinks.getInstance()
