class DisposeRunnable implements Runnable
{
	/** The worker whose initiator is disposed. */
	private final StoreDialog.AsyncDataStorer storer;

	/**
	 * @param asyncDataStorer	the worker whose initiator is disposed
	 */
	DisposeRunnable(StoreDialog.AsyncDataStorer asyncDataStorer)
	{
		storer = asyncDataStorer;
	}

	public void run()
	{
		// Disposes the initiator passed along with the given worker.
		storer._initiator.dispose();
	}
}
