/*
 * Stand-in for Google Play services' Task: a finished result, successful or failed, handed to its
 * listeners at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
