function total(items) {
  var doubled = items.map(x => x * 2).filter(y => y > 2);
  var sum = 0;
  for (var i = 0; i < doubled.length; i++) {
    sum += doubled[i];
  }
  return sum;
}

var order = {name: "order", items: [1, 2, 3]};
var result = total(order.items);
console.log("total is", result, order);
console.warn("see http://localhost:63342/app/index.html");
