// Stand-in for the IDE's PSI manager: JavaScript (and the <script> blocks of other files) parsed with Rhino.
package com.intellij.psi;

import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.psi.*;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.mozilla.javascript.*;
import org.mozilla.javascript.ast.*;

public class PsiManager {
  private static final Map<Project, PsiManager> INSTANCES = new WeakHashMap<>();
  private static final Pattern SCRIPT = Pattern.compile("<script\\b[^>]*>(.*?)</script", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private final Map<VirtualFile, PsiFile> files = new HashMap<>();

  public static synchronized PsiManager getInstance(Project project) {
    return INSTANCES.computeIfAbsent(project, p -> new PsiManager());
  }

  public synchronized PsiFile findFile(VirtualFile file) {
    Document document = FileDocumentManager.getInstance().getDocument(file);
    // A file with no document gives null here, unlike the IDE, which gives a binary PSI file.
    if (document == null) return null;
    String text = document.getText();
    PsiFile f = files.get(file);
    // The IDE keeps one PSI file per file and reparses it in place. Here any change of text builds
    // a new PsiFile, and elements from earlier calls keep the old text and tree.
    if (f != null && f.text.equals(text)) return f;
    files.put(file, f = new PsiFileImpl());
    f.text = text;
    f.virtualFile = file;
    f.file = f;
    FileType type = file.getFileType();
    f.language = type instanceof LanguageFileType ? ((LanguageFileType)type).getLanguage() : null;
    List<PsiElement> nodes = new ArrayList<>();
    Map<Integer, Integer> comments = new HashMap<>();
    // Only JavaScript is parsed, with Rhino. Any other language, HTML included, gets no tree of
    // its own: it gets only host-language leaves around the parsed bodies of its script blocks.
    if (f.language == JavaScriptFileType.INSTANCE.getLanguage()) js(text, 0, nodes, comments);
    else {
      // outside its script blocks a file is host-language leaves
      Matcher m = SCRIPT.matcher(text);
      for (int pos = 0, s; pos >= 0; pos = s < text.length() ? m.end(1) : -1) {
        s = m.find() ? m.start(1) : text.length();
        if (s > pos) nodes.add(at(new OuterLanguageElement(), pos, s));
        if (s < text.length()) js(m.group(1), s, nodes, comments);
      }
    }
    nodes.sort(Comparator.comparingInt((PsiElement e) -> e.start).thenComparingInt(e -> -e.end));
    Deque<PsiElement> stack = new ArrayDeque<>(List.of(at(f, 0, text.length())));
    for (PsiElement n : nodes) {
      while (stack.size() > 1 && stack.peek().end <= n.start) stack.pop();
      // a node crossing another one (parser recovery) is left out
      if (n.end > stack.peek().end) continue;
      (n.parent = stack.peek()).kids.add(n);
      stack.push(n);
    }
    fill(f, text, comments);
    return f;
  }

  private static PsiElement at(PsiElement e, int start, int end) {
    e.start = start;
    e.end = end;
    return e;
  }

  private static void js(String src, int base, List<PsiElement> nodes, Map<Integer, Integer> comments) {
    CompilerEnvirons env = new CompilerEnvirons();
    env.setLanguageVersion(Context.VERSION_ES6);
    env.setRecordingComments(true);
    env.setIdeMode(true);
    env.setRecoverFromErrors(true);
    env.setErrorReporter(new ErrorCollector());
    AstRoot root;
    try {
      root = new Parser(env).parse(src, "", 1);
    }
    catch (RuntimeException e) {
      // Source that Rhino cannot parse adds no nodes, so its text ends up only as leaves. The
      // IDE's parsers always build a tree, with error elements where needed.
      return;
    }
    if (root.getComments() != null) {
      for (Comment c : root.getComments()) comments.put(base + c.getAbsolutePosition(), base + c.getAbsolutePosition() + c.getLength());
    }
    List<AstNode> all = new ArrayList<>();
    root.visit(all::add);
    all.remove(0);
    // An arrow function with an expression body, and the nodes ending with it, come one token too long: such ends are
    // recomputed from the children, bottom-up.
    Map<AstNode, Integer> ends = new HashMap<>(), max = new HashMap<>();
    for (int i = all.size() - 1; i >= 0; i--) {
      AstNode n = all.get(i);
      int s = n.getAbsolutePosition(), e = s + n.getLength();
      Integer m = max.get(n);
      if (m == null) {}
      else if (n instanceof InfixExpression || n instanceof VariableInitializer || n instanceof ConditionalExpression ||
               n instanceof Block && src.charAt(s) != '{' || n instanceof FunctionNode && ((FunctionNode)n).getFunctionType() == FunctionNode.ARROW_FUNCTION) {
        e = m;
      }
      else if (n instanceof ExpressionStatement || n instanceof ReturnStatement || n instanceof VariableDeclaration || n instanceof ThrowStatement) {
        int j = m;
        while (j < e && Character.isWhitespace(src.charAt(j))) j++;
        e = j < e && src.charAt(j) == ';' ? j + 1 : m;
      }
      ends.put(n, e);
      max.merge(n.getParent(), e, Math::max);
    }
    for (AstNode n : all) {
      int s = n.getAbsolutePosition(), e = ends.get(n);
      AstNode p = n.getParent();
      PsiElement x;
      // comments are leaves; the arrow function's made-up body block and return, and the misplaced catch block, are no nodes
      if (e <= s || n instanceof Comment || (n instanceof Block || n.getClass() == Scope.class) && src.charAt(s) != '{' || n instanceof ReturnStatement && !src.startsWith("return", s)) continue;
      if (n instanceof FunctionNode) x = new JSFunction();
      else if (n instanceof VariableDeclaration) x = new JSVarStatement();
      else if (n instanceof VariableInitializer) x = new JSVariable();
      else if (n instanceof PropertyGet) x = new JSReferenceExpression();
      else if (!(n instanceof Name)) x = new JSElement();
      else if (p instanceof FunctionNode && ((FunctionNode)p).getParams().contains(n) || p instanceof CatchClause && ((CatchClause)p).getVarName() == n) x = new JSVariable();
      else if (p instanceof VariableInitializer && ((VariableInitializer)p).getTarget() == n || p instanceof FunctionNode && ((FunctionNode)p).getFunctionName() == n ||
               p instanceof PropertyGet && ((PropertyGet)p).getProperty() == n || p instanceof ObjectProperty && ((ObjectProperty)p).getLeft() == n) continue; // an identifier leaf
      else x = new JSReferenceExpression();
      nodes.add(at(x, base + s, base + e));
    }
  }

  // leaves (whitespace, comments, other tokens) between the child nodes of composite elements
  private static void fill(PsiElement e, String text, Map<Integer, Integer> comments) {
    List<PsiElement> kids = new ArrayList<>(e.kids);
    e.kids.clear();
    int pos = e.start;
    for (PsiElement k : kids) {
      leaves(e, pos, k.start, text, comments);
      e.kids.add(k);
      k.file = e.file;
      if (k instanceof JSElement) fill(k, text, comments);
      pos = k.end;
    }
    leaves(e, pos, e.end, text, comments);
  }

  private static void leaves(PsiElement parent, int a, int b, String text, Map<Integer, Integer> comments) {
    for (int i; a < b; a = i) {
      Integer c = comments.get(a);
      int kind = kind(text.charAt(a));
      for (i = c != null ? Math.min(c, b) : a + 1; c == null && i < b && kind(text.charAt(i)) == kind && !comments.containsKey(i); ) i++;
      PsiElement leaf = at(c != null ? new PsiComment() : kind == 0 ? new PsiWhiteSpace() : new PsiElement(), a, i);
      (leaf.parent = parent).kids.add(leaf);
      leaf.file = parent.file;
    }
  }

  private static int kind(char c) {
    return Character.isWhitespace(c) ? 0 : Character.isJavaIdentifierPart(c) ? 1 : 2;
  }
}
