package com.intellij.javascript.debugger

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StartTest {
  @Test
  fun `the start opens a session and the page pauses at the breakpoint`() = withApp("app.js:3") {
    val position = pausedAt()
    assertEquals("app.js", position.file.name)
    // Breakpoint lines count from one, position lines from zero.
    assertEquals(2, position.line)
  }
}
