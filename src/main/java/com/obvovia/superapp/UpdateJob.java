/*
 * Runs the job's work on a new "nova-update" thread. Returning true keeps the job active until
 * jobFinished is called. onStopJob's true asks the system to reschedule the job if it is stopped
 * early.
 */
package com.obvovia.superapp;

import android.app.job.JobParameters;
import android.app.job.JobService;

import unnamed.DeferredAction;

public class UpdateJob extends JobService {

    public static final int JOB_ID = 0;

    @Override public final boolean onStartJob(JobParameters params) {
        new Thread(new DeferredAction(this, params, 3), "nova-update").start();
        return true;
    }

    @Override public final boolean onStopJob(JobParameters params) { return true; }
}
