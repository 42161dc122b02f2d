// Stand-in for the IDE's data manager.
package com.intellij.ide

import com.intellij.openapi.actionSystem.*
import java.awt.Component

object DataManager {
  fun getInstance() = this
  fun getDataContext(component: Component?) = DataContext { id -> generateSequence(component) { it.parent }.firstNotNullOfOrNull { (it as? DataProvider)?.getData(id) } }
}
