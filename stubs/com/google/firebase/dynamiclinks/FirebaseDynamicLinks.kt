/*
 * Stand-in for Firebase Dynamic Links (a Google service reached through Google Play services on a
 * phone, which cannot be had here), with only the members that the app calls. A long dynamic link
 * carries its deep link in its `link` query parameter, and that is what it resolves to; a link with
 * none fails the task.
 */
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {

    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData> {
        val deepLink = intent.data?.takeIf { it.isHierarchical }?.getQueryParameter("link")
        return if (deepLink.isNullOrEmpty()) {
            Tasks.forException(IllegalArgumentException("no deep link in ${intent.data}"))
        } else {
            Tasks.forResult(PendingDynamicLinkData(Uri.parse(deepLink)))
        }
    }

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}
