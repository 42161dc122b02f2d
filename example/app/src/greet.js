function greet(name) {
  var message = "Hello, " + name;
  console.info(message);
  return message;
}
