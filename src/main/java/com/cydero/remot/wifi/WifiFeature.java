package com.cydero.remot.wifi;

/**
 * Operations and key commands a remote target can offer. The first group names actions beyond
 * single keys, and the KEY_ entries are single button presses.
 */
public enum WifiFeature {
	GET_CURRENT_TRACK,
	GET_CURRENT_PLAYLIST,
	BROWSE_PLAYLIST,
	SEEK_TO_TRACK_POSITION,
	GET_ALL_PLAYLISTS,
	FULL_KEYBOARD,
	MODE_SHUFFLE,
	MODE_REPEAT,
	SCROLL_ASPECT_RATIO,
	TOGGLE_FULLSCREEN,
	TOGGLE_CROSSFADE,
	PLAY_SPECIFIC_TRACK,
	UPDATE_CURRENT_TRACK_INFO,
	SET_FAVORITE_TRACK,
	CONTROL_MULTIPLE_VOLUMES,
	SEND_STRING_TEXT,
	GET_REMOTE_STATE,

	KEY_HOME,
	KEY_BACK,
	KEY_INSTANT_REPLAY,

	KEY_SEARCH,
	KEY_EJECT,
	KEY_PLAY,
	KEY_PAUSE,
	KEY_STOP,

	KEY_NEXT_TRACK,
	KEY_PREV_TRACK,
	SET_SPECIFIC_VOLUME,

	SET_BASS,
	SET_TREBLE,
	SET_BALANCE,


	KEY_LOUDNESS,       //turn loudness on/off
	KEY_VOLUME_UP,      //increases volume
	KEY_VOLUME_DOWN,    //decreases volume

	KEY_ARROW_UP,       //left-pad up arrow key
	KEY_ARROW_DOWN,     //left-pad down arrow key
	KEY_ARROW_LEFT,     //left-pad left arrow key
	KEY_ARROW_RIGHT,    //left-pad right arrow key
	KEY_SELECT,         //enter key on left-pad directional

	KEY_CHANNEL_UP,     //next channel
	KEY_CHANNEL_DOWN,   //previous channel

	KEY_CHANNEL_LIST,   //channel list
	KEY_EXIT,           //exit app
	KEY_HDMI,           //hdmi selection dialog
	/**
	 * Select one input directly, unlike KEY_HDMI, which opens the selection dialog.
	 */
	KEY_HDMI1,
	KEY_HDMI2,
	KEY_HDMI3,
	KEY_HDMI4,

	KEY_MENU,           //Menu button
	KEY_MUTE,           //toggle volume mute
	KEY_POWEROFF,       //turn device off
	KEY_APP_LIST,       //installed app list
	KEY_TITLE,          //title app(video), etc.
	KEY_INFO,           //info about current video/image

	KEY_FAST_FORWARD,   //fast forward current video
	KEY_FAST_BACKWARD,  //rewind current video
	KEY_STAR,           //star the current video
	KEY_POWERON,

	MOUSE_CURSOR

}
