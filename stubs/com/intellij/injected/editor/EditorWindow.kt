// Stand-in for the IDE's editor over a language fragment injected in a host file.
package com.intellij.injected.editor

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

interface EditorWindow : Editor {
  fun getInjectedFile(): PsiFile
}
