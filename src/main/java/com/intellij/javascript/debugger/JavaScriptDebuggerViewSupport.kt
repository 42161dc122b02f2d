/*
 * Adapts the generic debugger view support to JavaScript. It decides which locals are visible, how
 * object values are shown, and how variables map back to source positions. Member filters built
 * from PSI are cached per local scope in a concurrent map, and a debug listener empties that map
 * whenever the VM resumes or navigates, so a cached filter lasts for a single pause. Variable
 * navigation and inline data find the JSVariable declaration by walking the PSI from the frame's
 * source position. Script files come from an attached VM file, then a locally resolved file, then
 * a downloaded VM copy.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.scripts.VM_SCRIPT_FILE_KEY
import com.intellij.javascript.debugger.scripts.getVmFile
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ThreeState
import com.intellij.util.containers.ContainerUtil
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback
import com.intellij.xdebugger.frame.XNavigatable
import com.intellij.xdebugger.frame.XValueNode

import java.util.concurrent.ConcurrentMap

import javax.swing.Icon

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.BasicDebuggerViewSupport
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.DebuggerSupportUtils
import org.jetbrains.debugger.MemberFilter
import org.jetbrains.debugger.PresentationProvider
import org.jetbrains.debugger.RejectErrorReporter
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.ScopeType
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableContext
import org.jetbrains.debugger.VariableView
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.frame.CallFrameView
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.PrimitiveValue
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType

open class JavaScriptDebuggerViewSupport(val debugProcess: JavaScriptDebugProcess<*>) : BasicDebuggerViewSupport() {
  /**
   * Maps each local scope to the promise of its member filter. Only getMemberFilter writes to it,
   * and the listener in init clears it.
   */
  private val scopeToMemberFilter: ConcurrentMap<Scope, Promise<MemberFilter>> = ContainerUtil.newConcurrentMap<Scope, Promise<MemberFilter>>()

  init {
    // The listener is registered once, at construction. Clearing on resume and on navigation stops
    // a filter computed for one pause from being reused after the scopes have changed.
    debugProcess.connection.addDebugListener(object : DebugEventListener {
      override fun resumed(vm: Vm) {
        clear()
      }

      override fun navigated(newUrl: String) {
        clear()
      }

      private fun clear() {
        scopeToMemberFilter.clear()
      }
    })
  }

  /**
   * Open for subclasses; by default it is the main VM. When it is null, the URL-based
   * getSourceInfo returns null.
   */
  open val vm: Vm?
    get() = debugProcess.mainVm

  open fun isInLibraryContent(sourceInfo: SourceInfo, script: Script?): Boolean {
    return debugProcess.isLibraryFile(script, sourceInfo)
  }

  /**
   * If context scope local and source from valid file, than try resolve member filter using document PSI.
   */
  override fun getMemberFilter(context: VariableContext): Promise<MemberFilter> {
    val scope = context.scope
    // Only a LOCAL scope whose parent is a call frame gets a PSI-based filter. Closure, global and
    // other scopes, and contexts without a frame, use the default filter.
    if (scope == null || scope.type != ScopeType.LOCAL || context.parent !is CallFrameView) {
      return defaultMemberFilterPromise
    }

    val callFrameView = context.parent as CallFrameView
    val sourcePosition = callFrameView.sourcePosition ?: return defaultMemberFilterPromise

    // Two threads may compute the same scope at once. putIfAbsent then returns the promise stored
    // first, so every caller shares one promise per scope.
    val cached = scopeToMemberFilter[scope]
    if (cached != null) {
      return cached
    }

    val result = MemberFilterVisitor(this, callFrameView).compute(sourcePosition, defaultMemberFilterPromise)
    return scopeToMemberFilter.putIfAbsent(scope, result) ?: result
  }

  override fun computeInlineDebuggerData(name: String, variable: Variable, context: VariableContext, callback: XInlineDebuggerDataCallback): ThreeState {
    val value = variable.value
    val valueType = value?.type

    // Returning NO here skips inline data for empty objects, which have no class name, no value
    // string and no properties to show.
    if (value is ObjectValue) {
      // nothing to show for an object without class name, value string and properties to show
      val className = value.className
      if ((className == null || className.isEmpty()) && (value.valueString.isNullOrEmpty()) && propertiesToShow.isEmpty()) {
        return ThreeState.NO
      }
    }

    // A plain variable that holds a function gets no inline data. For any other plain variable,
    // its declaration is resolved, and YES is returned only when that declaration's file has a
    // document to place a position in.
    if (variable !is NavigatableVariable) {
      if (valueType == ValueType.FUNCTION) {
        return ThreeState.NO
      }
      else {
        // resolve the local declaration of the variable
        val elementAtCaret = getVariable(name, context)
        if (elementAtCaret != null) {
          val navigationElement = elementAtCaret.navigationElement
          val containingFile = navigationElement.containingFile

          val file = containingFile.virtualFile
          if (file != null && FileDocumentManager.getInstance().getDocument(file) != null) {
            callback.computed(XDebuggerUtil.getInstance().createPositionByOffset(file, navigationElement.textOffset))
            return ThreeState.YES
          }
        }
        return ThreeState.NO
      }
    }

    // Each unresolved reference that has a PSI range reports the position of its start offset.
    // References without a range are skipped.
    val navigatableVariable = variable as NavigatableVariableBackedPsiElement
    val unresolvedReferences = navigatableVariable.unresolvedReferences
    if (unresolvedReferences != null) {
      for (ref in unresolvedReferences) {
        val psiRange = ref.psiRange
        if (psiRange != null) {
          // register all unresolved references
          callback.computed(XDebuggerUtil.getInstance().createPositionByOffset(ref.virtualFile, psiRange.startOffset))
        }
      }
    }

    val element = navigatableVariable.elementPointer.element
    if (element != null) {
      val virtualFile = navigatableVariable.elementPointer.virtualFile
      // The remaining inline data is computed on a pooled thread, so this method returns at once.
      // It returns YES even when the element pointer no longer resolves.
      ApplicationManager.getApplication().executeOnPooledThread(InlineDebuggerDataTask(element, virtualFile, navigatableVariable, callback))
    }

    return ThreeState.YES
  }

  open fun getSourceInfo(script: Script?, frame: CallFrame): SourceInfo? {
    // A null script yields null. Otherwise the frame's function name, line and column are
    // forwarded.
    return if (script == null) null else getSourceInfo(frame.functionName, script, frame.line, frame.column)
  }

  open fun getSourceInfo(functionName: String?, scriptUrl: String, line: Int, column: Int): SourceInfo? {
    // Yields null when there is no VM, no script manager, or no script for the URL.
    vm?.scriptManager?.findScriptByUrl(scriptUrl)?.let {
      return getSourceInfo(functionName, it, line, column)
    }
    return null
  }

  open fun getSourceInfo(functionName: String?, script: Script, line: Int, column: Int): SourceInfo? {
    return debugProcess.getSourceInfo(functionName, script, line, column)
  }

  override fun isMemberVisible(variable: Variable): Boolean {
    // A member is shown only when both the base rule and isVariableVisible accept it.
    return super.isMemberVisible(variable) && isVariableVisible(variable)
  }

  /**
   * Presentation is tried in a fixed order, and the first step that applies wins: a value's own
   * provider, then NODE values, then a class name that differs from the value string, then the
   * subclass hook, then fetched properties, and finally the standard object presentation.
   */
  override fun computeObjectPresentation(value: ObjectValue, variable: Variable, context: VariableContext, node: XValueNode, icon: Icon) {
    if (value is PresentationProvider && value.computePresentation(node, icon)) {
      return
    }

    if (value.type === ValueType.NODE) {
      // A NODE value displays its value string as it is, and the node is marked as having
      // children.
      node.setPresentation(icon, ObjectPresentation(value.valueString!!), true)
      return
    }

    // For example, className "Date" with a different value string uses the standard presentation.
    // className "Object" with valueString "Object" continues to the hook and the property lookup
    // below.
    if (value.className != value.valueString) {
      // class name differs from the value string
      VariableView.setObjectPresentation(value, icon, node)
      return
    }

    val propertiesToShow = propertiesToShow
    if (computeObjectSpecificPresentation(value, variable, context, node, icon, propertiesToShow)) {
      return
    }

    // Properties are fetched asynchronously unless the value is known to have none, so an unsure
    // answer still triggers a fetch. Errors are reported to the debug session.
    if (!propertiesToShow.isEmpty() && value.hasProperties() != ThreeState.NO) {
      value.getProperties(propertiesToShow, context.evaluateContext, node)
        .onSuccess(PropertiesSuccessHandler(node, node, value, icon))
        .onError(RejectErrorReporter(debugProcess.session))
      return
    }

    VariableView.setObjectPresentation(value, icon, node)
  }

  /**
   * Hook for subclasses. An override returns true once it has set the node's presentation, which
   * stops the fallbacks in computeObjectPresentation.
   */
  protected open fun computeObjectSpecificPresentation(objectValue: ObjectValue, variable: Variable, context: VariableContext, node: XValueNode, icon: Icon, propertiesToShow: List<String>): Boolean {
    return false
  }

  override fun computeArrayPresentation(value: Value, variable: Variable, context: VariableContext, node: XValueNode, icon: Icon) {
    VariableView.setArrayPresentation(value, context, icon, node)
  }

  override fun createFrameEvaluator(frame: CallFrameView): ChromeEvaluator {
    return ChromeEvaluator(frame)
  }

  override fun transformErrorOnGetUsedReferenceValue(value: Value?, error: String?): Value? {
    // A TypeError or ReferenceError object returned for a used reference is shown as undefined
    // instead, for example for a name referenced before it is defined.
    return if (value is ObjectValue && (value.className == "TypeError" || value.className == "ReferenceError"))
      PrimitiveValue.UNDEFINED
    else
      super.transformErrorOnGetUsedReferenceValue(value, error)
  }

  override fun canNavigateToSource(variable: Variable, context: VariableContext): Boolean {
    if (variable is NavigatableVariable) {
      return variable.hasSourcePosition()
    }

    val scope = context.scope
    // A plain variable is navigable only in a LOCAL, CLOSURE or CATCH scope whose parent is a call
    // frame with a source position. getVariable needs exactly that position.
    return scope != null && (scope.type == ScopeType.LOCAL || scope.type == ScopeType.CLOSURE || scope.type == ScopeType.CATCH) && (context.parent is CallFrameView) && (context.parent as CallFrameView).sourcePosition != null
  }

  override fun computeSourcePosition(name: String, value: Value?, variable: Variable, context: VariableContext, navigatable: XNavigatable) {
    if (variable is NavigatableVariable) {
      navigatable.setSourcePosition(variable.sourcePosition)
    } else {
      // When the declaration cannot be resolved, the navigatable is left without a position.
      getVariable(name, context)?.let {
        navigatable.setSourcePosition(DebuggerSupportUtils.calcSourcePosition(it))
      }
    }
  }

  /**
   * @return null if can't resolve
   */
  private fun getVariable(variableSourceName: String, context: VariableContext): JSVariable? {
    // Resolution needs a call frame with a source position. The PSI element at that file and
    // offset is the starting point, the search covers the enclosing function or else the whole
    // file, and it is matched by source name.
    val callFrameView = context.parent as? CallFrameView ?: return null
    val sourcePosition = callFrameView.sourcePosition ?: return null

    val file = sourcePosition.file
    val offset = sourcePosition.offset

    val project = debugProcess.session.project

    val contextElement = getContextElement(file, offset, project) ?: return null

    // search starts from the enclosing function, or from the whole file
    val element: PsiElement = PsiTreeUtil.getParentOfType(contextElement, JSFunction::class.java) ?: contextElement.containingFile ?: return null

    // VariableFinder stores the match in this Ref. If nothing matches, the Ref stays empty and
    // null is returned.
    val result = Ref<JSVariable>()
    element.accept(VariableFinder(result, variableSourceName))
    return result.get()
  }

  /**
   * The VM's raw member name is mapped to its source name by the debug process.
   */
  override fun rawNameToSource(variable: Variable) = debugProcess.normalizeMemberName(variable.name)

  /**
   * Returns the attached VM file if present, otherwise (when requested) the file resolved by the script URL,
   * otherwise the downloaded VM file.
   */
  fun getFileByUrlOrVmSource(script: Script, tryToResolveByUrl: Boolean): Promise<VirtualFile> {
    // An attached VM file wins when ensureDownloaded gives a promise. A null promise falls through
    // to the URL lookup.
    val userData = script.getUserData(VM_SCRIPT_FILE_KEY)
    if (userData != null) {
      val promise = userData.ensureDownloaded()
      if (promise != null) {
        return promise
      }
    }

    val url = script.url

    // A local lookup runs only when requested and the URL path does not end in "!transpiled". For
    // example, "app.js!transpiled" skips findFile and uses the VM file.
    var resolve = false
    if (tryToResolveByUrl) {
      val path = url.path
      // transpiled files are marked by the !transpiled suffix of their path
      val unmappedToTranspiledFile = path.endsWith("!transpiled")
      resolve = !unmappedToTranspiledFile
    }

    if (resolve) {
      val file = debugProcess.findFile(script)
      if (file != null) {
        return Promises.resolvedPromise(file)
      }
    }
    // The downloaded VM file is recorded against the script URL in the debug process.
    return getVmFile(script).ensureDownloaded().onSuccess {
      resolvedFile -> debugProcess.saveResolvedFile(url, resolvedFile)
    }
  }

  override fun computeReceiverVariable(context: VariableContext, callFrame: CallFrame, node: XCompositeNode): Promise<*> {
    // With the registry flag off by default, the evaluate-based receiver is tried first. It
    // returns null when there is no frame view, source position or file, and then the base
    // implementation runs.
    if (!Registry.`is`("js.debugger.use.vm.receiver", false)) {
      computeReceiverVariableUsingEvaluate(callFrame, context, node)?.let {
        return it
      }
    }
    return super.computeReceiverVariable(context, callFrame, node)
  }

  private fun computeReceiverVariableUsingEvaluate(callFrame: CallFrame, context: VariableContext, node: XCompositeNode): Promise<*>? {
    val callFrameView = findCallFrameView(context) ?: return null
    val sourcePosition = callFrameView.sourcePosition ?: return null
    // ReceiverComputable runs inside a read action, and its promise, possibly null, is returned.
    return if (sourcePosition.file == null) null else ApplicationManager.getApplication().runReadAction(ReceiverComputable(this, sourcePosition.file!!, callFrame, node, context))
  }

  private fun findCallFrameView(context: VariableContext): CallFrameView? {
    var callFrameContext: VariableContext? = context
    // Walks up the parent chain to the nearest CallFrameView, so a nested property context still
    // finds its frame. The result is null if there is none.
    while (callFrameContext != null && callFrameContext !is CallFrameView) {
      callFrameContext = callFrameContext.parent
    }
    return callFrameContext as? CallFrameView
  }
}
