// Stand-in for the IDE's line breakpoint type and its per-line variants.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.ui.XBreakpointGroupingRule;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import java.util.Collections;
import java.util.List;
import javax.swing.Icon;

/**
 * getEditorsProvider, getHighlightRange and getBreakpointsDialogHelpTopic are abstract here, but
 * the IDE's class gives them default bodies.
 */
public abstract class XLineBreakpointType<P extends XBreakpointProperties> extends XBreakpointType<XLineBreakpoint<P>, P> {
  protected XLineBreakpointType(String id, String title) { super(id, title); }
  public abstract boolean canPutAt(VirtualFile file, int line, Project project);
  public abstract P createBreakpointProperties(VirtualFile file, int line);
  public abstract XDebuggerEditorsProvider getEditorsProvider(XLineBreakpoint<P> breakpoint, Project project);
  public abstract List<? extends XLineBreakpointType.XLineBreakpointVariant> computeVariants(Project project, XSourcePosition position);
  public abstract TextRange getHighlightRange(XLineBreakpoint<P> breakpoint);
  public List<? extends AnAction> getAdditionalPopupMenuActions(XLineBreakpoint<P> breakpoint, XDebugSession currentSession) {
    return Collections.emptyList();
  }
  public abstract List<XBreakpointGroupingRule<XLineBreakpoint<P>, ?>> getGroupingRules();
  public abstract String getBreakpointsDialogHelpTopic();
  public abstract class XLineBreakpointVariant {
    public abstract String getText();
    public abstract Icon getIcon();
    public abstract TextRange getHighlightRange();
    public abstract P createProperties();
  }
  public class XLineBreakpointAllVariant extends XLineBreakpointVariant {
    protected final XSourcePosition mySourcePosition;
    public XLineBreakpointAllVariant(XSourcePosition position) { mySourcePosition = position; }
    public String getText() { return "All"; }
    /**
     * Gives no icon, unlike the IDE's all-variant, which shows a multiple-breakpoints icon.
     */
    public Icon getIcon() { return null; }
    public TextRange getHighlightRange() { return null; }
    public P createProperties() { return createBreakpointProperties(mySourcePosition.getFile(), mySourcePosition.getLine()); }
  }
}
