/*
 * Callback a task uses to report its result, cancellation or progress.
 */
package com.raltatro.task;

public interface IAsyncTaskCompleteListener<R, P> {
    void onTaskComplete(R result);

    void onTaskCancelled();

    void onProgressUpdate(P progress);
}
