package com.intellij.javascript.debugger.settings

// URL patterns separated by ';' that stepping does not stop in
class SteppingFilter(var isEnabled: Boolean = true, var urlPattern: String? = null)

// when enabled, object nodes show these properties
class CustomObjectPresentationState(var isEnabled: Boolean = false, var propertiesToShow: List<String> = emptyList())
