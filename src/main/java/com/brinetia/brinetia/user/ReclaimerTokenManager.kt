package com.brinetia.brinetia.user

import com.brinetia.brinetia.io.PrefUtils
import java.util.UUID

/**
 * Singleton class that manages the user's reclaimer token
 */
object ReclaimerTokenManager {
    private const val RECLAIMER_TOKEN_KEY: String = "reclaimer_token_key"
    private var reclaimerToken: String = ""

    /**
     * Get the reclaimer token
     *
     * @return reclaimer token (previously saved or new created)
     */
    fun getReclaimerToken(): String {
        // An empty string means not yet loaded; once set, the token is served from memory.
        if (reclaimerToken.isNotEmpty()) {
            return reclaimerToken
        }

        // Get from local storage
        reclaimerToken = PrefUtils.getFromPrefs(RECLAIMER_TOKEN_KEY, "")
        if (reclaimerToken.isNotEmpty()) {
            return reclaimerToken
        }

        // Generate
        reclaimerToken = UUID.randomUUID().toString()
        PrefUtils.saveToPrefs(RECLAIMER_TOKEN_KEY, reclaimerToken)
        return reclaimerToken
    }

}
