/*
 * Receives a broadcast carrying "title" and "body" extras and schedules a one-off JobScheduler job
 * for PushNotifacationJobService, passing both strings in a PersistableBundle, to run between five
 * and six seconds later. Only these two values are copied, so the job finds no "name".
 */
package com.norlarel.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

public class PushNotifacationJobReceiver extends BroadcastReceiver
{
    /**
     * Static, so ids keep counting across broadcasts in one process.
     */
    private static int mJobId = 0;

	@SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Bundle extras = intent.getExtras();
			if(extras == null)
				return;
									
			String title = extras.getString("title");
			String body = extras.getString("body");
			if (body == null || body.length() == 0 || title == null || title.length() == 0)
				return;

			PersistableBundle newbundle = new PersistableBundle();
			newbundle.putString("body", body);
			newbundle.putString("title", title);

			// Counts from 0 per process, since Android makes a new receiver for each broadcast.
			// Scheduling an id that is already pending replaces that job.
			int jobId = mJobId++;
			ComponentName comp = new ComponentName(context.getPackageName(), PushNotifacationJobService.class.getName());
			JobInfo.Builder builder = new JobInfo.Builder(jobId, comp);
			builder.setMinimumLatency(5000);//5秒后执行
			builder.setOverrideDeadline(6000);//6秒后执行还未执行就强制执行
			builder.setExtras(newbundle);
			JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			jobScheduler.schedule(builder.build());

			// A result code is reported only for ordered broadcasts, the only kind that return one
			// to the sender.
			if (isOrderedBroadcast())
				setResultCode(Activity.RESULT_OK);
		}
		catch (Throwable error)
		{
		}
	}
}
