package com.norvitra.rmk.employee

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberPlatformStore(): KeyValueStore {
    val context = LocalContext.current.applicationContext
    return remember(context) {
        SharedPreferencesKeyValueStore(context.getSharedPreferences("rmk_employee", Context.MODE_PRIVATE))
    }
}

private class SharedPreferencesKeyValueStore(private val preferences: SharedPreferences) : KeyValueStore {
    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
