/*
 * Sends remote-control commands to a Plex player as HTTP requests. Each control method builds a
 * path, appends it to a base URL fixed in the constructor, and passes the full URL and the current
 * failure callback to a CommandExecutorService, which runs it asynchronously. The base URL targets
 * the client itself when the client supports the Plex remote protocol; otherwise it goes through
 * the server's player endpoint for the client's address. After shutdown the executor is released,
 * and any further command throws IllegalStateException.
 */
package com.cydero.remot.wifi.plex.control.commandsender;

import com.cydero.remot.wifi.plex.control.commandsender.httpclient.AsyncFailureCallback;
import com.cydero.remot.wifi.plex.control.commandsender.httpclient.CommandHttpClient;
import com.cydero.remot.wifi.plex.model.PlexClient;
import com.cydero.remot.wifi.plex.model.PlexServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommandSenderImpl implements CommandSender {

	private static final String TAG = CommandSenderImpl.class.getSimpleName();

	/**
	 * Paths relative to the base URL. Several of them send a numeric key code through the sendKey
	 * endpoint instead of a named endpoint.
	 */
	private static class Command {
		public static final String UP = "/navigation/moveUp";
		public static final String DOWN = "/navigation/moveDown";
		public static final String LEFT = "/navigation/moveLeft";
		public static final String RIGHT = "/navigation/moveRight";
		public static final String SELECT = "/navigation/select";
		public static final String BACK = "/navigation/back";
		public static final String PLAY = "/playback/play";
		public static final String PAUSE = "/playback/pause";
		public static final String STOP = "/playback/stop";
		public static final String SKIP_PREVIOUS = "/playback/skipPrevious";
		public static final String SKIP_NEXT = "/playback/skipNext";
		public static final String BIG_STEP_FORWARD = "/playback/bigStepForward";
		public static final String BIG_STEP_BACK = "/playback/bigStepBack";
		public static final String STEP_FORWARD = "/playback/stepForward";
		public static final String STEP_BACK = "/playback/stepBack";
		public static final String REWIND = "/playback/rewind";
		public static final String FASTFORWARD = "/playback/fastForward";
		public static final String MENU = "/navigation/contextMenu";
		public static final String OSD = "/navigation/toggleOSD";
		public static final String CODEC_INFO = "/application/sendKey?code=73";
		public static final String SUBTITLES_TOGGLE = "/application/sendKey?code=83";
		public static final String SUBTITLES_LANGUAGE = "/application/sendKey?code=76";
		public static final String AUDIO_LANGUAGE = "/application/sendKey?code=65";
		/**
		 * Ends with "level=" so that setVolume can append the number directly.
		 */
		public static final String SET_VOLUME = "/application/setVolume?level=";

		public static final String QUEUE = "/application/sendKey?code=81";

		/**
		 * Used only by getBackCommand; back() always sends BACK.
		 */
		public static final String ESCAPE = "/application/sendKey?code=27";
	}

	/**
	 * Not final because shutdown sets it to null to release the executor.
	 */
	private CommandExecutorService mCommandExecutor;
	private final PlexServer mPlexServer;
	private final PlexClient mPlexClient;
	/**
	 * Computed once in the constructor and prefixed to every command.
	 */
	private String mCommandBaseURL;
	private AsyncFailureCallback mAsyncFailureCallback;
	/**
	 * Once set to true it is never reset, and it blocks every later send.
	 */
	private boolean mShutdown;

	/**
	 * Creates a new CommandSender instance for the given PlexClient.
	 * 
	 * @param server
	 *            the PlexServer to which we want to send commands
	 * @param client
	 *            the PlexClient to which we want to send commands
	 */
	public static CommandSenderImpl newInstance(PlexServer server,
			PlexClient client, AsyncFailureCallback callback) {
		// Connects a four-thread pool and an HttpURLConnection client into the executor service
		// that this sender uses.
		ExecutorService executorService = Executors.newFixedThreadPool(4);
		CommandHttpClient httpClient = CommandHttpClientFactory
				.create(CommandHttpClientFactory.Type.HttpUrlConnection);
		CommandExecutorService commandExecutorService = new CommandExecutorService(
				executorService, httpClient);
		return new CommandSenderImpl(commandExecutorService, server, client,
				callback);
	}

	/**
	 * Constructor
	 */
	public CommandSenderImpl(CommandExecutorService executorService,
			PlexServer server, PlexClient client,
			AsyncFailureCallback callback) {
		// Only the callback may be null. The executor, server and client are required because
		// every send and the base URL depend on them.
		if (executorService == null) {
			throw new NullPointerException("ExecutorService cannot be null");
		}
		if (server == null) {
			throw new NullPointerException("PlexServer cannot be null");
		}
		if (client == null) {
			throw new NullPointerException("PlexClient cannot be null");
		}
		mPlexServer = server;
		mPlexClient = client;
		mAsyncFailureCallback = callback;
		// If the client URL is U, the base becomes U/player, so up() requests
		// U/player/navigation/moveUp. Otherwise, with server URL S and client address A, it
		// becomes S/system/players/A.
		if (mPlexClient.supportsPlexRemoteProtocol()) {
			mCommandBaseURL = mPlexClient.getUrl() + "/player";
		} else {
			mCommandBaseURL = mPlexServer.getUrl() + "/system/players/"
					+ mPlexClient.getAddress();
		}
		mCommandExecutor = executorService;
		mShutdown = false;
	}

	private void sendAsyncCommand(String command) {
		// This check also guards the executor field, which shutdown has set to null by the time
		// this flag is true.
		if (mShutdown) {
			throw new IllegalStateException("shutdown() has been called");
		}

		// The callback is read at send time, so a callback swapped in later applies only to later
		// commands.
		mCommandExecutor.executeAsync(mCommandBaseURL + command,
				mAsyncFailureCallback);
	}

	@Override
	public void shutdown() {
		// Repeated calls do nothing after the first, so the executor is shut down only once.
		if (!mShutdown) {
			mShutdown = true;
			if (mCommandExecutor != null) {
				mCommandExecutor.shutdown();
				mCommandExecutor = null;
			}
		}
	}

	@Override
	public boolean isShutdown() {
		return mShutdown;
	}

	// /////////////////////
	// CONTROLS
	// /////////////////////

	@Override
	public void up() {
		sendAsyncCommand(Command.UP);
	}

	@Override
	public void down() {
		sendAsyncCommand(Command.DOWN);
	}

	@Override
	public void left() {
		sendAsyncCommand(Command.LEFT);
	}

	@Override
	public void right() {
		sendAsyncCommand(Command.RIGHT);
	}

	@Override
	public void select() {
		sendAsyncCommand(Command.SELECT);
	}

	@Override
	public void back() {
		sendAsyncCommand(Command.BACK);
	}

	@Override
	public void play() {
		// Clients that support the remote protocol get a type=video query, so play sends
		// /playback/play?type=video; other clients get the bare path.
		sendAsyncCommand(Command.PLAY
				+ (mPlexClient.supportsPlexRemoteProtocol() ? "?type=video"
						: ""));
	}

	@Override
	public void pause() {
		sendAsyncCommand(Command.PAUSE
				+ (mPlexClient.supportsPlexRemoteProtocol() ? "?type=video"
						: ""));
	}

	@Override
	public void stop() {
		sendAsyncCommand(Command.STOP
				+ (mPlexClient.supportsPlexRemoteProtocol() ? "?type=video"
						: ""));
	}

	@Override
	public void skipPrevious() {
		sendAsyncCommand(Command.SKIP_PREVIOUS
				+ (mPlexClient.supportsPlexRemoteProtocol() ? "?type=video"
						: ""));
	}

	@Override
	public void skipNext() {
		sendAsyncCommand(Command.SKIP_NEXT
				+ (mPlexClient.supportsPlexRemoteProtocol() ? "?type=video"
						: ""));
	}

	/**
	 * Big steps, rewind and fast forward never add the type query, whatever protocol the client
	 * supports.
	 */
	@Override
	public void bigStepForward() {
		sendAsyncCommand(Command.BIG_STEP_FORWARD);
	}

	@Override
	public void bigStepBack() {
		sendAsyncCommand(Command.BIG_STEP_BACK);
	}

	@Override
	public void stepForward() {
		sendAsyncCommand(Command.STEP_FORWARD
				+ (mPlexClient.supportsPlexRemoteProtocol() ? "?type=video"
						: ""));
	}

	@Override
	public void stepBack() {
		sendAsyncCommand(Command.STEP_BACK
				+ (mPlexClient.supportsPlexRemoteProtocol() ? "?type=video"
						: ""));
	}

	@Override
	public void rewind() {
		sendAsyncCommand(Command.REWIND);
	}

	@Override
	public void fastForward() {
		sendAsyncCommand(Command.FASTFORWARD);
	}

	@Override
	public void showMenu() {
		sendAsyncCommand(Command.MENU);
	}

	@Override
	public void showOSD() {
		sendAsyncCommand(Command.OSD);
	}

	@Override
	public void showCodecInfo() {
		sendAsyncCommand(Command.CODEC_INFO);
	}

	@Override
	public void toggleSubtitle() {
		sendAsyncCommand(Command.SUBTITLES_TOGGLE);
	}

	@Override
	public void subtitleLanguage() {
		sendAsyncCommand(Command.SUBTITLES_LANGUAGE);
	}

	@Override
	public void audioLanguage() {
		sendAsyncCommand(Command.AUDIO_LANGUAGE);
	}

	@Override
	public void setVolume(int volume) {
		// No range check is made here. A volume of 40 becomes
		// /playback/setParameters?type=video&volume=40 on remote-protocol clients and
		// /application/setVolume?level=40 on others.
		if (mPlexClient.supportsPlexRemoteProtocol()) {
			sendAsyncCommand("/playback/setParameters?type=video" + "&volume="
					+ volume);
		} else {
			sendAsyncCommand(Command.SET_VOLUME + volume);
		}
	}

	@Override
	public void queue() {
		sendAsyncCommand(Command.QUEUE);
	}

	@Override
	public void sendText(String text) {
		try {
			// The text is URL-encoded as UTF-8 so that spaces become '+' and reserved characters
			// are percent-escaped. If encoding fails, the catch prints the stack trace and sends
			// nothing.
			sendAsyncCommand("/application/setText?text="
					+ URLEncoder.encode(text, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setUseEscapeAsBack(boolean useEscape) {
	}

	/**
	 * Returns a path without sending it. Remote-protocol clients always get BACK; other clients
	 * get ESCAPE when useEscape is true and BACK otherwise.
	 */
	public String getBackCommand(boolean useEscape) {
		return mPlexClient.supportsPlexRemoteProtocol() ? Command.BACK
				: useEscape ? Command.ESCAPE : Command.BACK;
	}

	/**
	 * Replaces the callback for every later send, including sends from other users of this sender.
	 */
	public void setAsyncFailureCallback(AsyncFailureCallback asyncExceptionCallback) {
		mAsyncFailureCallback = asyncExceptionCallback;
	}
}
