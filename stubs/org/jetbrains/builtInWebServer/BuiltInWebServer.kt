// Stand-in for the IDE's built-in web server paths: /<project>/<path>.
package org.jetbrains.builtInWebServer

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.*
import java.util.UUID

class WebServerPathToFileManager(private val project: Project) {
  /**
   * Only the project's base directory is searched; the IDE's manager also resolves other roots.
   */
  fun getPath(file: VirtualFile) = VfsUtil.getRelativeLocation(file, project.baseDir)?.let { "${project.name}/$it" }
  fun findVirtualFile(path: String) = "$path/".trimStart('/').removePrefix(project.name + "/").takeIf { it != "$path/".trimStart('/') }?.let { project.baseDir.findFileByRelativePath(it) }
  companion object { fun getInstance(project: Project) = WebServerPathToFileManager(project) }
}

object BuiltInServerOptions {
  @JvmStatic fun getInstance() = this
  @JvmField var builtInServerPort = 63342
  @JvmField var builtInServerAvailableExternally = false
}

private val TOKEN = UUID.randomUUID().toString()

fun acquireToken() = TOKEN
