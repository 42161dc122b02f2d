// The console page: the IDE calls the functions below and is called back through window.bridge.
var root, groups, msg = null, trace = null, stick = true, maxCount = 1000, hits = [], hit = -1, callbacks = {}, nextCallback = 0;

window.onerror = function (m, u, line) { if (window.bridge) bridge.log(m + ' (line ' + line + ')'); };

// loaded at the end of the body, so the history element exists already
root = document.getElementById('console');
groups = [root];
window.onscroll = function () {
  var end = window.innerHeight + window.pageYOffset >= document.body.scrollHeight - 4;
  if (end != stick) { stick = end; if (window.bridge) bridge.updateStickToEnd(end); }
};

function el(tag, cls, parent) {
  var e = document.createElement(tag);
  if (cls) e.className = cls;
  if (parent) parent.appendChild(e);
  return e;
}

function setStickToEnd(b) { stick = b; if (b) scrollDown(); }
function setMaxRenderedCount(n) { maxCount = n; }
function softWrap(b) { document.body.className = b ? '' : 'nowrap'; }
function scrollDown() { window.scrollTo(0, document.body.scrollHeight); }

function clear() {
  root.innerHTML = '';
  groups = [root];
  msg = trace = null;
  hits = [];
  hit = -1;
}

function startMessage(type, level, source) {
  msg = el('div', 'message-wrapper ' + level + ' ' + source + ' ' + type.toLowerCase().replace('_', '-'), groups[groups.length - 1]);
  trace = null;
  var all = root.getElementsByClassName('message-wrapper');
  while (all.length > maxCount) all[0].parentNode.removeChild(all[0]);
}

function target() {
  if (!msg) startMessage('LOG', 'level-log', 'source-default');
  return trace || msg;
}

function print(token) { target().appendChild(render(token)); }

function increaseLastMessageRepeatCount() {
  if (!msg) return;
  if (!msg.repeat) msg.repeat = msg.insertBefore(el('span', 'repeat'), msg.firstChild);
  msg.repeat.textContent = (+msg.repeat.textContent || 1) + 1;
}

function startTrace() { trace = el('div', 'trace', target()); }
function endTrace() { trace = null; }

function startGroup(name, collapsed) {
  var g = el('div', collapsed ? 'group collapsed' : 'group', groups[groups.length - 1]);
  var header = el('div', 'group-header', g);
  header.textContent = name;
  header.onclick = function () { g.classList.toggle('collapsed'); };
  groups.push(el('div', 'group-body', g));
  msg = trace = null;
}

function endGroup() {
  if (groups.length > 1) groups.pop();
  msg = trace = null;
}

function render(t) {
  var e = el('span', 'token ' + t.styleClasses.join(' ')), parts = [];
  if (t.userStyle) e.style.cssText = t.userStyle;
  if (t.iconURL) el('img', 'icon', e).src = t.iconURL;
  for (var i = 0; i < t.text.length; i++) {
    var s = el('span', null, e);
    s.textContent = t.text[i];
    if (t.inlineStyles[i]) s.style.cssText = t.inlineStyles[i];
    parts.push(s);
  }
  if (t.styleClasses.indexOf('dom') >= 0) {
    e.onmouseover = function () { bridge.highlight(t.id); };
    e.onmouseout = function () { bridge.hideHighlight(t.id); };
  }
  switch (t.type) {
    case 'source-link': case 'browser-link': case 'message-link':
      e.onclick = function () { bridge.navigate(t.id); };
      break;
    case 'tree-link':
      var link = parts[parts.length - 1];
      link.className = 'node-link';
      link.onclick = function () { bridge.nodeLinkClick(t.id); };
      break;
    case 'message-tree-node':
      e.className += ' clickable';
      e.onclick = function () { bridge.messageNodeCallback(t.id); };
      break;
    case 'tree':
      return tree(t, e);
  }
  return e;
}

// A tree token expands through the bridge; the children arrive through callback(id, [added, items]).
function tree(t, label) {
  var box = el('span', 'tree'), head = el('span', 'tree-head', box), kids = null;
  el('span', 'arrow', head);
  head.appendChild(label);
  head.onclick = function () {
    if (kids) {
      box.removeChild(kids);
      kids = null;
      box.classList.remove('open');
      bridge.collapse(t.id);
      return;
    }
    var list = kids = el('div', 'children', box), id = nextCallback++;
    box.classList.add('open');
    callbacks[id] = function (added, items) {
      if (added) {
        items.forEach(function (p) {
          var line = el('div', 'child');
          line.appendChild(render(p.first));
          list.insertBefore(line, p.second == null ? null : list.children[p.second] || null);
        });
      }
      else {
        items.slice().sort(function (a, b) { return b - a; }).forEach(function (i) { if (list.children[i]) list.removeChild(list.children[i]); });
      }
    };
    bridge.expand(t.id, id);
  };
  return box;
}

function callback(id, args) {
  if (callbacks[id]) callbacks[id](args[0], args[1]);
}

function findText(text, caseSensitive) {
  hits.forEach(function (h) {
    var p = h.parentNode;
    p.replaceChild(document.createTextNode(h.textContent), h);
    p.normalize();
  });
  hits = [];
  hit = -1;
  if (!text) return false;
  var needle = caseSensitive ? text : text.toLowerCase(), walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null, false), nodes = [], n;
  while ((n = walker.nextNode())) nodes.push(n);
  nodes.forEach(function (n) {
    var s = caseSensitive ? n.data : n.data.toLowerCase(), i;
    while ((i = s.indexOf(needle)) >= 0) {
      var m = n.splitText(i), h = el('span', 'find-hit');
      n = m.splitText(needle.length);
      s = s.substring(i + needle.length);
      m.parentNode.replaceChild(h, m);
      h.appendChild(m);
      hits.push(h);
    }
  });
  findNext();
  return hits.length > 0;
}

function select(step) {
  if (!hits.length) return;
  if (hit >= 0) hits[hit].classList.remove('find-current');
  hit = (hit + step + hits.length) % hits.length;
  hits[hit].classList.add('find-current');
  hits[hit].scrollIntoView(false);
}

function findNext() { select(1); }
function findPrev() { select(-1); }

function updateIcons() {
  var icons = document.querySelectorAll('img.icon');
  for (var i = 0; i < icons.length; i++) icons[i].src = icons[i].src.replace(/\?.*$/, '') + '?' + Date.now();
}
