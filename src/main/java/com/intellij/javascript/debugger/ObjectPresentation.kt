package com.intellij.javascript.debugger

import com.intellij.util.ThreeState
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePresentation
import org.jetbrains.concurrency.Obsolescent
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.ValueType
import java.util.function.Consumer
import javax.swing.Icon

// an object node shown as a text alone: a DOM node's tag, or the chosen properties of an object
class ObjectPresentation(private val text: String) : XValuePresentation() {
  override fun renderValue(renderer: XValueTextRenderer) = renderer.renderValue(text)
}

// presents an object by the properties the data views setting names, e.g. {id: 3, name: "a"}
class PropertiesSuccessHandler(private val node: XValueNode, private val obsolescent: Obsolescent, private val value: ObjectValue, private val icon: Icon) : Consumer<List<Variable>> {
  override fun accept(properties: List<Variable>) {
    // A result for a node that is no longer current is dropped.
    if (obsolescent.isObsolete) return
    val text = properties.joinToString(", ", "{", "}") {
      val v = it.value
      "${it.name}: ${if (v?.type == ValueType.STRING) "\"${v.valueString}\"" else v?.valueString}"
    }
    // The node stays expandable unless the value surely has no properties, so an unsure answer
    // keeps the expander.
    node.setPresentation(icon, ObjectPresentation(text), value.hasProperties() != ThreeState.NO)
  }
}
