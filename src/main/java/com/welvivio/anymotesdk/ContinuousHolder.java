package com.welvivio.anymotesdk;

/**
 * Continuous IR pattern sending. Returned by
 * {@link AnyMoteDevice#holdIrPattern(int, int[])};
 * call {@link #stop()} to end the sending.
 */
public class ContinuousHolder {

	/**
	 * Only stop() sets this, and nothing resets it, so a stopped holder stays stopped.
	 */
	private boolean stopped = false;
	
	/**
	 * Stops the pattern from being repeated
	 */
	public void stop(){
		this.stopped  = true;
	}
	
	/**
	 * @return whether sending has been stopped
	 */
	boolean isStopped() {
		return this.stopped ;
	}

}
