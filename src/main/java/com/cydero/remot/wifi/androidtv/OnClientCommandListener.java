/*
 * Callbacks the stream parser fires for decoded host commands: input-method show, hide and
 * completions, configure results, voice start and stop, pings, and packet version or format
 * errors.
 */
package com.cydero.remot.wifi.androidtv;

import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

public interface OnClientCommandListener {
	void showIme(EditorInfo info, boolean restarting);
	void hideIme();
	void configureSuccess(int width, String model);
	void startVoice();
	void stopVoice();
	void configureFailure(int reason);
	void onCompletionInfo(CompletionInfo[] info);
	void onPing();
	
	void packetVersionTooHigh(byte packetVersion);
	
	void packetVersionTooLow(byte packetVersion);
	
	void badPacketVersion(byte packetVersion);

	void badPacket(String reason);
}
