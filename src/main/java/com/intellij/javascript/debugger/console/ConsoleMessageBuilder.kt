/*
 * Records a console message as a list of tasks and replays them against a ConsolePrinter to draw
 * it. Each MessageTask holds the concrete WebConsoleView.MessageBuilder and forwards to it or to
 * its console. Group starts and ends are not applied during replay; they are queued in the
 * console's deferred tasks. Appended text goes through AppendTask to the ANSI filter, whose
 * AnsiFilterAcceptor hands each coloured run to the URL filter. Tasks print in the order they were
 * added.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.process.AnsiEscapeDecoder
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.util.Key
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.protocol.runtime.StackTraceValue

/**
 * Hands out a message builder for a VM and bumps the repeat count of the last message.
 */
interface WebConsole {
  fun getMessageBuilder(vm: Vm): ConsoleMessageBuilder

  fun increaseLastMessageRepeatCount()
}

/**
 * The printer carries the console view and an indent depth that tasks may change while one message
 * prints.
 */
class ConsolePrinter(val consoleView: LanguageConsoleView?) {
  var indentLevel = 0
}

/**
 * Collects the steps of one console message as tasks; print(printer) replays them in order.
 */
abstract class ConsoleMessageBuilder(val console: WebConsoleView, val debugProcess: JavaScriptDebugProcess<*>) {
  /**
   * Tasks stay in insertion order; getTasks returns this list itself, so callers can add or remove
   * tasks directly.
   */
  private val tasks = ArrayList<MessageTask>()

  fun getTasks(): MutableList<MessageTask> = tasks

  abstract fun startMessage(contentType: ConsoleViewContentType, source: String?)
  abstract fun endMessage()
  abstract fun printIndent()
  abstract fun groupStart(groupName: String, collapsed: Boolean)
  abstract fun groupEnd()
  /**
   * With the defaults, plain text can be appended by passing only the string.
   */
  abstract fun append(text: String, contentType: ConsoleViewContentType = ConsoleViewContentType.NORMAL_OUTPUT, style: String? = null)
  abstract fun printStackTrace(contentType: ConsoleViewContentType, stackTrace: StackTraceValue?)
  abstract fun printAndStoreValueToInspect(value: Value, expression: String?, contentType: ConsoleViewContentType, xmlView: Boolean)
  abstract fun addMessageLink(url: String, suggestedLine: Int, suggestedColumn: Int, functionName: String?, resolveToScript: Boolean, scriptId: String?)
  abstract fun addHyperLink(url: String, suggestedLine: Int, suggestedColumn: Int, functionName: String?, resolveToScript: Boolean, scriptId: String?)
  abstract fun print(consolePrinter: ConsolePrinter)

  /**
   * A line break is an ordinary append, so it goes through the same filters as other text.
   */
  fun newLine() = append("\n")
}

/**
 * b is the concrete builder, which owns the console and the filters that the tasks call.
 */
abstract class MessageTask(protected val b: WebConsoleView.MessageBuilder) {
  abstract fun consume(printer: ConsolePrinter)
}

class StartMessageTask(b: WebConsoleView.MessageBuilder, private val contentType: ConsoleViewContentType, private val source: String?) : MessageTask(b) {
  /**
   * The message type is always LOG; only the content type and the source come from the task.
   */
  override fun consume(printer: ConsolePrinter) = b.console.startMessage(WebConsoleView.MessageType.LOG, contentType, source)
}

class PrintIndentTask(b: WebConsoleView.MessageBuilder) : MessageTask(b) {
  override fun consume(printer: ConsolePrinter) = b.doPrintIndent(printer)
}

// Groups nest in the page; the view queues them in order with the printed tokens.
class GroupStartTask(b: WebConsoleView.MessageBuilder, private val name: String, private val collapsed: Boolean) : MessageTask(b) {
  override fun consume(printer: ConsolePrinter) {
    // The group is opened only when the console runs its deferredTasks; the history view is not
    // touched during consume.
    b.console.deferredTasks.add(Runnable { b.console.historyView.startGroup(name, collapsed) })
  }
}

class GroupEndTask(b: WebConsoleView.MessageBuilder) : MessageTask(b) {
  override fun consume(printer: ConsolePrinter) {
    b.console.deferredTasks.add(Runnable { b.console.historyView.endGroup() })
  }
}

class AppendTask(b: WebConsoleView.MessageBuilder, private val text: String, private val contentType: ConsoleViewContentType, private val style: String?) : MessageTask(b) {
  /**
   * Text goes to the ANSI decoder first; AnsiFilterAcceptor handles each decoded run.
   */
  override fun consume(printer: ConsolePrinter) = b.applyAnsiFilter(text, printer, contentType, style)
}

class StartTraceTask(b: WebConsoleView.MessageBuilder) : MessageTask(b) {
  override fun consume(printer: ConsolePrinter) = b.console.startTrace()
}

class EndTraceTask(b: WebConsoleView.MessageBuilder) : MessageTask(b) {
  override fun consume(printer: ConsolePrinter) = b.console.endTrace()
}

class PrintAndStoreValueTask(b: WebConsoleView.MessageBuilder, private val value: Value, xmlView: Boolean, private val expression: String?) : MessageTask(b) {
  /**
   * No variable view is passed, so printValue builds one named by the expression.
   */
  override fun consume(printer: ConsolePrinter) = b.console.printValue(value, null, expression, b)
}

class AddMessageLinkTask(b: WebConsoleView.MessageBuilder, private val url: String, private val line: Int, private val column: Int, private val functionName: String?, private val resolveToScript: Boolean, private val scriptId: String?) : MessageTask(b) {
  override fun consume(printer: ConsolePrinter) {
    // createLinkInfo returns the link target and its text as a pair; AddHyperLinkTask differs only
    // in the console call used.
    val (info, text) = b.createLinkInfo(url, line, column, functionName, resolveToScript, scriptId)
    b.console.printMessageHyperlink(text, info)
  }
}

class AddHyperLinkTask(b: WebConsoleView.MessageBuilder, private val url: String, private val line: Int, private val column: Int, private val functionName: String?, private val resolveToScript: Boolean, private val scriptId: String?) : MessageTask(b) {
  override fun consume(printer: ConsolePrinter) {
    val (info, text) = b.createLinkInfo(url, line, column, functionName, resolveToScript, scriptId)
    b.console.printHyperlink(text, info)
  }
}

/**
 * Plain output keeps the appended text's content type; coloured ANSI runs take the decoder's type.
 */
class AnsiFilterAcceptor(private val b: WebConsoleView.MessageBuilder, private val contentType: ConsoleViewContentType, private val printer: ConsolePrinter, private val style: String?) : AnsiEscapeDecoder.ColoredTextAcceptor {
  override fun coloredTextAvailable(text: String, attributes: Key<*>) {
    val type = if (attributes == ProcessOutputTypes.STDOUT) contentType else ConsoleViewContentType.getConsoleViewType(attributes)
    // Each run goes on to the URL filter with its chosen type and the original style.
    b.applyUrlFilter(text, printer, type, style)
  }
}
