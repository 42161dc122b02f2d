// Stand-in for the IDE's presentation of a tree node.
package com.intellij.ide.projectView

import com.intellij.ui.SimpleColoredText
import com.intellij.ui.SimpleTextAttributes
import javax.swing.Icon

class PresentationData : SimpleColoredText() {
  private var icon: Icon? = null
  fun addText(text: String, attributes: SimpleTextAttributes) = append(text, attributes)
  fun setIcon(icon: Icon?) {
    this.icon = icon
  }
  fun getIcon() = icon
}
