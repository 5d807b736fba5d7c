package com.brinetia.brinetia.fontviews

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Patterns
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getResourceId
import com.brinetia.common.text.BrinetiaEditText

/**
 * An email field. It checks the address (required, well formed) and offers a correction for a
 * misspelt common mail domain, which the user accepts or overrides by submitting again.
 *
 * Its background follows its state (empty, focused, filled) unless it is made static.
 */
class EmailEditText : BrinetiaEditText {
    companion object {
        private val COMMON_DOMAINS = listOf(
            "gmail.com", "yahoo.com", "hotmail.com", "outlook.com", "icloud.com", "aol.com", "live.com", "msn.com"
        )
    }

    private var staticBackground = false
    /** The text whose typo correction was last shown; submitting it unchanged accepts it. */
    private var correctionShownFor: String? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        setOnFocusChangeListener { _, _ -> updateBackground() }
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = updateBackground()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun getEmail(): String = text?.toString()?.trim() ?: ""

    fun setStaticBackground(isStatic: Boolean) {
        staticBackground = isStatic
    }

    private fun updateBackground() {
        if (staticBackground) return
        val attr = when {
            hasFocus() -> R.attr.signup_text_entry_focused
            getEmail().isEmpty() -> R.attr.signup_text_entry_empty
            else -> R.attr.signup_text_entry_active
        }
        val resource = context.getResourceId(attr)
        if (resource != 0) setBackgroundResource(resource)
    }

    /**
     * Shows the error of the address on the field, if any, and returns whether one was shown.
     * @param required an empty address is an error
     */
    @JvmOverloads
    fun showEmailErrors(required: Boolean = true): Boolean {
        val email = getEmail()
        val error = when {
            email.isEmpty() -> if (required) context.getString(R.string.error_field_required) else null
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> context.getString(R.string.error_invalid_email)
            else -> null
        }
        this.error = error
        if (error != null) requestFocus()
        return error != null
    }

    /**
     * When the domain looks like a misspelt common domain, shows the corrected address on the field
     * and returns true, once per address: submitting the same address again goes through.
     */
    fun showTypoCorrection(): Boolean {
        val email = getEmail()
        if (email == correctionShownFor) return false
        val at = email.lastIndexOf('@')
        if (at < 0) return false
        val domain = email.substring(at + 1).lowercase()
        val suggestion = COMMON_DOMAINS.firstOrNull { it != domain && editDistance(it, domain) in 1..2 } ?: return false
        correctionShownFor = email
        error = context.getString(R.string.email_typo_suggestion, email.substring(0, at + 1) + suggestion)
        requestFocus()
        return true
    }

    private fun editDistance(a: String, b: String): Int {
        val row = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var previous = row[0]
            row[0] = i
            for (j in 1..b.length) {
                val current = row[j]
                row[j] = minOf(row[j] + 1, row[j - 1] + 1, previous + if (a[i - 1] == b[j - 1]) 0 else 1)
                previous = current
            }
        }
        return row[b.length]
    }
}
