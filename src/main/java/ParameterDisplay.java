/**
 * Description:  This interface defines methods that components which display parameters have to
 * implement.<br>
 *
 */

public interface ParameterDisplay
{
	/**
	 * Sets the configuration.
	 * This method should always be called form the swing-thread, because
	 * it will most likely cause some GUI changes.
	 *
	 * @param config
	 */
	public abstract void setParameters(BeamiConfiguration config);
}
