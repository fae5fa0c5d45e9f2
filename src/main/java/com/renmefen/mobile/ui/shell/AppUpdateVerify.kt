package com.renmefen.mobile.ui.shell

import java.io.File
import java.net.URI
import java.security.MessageDigest

/**
 * Resolve an entry APK URL (absolute or relative) against the manifest URL and allow only the
 * same host over HTTPS. Returns the resolved absolute URL, or null if it is empty,
 * unparseable, not HTTPS, different host/port, or carries userinfo.
 */
internal fun resolveSameHostApkUrl(manifestUrl: String, apkUrl: String?): String? {
  val raw = apkUrl?.trim().orEmpty()
  if (raw.isEmpty()) return null
  return try {
    val manifest = URI(manifestUrl)
    val resolved = manifest.resolve(raw)
    val httpsSameHost =
      resolved.scheme.equals("https", ignoreCase = true) &&
        resolved.host != null &&
        resolved.host.equals(manifest.host, ignoreCase = true) &&
        resolved.port == manifest.port &&
        resolved.rawUserInfo == null
    if (httpsSameHost) resolved.toString() else null
  } catch (e: Exception) {
    // Unparseable or unresolvable input throws; any failure yields no URL rather than propagating.
    null
  }
}

/**
 * Normalize an optional manifest sha256. Treats blank as [ExpectedDigest.None].
 * Otherwise requires exactly 64 hex chars (optionally prefixed `sha256:`) — anything
 * else is [ExpectedDigest.Invalid].
 */
internal fun parseExpectedSha256(value: String?): ExpectedDigest {
  val v = value?.trim().orEmpty()
  if (v.isEmpty()) return ExpectedDigest.None
  // Prefix removal is case-sensitive, so "Sha256:" stays and fails the length check.
  val hex = v.removePrefix("sha256:").removePrefix("SHA256:").replace(" ", "").lowercase()
  val wellFormed = hex.length == 64 && hex.all { it in '0'..'9' || it in 'a'..'f' }
  return if (wellFormed) ExpectedDigest.Sha256(hex) else ExpectedDigest.Invalid
}

/** Stream the file through SHA-256 and return its lowercase hex digest. */
internal fun sha256Hex(file: File): String {
  val digest = MessageDigest.getInstance("SHA-256")
  file.inputStream().use { input ->
    val buf = ByteArray(64 * 1024)
    while (true) {
      val n = input.read(buf)
      // A negative count marks end of stream; a positive count may be shorter than the buffer.
      if (n < 0) break
      digest.update(buf, 0, n)
    }
  }
  // 32 digest bytes become 64 hex chars; %02x keeps leading zeros, e.g. 0x0a gives "0a".
  return digest.digest().joinToString("") { "%02x".format(it) }
}

/** Empreinte attendue d'un APK : absente, illisible, ou SHA-256 hexadécimal minuscule. */
internal sealed class ExpectedDigest {
  object None : ExpectedDigest()
  object Invalid : ExpectedDigest()
  data class Sha256(val hex: String) : ExpectedDigest()
}
