/*
 * Lets the user pair a local file with a remote URL, starting either from the file or from the
 * URL, and records the pair in the debug session's run configuration. Both dialog paths end in
 * addUrlMapping. It drops any existing mapping for the same local path, appends the new pair and
 * pushes the list to the debug process. A pair is recorded only when the session's run profile is
 * a JavaScriptDebugConfiguration; for any other profile the chosen value is dropped.
 */
package com.intellij.javascript.debugger;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration;
import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.connection.VmConnection;

public class RemoteUrlMappingHelper {
  public static void showSetRemoteUrlDialog(@NotNull JavaScriptDebugProcess<? extends VmConnection> debugProcess, @NotNull VirtualFile file) {
    if (debugProcess == null) {
      reportNull(0);
    }
    if (file == null) {
      reportNull(1);
    }

    // The current location URL, without its parameters and decoded, pre-fills the input field;
    // when there is no current URL the field starts empty.
    Url hostUrl = debugProcess.getCurrentLocationUrl();
    @SuppressWarnings("DialogTitleCapitalization")
    String url = Messages.showInputDialog(
      debugProcess.getSession().getProject(),
      JSDebuggerBundle.message("label.text.input.remote.url.for.0", file.getName()),
      JSDebuggerBundle.message("dialog.title.remote.url"),
      null,
      hostUrl == null ? null : hostUrl.trimParameters().toDecodedForm(),
      null
    );
    // A null result means the dialog was cancelled, so no mapping is added.
    if (url != null) {
      addUrlMapping(debugProcess, file, url);
    }
  }

  private static void addUrlMapping(@NotNull JavaScriptDebugProcess<? extends VmConnection> debugProcess, VirtualFile file, String url) {
    if (debugProcess == null) {
      reportNull(2);
    }
    RunProfile configuration = debugProcess.getSession().getRunProfile();
    // For other run profiles there is nowhere to keep the pair, so nothing happens.
    if (configuration instanceof JavaScriptDebugConfiguration) {
      List<RemoteUrlMappingBean> mappings = ((JavaScriptDebugConfiguration)configuration).getMappings();
      // remove overridden items
      String filePath = file.getPath();
      // Removal goes through the iterator so the list can shrink while it is walked. Every entry
      // with the same localFilePath is dropped, so after the add below exactly one entry maps this
      // path.
      for (Iterator<RemoteUrlMappingBean> iterator = mappings.iterator(); iterator.hasNext(); ) {
        RemoteUrlMappingBean mapping = iterator.next();
        if (filePath.equals(mapping.localFilePath)) {
          iterator.remove();
        }
      }

      // The pruned list gets the new pair and is then handed to the debug process, which uses the
      // mappings from then on.
      mappings.add(new RemoteUrlMappingBean(filePath, url));
      debugProcess.updateRemoteUrlMappings(mappings);
    }
  }

  public static void showSetLocalPathDialog(@NotNull JavaScriptDebugProcess<? extends VmConnection> debugProcess, @NotNull Url url, boolean allowFiles) {
    if (debugProcess == null) {
      reportNull(3);
    }
    if (url == null) {
      reportNull(4);
    }

    final Project project = debugProcess.getSession().getProject();
    // The arguments allow files only when allowFiles is set, always allow folders, and allow no
    // jars or multiple selection.
    FileChooserDescriptor descriptor = new FileChooserDescriptor(allowFiles, true, false, false, false, false) {
      @Override
      public boolean isFileVisible(VirtualFile file, boolean showHiddenFiles) {
        // Only directories and HTML or JavaScript files are shown, and files the project index
        // marks as excluded are hidden too.
        if (super.isFileVisible(file, showHiddenFiles) && (file.isDirectory() || JsFileUtil.isHtmlOrJavaScript(file))) {
          return !ProjectRootManager.getInstance(project).getFileIndex().isExcluded(file);
        }
        return false;
      }
    };
    descriptor.setTitle("Choose Local Path");
    descriptor.setDescription("Specify local path for '" + url + "'");
    // Browsing is limited to the project's content roots.
    descriptor.setRoots(ProjectRootManager.getInstance(project).getContentRoots());
    // The file the debug process already resolves for the URL is preselected. The chosen file is
    // mapped to the URL without parameters and decoded, the same form the remote URL dialog
    // pre-fills.
    FileChooser.chooseFile(descriptor, project, null, debugProcess.findFile(url), file -> addUrlMapping(debugProcess, file, url.trimParameters().toDecodedForm()));
  }

  @SuppressWarnings("SSBasedInspection")
  private static void reportNull(int i) {
    // The index picks the parameter name and the method name for the message; for example, 4
    // yields parameter 'url' of showSetLocalPathDialog. The method always throws
    // IllegalArgumentException.
    Object[] objects = new Object[3];
    switch (i) {
      case 0: objects[0] = "debugProcess"; break;
      case 2: objects[0] = "debugProcess"; break;
      case 1: objects[0] = "file"; break;
      case 3: objects[0] = "debugProcess"; break;
      case 4: objects[0] = "url"; break;
      default: objects[0] = "debugProcess"; break;
    }
    objects[1] = "com/intellij/javascript/debugger/RemoteUrlMappingHelper";
    switch (i) {
      case 2: objects[2] = "addUrlMapping"; break;
      case 3:
      case 4: objects[2] = "showSetLocalPathDialog"; break;
      default: objects[2] = "showSetRemoteUrlDialog"; break;
    }
    throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", objects));
  }
}
