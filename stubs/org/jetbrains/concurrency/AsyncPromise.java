// Stand-in for the IDE's settable promise: callbacks run once, in order, on completion (or at once if done).
package org.jetbrains.concurrency;

import com.intellij.util.Function;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public class AsyncPromise<T> implements Promise<T> {
  private volatile State state = State.PENDING;
  private T result;
  private Throwable error;
  private final List<Runnable> callbacks = new ArrayList<>();
  private final CountDownLatch latch = new CountDownLatch(1);

  @Override
  public State getState() { return state; }

  public void setResult(T result) { complete(State.SUCCEEDED, result, null); }

  public void setError(Throwable error) { complete(State.REJECTED, null, error); }

  /**
   * The message is wrapped in a plain RuntimeException here, whereas the IDE's promise wraps it in
   * its own message error type.
   */
  public void setError(String error) { setError(new RuntimeException(error)); }

  private void complete(State newState, T result, Throwable error) {
    List<Runnable> toRun;
    synchronized (callbacks) {
      if (state != State.PENDING) return;
      this.result = result;
      this.error = error;
      state = newState;
      toRun = new ArrayList<>(callbacks);
      callbacks.clear();
    }
    latch.countDown();
    toRun.forEach(Runnable::run);
  }

  private Promise<T> whenDone(Runnable callback) {
    synchronized (callbacks) {
      if (state == State.PENDING) {
        callbacks.add(callback);
        return this;
      }
    }
    callback.run();
    return this;
  }

  @Override
  public <R> Promise<R> then(Function<? super T, ? extends R> done) {
    return thenAsync(result -> Promises.resolvedPromise(done.fun(result)));
  }

  @Override
  public <R> Promise<R> thenAsync(Function<? super T, Promise<R>> done) {
    AsyncPromise<R> promise = new AsyncPromise<>();
    whenDone(() -> {
      if (state == State.REJECTED) {
        promise.setError(error);
        return;
      }
      try {
        done.fun(result).onSuccess(promise::setResult).onError(promise::setError);
      }
      catch (Throwable e) {
        promise.setError(e);
      }
    });
    return promise;
  }

  @Override
  public Promise<T> onSuccess(Consumer<? super T> handler) {
    return whenDone(() -> { if (state == State.SUCCEEDED) handler.accept(result); });
  }

  @Override
  public Promise<T> onError(Consumer<? super Throwable> handler) {
    return whenDone(() -> { if (state == State.REJECTED) handler.accept(error); });
  }

  @Override
  public Promise<T> onProcessed(Consumer<? super T> handler) {
    return whenDone(() -> handler.accept(result));
  }

  @Override
  public T blockingGet(int timeout, TimeUnit unit) throws TimeoutException {
    try {
      // A rejected promise gives null here because its result stays null, whereas the IDE's
      // promise throws the rejection error.
      if (latch.await(timeout, unit)) return result;
    }
    catch (InterruptedException ignored) {
    }
    throw new TimeoutException();
  }
}
