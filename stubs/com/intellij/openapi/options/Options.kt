// Stand-in for the IDE's settings pages.
package com.intellij.openapi.options

import com.intellij.openapi.util.Getter
import javax.swing.JComponent

interface Configurable {
  fun getDisplayName(): String
  fun createComponent(): JComponent
  fun isModified(): Boolean
  fun apply()
  fun reset()
}

interface ConfigurableUi<S> {
  fun reset(settings: S)
  fun isModified(settings: S): Boolean
  fun apply(settings: S)
  fun getComponent(): JComponent
}

class SimpleConfigurable<UI : ConfigurableUi<S>, S> private constructor(private val displayName: String, private val uiClass: Class<UI>, private val settings: Getter<S>) : Configurable {
  private var ui: UI? = null
  override fun getDisplayName() = displayName
  override fun createComponent() = (ui ?: uiClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance().also { ui = it; it.reset(settings.get()) }).getComponent()
  override fun isModified() = ui?.isModified(settings.get()) == true
  override fun apply() { ui?.apply(settings.get()) }
  override fun reset() { ui?.reset(settings.get()) }
  companion object {
    /**
     * The id and help topic are ignored here, while the IDE uses them to find the page and its
     * help.
     */
    @JvmStatic fun <UI : ConfigurableUi<S>, S> create(id: String, displayName: String, helpTopic: String?, uiClass: Class<UI>, settingsGetter: Getter<S>) = SimpleConfigurable(displayName, uiClass, settingsGetter)
    @JvmStatic fun <UI : ConfigurableUi<S>, S> create(id: String, displayName: String, uiClass: Class<UI>, settingsGetter: Getter<S>) = SimpleConfigurable(displayName, uiClass, settingsGetter)
  }
}
