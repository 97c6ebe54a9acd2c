/*
 * Wraps a lambda as a ViewModelProvider.Factory; create ignores the requested class and returns
 * the lambda's result.
 */
package com.norvario.core.models

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

fun <VM : ViewModel> viewModelProviderFactoryOf(factory: () -> VM): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = factory() as T
    }
