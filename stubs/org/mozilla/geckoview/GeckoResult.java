/*
 * Stand-in for GeckoView's GeckoResult: a value or an exception, now or later. accept() runs the
 * matching consumer at once when the result is complete, else on the thread that completes it.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T t);
    }

    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private T value;
    private Throwable exception;

    public GeckoResult() {
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public void complete(T value) {
        finish(value, null);
    }

    public void completeExceptionally(Throwable exception) {
        finish(null, exception);
    }

    /**
     * Returns nothing, while GeckoView's accept returns a GeckoResult<Void> for chaining.
     */
    public void accept(final Consumer<T> valueConsumer, final Consumer<Throwable> exceptionConsumer) {
        Runnable dispatch = () -> {
            if (exception == null) {
                if (valueConsumer != null) {
                    valueConsumer.accept(value);
                }
            } else if (exceptionConsumer != null) {
                exceptionConsumer.accept(exception);
            }
        };
        synchronized (this) {
            if (!complete) {
                waiting.add(dispatch);
                return;
            }
        }
        dispatch.run();
    }

    private void finish(T value, Throwable exception) {
        List<Runnable> listeners;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("result is already complete");
            }
            complete = true;
            this.value = value;
            this.exception = exception;
            listeners = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
