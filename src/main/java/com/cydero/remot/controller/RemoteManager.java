/*
 * Keeps an in-memory cache of Remote objects keyed by id, loaded from JSON files in per-kind
 * subfolders of a private app directory and written back through the shared Jackson mapper in
 * ApiConnect. saveRemote picks a folder from the remote's kind, merges items into the single
 * stored remote for the macros, network_commands, gestures and trash_bin kinds, writes the file,
 * then refreshes the cache and the element index through loadRemotes(true). loadRemotes reads
 * every folder, rebuilds elementIdMapToRemote and adds in-memory default remotes for kinds that
 * are missing. migrateRemotesIfNeeded converts legacy flat files and widget preferences into the
 * new format, then rewrites references to old remote ids. The lookup methods load the cache lazily
 * when it is empty.
 */
package com.cydero.remot.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.widget.Toast;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.Logger;
import com.cydero.remot.PurchaseActivity;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.MacroHolder;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.model.WidgetButtons;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Layout;
import com.cydero.remot.pojo.MigrationHelper;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.pojo.RemoteConfig;
import com.cydero.remot.pojo.RemoteWidgetConfig;
import com.cydero.remot.pojo.Theme;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.wifi.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public class RemoteManager {

	/**
	 * Cache of remotes keyed by id. saveRemote, loadRemotes, getAllRemotes and getRemotesByKind
	 * also use it as their lock object.
	 */
	private static final HashMap<String, Remote> remotesList = new HashMap<String, Remote>();
	/**
	 * Maps each element id, and each id in that element's children, to the remote whose layouts
	 * hold it. Every loadRemotes call clears it and rebuilds it in full.
	 */
	public static final HashMap<String, Remote> elementIdMapToRemote = new HashMap<String, Remote>();
	
	/**
	 * Names of subfolders of Globals.FAIRY_FOLDER. The kind-to-folder choice in saveRemote and
	 * deleteRemote must match the folders that loadRemotes reads, or saved remotes would never be
	 * reloaded.
	 */
	private static final String FOLDER_CHATHEADS = "xchatheads";
	private static final String FOLDER_MACROS = "xmacros";
	private static final String FOLDER_NETWORK_COMMANDS = "xnetwork_commands";
	private static final String FOLDER_NOTIFICATIONS = "xnotifications";
	private static final String FOLDER_REMOTES = "xremotes";
	private static final String FOLDER_SMARTWATCH = "xsmartwatch";
	private static final String FOLDER_GESTURES = "xgestures";
	private static final String FOLDER_TRASH_BIN = "xtrashbin";
	private static final String FOLDER_WIDGETS = "xwidgets";
	
	/**
	 * Creates the app's private directory and the named subfolder when they are absent, then
	 * returns the subfolder. The results of mkdirs are not checked.
	 */
	private static File getFolder(String folderConst){
		
		File mydir = ApplicationContext.getAppContext().getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE); //Creating an internal dir;
		if (!mydir.exists() )
			mydir.mkdirs();
		
		File result = new File(mydir , folderConst);
		if(!result.exists())
			result.mkdirs();
		return result;
	}
	
	/**
	 * Write errors are printed and swallowed here. Only the migration asks for them to be
	 * rethrown.
	 */
	public static void saveRemote(Remote remote){
		saveRemote(remote, false);
	}

	/**
	 * With rethrow, a write error reaches the caller, so the migration keeps a legacy file whose
	 * save failed.
	 */
	private static void saveRemote(Remote remote, boolean rethrow){
		// A null or blank id is replaced with a random one on the caller's object, so the file
		// name and the cache key are never empty.
		if(remote.getId() == null || remote.getId().trim().length() == 0)
			remote.setId(Utils.randomId());
		// The kind must be non-null here, because equals is called on it directly. Any kind not
		// tested below, such as "default", stays in the remotes folder.
		String folder = FOLDER_REMOTES;
		if(remote.getKind().equals("chathead"))
			folder = FOLDER_CHATHEADS;
		if(remote.getKind().equals("notification"))
			folder = FOLDER_NOTIFICATIONS;
		if(remote.getKind().equals("smartwatch"))
			folder = FOLDER_SMARTWATCH;
		if(remote.getKind().equals("widget"))
			folder = FOLDER_WIDGETS;
		
		
		// Only one macros remote is stored. When the incoming remote has another id, its items are
		// merged into the first remote of this kind, keyed by item id, with incoming items
		// winning. Example: stored items a and b plus incoming b' and c give a, b' and c, in
		// HashMap order. That stored remote is then saved instead of the caller's. get(0) works
		// because loadRemotes always adds a macros remote when none exists.
		if(remote.getKind().equals("macros")){
			folder = FOLDER_MACROS;
			Remote originalMacrosRemote = getRemotesByKind("macros").get(0);
			if(!remote.getId().equals(originalMacrosRemote.getId())){
				HashMap<String, Item> hashMap = new HashMap<String,Item>();
				for(Item item : originalMacrosRemote.getItems()){
					hashMap.put(item.getId(), item);
				}
				for(Item item : remote.getItems()){
					hashMap.put(item.getId(), item);
				}
				remote = originalMacrosRemote;
				// Clearing is safe because hashMap still holds references to every item that is
				// re-added below.
				remote.getItems().clear();
				for(Item item : hashMap.values()){
					remote.getItems().add(item);
				}
				
			}
		}
		// Same single-remote merge as for macros, applied to network commands.
		if(remote.getKind().equals("network_commands")){
			folder = FOLDER_NETWORK_COMMANDS;
			Remote originalNetworkRemote = getRemotesByKind("network_commands").get(0);
			if(!remote.getId().equals(originalNetworkRemote.getId())){
				HashMap<String, Item> hashMap = new HashMap<String,Item>();
				for(Item item : originalNetworkRemote.getItems()){
					hashMap.put(item.getId(), item);
				}
				for(Item item : remote.getItems()){
					hashMap.put(item.getId(), item);
				}
				remote = originalNetworkRemote;
				remote.getItems().clear();
				for(Item item : hashMap.values()){
					remote.getItems().add(item);
				}
				
			}
		}
		// Same single-remote merge, applied to gestures.
		if(remote.getKind().equals("gestures")){
			folder = FOLDER_GESTURES;
			Remote originalGesturesRemote = getRemotesByKind("gestures").get(0);
			if(!remote.getId().equals(originalGesturesRemote.getId())){
				HashMap<String, Item> hashMap = new HashMap<String,Item>();
				for(Item item : originalGesturesRemote.getItems()){
					hashMap.put(item.getId(), item);
				}
				for(Item item : remote.getItems()){
					hashMap.put(item.getId(), item);
				}
				remote = originalGesturesRemote;
				remote.getItems().clear();
				for(Item item : hashMap.values()){
					remote.getItems().add(item);
				}
				
			}
		}
		// Same single-remote merge, applied to the trash bin kind.
		if(remote.getKind().equals("trash_bin")){
			folder = FOLDER_TRASH_BIN;
			Remote originalGesturesRemote = getRemotesByKind("trash_bin").get(0);
			if(!remote.getId().equals(originalGesturesRemote.getId())){
				HashMap<String, Item> hashMap = new HashMap<String,Item>();
				for(Item item : originalGesturesRemote.getItems()){
					hashMap.put(item.getId(), item);
				}
				for(Item item : remote.getItems()){
					hashMap.put(item.getId(), item);
				}
				remote = originalGesturesRemote;
				remote.getItems().clear();
				for(Item item : hashMap.values()){
					remote.getItems().add(item);
				}
				
			}
		}
		
		File mydir = getFolder(folder);
		
		// The file is named after the remote id, so saving the same id again overwrites its file.
		// For merged kinds this is the stored remote's id.
		File fileWithinMyDir = new File(mydir , remote.getId());
		
		// Write errors are printed. Only with rethrow are they thrown on, and the cache below is
		// then left as it was.
		try {
			FileOutputStream serializationFileout = new FileOutputStream(fileWithinMyDir);
			try {
				ApiConnect.mapper.writeValue(serializationFileout, remote);
			} catch (JsonGenerationException e) {
				e.printStackTrace();
				if(rethrow) throw new RuntimeException(e);
			} catch (JsonMappingException e) {
				e.printStackTrace();
				if(rethrow) throw new RuntimeException(e);
			} catch (IOException e) {
				e.printStackTrace();
				if(rethrow) throw new RuntimeException(e);
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			if(rethrow) throw new RuntimeException(e1);
		}
		
		synchronized(remotesList){
			for(Remote rem : remotesList.values()){
				if(rem.getId().equals(remote.getId())){
					break;
				}
			}
			// The cache entry is replaced by this instance. loadRemotes(true) then keeps the
			// cached instances, adds only files not yet cached and rebuilds elementIdMapToRemote,
			// so this remote's elements become findable.
			remotesList.put(remote.getId(), remote);
			loadRemotes(true);
		}
		// Runs after the cache is updated and outside the lock.
		syncEchoRemote(remote);
	}

	/**
	 * A null kind is set to "default" on the given object. Only default and macros remotes are
	 * uploaded through AlexaUtils.
	 */
	public static void syncEchoRemote(Remote remote) {
		if(remote != null){
			if(remote.getKind() == null)
				remote.setKind("default");
			if(remote.getKind().equals("default") || remote.getKind().equals("macros"))
			AlexaUtils.uploadAlexaRemote(remote);
		}
	}
	
	/**
	 * Uses the same kind-to-folder choice as saveRemote but does no merging, so deleting a macros
	 * remote removes that remote's own file. File.delete reports failure by returning false, which
	 * is ignored here. The Alexa delete runs for every kind. Entries in elementIdMapToRemote stay
	 * until the next loadRemotes call.
	 */
	public static void deleteRemote(Remote remote){
		if(remote != null){
			String folder = FOLDER_REMOTES;
			if(remote.getKind().equals("chathead"))
				folder = FOLDER_CHATHEADS;
			if(remote.getKind().equals("notification"))
				folder = FOLDER_NOTIFICATIONS;
			if(remote.getKind().equals("smartwatch"))
				folder = FOLDER_SMARTWATCH;
			if(remote.getKind().equals("widget"))
				folder = FOLDER_WIDGETS;

			if(remote.getKind().equals("macros"))
				folder = FOLDER_MACROS;

			if(remote.getKind().equals("network_commands"))
				folder = FOLDER_NETWORK_COMMANDS;
			if(remote.getKind().equals("gestures"))
				folder = FOLDER_GESTURES;
			if(remote.getKind().equals("trash_bin"))
				folder = FOLDER_TRASH_BIN;

			try{
				File mydir = getFolder(folder);

				File fileWithinMyDir = new File(mydir , remote.getId());
				fileWithinMyDir.delete();
				remotesList.remove(remote.getId());
			}catch(Exception e){
				e.printStackTrace();
			}
			AlexaUtils.deleteAlexaRemote(remote.getId());
		}
	}
	
	/**
	 * Works in three stages: widget entries in the "smart_widget" preferences, then legacy files
	 * at the top level of the app directory, then rewriting of remote-id references inside every
	 * cached remote.
	 */
	public static void migrateRemotesIfNeeded(){
		File mydir = ApplicationContext.getAppContext().getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE); //Creating an internal dir;
		if (!mydir.exists() )
			mydir.mkdirs();
		// The listing is taken before any conversion. Directories, including the per-kind folders,
		// are skipped below, so only flat legacy files are converted.
		File[] listFiles = mydir.listFiles();
		
		try {
			SharedPreferences sp = ApplicationContext.getAppContext().getSharedPreferences("smart_widget", Context.MODE_PRIVATE);
			Map<String, Object> all = (Map<String, Object>) sp.getAll();
			// Each preference value is parsed as WidgetButtons JSON and converted in two steps to
			// a widget Remote. An entry that fails is logged and skipped.
			for(Object o : all.values()){
				try{
					
					WidgetButtons remote = ApiConnect.mapper.readValue(o.toString(), WidgetButtons.class);
					RemoteObj rm = remote.toRemote();
					Remote newRemote =  MigrationHelper.remoteObjToRemote(rm);
					newRemote.setKind("widget");
					saveRemote(newRemote);
				}catch(Exception e){
					Logger.e("#wcrash", ""+o.toString());
					e.printStackTrace();
				}
			}
			// Clears every entry, including any that failed to convert, so later runs do not see
			// them again.
			sp.edit().clear().commit();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		// The substring in the file name picks the conversion, tested in the order below, and the
		// first match wins. Example: a name containing both "widget" and "macro" takes the widget
		// route. Each branch saves with rethrow on and deletes the legacy file only after the save
		// returns, so a file whose conversion or save fails stays for a later run.
		_ROOT: for(int i=0;i<listFiles.length;i++){
			File file = listFiles[i];
			if(file.isDirectory())continue;
	        if(file.getName().contains("widget")){
	        	try {
	    			RemoteObj remoteOld = ApiConnect.mapper.readValue(HttpConnectionUtils.readFile(file), RemoteObj.class);
	    			Remote newRemote =  MigrationHelper.remoteObjToRemote(remoteOld);
	    			newRemote.setKind("widget");
	    			saveRemote(newRemote, true);
	    			file.delete();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    		continue _ROOT;
	        }
	        
	        if(file.getName().contains("notification")){
	        	try {
	    			RemoteObj remoteOld = ApiConnect.mapper.readValue(HttpConnectionUtils.readFile(file), RemoteObj.class);
	    			Remote newRemote =  MigrationHelper.remoteObjToRemote(remoteOld);
	    			// Converted notification remotes are always made visible.
	    			newRemote.setHidden(false);
	    			newRemote.setKind("notification");
	    			saveRemote(newRemote, true);
	    			file.delete();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    		continue _ROOT;
	        }
	        
	        if(file.getName().contains("chathead")){
	        	try {
	    			RemoteObj remoteOld = ApiConnect.mapper.readValue(HttpConnectionUtils.readFile(file), RemoteObj.class);
	    			Remote newRemote =  MigrationHelper.remoteObjToRemote(remoteOld);
	    			newRemote.setKind("chathead");
	    			saveRemote(newRemote, true);
	    			file.delete();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    		continue _ROOT;
	        }
	        
	        if(file.getName().contains("gesture")){
	        	try {
	        		RemoteObj remoteOld = ApiConnect.mapper.readValue(HttpConnectionUtils.readFile(file), RemoteObj.class);
	    			Remote newRemote =  MigrationHelper.remoteObjToRemote(remoteOld);
	    			newRemote.setKind("gestures");
	    			saveRemote(newRemote, true);
	    			file.delete();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    		continue _ROOT;
	        }
	        
	        if(file.getName().contains("networkcommands")){
	        	try {
	        		RemoteObj remoteOld = ApiConnect.mapper.readValue(HttpConnectionUtils.readFile(file), RemoteObj.class);
	    			Remote newRemote =  MigrationHelper.remoteObjToRemote(remoteOld);
	    			newRemote.setKind("network_commands");
	    			saveRemote(newRemote, true);
	    			file.delete();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    		continue _ROOT;
	        }
	        
	        if(file.getName().contains("macro")){
	        	try {
	    			// A legacy macro file holds a MacroHolder rather than a RemoteObj. Its macros
	    			// are wrapped in a RemoteObj with a fixed id and name so that MigrationHelper
	    			// can convert them.
	    			MacroHolder macroHolder = ApiConnect.mapper.readValue(HttpConnectionUtils.readFile(file), MacroHolder.class);
	    			
	    			RemoteObj remoteOld = new RemoteObj();
	    			remoteOld.setId("00113344");
	    			remoteOld.setName("Macros Remote");
	    			remoteOld.getAll_codes().addAll(macroHolder.getMacros());
	    			
	    			Remote newRemote =  MigrationHelper.remoteObjToRemote(remoteOld);
	    			// Keeps only items that have at least one macro item. Saving as kind "macros"
	    			// then merges these items into the stored macros remote inside saveRemote.
	    			ArrayList<Item> newItems = new ArrayList<Item>();
	    			if(newRemote.getItems() != null){
		    			for(Item item : newRemote.getItems()){
		    				if(item.getMacro_items() != null && item.getMacro_items().size() > 0){
		    					newItems.add(item);
		    				}
		    			}
	    			}
	    			newRemote.setItems(newItems);
	    			newRemote.setKind("macros");
	    			saveRemote(newRemote, true);
	    			file.delete();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    		continue _ROOT;
	        }
	        
	        // Any file that matches no name pattern is converted as a default remote.
	        try {
				RemoteObj remoteOld = ApiConnect.mapper.readValue(HttpConnectionUtils.readFile(file), RemoteObj.class);
				Remote newRemote =  MigrationHelper.remoteObjToRemote(remoteOld);
				newRemote.setKind("default");
				saveRemote(newRemote, true);
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
	     }
		
		// Remaps references to old remote ids. Parent ids go through getNewParentRemoteId, and the
		// code2 target of action_show_remote items goes through getRemoteByOriginalId. Macro
		// sub-items are handled one level deep. A remote is saved again only when something in it
		// changed. code1 must be non-null, because startsWith is called on it.
		ArrayList<Remote> allRemotes = getAllRemotes();
		for(Remote remote : allRemotes){
			boolean changed = false;
			for(Item item : remote.getItems()){
				// getNewParentRemoteId returns its input unchanged when nothing matches, so the
				// inequality test below detects a real remap. Each call builds and sorts a full
				// list of all remotes.
				String newId = getNewParentRemoteId(item.getParent_remote_id());
				if(newId != null && !newId.equals(item.getParent_remote_id()) ){
					changed = true;
					item.setParent_remote_id(newId);
				}
				if(item.getCode1().startsWith("action_show_remote")){
					// code2 holds the id of the remote to show. When some remote matches it by old
					// path name or original id, code2 becomes that remote's current id.
					Remote actualParentRemote = getRemoteByOriginalId(item.getCode2());
					if(actualParentRemote != null){
						item.setCode2(actualParentRemote.getId());
						changed = true;
					}
				}
				if(item.isMacro() && item.getMacro_items() != null){
					for(Item item2 : item.getMacro_items()){
						String newId2 = getNewParentRemoteId(item2.getParent_remote_id());
						if(newId2 != null && !newId2.equals(item2.getParent_remote_id()) ){
							changed = true;
							item2.setParent_remote_id(newId2);
						}
						if(item2.getCode1().startsWith("action_show_remote")){
							Remote actualParentRemote = getRemoteByOriginalId(item2.getCode2());
							if(actualParentRemote != null){
								item2.setCode2(actualParentRemote.getId());
								changed = true;
							}
						}
					}
				}
			}
			if(changed){
				saveRemote(remote);
			}
		}
	}
	
	/**
	 * Returns the id of the first remote, in sorted order, whose original_remote_id equals oldId,
	 * or oldId itself when none does. Example: if remote r1 has original id x, then x gives r1 and
	 * an unknown y gives y. A null oldId matches nothing and returns null.
	 */
	public static String getNewParentRemoteId(String oldId){
		ArrayList<Remote> allRemotes = getAllRemotes();
		for(Remote remote : allRemotes){
			if(remote.getOriginal_remote_id() != null && remote.getOriginal_remote_id().equals(oldId)){
				oldId = remote.getId();
				break;
			}
		}
		return oldId;
	}
	
	/**
	 * Not locked itself; loadRemotes calls it while holding the cache lock. A file that fails to
	 * read is logged and skipped.
	 */
	public static void loadRemotesForFolder(File folder){
		File[] listRemotes = folder.listFiles();
		Random r = new Random();
		files:
		for(int i=0;i<listRemotes.length;i++){
			File file = listRemotes[i];
			try {
				// skips a file that is already loaded
				for(Remote rem : remotesList.values()){
					if(file.getName().contains(rem.getId())){
						continue files;
					}
				}
				// The cache key comes from the id inside the JSON, not from the file name.
				Remote remote = ApiConnect.mapper.readValue(file , Remote.class);
				
				Logger.d("loaded remote: " + remote.getKind(), remote.getName() + ", id: " + remote.getId() + ", path: " + file.getAbsolutePath());
				remotesList.put(remote.getId(), remote);
			} catch (IOException e) {
				Logger.e("Remote Manager", "error loading remote: " + file.getAbsolutePath());
			}
		}
	}
	
	public static void loadRemotes(){
		loadRemotes(false);
	}
	
	/**
	 * With updateOnly false the cache is emptied and every file re-read. With true, cached
	 * instances are kept and only files that are not cached yet are added. The element index is
	 * rebuilt either way. Default remotes created below are added to the cache only and get
	 * written to disk only when saveRemote is called for them.
	 */
	public static void loadRemotes(boolean updateOnly){
		synchronized(remotesList){
			long start = System.currentTimeMillis();
			if(!updateOnly)
				remotesList.clear();
			elementIdMapToRemote.clear();
			
			loadRemotesForFolder(getFolder(FOLDER_CHATHEADS));
			loadRemotesForFolder(getFolder(FOLDER_GESTURES));
			loadRemotesForFolder(getFolder(FOLDER_MACROS));
			loadRemotesForFolder(getFolder(FOLDER_NETWORK_COMMANDS));
			loadRemotesForFolder(getFolder(FOLDER_NOTIFICATIONS));
			loadRemotesForFolder(getFolder(FOLDER_REMOTES));
			loadRemotesForFolder(getFolder(FOLDER_SMARTWATCH));
			loadRemotesForFolder(getFolder(FOLDER_WIDGETS));
			loadRemotesForFolder(getFolder(FOLDER_TRASH_BIN));
			
			// Layouts, group element lists and child maps must be non-null; only null groups are
			// skipped. Children are indexed one level deep.
			for(Remote remote : remotesList.values()){
				for(Layout layout : remote.getLayouts()){
					for(Group group : layout.getGroups()){
						if(group != null){
							for(Element element : group.getElements()){
								elementIdMapToRemote.put(element.getId(), remote);
								Collection<Element> elems = element.getChildren().values();
								for(Element elem : elems){
									elementIdMapToRemote.put(elem.getId(), remote);
								}
							}
						}
					}
				}
			}
			
			// A chathead remote is created when the cache is empty or holds none. Its "other"
			// group is set to, or created with, the minimum grid cell count.
			if(remotesList.size() == 0 || getRemotesByKind("chathead").size() == 0){
				Remote rmt = new Remote(Utils.randomId(), Remote.Type.custom, "Floating Remote", "chathead");
				if(rmt.getGroupByType(Group.Type.other) != null)
					rmt.getGroupByType(Group.Type.other).setGrid_size(ApplicationContext.getMinGridCells());
				else
				rmt.addEmptyGroup(Group.Type.other, ApplicationContext.getMinGridCells());
				remotesList.put(rmt.getId(), rmt);
			}
			
			if(getRemotesByKind("gestures").size() == 0){
				Remote rmt = new Remote(Utils.randomId(), Remote.Type.custom, "Gestures Remote", "gestures");
				remotesList.put(rmt.getId(), rmt);
			}
			
			if(getRemotesByKind("macros").size() == 0){
				Remote rmt = new Remote(Utils.randomId(), Remote.Type.custom, "Macros Remote", "macros");
				remotesList.put(rmt.getId(), rmt);
			}
			
			if(getRemotesByKind("network_commands").size() == 0){
				Remote rmt = new Remote(Utils.randomId(), Remote.Type.custom, "Network Commands Remote", "network_commands");
				remotesList.put(rmt.getId(), rmt);
			}

			if(getRemotesByKind("trash_bin").size() == 0){
				Remote rmt = new Remote(Utils.randomId(), Remote.Type.custom, "Trash Bin", "trash_bin");
				remotesList.put(rmt.getId(), rmt);
			}

			// The default notification remote is visible, with cursor and other groups, a widget
			// width of 5 and white text. The configuration is stored both as a JSON string and as
			// an object.
			if(getRemotesByKind("notification").size() == 0){
				Remote rmt = new Remote(Utils.randomId(), Remote.Type.custom, "Notification Remote", "notification");
				rmt.setHidden(false);
				rmt.addEmptyGroup(Group.Type.cursor);
				rmt.addEmptyGroup(Group.Type.other);
				
				RemoteWidgetConfig conf = new RemoteWidgetConfig();
				conf.setWidget_width(5);
				rmt.setConfiguration(conf.toJson());
				rmt.setConfig(conf);
				ColorTheme notifTheme = new ColorTheme();
				notifTheme.setButtonTextColor(Color.WHITE);
				notifTheme.setActionBarTextColor(Color.WHITE);
				// The fixed background color depends on whether the lowercased manufacturer name
				// starts with "samsung".
				if(Build.MANUFACTURER.toLowerCase().startsWith("samsung")){
					notifTheme.setActionBarBgColor(Color.parseColor("#00B4CF"));
					notifTheme.setButtonBgColor(Color.parseColor("#00B4CF"));
				}else{
					notifTheme.setActionBarBgColor(Color.parseColor("#374248"));
					notifTheme.setButtonBgColor(Color.parseColor("#374248"));
				}
				rmt.setColor_theme(Theme.fromColorTheme(notifTheme));
				remotesList.put(rmt.getId(), rmt);
			}
			long duration = (System.currentTimeMillis() - start);
			Debug.e("#timing", "remote count: " + remotesList.size() + ", load time: " + duration +"ms" );
		}
	}
	
	/**
	 * Loads the cache when it is empty. loadRemotes always adds default remotes, so the cache is
	 * non-empty after the first call. The list is new and sorted by Remote's natural order, but it
	 * holds the cached instances, so changes to them change the cache.
	 */
	public static ArrayList<Remote> getAllRemotes(){
		synchronized(remotesList){
			if(remotesList.size() == 0)
				loadRemotes(false);
			
			ArrayList<Remote> result = new ArrayList<Remote>();
			result.addAll(remotesList.values());
			Collections.sort(result);
			return result;
		}
	}
	
	/**
	 * A remote is added once for each kind argument it equals, so a repeated kind repeats its
	 * remotes. Example: ("chathead", "chathead") returns each chathead twice. A cached remote with
	 * a null kind makes this throw.
	 */
	public static ArrayList<Remote> getRemotesByKind(String ...kinds){
		synchronized(remotesList){
			if(remotesList.size() == 0)
				loadRemotes(false);
			
			ArrayList<Remote> result = new ArrayList<Remote>();
			for(Remote rem : remotesList.values()){
				for(String kind : kinds)
					if(rem.getKind().equals(kind))
						result.add(rem);
			}
			Collections.sort(result);
			return result;
		}
	}
	
	/**
	 * A null idsToIgnore returns the unfiltered list for the kind.
	 */
	public static ArrayList<Remote> getRemotesByKind(String kind, List<String> idsToIgnore){
		ArrayList<Remote> prep = getRemotesByKind(kind);
		if(idsToIgnore != null){
			ArrayList<Remote> result = new ArrayList<Remote>();
			for(Remote pre : prep){
				if(!idsToIgnore.contains(pre.getId()))
					result.add(pre);
			}
			prep = result;
		}
		return prep;
	}
	
	/**
	 * Returns null for a null or blank id. All remotes are checked by old path name before any is
	 * checked by original id, so a path-name match wins. Among several matches of the same kind,
	 * HashMap iteration order decides.
	 */
	public static Remote getRemoteByOriginalId(String id){
		if(id == null  || id.trim().length() == 0) return null;
		
		if(remotesList.size() == 0)
			loadRemotes(false);
		
		for(Remote remote : remotesList.values()){
			if(remote.getOldPathName() != null && remote.getOldPathName().equals(id))
				return remote;
		}
		for(Remote remote : remotesList.values()){
			if(remote.getOriginal_remote_id() != null && remote.getOriginal_remote_id().equals(id))
				return remote;
		}
		return null;
	}
	
	/**
	 * Exact-id lookup after the same lazy load. It returns null for a blank or unknown id.
	 */
	public static Remote getRemoteById(String id){
		if(id == null  || id.trim().length() == 0) return null;
		
		if(remotesList.size() == 0)
			loadRemotes(false);
		
		return remotesList.get(id);
	}
	
	/**
	 * Saves on a new minimum-priority thread and returns before the write. Two async saves have no
	 * ordering between them.
	 */
	public static void persistRemoteAsync(final Remote remote){
		Thread t = new Thread(){
			@Override
			public void run(){
				saveRemote(remote);
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * The caller's remote gets a random id only for the save, so the file is written under the new
	 * id. The old id is then put back on the caller's object.
	 */
	public static void duplicateRemote(Remote remote) {
		String oldId = remote.getId();
		String newId = Utils.randomId();
		remote.setId(newId);
		saveRemote(remote);
		remote.setId(oldId);
		loadRemotes(true);
	}

	/**
	 * Reads the index without triggering a load, so it returns null until loadRemotes has run, or
	 * for an unknown id.
	 */
	public static Remote getRemoteForElementId(String elementId) {
		return elementIdMapToRemote.get(elementId);
	}

	/**
	 * Matches on the numeric widget id or on an original id equal to that number as text; example:
	 * widget 42 matches a remote whose original id is "42". When nothing matches, it builds a
	 * widget remote with one layout, one "other" group of grid size 24 and an anymote widget
	 * config, and saves it.
	 */
	public static Remote getWidgetRemote(int widgetId) {
		Collection<Remote> remotes = RemoteManager.getRemotesByKind("widget");
		Debug.d( "Widget: searching for widget id: " + widgetId);
		for(Remote remote : remotes){
			Debug.d( "Widget: comparing " + widgetId + " == " + remote.getWidgetId() + ", kind: " + remote.getKind() + " orig rem id: " + remote.getOriginal_remote_id());
			if(widgetId == remote.getWidgetId() || (widgetId + "").equals(remote.getOriginal_remote_id()))
				return remote;
		}
		// no remote for this widget yet: create and save a new one
		Remote remote = new Remote();
		remote.setId(Utils.randomId());
		remote.setKind("widget");
		remote.setOriginal_remote_id(widgetId + "");
		Layout layout = new Layout();
		layout.setId(Utils.randomId());
		layout.setTarget("phone-vertical");
		
		// The layout target stays "phone-vertical" unless the device is a tablet. Tablets get a
		// large or small tablet target depending on ApplicationContext.isBigTablet.
		if(ApplicationContext.getAppContext().isTablet()){
			if(ApplicationContext.isBigTablet )
				layout.setTarget("tablet-large");
			else
				layout.setTarget("tablet-small");
			
		}
		ArrayList<Layout> layouts = new ArrayList<Layout>();
		layouts.add(layout);
		remote.setLayouts(layouts);

		Group gr = new Group();
		gr.setGrid_size(24);
		gr.setId(Utils.randomId());
		gr.setType(Group.Type.other);
		ArrayList<Group> groups = new ArrayList<Group>();
		groups.add(gr);
		layout.setGroups(groups);
		RemoteWidgetConfig config = new RemoteWidgetConfig();
		config.setWidget_id(widgetId);
		config.setId(Utils.randomId());
		config.setType(RemoteConfig.Type.anymote);
		remote.setConfig(config);
		remote.setConfiguration(config.toJson());
		RemoteManager.saveRemote(remote);
		// saveRemote has already cached this instance under the same id, so this put stores it
		// again.
		remotesList.put(remote.getId(), remote);
		return remote;
	}
	
	
	
	@SuppressWarnings("unused")
	private static void showUpgradeScreen() {
		Intent i = new Intent(ApplicationContext.getAppContext() , PurchaseActivity.class );
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context, not from an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("visit_source" , "multi-remotes");
		ApplicationContext.getAppContext().startActivity(i);
		Toast.makeText(ApplicationContext.getAppContext(), "You need a pro account to use access more than one remote", Toast.LENGTH_LONG).show();
	}

	/**
	 * Logs every path under the app directory at error level. A directory's contents are logged
	 * before the directory itself.
	 */
	public static void listFiles() {
		File mydir = ApplicationContext.getAppContext().getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE);
		getFilesRecursive(mydir);		
	}
	
	private static void getFilesRecursive(File pFile){
		for(File files : pFile.listFiles()){
			if(files.isDirectory()){
				getFilesRecursive(files);
				Logger.e("# DIR", files.getAbsolutePath());
			}else{
				Logger.e("#FILE", files.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Make sure that a grid size in each the tablet remote is at least
	 * 50% width...
	 */
	public static void ensureGridSizeCorrectlySet(){
		// Runs only on tablets, and only for chathead and default remotes that are not flagged
		// yet. Any group smaller than half the minimum grid cell count is raised to the full
		// minimum. Example: with a minimum of 24, a size of 10 becomes 24, while 12 stays, since
		// 12 is not below 12. The flag is set and the remote saved even when no group changed, so
		// later calls skip it.
		if(ApplicationContext.getAppContext().isTablet()){
			List<Remote> remotes = getRemotesByKind("chathead", "default");
			for(Remote rem : remotes){
				if(!rem.isGridSizeFixed()){
					if(rem.getLayouts() != null)
					for(Layout layout : rem.getLayouts()){
						if(layout.getGroups() != null)
						for(Group group : layout.getGroups()){
							if(group.getGrid_size() < (ApplicationContext.getMinGridCells() / 2))
							group.setGrid_size(ApplicationContext.getMinGridCells());
						}
					}
					rem.setGridSizeFixed(true);
					RemoteManager.saveRemote(rem);
				}
			}
		}
	}

	/**
	 * Reads from the first macros remote, which loadRemotes guarantees exists, and keeps the items
	 * flagged as Alexa commands.
	 */
	public static ArrayList<Item> getAlexaCommands() {
		ArrayList<Item> alexaCommands = new ArrayList<Item>();
		for(Item itm : getRemotesByKind("macros").get(0).getItems()){
			if(itm.isAlexaCommand())
				alexaCommands.add(itm);
		}
		return alexaCommands;
	}

	/**
	 * Keeps remotes whose hasCompleteDigits result is COMPLETE, in getAllRemotes' sorted order.
	 */
	public static ArrayList<Remote> getRemotesWithDigits() {
		ArrayList<Remote> rmtList = new ArrayList<Remote>();
		for(Remote rmt : getAllRemotes()){
			if(rmt.hasCompleteDigits() == Remote.DIGITS_STATE.COMPLETE)
				rmtList.add(rmt);
		}
		return rmtList;
	}
}
