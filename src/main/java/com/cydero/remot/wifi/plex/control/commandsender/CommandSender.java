/*
 * Declares the operations a Plex command sender offers: navigation, playback, subtitle and audio
 * selection, volume, text entry and a back-key option. It also declares shutdown and its status
 * check, which it inherits from Shutdownable.
 */
package com.cydero.remot.wifi.plex.control.commandsender;

import com.cydero.remot.wifi.plex.Shutdownable;

public interface CommandSender extends Shutdownable {
    void sendText(String text);

    void setUseEscapeAsBack(boolean useEscape);

	void up();
	
	void down();
	void left();
	
	void right();
	
	void select();
	
	void back();
	
	void play();
	
	void pause();
	
	void stop();
	
	void skipPrevious();
	
	void skipNext();
	
	void bigStepForward();
	
	void bigStepBack();
	
	void stepForward();
	
	void stepBack();
	
	void rewind();
	
	void fastForward();
	
	void showMenu();
	
	void showOSD();
	
	void showCodecInfo();
	
	void toggleSubtitle();
	
	void subtitleLanguage();
	
	void audioLanguage();
	
	void setVolume(int volume);
	
	void queue();
	
	void shutdown();
	
	boolean isShutdown();
}
