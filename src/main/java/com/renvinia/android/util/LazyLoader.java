/*
 * Runs keyed loads in the background through AsyncTask, keeping a FIFO queue and a single current
 * task, and passes each result to its callback in onPostExecute. lazyLoad first drops any queued
 * or running request with the same key, so only the newest request per key survives. It then
 * queues the new request. processRequests starts the head of the queue only when no task is
 * current, and each finished task clears itself and starts the next. Queue and current-task access
 * is guarded by mLock.
 */
package com.renvinia.android.util;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class LazyLoader<Key, ResultType> {

    public interface Task<T> {
        T returnValue();
    }

    public interface CompletionCallback<Key, ResultType> {
        void onComplete(Key key, ResultType result);
    }

    private static class Request<Key, T> {
        Key mKey;
        Task<T> mTask;
        CompletionCallback<Key, T> mCompletionCallback;

        Request(Key key, Task<T> task, CompletionCallback<Key, T> completionCallback) {
            mKey = key;
            mTask = task;
            mCompletionCallback = completionCallback;
        }
    }

    private class AsyncRequestTask extends AsyncTask<Void, Void, ResultType> {
        private Request<Key, ResultType> mRequest;

        AsyncRequestTask(Request<Key, ResultType> request) {
            mRequest = request;
        }

        @Override
        protected ResultType doInBackground(Void... params) {
            return mRequest.mTask.returnValue();
        }

        @Override
        protected void onPostExecute(ResultType t) {
            super.onPostExecute(t);

            synchronized (mLock) {
                // A task cancelled by a newer request for the same key skips the callback here.
                if (!isCancelled()) {
                    mRequest.mCompletionCallback.onComplete(mRequest.mKey, t);
                }

                // mCurrentTask is cleared before removeRequestsForObject so that call does not
                // cancel this finished task, whose key matches. Any queued request with that key
                // is then dropped, and the next request starts.
                mCurrentTask = null;
                removeRequestsForObject(mRequest.mKey);
                processRequests();
            }
        }

    }

    private final Object mLock = new Object();
    private final List<Request<Key, ResultType>> mRequests = new ArrayList<>();
    private AsyncRequestTask mCurrentTask = null;

    public void lazyLoad(Key key, Task<ResultType> task, CompletionCallback<Key, ResultType> completionCallback) {
        synchronized (mLock) {
            removeRequestsForObject(key);

            this.mRequests.add(new Request<>(key, task, completionCallback));
            processRequests();
        }
    }

    private void processRequests() {
        // With A and B queued and nothing running, A starts and B waits until A's onPostExecute
        // calls this again.
        if (mCurrentTask == null && mRequests.size() > 0) {
            Request<Key, ResultType> request = mRequests.get(0);
            mRequests.remove(request);

            mCurrentTask = new AsyncRequestTask(request);
            mCurrentTask.execute();
        }
    }

    private void removeRequestsForObject(Object key) {
        // Keys are compared by reference, so two equal but distinct key objects count as separate
        // requests.
        if (mCurrentTask != null && mCurrentTask.mRequest.mKey == key) {
            mCurrentTask.cancel(true);
            mCurrentTask = null;
        }

        Request<Key, ResultType> request = null;

        // Only the first match is removed. lazyLoad's own removal keeps at most one queued request
        // per key.
        for (Request<Key, ResultType> r : mRequests) {
            if (r.mKey == key) {
                request = r;
                break;
            }
        }

        if (request != null) {
            mRequests.remove(request);
        }
    }

}
