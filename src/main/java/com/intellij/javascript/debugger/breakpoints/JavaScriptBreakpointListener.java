/*
 * At project startup, registers a listener on JavaScript line breakpoints that re-checks a
 * breakpoint each time it is added or changed. Because the activity is DumbAware, it may run while
 * indexes are still being built. checkBreakpoint marks breakpoints in template file types as
 * invalid, with a message naming the file type and the product. For every other file it clears the
 * custom presentation. The listener is registered with the project as its parent disposable, so it
 * stays active as long as the project does.
 */
package com.intellij.javascript.debugger.breakpoints;

import com.intellij.icons.AllIcons;
import com.intellij.javascript.debugger.JSDebuggerBundle;
import com.intellij.javascript.debugger.JsFileUtil;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointListener;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;

import org.jetbrains.annotations.NotNull;

final class JavaScriptBreakpointListener implements StartupActivity.DumbAware {
  @Override
  public void runActivity(@NotNull final Project project) {
    if (project == null) {
      reportNull(0);
    }

    // If no JavaScriptBreakpointType extension is registered, there are no breakpoints of this
    // kind to watch, so no listener is installed.
    JavaScriptBreakpointType breakpointType = XBreakpointType.EXTENSION_POINT_NAME.findExtension(JavaScriptBreakpointType.class);
    if (breakpointType == null) {
      return;
    }

    // The project passed last ties the listener's lifetime to the project.
    XDebuggerManager.getInstance(project).getBreakpointManager().addBreakpointListener(breakpointType, new XBreakpointListener<XLineBreakpoint<JavaScriptLineBreakpointProperties>>() {
      @Override
      public void breakpointAdded(@NotNull XLineBreakpoint breakpoint) {
        if (breakpoint == null) {
          reportNull(0);
        }

        // Added and changed breakpoints go through the same check, so editing a breakpoint
        // refreshes its icon and message.
        checkBreakpoint(breakpoint, project);
      }

      @Override
      public void breakpointChanged(@NotNull XLineBreakpoint breakpoint) {
        if (breakpoint == null) {
          reportNull(1);
        }

        checkBreakpoint(breakpoint, project);
      }

      @SuppressWarnings("SSBasedInspection")
      private void reportNull(int i) {
        // Index 1 names breakpointChanged; any other index names breakpointAdded. Both cases
        // report the 'breakpoint' parameter.
        switch (i) {
          case 1:
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "breakpoint",
                                                             "com/intellij/javascript/debugger/breakpoints/JavaScriptBreakpointListener$1",
                                                             "breakpointChanged"));
          default:
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "breakpoint",
                                                             "com/intellij/javascript/debugger/breakpoints/JavaScriptBreakpointListener$1",
                                                             "breakpointAdded"));
        }
      }
    }, project);
  }

  private static void checkBreakpoint(@NotNull XLineBreakpoint breakpoint, @NotNull Project project) {
    if (breakpoint == null) {
      reportNull(1);
    }
    if (project == null) {
      reportNull(2);
    }

    XSourcePosition sourcePosition = breakpoint.getSourcePosition();
    // Without a source position there is no file to judge, so the presentation is left as it is.
    if (sourcePosition == null) {
      return;
    }

    VirtualFile file = sourcePosition.getFile();
    XBreakpointManager breakpointManager = XDebuggerManager.getInstance(project).getBreakpointManager();
    FileType fileType = file.getFileType();
    // Template file types are not supported for JavaScript breakpoints. Such a breakpoint keeps
    // existing but is shown with the invalid-breakpoint icon and an explanatory message.
    if (JsFileUtil.isTemplateFileType(fileType)) {
      String errorMessage =
        JSDebuggerBundle.message("error.message.breakpoint.in.0.files.are.not.supported",
                                   fileType.getName(), ApplicationNamesInfo.getInstance().getFullProductName());
      breakpointManager.updateBreakpointPresentation(breakpoint, AllIcons.Debugger.Db_invalid_breakpoint, errorMessage);
    }
    else {
      // A null icon and a null message remove any custom presentation set earlier, so a breakpoint
      // outside a template file shows its normal state.
      breakpointManager.updateBreakpointPresentation(breakpoint, null, null);
    }
  }

  @SuppressWarnings("SSBasedInspection")
  private static void reportNull(int i) {
    // Index 1 is 'breakpoint' of checkBreakpoint, 2 is 'project' of checkBreakpoint, and 0 is
    // 'project' of runActivity.
    Object[] objects = new Object[3];
    switch (i) {
      case 1:
        objects[0] = "breakpoint";
        break;
      default:
        objects[0] = "project";
        break;
    }
    objects[1] = "com/intellij/javascript/debugger/breakpoints/JavaScriptBreakpointListener";
    switch (i) {
      case 1:
      case 2:
        objects[2] = "checkBreakpoint";
        break;
      default:
        objects[2] = "runActivity";
        break;
    }
    throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", objects));
  }
}
