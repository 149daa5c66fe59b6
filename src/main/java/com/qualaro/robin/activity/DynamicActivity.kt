/*
 * Hosts a HomeFragment full-screen. getPage reads from PageRepository the page whose handle came
 * in the page_handle extra, using an empty handle when the extra is missing.
 */
package com.qualaro.robin.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualaro.robin.kotlin.ui.home.fragment.HomeFragment
import data.PageRepository

class DynamicActivity : AppCompatActivity() {
    fun getPage() = PageRepository.getPage(intent.getStringExtra("page_handle") ?: "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction().replace(android.R.id.content, HomeFragment()).commit()
    }
}
