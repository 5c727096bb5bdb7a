package com.mireRia.util

import android.content.Context
import android.provider.Settings
import java.util.Locale

/**
 * Device metadata: id, app version and language.
 */
object DeviceInfo {

  /** App version string. */
  fun appVersion(): String = "1.0"

  /** Device language, e.g. "en". */
  fun language(): String = Locale.getDefault().language

  /**
   * Per-app, per-device pseudonymous id (`ANDROID_ID`), or an empty string if unavailable.
   */
  fun deviceId(context: Context): String =
    runCatching {
      // getString can return null or throw. Both become "", so callers must treat an empty id as
      // unknown.
      Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }.getOrDefault("")
}
