// Stand-in for the IDE's promise factory.
package org.jetbrains.concurrency;

public final class Promises {
  public static <T> Promise<T> resolvedPromise(T result) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    promise.setResult(result);
    return promise;
  }

  public static <T> Promise<T> rejectedPromise() {
    AsyncPromise<T> promise = new AsyncPromise<>();
    // Plain RuntimeException here, unlike the IDE's message error.
    promise.setError("rejected");
    return promise;
  }
}
