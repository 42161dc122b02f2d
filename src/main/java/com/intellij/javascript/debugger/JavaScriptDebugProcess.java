/*
 * Connects an IDE debug session to a JavaScript VM behind a connection. The constructor builds the
 * file finder, the view support, the line breakpoint manager, the source tabs and the breakpoint
 * handler. It then registers a JavaScriptDebugEventListener, which feeds pauses and navigation
 * back through the package fields activeVm, currentLocationUrl and lastStepAction. Step, resume,
 * pause and run-to-cursor commands go to the VM that last paused, or to the connection's VM before
 * any pause. Script URLs resolve to files through a cache in front of the finder. Several public
 * methods return fixed values that subclasses may override.
 */
package com.intellij.javascript.debugger;

import com.intellij.execution.console.*;
import com.intellij.execution.ui.*;
import com.intellij.javascript.debugger.console.*;
import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean;
import com.intellij.javascript.debugger.locationResolving.JSFileUrlMappings;
import com.intellij.javascript.debugger.scripts.SourceTabManager;
import com.intellij.javascript.debugger.sourcemap.PreloadedSourceMapList;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;
import com.intellij.util.io.AsarFileSystem;
import com.intellij.xdebugger.*;
import com.intellij.xdebugger.breakpoints.*;
import com.intellij.xdebugger.evaluation.*;
import com.intellij.xdebugger.frame.*;
import com.intellij.xdebugger.ui.XDebugTabLayouter;
import java.awt.event.KeyEvent;
import java.nio.file.*;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import javax.swing.KeyStroke;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.*;
import org.jetbrains.debugger.connection.VmConnection;

// the debug process of a JavaScript VM: its pauses, breakpoints, scripts, console and sources
public class JavaScriptDebugProcess<C extends VmConnection<?>> extends XDebugProcess {
  private final C connection;
  private final JSCachingFileFinder finder;
  private final JavaScriptDebuggerViewSupport debuggerViewSupport;
  final JavaScriptLineBreakpointManager lineBreakpointManager;
  private final SourceTabManager sourceTabManager;
  private final PreloadedSourceMapList preloadedSourceMaps = new PreloadedSourceMapList();
  final JSReturnValueManager returnValueManager = new JSReturnValueManager();
  private final XBreakpointHandler<?>[] breakpointHandlers;
  private final Map<Url, VirtualFile> resolvedFiles = new ConcurrentHashMap<>();
  /**
   * Created on first use inside the synchronized getJSConsoleView.
   */
  private volatile WebConsoleView console;
  volatile Url currentLocationUrl;
  /**
   * Set by the listener at each pause; null until the first one.
   */
  volatile Vm activeVm;
  /**
   * Read by the listener's skipStep to tell whether a pause ends a step; null until the first step
   * or resume.
   */
  volatile StepAction lastStepAction;

  public JavaScriptDebugProcess(XDebugSession session, DebuggableFileFinder finder, C connection) {
    super(session);
    this.connection = connection;
    this.finder = new JSCachingFileFinder(finder);
    debuggerViewSupport = new JavaScriptDebuggerViewSupport(this);
    lineBreakpointManager = new JavaScriptLineBreakpointManager(this);
    sourceTabManager = new SourceTabManager(this);
    breakpointHandlers = new XBreakpointHandler<?>[]{new JavaScriptBreakpointHandler(this)};
    // Registered last because the listener's initializer already reads this process's VM and
    // fields.
    connection.addDebugListener(new JavaScriptDebugEventListener(this));
  }

  public C getConnection() {
    return connection;
  }

  public Vm getVm() {
    return connection.getVm();
  }

  public Vm getMainVm() {
    return getVm();
  }

  public Vm getActiveOrMainVm() {
    // Read once into a local, since the volatile field may change between the check and the
    // return.
    Vm vm = activeVm;
    return vm == null ? getVm() : vm;
  }

  public JSCachingFileFinder getFinder() {
    return finder;
  }

  public JavaScriptDebuggerViewSupport getDebuggerViewSupport() {
    return debuggerViewSupport;
  }

  public SourceTabManager getSourceTabManager() {
    return sourceTabManager;
  }

  public PreloadedSourceMapList getPreloadedSourceMaps() {
    return preloadedSourceMaps;
  }

  // a browser loads scripts by URL; a VM running local files (node) knows them by path
  public boolean isFilesOnlyInLocalFileSystem() {
    return false;
  }

  public boolean getScriptsCanBeReloaded() {
    return true;
  }

  public boolean isUrlsCaseSensitive() {
    return true;
  }

  // library code: outside the project's content, or under node_modules
  public boolean isLibraryFile(Script script, SourceInfo sourceInfo) {
    VirtualFile file = sourceInfo.getFile();
    // A file inside the project content still counts as library code when "/node_modules/" occurs
    // in its path, as in /app/node_modules/lib/x.js.
    return file.getPath().contains("/node_modules/") || ProjectRootManager.getInstance(getSession().getProject()).getFileIndex().getContentRootForFile(file) == null;
  }

  public String normalizeMemberName(String name) {
    return name;
  }

  public VirtualFile findFile(Script script) {
    // Files saved through saveResolvedFile are used first, then the finder, and lastly an asar
    // lookup.
    VirtualFile file = resolvedFiles.get(script.getUrl());
    if (file == null) {
      file = finder.findFile(script.getUrl(), getSession().getProject(), true, null, script);
    }
    return file == null ? FileResolverByContentKt.findFileIfAsar(this, script.getUrl()) : file;
  }

  public VirtualFile findFile(Url url) {
    return findFile(url, true, null);
  }

  public VirtualFile findFile(Url url, boolean findByName, String sourceContent) {
    VirtualFile file = resolvedFiles.get(url);
    return file != null ? file : finder.findFile(url, getSession().getProject(), findByName, sourceContent, null);
  }

  public void saveResolvedFile(Url url, VirtualFile file) {
    resolvedFiles.put(url, file);
  }

  public SourceInfo getSourceInfo(String functionName, Script script, int line, int column) {
    return JavaScriptDebugEventListenerKt.computeSourceInfo(this, functionName, script, line, column);
  }

  public SourceInfo getSourceInfo(Vm vm, String scriptId, String url, String functionName, int line, int column) {
    ScriptManager scripts = vm.getScriptManager();
    // The script is looked up by id first and then by URL; when neither finds it, the result is
    // null.
    Script script = scriptId == null ? null : scripts.findScriptById(scriptId);
    script = script == null ? scripts.findScriptByUrl(url) : script;
    return script == null ? null : getSourceInfo(functionName, script, line, column);
  }

  public String getBreakpointLanguageHint(XLineBreakpoint<?> breakpoint, Location location) {
    return null;
  }

  // the path of url, plain or as a file: URL; a directory matches the files under it
  public String createFilePathRegExp(Url url, boolean isDirectory, boolean caseSensitive) {
    String path = url.getPath();
    return path.isEmpty() ? null : (caseSensitive ? "^" : "(?i)^") + "(file://)?" + Pattern.quote(path) + (isDirectory ? "/" : "$");
  }

  public Url getCurrentLocationUrl() {
    return currentLocationUrl;
  }

  // files are resolved afresh and every breakpoint is set again
  public void updateRemoteUrlMappings(List<RemoteUrlMappingBean> mappings) {
    // The finder gets a fresh JSFileUrlMappings and the cache is emptied before the breakpoints
    // are set again, so they resolve anew.
    finder.setFileMappings(new JSFileUrlMappings());
    resolvedFiles.clear();
    JavaScriptDebugEventListenerKt.resetBreakpoints(this);
  }

  public AsarFileSystem getAsarFs(String path) {
    // Null unless a regular file exists at path.
    return Files.isRegularFile(Paths.get(path)) ? new AsarFileSystem(Paths.get(path)) : null;
  }

  public Promise<String> getScriptSource(Script script) {
    return script.getVm().getScriptManager().getSource(script);
  }

  @Override
  public XBreakpointHandler<?>[] getBreakpointHandlers() {
    return breakpointHandlers;
  }

  @Override
  public XDebuggerEditorsProvider getEditorsProvider() {
    return new JSDebuggerEditorsProvider();
  }

  // in the current frame, or in the VM's global scope while running
  @Override
  public XDebuggerEvaluator getEvaluator() {
    // The current frame's evaluator comes first. Without a VM or an evaluate context, null is
    // returned and there is no evaluator.
    XStackFrame frame = getSession().getCurrentStackFrame();
    if (frame != null) {
      return frame.getEvaluator();
    }
    Vm vm = getActiveOrMainVm();
    EvaluateContext context = vm == null ? null : vm.getEvaluateContext();
    return context == null ? null : new ChromeEvaluator(this, context);
  }

  @Override
  public void startPausing() {
    Vm vm = getActiveOrMainVm();
    if (vm != null) {
      vm.getSuspendContextManager().suspend();
    }
  }

  @Override
  public void startStepOver(XSuspendContext context) {
    continueVm(StepAction.OVER);
  }

  @Override
  public void startStepInto(XSuspendContext context) {
    continueVm(StepAction.IN);
  }

  @Override
  public void startStepOut(XSuspendContext context) {
    continueVm(StepAction.OUT);
  }

  @Override
  public void resume(XSuspendContext context) {
    continueVm(StepAction.CONTINUE);
  }

  void continueVm(StepAction action) {
    // Recorded before the command, so the pause it causes can be checked by skipStep.
    lastStepAction = action;
    Vm vm = getActiveOrMainVm();
    if (vm != null) {
      vm.getSuspendContextManager().continueVm(action, 1);
    }
  }

  @Override
  public void runToPosition(XSourcePosition position, XSuspendContext context) {
    // The temporary breakpoints are set before the VM resumes. The next pause removes them,
    // whichever breakpoint it stops at.
    lineBreakpointManager.doRunToLocation(position);
    continueVm(StepAction.CONTINUE);
  }

  @Override
  public void stop() {
    connection.detachAndClose();
  }

  @Override
  public ExecutionConsole createConsole() {
    return getJSConsoleView(true);
  }

  public synchronized WebConsoleView getJSConsoleView(boolean create) {
    // Synchronized so two callers cannot build two views. With create false the result may be
    // null.
    if (console == null && create) {
      WebConsoleView view = new WebConsoleView(new LanguageConsoleImpl.Helper(getSession().getProject(), new EvalScriptVirtualFile("console.js")), this);
      // Enter sends the console input to the execute handler.
      new ConsoleExecuteAction(view, new JavaScriptDebuggerConsoleExecuteActionHandler(this))
        .registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)), view.getConsoleEditor().getComponent());
      console = view;
    }
    return console;
  }

  @Override
  public XDebugTabLayouter createTabLayouter() {
    return new XDebugTabLayouter() {
      @SuppressWarnings({"unchecked", "rawtypes"})
      @Override
      public void registerAdditionalContent(RunnerLayoutUi ui) {
        // One counter is shared by all providers, so tab ids keep counting across them.
        AtomicInteger tabIdCounter = new AtomicInteger();
        for (RunnerContentProvider provider : RunnerContentProvider.EP_NAME.getExtensions()) {
          provider.registerContent(ui, (JavaScriptDebugProcess)JavaScriptDebugProcess.this, tabIdCounter);
        }
      }
    };
  }
}
