/*
 * Keeps one VmScriptFile per decoded, parameter-free script URL. getVmFile looks first at the file
 * cached on the script itself, then at the global weak map by path, and only then creates a new
 * file. Reusing a mapped file rebinds it to the new script.
 */
@file:JvmName("VmScriptFileSystemKt")
package com.intellij.javascript.debugger.scripts

import com.intellij.openapi.util.Key
import com.intellij.util.Url
import com.intellij.util.containers.ContainerUtil
import org.jetbrains.debugger.Script

val VM_SCRIPT_FILE_KEY = Key.create<VmScriptFile>("js.debugger.vm.script.file")

internal val createdVmFiles = ContainerUtil.createConcurrentWeakValueMap<String, VmScriptFile>()

fun toVirtualFilePath(url: Url): String = url.trimParameters().toDecodedForm()

fun getVmFile(script: Script): VmScriptFile {
  // A file already attached to this script takes priority.
  var file = script.getUserData(VM_SCRIPT_FILE_KEY)
  if (file != null) {
    return file
  }

  // URLs that differ only in their parameters map to the same path, and so share one file.
  val filePath = toVirtualFilePath(script.url)
  val vmScriptFile = createdVmFiles[filePath]
  if (vmScriptFile != null) {
    // The setter swaps the content only if the script actually differs.
    vmScriptFile.script = script
    return vmScriptFile
  }

  // putUserDataIfAbsent returns any file stored first by another thread, and that file is the one
  // put into the map.
  file = script.putUserDataIfAbsent(VM_SCRIPT_FILE_KEY, VmScriptFile(script))
  createdVmFiles.put(filePath, file)
  return file
}
