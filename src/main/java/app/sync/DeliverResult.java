package app.sync;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Reads task.result only when run, so the listener sees the value set before finish.
 */
public class DeliverResult implements Runnable {
	public final OnSuccessListener listener;
	public final TaskExecutor.Task task;
	
	@Override
	public void run() {
		this.listener.onSuccess(this.task.result);
	}
	
	public DeliverResult(TaskExecutor.Task task, OnSuccessListener listener) {
		this.task = task;
		this.listener = listener;
	}
}
