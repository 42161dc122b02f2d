// Stand-in for the IDE's promise: an asynchronous result with success/error callbacks.
package org.jetbrains.concurrency;

import com.intellij.util.Function;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public interface Promise<T> {
  enum State {PENDING, SUCCEEDED, REJECTED}
  State getState();
  <R> Promise<R> then(Function<? super T, ? extends R> done);
  <R> Promise<R> thenAsync(Function<? super T, Promise<R>> done);
  Promise<T> onSuccess(Consumer<? super T> handler);
  Promise<T> onError(Consumer<? super Throwable> handler);
  // gets the result, or null after an error
  Promise<T> onProcessed(Consumer<? super T> handler);
  // null if rejected
  T blockingGet(int timeout, TimeUnit unit) throws TimeoutException;
}
