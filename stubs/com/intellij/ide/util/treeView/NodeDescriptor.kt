// Stand-in for the IDE's descriptor of a tree node.
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project

abstract class NodeDescriptor<E>(protected val myProject: Project?, val parentDescriptor: NodeDescriptor<*>?) {
  open fun getWeight() = 0
}
