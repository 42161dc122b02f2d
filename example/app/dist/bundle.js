(function () {
  function greet(name) {
    var message = "Hello, " + name;
    console.info(message);
    return message;
  }
  var names = ["page", "bundle"];
  names.forEach(function (n) {
    greet(n);
  });
})();
//# sourceMappingURL=bundle.js.map
