/*
 * Stateless helpers in two groups: device-state queries read from system services on each call,
 * and byte transforms that chain as gzip, AES-GCM under a key hashed from a string, then hex text.
 */
package com.evtetro.sdk.tracking.core.utils

import android.app.ActivityManager
import android.content.Context
import android.location.LocationManager
import android.provider.Settings

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CoreUtils {
    /**
     * Sent as phoneEvent in place of the permission state while location is switched off.
     */
    const val EVENT_LOCATION_PROVIDER_OFF = 5

    private const val IV_LENGTH = 12

    @JvmStatic
    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // From Android O, getRunningServices lists only the caller's own services, enough for a
        // service of this app; matching is by class name.
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    @JvmStatic
    fun isAirplaneModeOn(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0

    @JvmStatic
    fun compress(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the gzip stream, which writes its trailer; reading out inside the block would
        // give incomplete data.
        GZIPOutputStream(out).use { it.write(data) }
        return out.toByteArray()
    }

    /**
     * An AES-256 key: the SHA-256 digest of the device key.
     */
    @JvmStatic
    fun getSecretKey(key: String): SecretKey =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")

    /**
     * AES/GCM with a random 12-byte IV written ahead of the cipher text; null when encryption fails.
     */
    @JvmStatic
    fun encrypt(data: ByteArray, key: SecretKey): ByteArray? = try {
        // A fresh random IV per call, since GCM must not reuse an IV under the same key; the tag
        // is 128 bits.
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // Output is IV, cipher text, then the 16-byte tag: 100 input bytes give 12 + 100 + 16 =
        // 128.
        iv + cipher.doFinal(data)
    } catch (e: Exception) {
        LogsUtils.e(e)
        null
    }

    @JvmStatic
    fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
