// Stand-in for the IDE's built-in web server paths: /<project>/<path>.
package org.jetbrains.builtInWebServer

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.*
import java.util.UUID

class WebServerPathToFileManager private constructor(private val project: Project) {
  fun getPath(file: VirtualFile) = VfsUtil.getRelativeLocation(file, project.baseDir)?.let { "${project.name}/$it" }
  fun findVirtualFile(path: String) = path.trimStart('/').let { if (it == project.name) "" else it.removePrefix(project.name + "/").takeIf { r -> r != it } }
    ?.let { project.baseDir.findFileByRelativePath(it) }
  companion object { fun getInstance(project: Project) = WebServerPathToFileManager(project) }
}

class BuiltInServerOptions private constructor() {
  @JvmField var builtInServerPort = 63342
  @JvmField var builtInServerAvailableExternally = false
  companion object { private val INSTANCE = BuiltInServerOptions(); @JvmStatic fun getInstance() = INSTANCE }
}

private val TOKEN = UUID.randomUUID().toString()

fun acquireToken() = TOKEN
