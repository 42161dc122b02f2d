package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.lang.javascript.JavaScriptFileType
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.ProjectScope
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.LocalTimeCounter
import com.intellij.util.PathUtilRt
import com.intellij.util.Url
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.Variable
import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.regex.Pattern

val LOG: Logger = Logger.getInstance(JavaScriptDebugProcess::class.java)

fun hasWebpackScheme(url: Url) = url.scheme == "webpack"

// a project file whose path ends with path or a shorter tail of it
fun findByRelativePath(path: String, project: Project): VirtualFile? {
  // Both slash kinds split and empty parts are dropped; "a/b/c.js" tries "a/b/c.js", then
  // "b/c.js", then "c.js". The first file under any root wins, directories are skipped, and an
  // empty path gives null.
  val segments = path.split('/', '\\').filter { it.isNotEmpty() }
  for (i in segments.indices) {
    val relative = segments.subList(i, segments.size).joinToString("/")
    for (root in ProjectRootManager.getInstance(project).contentRoots) {
      root.findFileByRelativePath(relative)?.let { if (!it.isDirectory) return it }
    }
  }
  return null
}

// the project file of the URL's name whose path ends most like the URL's
fun findByName(url: Url, project: Project): VirtualFile? {
  val name = PathUtilRt.getFileName(url.path)
  // A URL path ending in a slash has no name and finds nothing.
  if (name.isEmpty()) return null
  // The file-name index is read inside a read action.
  val files = runReadAction { FilenameIndex.getVirtualFilesByName(project, name, ProjectScope.getContentScope(project)) }
  // The score is the length of the common path ending: URL path "/src/app.js" against file
  // "/p/src/app.js" scores 11. A tie keeps the first file; no files gives null.
  return files.maxByOrNull { file -> file.path.reversed().zip(url.path.reversed()).takeWhile { it.first == it.second }.size }
}

/**
 * An invalid expression counts as no match; find looks anywhere, so only anchors in regExp pin the
 * match.
 */
fun match(regExp: String, url: String) = try { Pattern.compile(regExp).matcher(url).find() } catch (e: Exception) { false }

// the location's URL with any query or fragment
fun createUrlRegExp(location: Location, caseSensitive: Boolean) = (if (caseSensitive) "^" else "(?i)^") +
  location.url.trimParameters().toExternalForm().replace(Regex("[\\\\^$.|?*+()\\[\\]{}/]"), "\\\\$0") + "([?#].*)?$"

fun getContextElement(file: VirtualFile, offset: Int, project: Project): PsiElement? =
  PsiManager.getInstance(project).findFile(file)?.findElementAt(offset)

// names the VM makes up for its own use (empty, or starting with a dot) are hidden
fun isVariableVisible(variable: Variable) = variable.name.isNotEmpty() && !variable.name.startsWith('.')

val propertiesToShow: List<String>
  get() = JavaScriptDebuggerSettings.getInstance().objectPresentation.let { if (it.isEnabled) it.propertiesToShow else emptyList() }

object JSDebuggerBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.JSDebuggerBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}

// the console's input: an in-memory JavaScript file that never takes breakpoints
class EvalScriptVirtualFile(name: String) : LightVirtualFile(name, JavaScriptFileType.INSTANCE, "", Charsets.UTF_8, LocalTimeCounter.currentTime())

// the frame whose variables the console input can see; null while not paused
class LocalVariablesHolder(val viewSupport: JavaScriptDebuggerViewSupport) {
  @Volatile var callFrame: CallFrame? = null
}

class GlobalVariablesHolder(val debugProcess: JavaScriptDebugProcess<*>)

class JSDebuggerEditorsProvider : XDebuggerEditorsProvider()
