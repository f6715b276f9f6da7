/*
 * Process-wide token copy read by ApiClient's interceptor, kept volatile for visibility across
 * threads.
 */
package com.brivemex.app.data

object AuthStoreHolder {
    @Volatile
    var token: String? = null
}
