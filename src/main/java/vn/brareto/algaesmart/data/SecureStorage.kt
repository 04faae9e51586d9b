/*
 * Keeps the server URL, the session, the display presets and the offline data in the app's
 * private preferences; objects are stored as JSON.
 */
package vn.brareto.algaesmart.data

import android.content.Context
import kotlinx.serialization.json.Json

class SecureStorage(context: Context) {
    private val prefs = context.getSharedPreferences("algaesmart", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    val serverUrl: String get() = prefs.getString("server_url", null) ?: "https://plant-server.example"
    val lastEmail: String get() = prefs.getString("last_email", null).orEmpty()
    val savedUser: AuthUser? get() = read("user")
    val themeMode: ThemeMode get() = ThemeMode.entries.find { it.name == prefs.getString("theme_mode", null) } ?: ThemeMode.OUTDOOR_LIGHT
    val fontPreset: FontScalePreset get() = FontScalePreset.entries.find { it.name == prefs.getString("font_preset", null) } ?: FontScalePreset.NORMAL

    fun getToken(): String? = prefs.getString("token", null)
    fun setServerUrl(url: String): Boolean = prefs.edit().putString("server_url", url).commit()
    fun setThemeMode(mode: ThemeMode) = prefs.edit().putString("theme_mode", mode.name).apply()
    fun setFontPreset(preset: FontScalePreset) = prefs.edit().putString("font_preset", preset.name).apply()

    fun saveSession(token: String, user: AuthUser?): Boolean = prefs.edit().putString("token", token)
        .putString("user", user?.let { json.encodeToString(it) }).apply { if (user != null) putString("last_email", user.email) }.commit()
    fun clearSession() = prefs.edit().remove("token").remove("user").apply()

    fun loadOfflineQueue(): List<OfflineQueueEntry> = read("offline_queue") ?: emptyList()
    fun saveOfflineQueue(list: List<OfflineQueueEntry>) = prefs.edit().putString("offline_queue", json.encodeToString(list)).apply()
    fun loadOfflineSnapshot(): OfflineSnapshotCache? = read("offline_snapshot")
    fun saveOfflineSnapshot(snapshot: OfflineSnapshotCache) = prefs.edit().putString("offline_snapshot", json.encodeToString(snapshot)).apply()

    private inline fun <reified T> read(key: String): T? =
        prefs.getString(key, null)?.let { runCatching { json.decodeFromString<T>(it) }.getOrNull() }
}
