/*
 * Exercises the JavaScript debugger settings pages and the application-wide settings object behind
 * them. Pages are built per category through createConfigurables, their Swing controls are found
 * by walking the component tree, and dialog answers come from Messages.testInputDialog, fed from a
 * queue. restoring snapshots every setting the tests change and puts it back in finally, then
 * calls onSettingsChanged so values derived from the filters are rebuilt. The tests cover page
 * labels, editing the data views and stepping lists, how filters are split and cached, and how
 * loadState handles the server options.
 */
package com.intellij.javascript.debugger.settings

import com.intellij.javascript.debugger.onEdt
import com.intellij.javascript.debugger.pausedAt
import com.intellij.javascript.debugger.propertiesToShow
import com.intellij.javascript.debugger.waitFor
import com.intellij.javascript.debugger.withApp
import com.intellij.openapi.application.IdeStandIn
import com.intellij.openapi.options.SimpleConfigurable
import com.intellij.openapi.ui.Messages
import com.intellij.ui.components.JBList
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.settings.DebuggerSettingsCategory
import org.jetbrains.builtInWebServer.BuiltInServerOptions
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JTable

class SettingsTest {
  /**
   * Pre-order: the component itself if it is a c, then the same for each child, so the results
   * follow nesting order.
   */
  private fun <T> Component.all(c: Class<T>): List<T> =
    listOfNotNull(if (c.isInstance(this)) c.cast(this) else null) + ((this as? Container)?.components?.flatMap { it.all(c) } ?: emptyList())

  private inline fun <reified T> Component.all() = all(T::class.java)

  /**
   * Clicks the page's only + button, and fails if there is none or more than one.
   */
  private fun Component.add() = all<JButton>().single { it.text == "+" }.doClick()

  /**
   * single fails unless the category yields exactly one configurable.
   */
  private fun page(category: DebuggerSettingsCategory) = JavaScriptDebuggerSettings.getInstance().createConfigurables(category).single()

  // the settings object is application-wide: every test puts back what it changes
  private fun restoring(test: (JavaScriptDebuggerSettings) -> Unit) {
    // IdeStandIn.start() runs before getInstance so the settings object is available.
    IdeStandIn.start()
    val s = JavaScriptDebuggerSettings.getInstance()
    val flags = listOf(s.isDoNotStepIntoLibraryCode, s.isSteppingFiltersEnabled, s.isWatchReturnValues)
    // New SteppingFilter objects are made, so later changes to the stored filters cannot reach the
    // snapshot.
    val filters = s.steppingFilters.map { SteppingFilter(it.isEnabled, it.urlPattern) }
    val presentation = s.objectPresentation.run { CustomObjectPresentationState(isEnabled, propertiesToShow) }
    val options = BuiltInServerOptions.builtInServerPort to BuiltInServerOptions.builtInServerAvailableExternally
    try {
      test(s)
    }
    finally {
      Messages.testInputDialog = null
      s.isDoNotStepIntoLibraryCode = flags[0]
      s.isSteppingFiltersEnabled = flags[1]
      s.isWatchReturnValues = flags[2]
      s.steppingFilters = filters
      s.objectPresentation = presentation
      BuiltInServerOptions.builtInServerPort = options.first
      BuiltInServerOptions.builtInServerAvailableExternally = options.second
      // Rebuilds the cached filter values so the restored list takes effect.
      JavaScriptDebuggerSettings.onSettingsChanged(false, true)
    }
  }

  @Test
  fun `the registered settings give one data views and one stepping page labelled from the bundle`() {
    IdeStandIn.start()
    val s = JavaScriptDebuggerSettings.getInstance()
    val labels = mapOf(DebuggerSettingsCategory.DATA_VIEWS to listOf("Show the following properties for an object node:" to 'S'),
                       DebuggerSettingsCategory.STEPPING to listOf("Do not step into library scripts" to 'L', "Do not step into scripts:" to 'S'))
    for (category in DebuggerSettingsCategory.values()) {
      val page = s.createConfigurables(category).single()
      assertTrue(page is SimpleConfigurable<*, *>)
      assertEquals("JavaScript", page.getDisplayName())
      // Each checkbox is checked for its text and mnemonic together, in tree order.
      assertEquals(labels[category], onEdt { page.createComponent() }.all<JCheckBox>().map { it.text to it.mnemonic.toChar() })
    }
  }

  @Test
  fun `data views page edits the properties to show and apply rebuilds the views of a running session`() = withApp("app.js:3") {
    pausedAt()
    restoring { s ->
      s.objectPresentation = CustomObjectPresentationState(false, listOf("b"))
      val page = page(DebuggerSettingsCategory.DATA_VIEWS)
      val tree = onEdt { session.ui.tabs.all<XDebuggerTree>().single() }
      val root = waitFor { onEdt { tree.treeModel.root } }
      onEdt {
        val ui = page.createComponent()
        val box = ui.all<JCheckBox>().single()
        val list = ui.all<JBList<*>>().single()
        fun items() = (0 until list.model.size).map { list.model.getElementAt(it) }
        // Initially the box is unchecked, the list is disabled and the page is not modified.
        assertFalse(box.isSelected || list.isEnabled || page.isModified())
        box.doClick()
        assertTrue(list.isEnabled && page.isModified())
        // The answers are used in order: C, a cancelled dialog that adds nothing, a, then d for
        // the later add. The list shows a, b, C rather than C, a, b, so its order ignores case.
        val answers = mutableListOf("C", null, "a", "d")
        Messages.testInputDialog = { answers.removeAt(0) }
        repeat(3) { ui.add() }
        assertEquals(listOf("a", "b", "C"), items())
        page.apply()
        assertFalse(page.isModified())
        ui.add()
        assertTrue(page.isModified())
        // reset drops the pending d and brings back the applied list.
        page.reset()
        assertEquals(listOf("a", "b", "C"), items())
        assertFalse(page.isModified())
      }
      assertTrue(s.objectPresentation.isEnabled)
      assertEquals(listOf("a", "b", "C"), propertiesToShow)
      // Apply gives the running session's variables tree a new root object.
      assertNotSame(root, waitFor { onEdt { tree.treeModel.root }.takeIf { it !== root } })
    }
  }

  @Test
  fun `stepping page edits the filters and apply stores the list only when it changed`() = restoring { s ->
    val lib = SteppingFilter(true, "lib/*")
    s.isDoNotStepIntoLibraryCode = true
    s.isSteppingFiltersEnabled = true
    s.steppingFilters = listOf(lib)
    val page = page(DebuggerSettingsCategory.STEPPING)
    onEdt {
      val ui = page.createComponent()
      val (library, filters) = ui.all<JCheckBox>()
      val table = ui.all<JTable>().single()
      assertTrue(library.isSelected && filters.isSelected && table.isEnabled)
      // The filters checkbox enables and disables the table.
      filters.doClick()
      assertFalse(table.isEnabled)
      filters.doClick()
      assertTrue(table.isEnabled)
      assertFalse(page.isModified())
      // The empty answer adds no row. The second answer adds *.min.js, and the third replaces it
      // through Edit.
      val answers = mutableListOf("", "*.min.js", "*.min.js;vendor/*")
      Messages.testInputDialog = { answers.removeAt(0) }
      ui.add()
      assertEquals(1, table.rowCount)
      ui.add()
      assertEquals("*.min.js", table.getValueAt(1, 1))
      table.setRowSelectionInterval(1, 1)
      ui.all<JButton>().single { it.text == "Edit" }.doClick()
      assertEquals("*.min.js;vendor/*", table.getValueAt(1, 1))
      table.setValueAt(false, 0, 0)
      library.doClick()
      assertTrue(page.isModified())
      page.apply()
      assertFalse(page.isModified())
    }
    assertTrue(lib.isEnabled)
    assertFalse(s.isDoNotStepIntoLibraryCode)
    assertEquals(listOf(false to "lib/*", true to "*.min.js;vendor/*"), s.steppingFilters.map { it.isEnabled to it.urlPattern })
    assertEquals(listOf(true, true, false), listOf("a.min.js", "vendor/x.js", "lib/x.js").map { u -> s.computedSteppingFilters.any { it.acceptsCharSequence(u) } })
    val stored = s.steppingFilters
    val computed = s.computedSteppingFilters
    // A second apply with no change keeps the stored list object, yet the computed matchers are
    // rebuilt.
    onEdt { page.apply() }
    assertSame(stored, s.steppingFilters)
    assertNotSame(computed, s.computedSteppingFilters)
  }

  @Test
  fun `stepping filters are split on semicolons, cached until a flush and empty while off`() = restoring { s ->
    s.isSteppingFiltersEnabled = true
    // The empty segment between the two semicolons and the null pattern yield no matchers. The
    // disabled off.js is left out of enabledSteppingFilters.
    s.steppingFilters = listOf(SteppingFilter(true, "*.min.js;;vendor/*"), SteppingFilter(false, "off.js"), SteppingFilter(true, null))
    JavaScriptDebuggerSettings.onSettingsChanged(false, true)
    assertEquals(listOf("*.min.js;;vendor/*", null), s.enabledSteppingFilters.toList())
    val computed = s.computedSteppingFilters
    // There are two matchers, and each accepts only its own file.
    assertEquals(listOf(listOf(true, false), listOf(false, true)), computed.map { m -> listOf("a.min.js", "vendor/b.js").map { m.acceptsCharSequence(it) } })
    s.steppingFilters = emptyList()
    // Changing the list alone keeps the cached matchers until onSettingsChanged runs.
    assertSame(computed, s.computedSteppingFilters)
    JavaScriptDebuggerSettings.onSettingsChanged(false, true)
    assertEquals(emptyList<Any>(), s.computedSteppingFilters)
    s.steppingFilters = listOf(SteppingFilter(true, "a.js"))
    s.isSteppingFiltersEnabled = false
    JavaScriptDebuggerSettings.onSettingsChanged(false, true)
    // With filters off, both the enabled list and the computed list are empty.
    assertTrue(s.enabledSteppingFilters.isEmpty() && s.computedSteppingFilters.isEmpty())
    s.isSteppingFiltersEnabled = true
    // Turning filters back on recomputes without a flush, giving one matcher for a.js.
    assertEquals(1, s.computedSteppingFilters.size)
  }

  @Test
  fun `loadState copies the stored state and moves the legacy server options once`() = restoring { s ->
    BuiltInServerOptions.builtInServerPort = 63342
    BuiltInServerOptions.builtInServerAvailableExternally = false
    s.loadState(JavaScriptDebuggerSettings().apply {
      builtInServerPort = 8080
      isWatchReturnValues = true
      steppingFilters = listOf(SteppingFilter(true, "x.js"))
      objectPresentation = CustomObjectPresentationState(true, listOf("id"))
    })
    // loadState moves the stored port into BuiltInServerOptions and leaves the external flag as it
    // was.
    assertEquals(8080 to false, BuiltInServerOptions.builtInServerPort to BuiltInServerOptions.builtInServerAvailableExternally)
    assertTrue(s.isWatchReturnValues)
    assertEquals(listOf("x.js"), s.enabledSteppingFilters.toList())
    assertEquals(listOf("id"), propertiesToShow)
    s.loadState(JavaScriptDebuggerSettings().apply { builtInServerAvailableExternally = true })
    assertEquals(8080 to true, BuiltInServerOptions.builtInServerPort to BuiltInServerOptions.builtInServerAvailableExternally)
    // The second load takes over the external flag but keeps the port, and afterwards the object's
    // own fields read 63342 and false.
    assertEquals(63342 to false, s.builtInServerPort to s.builtInServerAvailableExternally)
    BuiltInServerOptions.builtInServerPort = 9000
    s.loadState(s.getState())
    // Reloading the object's own state does not move the server options again, so the port set to
    // 9000 stays.
    assertEquals(9000, BuiltInServerOptions.builtInServerPort)
  }
}
