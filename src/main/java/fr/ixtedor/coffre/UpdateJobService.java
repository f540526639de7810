/*
 * Runs the update check for a scheduled job on a separate thread, because onStartJob is called on
 * the main thread.
 */
package fr.ixtedor.coffre;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** JobService : lance la vérification de mise à jour (AutoUpdate) sur un
 * thread à part. */
public class UpdateJobService extends JobService {
  @Override
  public boolean onStartJob(JobParameters params) {
    new Thread(() -> {
      try { AutoUpdate.runCheck(getApplicationContext()); } catch (Throwable ignored) {}
      // Reports completion without a reschedule, even after a failure.
      jobFinished(params, false);
    }, "pb-update-job").start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return true;
  }
}
