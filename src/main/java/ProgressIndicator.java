/**
 * Listener interface to get progress reports while executing long running task.
 * 
 */
public interface ProgressIndicator {

	/**
	 * Updates the progress of the task.
	 * 
	 * @param message translatable text to indicate the current task implemented in
	 *          lah file via EConstantLookupRegistry
	 * @param value indicator for percentage of work completed, or negative if
	 *          no value available.
	 */
	public abstract void updateProgress(String message, int value);

	/**
	 * Notification about completion of operation.
	 * 
	 * @param result additional information about this termination or
	 *          <code>null</code> if no usable information is available.
	 */
	public abstract void finished(Object result);

	/**
	 * Notification about failure of operation.
	 * 
	 * @param message additional error message to explain the failsave state.
	 * @param e additional exception to provide more information.
	 */
	public abstract void failed(String message, Exception e);

	/**
	 * Notification about abort of operation.
	 */
	public abstract void aborted();

	/**
	 * @return true if callback operation must be called from the AWT thread.
	 */
	public abstract boolean requiresAWTSynchronization();

}
