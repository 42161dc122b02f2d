package com.intellij.javascript.debugger.settings

// one row of the stepping filters: URL patterns separated by ';' that stepping does not stop in
class SteppingFilter(var isEnabled: Boolean = true, var urlPattern: String? = null)

// when enabled, object nodes show the values of these properties instead of their class name
class CustomObjectPresentationState(var isEnabled: Boolean = false, var propertiesToShow: List<String> = emptyList())
