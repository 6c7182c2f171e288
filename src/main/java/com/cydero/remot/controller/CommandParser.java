package com.cydero.remot.controller;

import android.content.Context;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;

import java.util.ArrayList;

/**
 * Runs a command given as text (voice messages, IFTTT notifications): finds the remote (the one
 * named, else the last used one, else any) and its button whose name matches the text (both as
 * SynonymsManager.normalize gives them), and sends it.
 */
public class CommandParser {

	/** The command last run and its remote. */
	public static Item lastCommand;
	public static Remote lastRemote;

	private final Context ctx;
	private CommandManager commandManager;

	public CommandParser(Context ctx) {
		this.ctx = ctx;
	}

	public boolean processCommand(String text) {
		return processCommand(text, null);
	}

	/** Returns true when a button was found and sent. */
	public boolean processCommand(String text, String remoteName) {
		if (text == null || text.trim().length() == 0) {
			return false;
		}
		for (Remote remote : candidateRemotes(remoteName)) {
			Item item = findItem(remote, text);
			if (item != null) {
				lastCommand = item;
				lastRemote = remote;
				if (commandManager == null) {
					commandManager = new CommandManager(ctx);
				}
				commandManager.sendCode(item);
				return true;
			}
		}
		return false;
	}

	/**
	 * The named remote alone; without a name the last used remote first, then the others.
	 */
	ArrayList<Remote> candidateRemotes(String remoteName) {
		ArrayList<Remote> all = RemoteManager.getAllRemotes();
		ArrayList<Remote> result = new ArrayList<Remote>();
		if (remoteName != null && remoteName.trim().length() > 0) {
			String wanted = SynonymsManager.normalize(remoteName);
			for (Remote r : all) {
				if (SynonymsManager.normalize(r.getName()).equals(wanted)) {
					result.add(r);
				}
			}
			return result;
		}
		Remote last = RemoteManager.getRemoteById(
				ApplicationContext.retrieveStringFromPreff(Globals.FAIRY_PREFF_LASTUSED_ID, ""));
		if (last != null) {
			result.add(last);
		}
		for (Remote r : all) {
			if (r != last) {
				result.add(r);
			}
		}
		return result;
	}

	/** A button named as the text says. */
	Item findItem(Remote remote, String text) {
		if (remote.getItems() == null) {
			return null;
		}
		String spoken = SynonymsManager.normalize(text);
		for (Item item : remote.getItems()) {
			if (SynonymsManager.normalize(item.getFunction()).equals(spoken)) {
				return item;
			}
		}
		return null;
	}
}
