package com.tencent.luggage.wxa.SaaA.plugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the mini-program host's main-process task (the host can't be had). The host runs
 * runInMainProcess() in its main process; callback() carries the task's fields back to the client
 * through a Parcel and runs runInClientProcess() there on the main thread. Here both processes are
 * this one: the main-process side runs on a worker thread.
 */
public abstract class NativePluginMainProcessTask implements Parcelable {
    private static final ExecutorService MAIN_PROCESS = Executors.newCachedThreadPool();

    public abstract void runInMainProcess();

    public abstract void runInClientProcess();

    /** Reads back what writeToParcel wrote in the main process. */
    public void parseFromParcel(Parcel mainProcessData) {
    }

    public void execAsync() {
        MAIN_PROCESS.execute(this::runInMainProcess);
    }

    public void callback() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            parseFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
        new Handler(Looper.getMainLooper()).post(this::runInClientProcess);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
