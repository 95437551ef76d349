package app.sync;

/**
 * Reads task.result only when run, so the listener sees the value set before finish.
 */
public class DeliverResult implements Runnable {
	public final c.d.a.a.h.f listener;
	public final TaskExecutor.Task task;
	
	@Override
	public void run() {
		this.listener.d(this.task.result);
	}
	
	public DeliverResult(TaskExecutor.Task task, c.d.a.a.h.f listener) {
		this.task = task;
		this.listener = listener;
	}
}
