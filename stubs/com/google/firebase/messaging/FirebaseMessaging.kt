/*
 * Stand-in for Firebase Cloud Messaging (a Google service reached through Google Play services on a
 * phone, which cannot be had here), with only the members that the app calls: it hands out this
 * app instance's registration token, made once per instance.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val registrationToken: String = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
