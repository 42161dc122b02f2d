/*
 * Defines the "javascript" line breakpoint type: where such breakpoints may be placed, which
 * variants a line offers, how a variant is highlighted, and an extra popup action for mapping a
 * remote URL. A variant is either the whole line or one inline function on it, and carries a
 * lambda ordinal: -1 for the whole line, and 0, 1, … for functions in the order
 * LambdaInLineVisitor meets them. createProperties stores that ordinal in the breakpoint
 * properties. getHighlightRange later walks the line again and matches the stored ordinal, so both
 * walks must visit the functions in the same order.
 */
package com.intellij.javascript.debugger.breakpoints;

import com.intellij.icons.AllIcons;
import com.intellij.ide.scratch.ScratchUtil;
import com.intellij.javascript.debugger.DebuggableFileFinder;
import com.intellij.javascript.debugger.EvalScriptVirtualFile;
import com.intellij.javascript.debugger.JSDebuggerBundle;
import com.intellij.javascript.debugger.JSDebuggerEditorsProvider;
import com.intellij.javascript.debugger.JavaScriptDebugProcess;
import com.intellij.javascript.debugger.JsFileUtil;
import com.intellij.javascript.debugger.LambdaInLineVisitor;
import com.intellij.javascript.debugger.RemoteDebuggingFileFinder;
import com.intellij.javascript.debugger.RemoteUrlMappingHelper;
import com.intellij.lang.LanguageUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;
import com.intellij.xdebugger.breakpoints.ui.XBreakpointGroupingRule;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase;
import com.jetbrains.javascript.debugger.JavaScriptDebugAware;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.PsiVisitors;

public class JavaScriptBreakpointType extends XLineBreakpointType<JavaScriptLineBreakpointProperties> {
  /**
   * A single provider instance is returned for every breakpoint and project.
   */
  private final XDebuggerEditorsProvider myEditorsProvider = new JSDebuggerEditorsProvider();

  public JavaScriptBreakpointType() {
    super("javascript", JSDebuggerBundle.message("javascript.breakpoint.title"));
  }

  @Override
  @Nullable
  public XDebuggerEditorsProvider getEditorsProvider(@NotNull XLineBreakpoint<JavaScriptLineBreakpointProperties> breakpoint,
                                                     @NotNull Project project) {
    if (breakpoint == null) {
      reportNull(0);
    }
    if (project == null) {
      reportNull(1);
    }

    return myEditorsProvider;
  }

  @Override
  public boolean canPutAt(@NotNull VirtualFile file, int line, @NotNull Project project) {
    if (file == null) {
      reportNull(2);
    }
    if (project == null) {
      reportNull(3);
    }

    // Breakpoints are never placed in EvalScriptVirtualFile instances.
    if (file instanceof EvalScriptVirtualFile) {
      return false;
    }

    FileType fileType = null;
    // For a scratch file, the file type comes from the language the project resolves for it. If
    // that gives null, the file's own type is used.
    if (ScratchUtil.isScratch(file)) {
      fileType = LanguageUtil.getLanguageFileType(LanguageUtil.getLanguageForPsi(project, file));
    }
    if (fileType == null) {
      fileType = file.getFileType();
    }

    // True for JavaScript dialect file types and for HTML or template files. The flag is passed on
    // to containsDebuggableElement.
    boolean canContainsJavaScript = DialectDetector.JAVASCRIPT_FILE_TYPES.contains(fileType) || JsFileUtil.isHtmlOrTemplateFile(file);

    // File types that JavaScriptDebugAware marks as breakpoint-aware also get the per-line check,
    // but with canContainsJavaScript false.
    if (canContainsJavaScript || JavaScriptDebugAware.isBreakpointAware(fileType)) {
      Document document = FileDocumentManager.getInstance().getDocument(file);
      // Without a document the line cannot be inspected, and the method falls through to false.
      if (document != null) {
        return JsFileUtil.containsDebuggableElement(line, project, document, canContainsJavaScript);
      }
    }
    return false;
  }

  @Override
  public List<? extends AnAction> getAdditionalPopupMenuActions(@NotNull XLineBreakpoint<JavaScriptLineBreakpointProperties> breakpoint, @Nullable XDebugSession currentSession) {
    if (breakpoint == null) {
      reportNull(4);
    }

    XSourcePosition position = breakpoint.getSourcePosition();
    if (currentSession != null && position != null) {
      XDebugProcess debugProcess = currentSession.getDebugProcess();
      if (debugProcess instanceof JavaScriptDebugProcess) {
        JavaScriptDebugProcess<?> jsDebugProcess = (JavaScriptDebugProcess<?>)debugProcess;
        DebuggableFileFinder fileFinder = jsDebugProcess.getFinder().getDelegate();
        VirtualFile file = position.getFile();
        // The extra action appears only if three things hold: the session resolves files through a
        // RemoteDebuggingFileFinder, that finder cannot debug this file, and it allows a remote
        // URL to be set for the file.
        if (fileFinder instanceof RemoteDebuggingFileFinder &&
            !((RemoteDebuggingFileFinder)fileFinder).isDebuggable(file, currentSession.getProject()) &&
            fileFinder.canSetRemoteUrl(file, currentSession.getProject())) {
          return Collections.singletonList(new SpecifyRemoteUrlAction(jsDebugProcess, file));
        }
      }
    }

    // In every other case, for example with no active session or no source position, the default
    // actions are used.
    return super.getAdditionalPopupMenuActions(breakpoint, currentSession);
  }

  @Override
  public List<XBreakpointGroupingRule<XLineBreakpoint<JavaScriptLineBreakpointProperties>, ?>> getGroupingRules() {
    // In the breakpoints dialog, breakpoints of this type are grouped by file.
    return XDebuggerUtil.getInstance().getGroupingByFileRuleAsList();
  }

  @Nullable
  @Override
  public JavaScriptLineBreakpointProperties createBreakpointProperties(@NotNull VirtualFile file, int line) {
    if (file == null) {
      reportNull(5);
    }
    // The properties keep their default values here; a variant's createProperties then sets
    // lambdaOrdinal on the result.
    return new JavaScriptLineBreakpointProperties();
  }

  @Override
  public String getBreakpointsDialogHelpTopic() {
    return "reference.dialogs.breakpoints";
  }

  @SuppressWarnings("DialogTitleCapitalization")
  private static class SpecifyRemoteUrlAction extends AnAction {
    private final JavaScriptDebugProcess<?> myDebugProcess;
    private final VirtualFile myFile;

    private SpecifyRemoteUrlAction(@NotNull JavaScriptDebugProcess debugProcess, @NotNull VirtualFile file) {
      super(JSDebuggerBundle.message("action.name.specify.remote.url.for.0", file.getName()));

      if (debugProcess == null) {
        reportNull(0);
      }
      if (file == null) {
        reportNull(1);
      }

      myDebugProcess = debugProcess;
      myFile = file;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      if (e == null) {
        reportNull(2);
      }

      RemoteUrlMappingHelper.showSetRemoteUrlDialog(myDebugProcess, myFile);
    }

    @SuppressWarnings("SSBasedInspection")
    private static void reportNull(int i) {
      // Index 1 is 'file' and index 0 is 'debugProcess', both of the constructor; index 2 is 'e'
      // of actionPerformed.
      Object[] objects = new Object[3];
      switch (i) {
        case 1:
          objects[0] = "file";
          break;
        case 2:
          objects[0] = "e";
          break;
        default:
          objects[0] = "debugProcess";
      }
      objects[1] = "com/intellij/javascript/debugger/breakpoints/JavaScriptBreakpointType$SpecifyRemoteUrlAction";
      switch (i) {
        case 2:
          objects[2] = "actionPerformed";
          break;
        default:
          objects[2] = "<init>";
      }
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", objects));
    }
  }

  @NotNull
  @Override
  public List<? extends XLineBreakpointType.XLineBreakpointVariant> computeVariants(@NotNull Project project,
                                                                                  @NotNull XSourcePosition position) {
    if (project == null) {
      reportNull(6);
    }
    if (position == null) {
      reportNull(7);
    }

    // The whole-line variant, with ordinal -1, is added first.
    List<XLineBreakpointType.XLineBreakpointVariant> result = new SmartList<>();
    result.add(new MyExactBreakpointVariant(position));

    // Each inline function on the line becomes a variant placed at its first breakable element. It
    // takes the visitor's current lambdaOrdinal, which is then incremented, so the functions
    // receive 0, 1, 2, … in visit order.
    PsiVisitors.visit(position, project, new LambdaInLineVisitor() {
      @Override
      protected void process(@NotNull JSFunction element, @NotNull PsiElement firstBreakable) {
        if (element == null) {
          reportNull(0);
        }
        if (firstBreakable == null) {
          reportNull(1);
        }

        XSourcePosition lambdaPosition = createSourcePosition(firstBreakable);
        result.add(new MyExactBreakpointVariant(lambdaPosition, element, lambdaOrdinal++));
      }

      @SuppressWarnings("SSBasedInspection")
      private void reportNull(int i) {
        // Index 1 names firstBreakable; any other index names element.
        String parameter = i == 1 ? "firstBreakable" : "element";
        throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", parameter,
                                                         "com/intellij/javascript/debugger/breakpoints/JavaScriptBreakpointType$1",
                                                         "process"));
      }
    });

    // An "all" variant is prepended only when at least one function was found. For example, a line
    // with two inline functions gives [line, fn0, fn1], which becomes [all, line, fn0, fn1]. A
    // line with no function keeps just the whole-line variant.
    if (result.size() > 1) {
      result.add(0, new XLineBreakpointAllVariant(position));
    }

    if (result == null) {
      reportNull(8);
    }

    return result;
  }

  @Nullable
  @Override
  public TextRange getHighlightRange(XLineBreakpoint<JavaScriptLineBreakpointProperties> breakpoint) {
    XSourcePosition position = breakpoint.getSourcePosition();
    if (position == null) {
      return null;
    }

    JavaScriptLineBreakpointProperties properties = breakpoint.getProperties();
    if (properties == null) {
      return null;
    }

    Ref<TextRange> result = Ref.create();
    Integer myOrdinal = properties.lambdaOrdinal;
    // A missing or negative ordinal marks a whole-line breakpoint, which has no narrower range to
    // highlight.
    if (myOrdinal == null || myOrdinal < 0) {
      return null;
    }

    // The project is read from the breakpoint's XBreakpointBase form because no project is passed
    // to this method.
    PsiVisitors.visit(position, ((XBreakpointBase<?, ?, ?>)breakpoint).getProject(), new LambdaInLineVisitor() {
      @Override
      protected void process(@NotNull JSFunction element, @NotNull PsiElement firstBreakable) {
        if (element == null) {
          reportNull(0);
        }
        if (firstBreakable == null) {
          reportNull(1);
        }

        // The counter is compared before it is incremented, so the first function is checked
        // against 0. For example, a stored ordinal of 1 matches the second function. Setting
        // isStopped ends the walk once the match is recorded.
        if (myOrdinal.intValue() == lambdaOrdinal) {
          result.set(element.getTextRange());
          isStopped = true;
        }
        lambdaOrdinal++;
      }

      @SuppressWarnings("SSBasedInspection")
      private void reportNull(int i) {
        String parameter = i == 1 ? "firstBreakable" : "element";
        throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", parameter,
                                                         "com/intellij/javascript/debugger/breakpoints/JavaScriptBreakpointType$2",
                                                         "process"));
      }
    });

    // Null when no function on the line received the stored ordinal.
    return result.get();
  }

  /**
   * One choice offered when a breakpoint is set on a line: the whole line when myElement is null,
   * otherwise a single inline function with its ordinal.
   */
  public class MyExactBreakpointVariant extends XLineBreakpointAllVariant {
    private final int lambdaOrdinal;
    private final PsiElement myElement;

    public MyExactBreakpointVariant(XSourcePosition lambdaPosition) {
      super(lambdaPosition);
      // Ordinal -1 together with a null element gives the text "Line", the default breakpoint icon
      // and no highlight range.
      lambdaOrdinal = -1;
      myElement = null;
    }

    public MyExactBreakpointVariant(XSourcePosition lambdaPosition, @NotNull PsiElement element, int lambdaOrdinal) {
      super(lambdaPosition);

      if (element == null) {
        reportNull(0);
      }

      myElement = element;
      this.lambdaOrdinal = lambdaOrdinal;
    }

    @Override
    @Nullable
    public JavaScriptLineBreakpointProperties createProperties() {
      JavaScriptLineBreakpointProperties properties = super.createProperties();
      // The assertion requires the superclass to return properties; the ordinal is written onto
      // them so getHighlightRange can later find the same function.
      assert properties != null;
      properties.lambdaOrdinal = lambdaOrdinal;
      return properties;
    }

    @Override
    public TextRange getHighlightRange() {
      // A function variant highlights the function's whole text range; a whole-line variant
      // returns null.
      return myElement != null ? myElement.getTextRange() : null;
    }

    @Override
    @NotNull
    public String getText() {
      // The function's source is cut to at most 100 characters with an ellipsis, so long bodies
      // stay readable in the menu.
      return myElement != null ? StringUtil.shortenTextWithEllipsis(myElement.getText(), 100, 0) : "Line";
    }

    @Override
    public Icon getIcon() {
      // A function variant shows the icon of its PSI element; a whole-line variant shows the
      // standard set-breakpoint icon.
      return myElement != null ? myElement.getIcon(0) : AllIcons.Debugger.Db_set_breakpoint;
    }

    @SuppressWarnings("SSBasedInspection")
    private void reportNull(int i) {
      // Only the constructor's 'element' parameter is checked, so the index is not used.
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "element",
                                                       "com/intellij/javascript/debugger/breakpoints/JavaScriptBreakpointType$MyExactBreakpointVariant",
                                                       "<init>"));
    }
  }

  @SuppressWarnings("SSBasedInspection")
  private static void reportNull(int i) {
    // Index 8 reports a null result rather than a null argument. It uses a two-slot message filled
    // with the class and computeVariants and throws IllegalStateException. Every other index fills
    // the parameter, class and method slots and throws IllegalArgumentException.
    String format = (i == 8 ? "@NotNull method %s.%s must not return null" : "Argument for @NotNull parameter '%s' of %s.%s must not be null");
    Object[] objects = new Object[(i == 8 ? 2 : 3)];
    switch (i) {
      case 8:
        objects[0] = "com/intellij/javascript/debugger/breakpoints/JavaScriptBreakpointType";
        break;
      case 5:
        objects[0] = "file";
        break;
      case 6:
      case 1:
      case 3:
        objects[0] = "project";
        break;
      case 7:
        objects[0] = "position";
        break;
      case 2:
        objects[0] = "file";
        break;
      default:
        objects[0] = "breakpoint";
    }
    switch (i) {
      case 8:
        objects[1] = "computeVariants";
        break;
      default:
        objects[1] = "com/intellij/javascript/debugger/breakpoints/JavaScriptBreakpointType";
    }
    switch (i) {
      case 4:
        objects[2] = "getAdditionalPopupMenuActions";
        break;
      case 5:
        objects[2] = "createBreakpointProperties";
        break;
      case 2:
      case 3:
        objects[2] = "canPutAt";
        break;
      case 6:
      case 7:
        objects[2] = "computeVariants";
        break;
      case 8:
        break;
      default:
        objects[2] = "getEditorsProvider";
    }
    String message = String.format(format, objects);
    switch (i) {
      case 8:
        throw new IllegalStateException(message);
      default:
        throw new IllegalArgumentException(message);
    }
  }
}
