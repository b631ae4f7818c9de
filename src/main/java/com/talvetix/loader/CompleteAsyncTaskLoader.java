package com.talvetix.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that keeps its result and delivers it again when restarted, loading only
 * when nothing is held yet.
 */
public abstract class CompleteAsyncTaskLoader<D> extends AsyncTaskLoader<D> {
    protected D _data;

    public CompleteAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        // Kept even while stopped, so the next start can deliver it again.
        _data = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    /**
     * Starts with nothing held: loads when empty, otherwise hands back the kept result without
     * loading again.
     */
    @Override
    protected void onStartLoading() {
        // Null means nothing is held, so a load whose result is null runs again on every start.
        if (_data == null) {
            forceLoad();
        }
        else {
            deliverResult(_data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        _data = null;
    }
}
