/*
 * Groups standalone helpers used across the app: the device's charger state read from the sticky
 * battery broadcast, hex-encoded SHA-1 and SHA-256 digests of text, a manufacturer check, and
 * checks on usernames and email addresses. None of the public helpers keeps state or needs setup
 * or a call order, and only the battery check needs a Context.
 */
package com.brinetia.common.stringutils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.util.Patterns
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.nio.charset.StandardCharsets
import kotlin.jvm.JvmStatic

object SecurityUtils {

    private const val SHA1 = "SHA-1"
    private const val SHA256 = "SHA-256"
    private const val NOT_PLUGGED = 1
    private const val PLUGGED_AC = 2
    private const val PLUGGED_USB = 3
    private const val PLUGGED_WIRELESS = 4

    private const val MAN_SAMSUNG = "Samsung"
    private const val MAN_HUAWEI = "Huawei"

    const val USERNAME_MIN_LENGTH = 5
    const val USERNAME_MAX_LENGTH = 20

    /**
     * Registering a null receiver returns the last sticky battery intent without listening for
     * updates. Its plug extra is mapped to this object's own codes, not BatteryManager's, so USB
     * (BatteryManager value 2) comes back as 3. A missing intent, -1 or 0 all give NOT_PLUGGED.
     */
    @JvmStatic
    fun checkConnected(context: Context): Int {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus = context.registerReceiver(null, ifilter)
        return batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            ?.let {
                when {
                    it == BatteryManager.BATTERY_PLUGGED_USB -> PLUGGED_USB
                    it == BatteryManager.BATTERY_PLUGGED_AC -> PLUGGED_AC
                    it == BatteryManager.BATTERY_PLUGGED_WIRELESS -> PLUGGED_WIRELESS
                    else -> NOT_PLUGGED
                }
            } ?: NOT_PLUGGED

    }

    @JvmStatic
    fun encryptSha256(text: String) = hashify(text, SHA256)

    @JvmStatic
    fun encryptSha1(text: String) = hashify(text, SHA1)

    /**
     * Encodes the text as ISO-8859-1 bytes, digests them and hex-encodes the result, so a digest
     * only matches one made from the same byte encoding. If the algorithm is unavailable, the
     * method returns an empty string instead of throwing.
     */
    private fun hashify(text: String, algorithm: String): String {

        val input: ByteArray

        try {
            val digest = MessageDigest.getInstance(algorithm)
            input = text.toByteArray(StandardCharsets.ISO_8859_1)
            digest.update(input, 0, input.size)

            return convertToHex(digest.digest())

        } catch (e: NoSuchAlgorithmException) {
        }

        return ""
    }

    /**
     * Each byte becomes exactly two lowercase hex digits, negative bytes included (a byte of -1
     * gives "ff"), so SHA-256 yields 64 characters and SHA-1 yields 40.
     */
    private fun convertToHex(data: ByteArray): String =
        data.joinToString("") { _byte ->
            "%02x".format(_byte)
        }

    private fun dumbEncrypt(input: String): String {
        val output = CharArray(input.length)
        for (i in input.indices) {
            val c1 = input[i].toInt() shl 2
            val c2 = when {
                c1 in 385..488 -> {
                    val zoomD = c1 - 20
                    zoomD % 104 + 388
                }
                c1 in 257..360 -> {
                    val zoomC = c1 - 24
                    zoomC % 104 + 260
                }
                c1 in 192..231 -> {
                    val zoomB = c1 - 16
                    zoomB % 40 + 192
                }
                else -> {
                    c1
                }
            }
            output[i] = (c2 / 4).toChar()
        }
        return String(output)
    }

    /**
     * True only when privacy is being changed and no username is set; a non-empty name such as a
     * single space counts as set.
     */
    @JvmStatic
    fun usernameRequiredForPrivacy(username: String?, changingPrivacy: Boolean): Boolean =
        changingPrivacy && (username == null || username.isEmpty())

    /**
     * Checks whether the device has a Secure Folder feature to move sensitive app
     * data to an "isolated container" for security.
     *
     * List of manufacturers with this feature: Huawei, Samsung
     */
    fun isDeviceWithSecureFolder(): Boolean =
        (Build.MANUFACTURER.equals(MAN_SAMSUNG, ignoreCase = true) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ||
                Build.MANUFACTURER.equals(MAN_HUAWEI, ignoreCase = true)

    @JvmStatic
    val obfuscatedStorePackage: String
        get() = "qca/obrfcwr.jsbrwbu"

    /**
     * Null gives false without reaching the platform email pattern.
     */
    fun validEmail(email: String?): Boolean =
        email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
