// Stand-in for the IDE's debugger manager of a project: its breakpoints and running sessions.
package com.intellij.xdebugger;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XDebuggerManager {
  private static final Map<Project, XDebuggerManager> ourInstances = new WeakHashMap<>();
  private final Project myProject;
  private final XBreakpointManager myBreakpointManager;
  private final List<XDebugSession> mySessions = new CopyOnWriteArrayList<>();
  private XDebuggerManager(Project project) {
    myProject = project;
    myBreakpointManager = new XBreakpointManager(project);
  }
  public static synchronized XDebuggerManager getInstance(Project project) {
    return ourInstances.computeIfAbsent(project, XDebuggerManager::new);
  }
  public XBreakpointManager getBreakpointManager() { return myBreakpointManager; }
  public <T extends XDebugProcess> List<T> getDebugProcesses(Class<T> processClass) {
    List<T> result = new ArrayList<>();
    for (XDebugSession session : mySessions) {
      if (processClass.isInstance(session.getDebugProcess())) result.add(processClass.cast(session.getDebugProcess()));
    }
    return result;
  }
  public XDebugSession getCurrentSession() {
    // The newest session counts as current here, whereas the IDE's manager tracks the session that
    // is active in its window.
    return mySessions.isEmpty() ? null : mySessions.get(mySessions.size() - 1);
  }
  public XDebugSession startSession(RunProfile runProfile, XDebugProcessStarter starter) {
    XDebugSessionImpl session = new XDebugSessionImpl(myProject, runProfile, this);
    session.init(starter.start(session));
    return session;
  }
  public void sessionStarted(XDebugSession session) { mySessions.add(session); }
  public void sessionStopped(XDebugSession session) { mySessions.remove(session); }
}
