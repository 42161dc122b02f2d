var names = ["page", "bundle"];
names.forEach(function (n) {
  greet(n);
});
