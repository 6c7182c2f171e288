/*
 * Callbacks for sudden rises or drops in detected microphone loudness.
 */
package com.ixsavo.dynamicvolume;

public interface SoundVarianceListener {
    public void onSpikeUp();
    public void onSpikeDown();
}
