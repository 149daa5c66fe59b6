/*
 * Wraps the private SharedPreferences file named app. put stores booleans, ints and longs as they
 * are and anything else as its toString text, saved with apply. get returns the stored value, or
 * the default when the key is absent.
 */
package preferences

import android.content.Context
import android.content.SharedPreferences

object PreferenceStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
    }

    fun put(key: String, value: Any) {
        prefs.edit().apply {
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    fun get(key: String, default: Any): Any = prefs.all[key] ?: default
}
