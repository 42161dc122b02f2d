// Stand-in for the IDE's debugger values.
package org.jetbrains.debugger.values

import com.intellij.util.ThreeState
import org.jetbrains.concurrency.Obsolescent
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.Variable

enum class ValueType {
  OBJECT, NUMBER, STRING, FUNCTION, BOOLEAN, ARRAY, NODE, UNDEFINED, NULL, SYMBOL, BIGINT
}

interface Value {
  val type: ValueType
  val valueString: String?
}

interface ObjectValue : Value {
  val className: String?
  val properties: Promise<List<Variable>>
  fun hasProperties(): ThreeState
  fun getProperties(names: List<String>, evaluateContext: EvaluateContext, obsolescent: Obsolescent): Promise<List<Variable>>
}

open class PrimitiveValue(override val type: ValueType, override val valueString: String) : Value {
  companion object {
    @JvmField val UNDEFINED = PrimitiveValue(ValueType.UNDEFINED, "undefined")
    @JvmField val NULL = PrimitiveValue(ValueType.NULL, "null")
  }
}
