// Stand-in for the IDE's descriptor of a tree node.
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project

abstract class NodeDescriptor<E>(myProject: Project?, parentDescriptor: NodeDescriptor<*>?) {
  open fun getWeight() = 0
}
