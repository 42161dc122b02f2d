package com.intellij.javascript.debugger

import example.Started
import example.start
import javafx.application.Platform
import java.util.concurrent.CountDownLatch
import javax.swing.SwingUtilities

// The start's own set-up on the sample app; run = false leaves the page unloaded.
fun startApp(vararg breakpoints: String, run: Boolean = true): Started = start("example/app", "index.html", breakpoints.toList(), run)

fun <T : Any> waitFor(timeoutMillis: Long = 20000, value: () -> T?): T {
  val end = System.currentTimeMillis() + timeoutMillis
  while (true) {
    // The value is tried before the time check, so a zero timeout still polls once. Timing out
    // throws IllegalStateException.
    value()?.let { return it }
    check(System.currentTimeMillis() < end) { "Timed out" }
    Thread.sleep(20)
  }
}

fun <T> onEdt(task: () -> T): T {
  var result: Result<T>? = null
  // runCatching carries the task's exception back to be rethrown on the caller. This must not be
  // called on the EDT.
  SwingUtilities.invokeAndWait { result = runCatching(task) }
  return result!!.getOrThrow()
}

fun Started.pausedAt() = waitFor { session.currentPosition?.takeIf { session.isPaused } }

fun withApp(vararg breakpoints: String, run: Boolean = true, test: Started.() -> Unit) {
  val started = startApp(*breakpoints, run = run)
  try {
    started.test()
  }
  finally {
    started.session.stop()
    // the console's browser view is made on the FX thread: the JVM must not exit while it is
    val fxIdle = CountDownLatch(1)
    Platform.runLater(fxIdle::countDown)
    fxIdle.await()
  }
}
