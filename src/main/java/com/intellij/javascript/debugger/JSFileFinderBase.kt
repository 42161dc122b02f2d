package com.intellij.javascript.debugger

import org.jetbrains.annotations.ApiStatus

/**
 * @Deprecated Use DebuggableFileFinder
 */
@ApiStatus.ScheduledForRemoval(inVersion = "2020.1")
@Deprecated("Deprecated, use DebuggableFileFinder")
class JSFileFinderBase
