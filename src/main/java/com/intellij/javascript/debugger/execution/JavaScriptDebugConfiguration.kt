/*
 * A run profile that carries a debug session's name and page URL, plus an editable list of
 * local-path-to-remote-URL mappings.
 */
package com.intellij.javascript.debugger.execution

import com.intellij.execution.configurations.RunProfile
import com.intellij.util.Url

class JavaScriptDebugConfiguration(private val name: String, val pageUrl: Url) : RunProfile {
  val mappings: MutableList<RemoteUrlMappingBean> = ArrayList()

  override fun getName() = name
}

class RemoteUrlMappingBean(@JvmField var localFilePath: String, @JvmField var remoteUrl: String)
