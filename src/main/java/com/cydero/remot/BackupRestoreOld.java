/*
 * Runs a one-shot backup or restore of the app's stored remotes against a server, authorized by a
 * Google OAuth token for the signed-in account. onCreate reads the mode, builds a Google API
 * client and asks for the accounts permission. A button tap or a completed connection leads to
 * startBackupRestore, which fetches the token on a worker thread and then runs the backup or
 * restore request there. The outcome is shown through runnables posted via h. The worker thread
 * and those runnables share the token, connectedEmail and error fields. A second path
 * (processRestore, handleMissingBlasters, pickIrBlasterReplacement) asks the user, one blaster id
 * at a time, to replace IR blaster ids from a backup that are unknown on the device.
 */
package com.cydero.remot;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusOneButton;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.fragments.FragmentPickBlaster;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.model.ir.IrBlasterSelectorListener;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.wifi.util.Debug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackupRestoreOld extends BaseActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	 /**
	  * Shared by the connection-resolution flow and the token-consent intent launched in
	  * getGoogleToken; onActivityResult reconnects the client when either returns RESULT_OK.
	  */
	 private static final int REQUEST_CODE_RESOLVE_ERR =  9000;
	 HashMap<String, List<String>> dataStore = new HashMap<String, List<String>>();
	 TypeReference<HashMap<String, List<String>>> typeRef= new TypeReference<HashMap<String, List<String>>>() {}; 
	 
	/**
	 * getGoogleToken appends a second scope, separated by a space, to this "oauth2:"-prefixed
	 * string before requesting a token.
	 */
	public static final String GOOGLE_AUTH_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";
	 String TAG = "#gp";
	 
	 private GoogleApiClient mPlusClient;
	 private ConnectionResult mConnectionResult;
	 
	 
	 MaterialButton  loginGoogle ;
	 ProgressDialog pd = null;

	 RelativeLayout contact_us, help, share;
	 ImageView muteCallsCheck,dynamicVolumeCheck, airGesturesCheck; 
	 
	 /**
	  * Starts empty rather than null. It is overwritten by the worker thread with the fetched
	  * token, or with null when fetching fails; onClick treats null as "sign in again".
	  */
	 String token = "";
	 /**
	  * Time of the last permission request, used by onRequestPermissionsResult to tell an instant
	  * denial from a user's choice.
	  */
	 long requestPermissionStart = 0;
	 
	 int result = 0;
	 public static final int MODE_BACKUP = 1;
	 public static final int MODE_RESTORE = 2;
	 
	 /**
	  * 1 for backup and 2 for restore. setContentView and onClick compare against these literal
	  * values.
	  */
	 int mode = MODE_BACKUP;
	 
	 /**
	  * Null until onConnected stores the account name; getGoogleToken uses it to pick the account.
	  */
	 String connectedEmail = null;
	 
	 /**
	  * Null means the last run succeeded. It is written on the worker thread and read only inside
	  * the runnable posted afterwards.
	  */
	 String error = null;
	 
	 String failedBackups = "";
	 
	 
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 setHasActionBar(true);
		 // Must be read before setContentView(), which picks the explanatory text from mode.
		 mode = this.getIntent().getIntExtra("mode", MODE_BACKUP);
		 Debug.d("mode: "+mode);
			
			 setContentView();

			 initActionBar();
			 
			  actionBarTitle.setText(getString(R.string.backup_rest_title));
			 actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BackupRestoreOld.this.onBackPressed();
					}
				});
			   
		 // The client is only built here; it connects later in initGoogleLogin or after a
		 // resolution in onActivityResult.
		 mPlusClient = new GoogleApiClient.Builder(this).addApi(Plus.API, Plus.PlusOptions.builder().build())
			     .addScope(Plus.SCOPE_PLUS_LOGIN)	.addConnectionCallbacks(this)
			     .addOnConnectionFailedListener(this).build();
		
		 changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
		 
		 
			handlePermissions();
			
			
	}
	
	/**
	 * Does nothing when GET_ACCOUNTS is already held. Otherwise it requests it, first showing a
	 * rationale popup when the platform asks for one. The timestamp is taken immediately before
	 * each request.
	 */
	public void handlePermissions() {
		if(!Utils.hasPermission(Manifest.permission.GET_ACCOUNTS)){
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)){
				showPopupMessage(getString(R.string.ask_permission_accounts), "Information", new ConfirmPopupInterface() {
					@Override
					public void ok() {
						requestPermissionStart = System.currentTimeMillis();
						Utils.requestPermission(BackupRestoreOld.this, Manifest.permission.GET_ACCOUNTS);
					}
				},"Allow");
			}else{
				requestPermissionStart = System.currentTimeMillis();
				Utils.requestPermission(BackupRestoreOld.this, Manifest.permission.GET_ACCOUNTS);
			}
		}
	}

	/**
	 * Only request code 13 is handled. A grant just logs; a denial either finishes the activity or
	 * offers the system permissions page.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 13: {
	        	if (grantResults.length > 0
	        	     && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		Debug.d("permission","granted");
	        		
	        	} else {
	        		Debug.d("permission","denied");
	        		// A denial under 300 ms after the request is treated as automatic. For
	        		// example, a request at t and a result at t+120 ms shows the popup, while a
	        		// result at t+2000 ms just finishes the activity.
	        		if(System.currentTimeMillis() - requestPermissionStart < 300){
						  Debug.d("permission","detect auto denied");
						  showPopupMessage(getString(R.string.ask_permission_accounts), "Information", new ConfirmPopupInterface() {
								@Override
								public void ok() {
						        	Utils.goToPermissionsPage(BackupRestoreOld.this);
						        	BackupRestoreOld.this.finish();
								}
							},"Allow");
						}else{
							 BackupRestoreOld.this.finish();
						}
	        	}
				break;
	        }
	    }
	}
	
	
	
	 @Override
    public void onConnectionFailed(ConnectionResult result) {

        // Without a resolution nothing is launched, but the result is still stored so
        // initGoogleLogin can try its resolution on the next tap.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
            } catch (IntentSender.SendIntentException e) {
                mPlusClient.connect();
            }
        }
        mConnectionResult = result;
    }

	    @Override
	    public void onActivityResult(int requestCode, int responseCode, Intent intent) {

	        // A cancelled or failed resolution leaves the client disconnected and keeps nothing
	        // else; the user must tap again.
	        if (requestCode == REQUEST_CODE_RESOLVE_ERR
	                && responseCode == RESULT_OK) {
	            mConnectionResult = null;
	            mPlusClient.connect();
	        }
	    }

	    @Override
	    public void onConnected(Bundle connectionHint) {
	    // Runs each time the client connects; the account name becomes connectedEmail for the
	    // token request.
	    String accountName = Plus.AccountApi.getAccountName(mPlusClient);
	    Toast.makeText(this, accountName + " is connected.", Toast.LENGTH_LONG).show();
	    connectedEmail = accountName;
	    
	    String url = "https://play.google.com/store/apps/details?id="+this.getPackageName();
		if(ApplicationContext.AMAZON_VERSION){
			url = "http://www.amazon.com/gp/mas/dl/android?p="+this.getPackageName();
		}
	    PlusOneButton mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
	    // The second argument is the activity request code the +1 button uses for its own result.
	    mPlusOneButton.initialize(url, 10);
	   
	    
	   Debug.d("#g+ connected",connectedEmail);
	    // The work starts immediately on connect. The label change below only affects later taps,
	    // which go through onClick and rerun startBackupRestore.
	    startBackupRestore();
	    
	    loginGoogle.setText("Start Backup");
	    if(mode == MODE_RESTORE){
	    	loginGoogle.setText("Start Restore");
	    }
	    
	    
	    }
	    
	    
	    
	    /**
	     * Shows loading, then fetches the token off the main thread, since GoogleAuthUtil.getToken
	     * blocks. A non-null token selects backup or restore by mode. On a null token it only
	     * dismisses loading; any consent screen was already launched by getGoogleToken.
	     */
	    private void startBackupRestore(){
	    	 this.showLoading();
	    	 
	    	 new Thread(){
	    		@Override
	    		public void run(){
	    			 token = getGoogleToken(connectedEmail);
	    			 Debug.d("#g+ token","length: "+(token != null ? token.length() : 0));
	    			  if(token !=null){
	      			    if(mode == MODE_BACKUP){
	      				    startOldBackup(token);
	      			    }else{
	      				   startOldRestore(token); 
	      			    }
	      		  }else{
	      			  h.post(new Runnable() {
	      				  @Override
	      				  public void run() {
	      					  BackupRestoreOld.this.dismissLoading();
	      				  }
	      			  });
	      		  }
	    		}
	    	 }.start();
	    	
	    }
	    
	    /**
	     * Sends udid, token and a JSON object mapping each stored file name to its contents to
	     * Globals.BACKUP. The response's "result" of "error" puts its "reason" into error, and any
	     * exception gives "Backup failed". The dialog is always posted afterwards, and success
	     * finishes the activity.
	     */
	    public void startOldBackup(String token ){
	    	error = null;
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("udid", ApplicationContext.getUDID());
			params.put("token", token);
			
			HashMap<String, String> remotesList = retrieveAllRemotes();
			
			// The restore side treats the key "blasters" specially, sending this preference JSON
			// (default "[]") back to preferences instead of to a file.
			remotesList.put("blasters", IRFactory.getPref().getString("blasters", "[]"));

			 try{
			String remotes = ApiConnect.mapper.writeValueAsString(remotesList);

			params.put("remotes", remotes);
			
			String result = HttpConnectionUtils.doPost(params,Globals.BACKUP);
			
			JSONObject obj = new JSONObject(result);
			String status = obj.getString("result");
			// Only the exact status "error" counts as failure; any other value is reported as
			// success.
			if(status.equals("error")){
				error = obj.getString("reason");
			}
		 }catch(Exception e){
			 e.printStackTrace();
			 error = "Backup failed";
		 }
		} catch (Exception e) {
			error = "Backup failed";
		}
		
// Dialogs and loading state are posted via h rather than touched from this worker thread.
h.post(new Runnable() {
			
			@Override
			public void run() {
				BackupRestoreOld.this.dismissLoading();
				
				if(error == null){
				   BackupRestoreOld.this.showPopupMessage("Backup was successful","Information", new ConfirmPopupInterface() {
					@Override
					public void ok() {
						
						BackupRestoreOld.this.finish();
					}
				}, "Close" );
				}else{
					BackupRestoreOld.this.showPopupMessage(error,"Error", new ConfirmPopupInterface() {
						@Override
						public void ok() {
							
						}
					}, "Close" );
				}
			}
		});
	    }
	    
	    
	    /**
	     * The response's "remotes" is a string holding JSON text of a name-to-content object, the
	     * same shape backup sends. When it has keys, every stored remote file is deleted first.
	     * Then each entry is written back: "blasters" goes to preferences and every other name
	     * becomes a remote. Afterwards it migrates remotes, fixes layouts, reloads the cell size
	     * and sets the last-used remote.
	     */
	    public void startOldRestore( String token ){
	    	 HashMap<String, String> params = new HashMap<String, String>();
	    	 
	 		params.put("udid", ApplicationContext.getUDID());
	 		params.put("token", token);
	 		error = null;
	 		
	 		try {
				String result = HttpConnectionUtils.doPost(params,Globals.RESTORE);
				
				JSONObject obj = new JSONObject(result);
				String status = obj.getString("result");
				if(status.equals("error")){
					error = obj.getString("reason");
				}
				if(obj.has("backup_id")){
					Debug.d("#AnyMoteRestore", " backup id: "+ obj.getString("backup_id"));
				}
				
				
				String remotesString = obj.getString("remotes");
				
				JSONObject remotesObject = new JSONObject(remotesString);
				
				JSONArray names = remotesObject.names();
				
				// org.json's names() returns null for an empty object. That case and zero keys
				// both leave local data untouched.
				int len = names == null ? 0 : names.length();
				if(len == 0){
					Log.e(TAG,"empty key set");
				}else{
					
					 // wipe all stored remotes
						 File myDir = this.getDir(Globals.FAIRY_FOLDER,0);
						 File[] listRemotes = myDir.listFiles();
						 // Deletion goes one level deep: files directly inside a subfolder are
						 // removed before the subfolder, because File.delete cannot remove a
						 // non-empty directory.
						 for(File file : listRemotes){
							 if(file.isDirectory()){
								 File[] subFiles = file.listFiles();
								 if(subFiles != null){
									 for(File sub : subFiles){
										 sub.delete();
									 }
								 }
							 }
							 file.delete();
						 }
						 
				  
				  for(int i=0;i<len;i++){
					  String nm = names.getString(i);
					 
					  
					  String content = remotesObject.getString(nm);
					
					  if(nm.equals("blasters")){
						  IRFactory.getPref().edit().putString("blasters", content).commit();
						  // Reloaded right after the commit and before getAllBlasters is read
						  // below, so the pro check sees the restored list.
						  IRFactory.loadBlastersList();
						  
						  // an AnyMote blaster unlocks pro permanently
							try {
								Collection<IRCommunication> coms = IRFactory.getAllBlasters();
								for (IRCommunication com : coms){
									 if(com.getType().equals("type_anymote")){
										 
										 putStringToPreff( "permanently_pro", "true" );
										 // Set both in preferences and in the static field, so the
										 // running process sees it without rereading preferences.
										 ApplicationContext.permanentlyPro = true;
								     }
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
					  }else{
						  // Entry names from the response are kept only if they resolve inside the
						  // remotes folder. For example, "../other" is skipped with a log line.
						  if(!isInsideFolder(myDir, nm)){
							  Log.e(TAG,"skipping remote entry "+nm);
							  continue;
						  }
						  // older remotes may not parse; store them raw
						  try{
							 Remote rem =  ApiConnect.mapper.readValue(content, Remote.class);
							  // A remote that parses but has no items and an empty or null kind is
							  // written as the raw string instead of via saveRemote.
							  if(rem.getItems().size() == 0 && (rem.getKind()== null || rem.getKind().length() == 0)){
								  HttpConnectionUtils.writeFile(nm, content);
							  }else{
							      RemoteManager.saveRemote(rem);
							  }
						  }catch(Exception ex){
							  HttpConnectionUtils.writeFile(nm, content);
						  }
					  }
					  
					  
				  }
				  RemoteManager.migrateRemotesIfNeeded();
				  StartActivity.fixTabletLayouts(this, true);
				  // Falls back to toPx(14.0F) as a string. A stored non-numeric value makes
				  // parseInt throw, which the outer catch reports as "Restore failed".
				  ApplicationContext.CELL_SIZE = Integer.parseInt(retrieveStringFromPreff("custom_cell_size",""+ApplicationContext.toPx(14.0F)));

				  ArrayList<Remote> remotes = RemoteManager.getAllRemotes();
					 // Every remote writes the same preference key, so only one value remains,
					 // from the last write to land.
					 for (Remote rem : remotes) {
							putStringToPreffAsync(Globals.FAIRY_PREFF_LASTUSED_ID,rem.getPathName());
					 }	  
				  
				  // With "restore_only", StartActivity is launched as a fresh task and this
				  // activity finishes here. The result runnable below is still posted.
				  if(this.getIntent().getBooleanExtra("restore_only", false)){
					Intent i = new Intent(this,StartActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					this.finish();
				}
			   }
			} catch (Exception e) {
				e.printStackTrace();
				// A reason already taken from the server is kept. For example, status "error" with
				// a reason, then a missing "remotes" key, shows the server's reason rather than
				// "Restore failed".
				if(error == null)
					error = "Restore failed";
			}
	 		
	 		h.post(new Runnable() {
				
				@Override
				public void run() {
					BackupRestoreOld.this.dismissLoading();
					
					if(error == null){
					   BackupRestoreOld.this.showPopupMessage("Restore was successful","Information", new ConfirmPopupInterface() {
						@Override
						public void ok() {
							startActivity(new Intent(BackupRestoreOld.this,StartActivity.class));
							BackupRestoreOld.this.finish();
						}
					}, "Close" );
					}else{
						BackupRestoreOld.this.showPopupMessage(error,"Error", new ConfirmPopupInterface() {
							@Override
							public void ok() {
								
							}
						}, "Close" );
					}
				}
			});
	    }
	  
	    
		 /**
		  * Canonical paths resolve ".." and links before comparing. The appended separator stops a
		  * sibling sharing the prefix from passing: base "/d/remotes" and name "../remotes2/x"
		  * gives "/d/remotes2/x", which does not start with "/d/remotes/". An IOException counts
		  * as outside.
		  */
		 private static boolean isInsideFolder(File base, String name){
			 try {
				 String basePath = base.getCanonicalPath() + File.separator;
				 return new File(base, name).getCanonicalPath().startsWith(basePath);
			 } catch (IOException e) {
				 return false;
			 }
		 }

		 /**
		  * Flattens files directly in the remotes folder and in its immediate subfolders into one
		  * map keyed by bare file name. Two files with the same name in different subfolders share
		  * one key, and the later one read wins. Unreadable files are left out.
		  */
		 private HashMap<String, String>  retrieveAllRemotes(){
			 
			 HashMap<String, String> remotesList = new HashMap<>();
			 remotesList.clear();

			 File mydir = this.getDir(Globals.FAIRY_FOLDER,0);

			 File [] listRemotes;
			 
			 listRemotes = mydir.listFiles();
				
			 ArrayList<File> files = new ArrayList<File>();
			 for(File f : listRemotes){
					if(f.isDirectory()){
						 File [] subFiles = f.listFiles();
						 for(File fx: subFiles){
							 files.add(fx);
						 }
					}else{
						files.add(f);
					}
			 }
			 
			 
			  for(int i=0;i<files.size();i++){
				       File file = files.get(i);

								  try {
									remotesList.put(file.getName(),HttpConnectionUtils.readFile(file));
								} catch (IOException e) {
									e.printStackTrace();
								}
	               
			  }
			  
			  
			  
			  return remotesList;
		 }
		 
		 /**
		  * Blocking; it is called from the worker thread in startBackupRestore. When consent is
		  * needed it launches the consent intent under REQUEST_CODE_RESOLVE_ERR and returns null.
		  * Any other failure also returns null.
		  */
		 public String getGoogleToken(String accountName){
				try {
					
					String scopes = GOOGLE_AUTH_SCOPE+" https://www.googleapis.com/auth/plus.profile.emails.read";
					return GoogleAuthUtil.getToken(this,accountName,scopes);
			    }catch(UserRecoverableAuthException e){
			    	this.startActivityForResult(e.getIntent(), REQUEST_CODE_RESOLVE_ERR);
			    	
			    	
			    } catch (Exception e) {
					e.printStackTrace();
				}
			    return null;
		 }



		/**
		 * Only logs; the client is not reconnected here.
		 */
		@Override
		public void onConnectionSuspended(int i) {
			   Log.d(TAG, "connection suspended "+i);

		   
		}
		
		
		/** 
		 * Called when the activity is becoming visible to the user.
		 */
		@Override
		public void onStart() {
		    super.onStart();
		}

		/** 
		 * Called when the activity is no longer visible to the user.
		 */
		@Override
		public void onStop() {
		    super.onStop();
		}

		@Override
		public void onDestroy() {
		    // Disconnects the client built in onCreate before the activity is torn down.
		    mPlusClient.disconnect();
		    super.onDestroy();
		}
		
		
		@Override
		public void onClick(View v) {
			
			if(v == this.loginGoogle){
				// token starts as "" rather than null, so before the first connection it is the
				// null connectedEmail that sends the tap to sign-in.
				if(token == null || connectedEmail == null ){
					if(mode == 1)
					 initGoogleLogin(1);
					else if(mode == 2)
					 initGoogleLogin(2);	
				}else{
					startBackupRestore();
				}

			}
		}
		
		
		/**
		 * Groups items by blaster id when the id is non-blank and unknown to IRFactory, and the
		 * item is not wifi. Items whose code1, trimmed and lowercased, starts with "action_" or
		 * "network_" are also left out, so " Action_x" is excluded. An empty grouping shows the
		 * summary; otherwise the per-blaster prompts start.
		 */
		private void processRestore(ArrayList<Remote> downloadedRemotes){
			
			 missingBlastersWithItems.clear();
			  for(Remote remote : downloadedRemotes){
				  for(Item item : remote.getItems()){
					  
					  if(IRFactory.hasBlasterId(item.getIr_blaster_id()) == false && item.getIr_blaster_id()!=null && item.getIr_blaster_id().trim().length() != 0 && (item.getCode1() == null || !item.getCode1().trim().toLowerCase().startsWith("action_")) &&  (item.getCode1() == null || !item.getCode1().trim().toLowerCase().startsWith("network_")) && !item.isWifi()){
						  if(missingBlastersWithItems.containsKey(item.getIr_blaster_id()) == false){
							  missingBlastersWithItems.put(item.getIr_blaster_id(), new ArrayList<Item>());
						  }
						  missingBlastersWithItems.get(item.getIr_blaster_id()).add(item); //this items were restored by back up, so maybe they are not present here.
					  }
				  }
			  }
			  
			if(missingBlastersWithItems.size() == 0){
				  showRestoreCompleteAndRefresh(downloadedRemotes);
			}else{
			   handleMissingBlasters();
			}
		}
		
		/**
		 * Handles one missing blaster id per call, chosen by HashMap iteration order.
		 * onBlasterSelected removes that id and calls back here, so prompts repeat until the map
		 * is empty. Then StartActivity is opened and this activity finishes.
		 */
		public void handleMissingBlasters(){
			
			 if(missingBlastersWithItems.size() == 0){
				 Intent i = new Intent(this,StartActivity.class);
				 i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				 startActivity(i);
				 finish();
			 }else{
				 String blasterId = missingBlastersWithItems.keySet().iterator().next();
				 
				 ArrayList<Item> items = missingBlastersWithItems.get(blasterId); // 1 or more items. Case for 1;
				 String message ="";
				 
				 if(items.size() == 1){
					 Item item = items.get(0);
					 // With one affected item the message names that button and remote. With two
					 // or more, only the first two items are named, in a single-remote or
					 // two-remote wording depending on whether their parent remote names match.
					 message = "The "+item.getFunction()+" button from your "+item.getParent_remote_name()+" remote is configured to send commands through an IR Blaster not known on your device. Please pick an IR Blaster that will be used by this button."; 
				 }else{
					 Item item1 = items.get(0);
					 Item item2 = items.get(1);
					 
					 if(item1.getParent_remote_name().equals(item2.getParent_remote_name())){
						 message = "Some buttons in your "+item1.getParent_remote_name()+" remote (like "+item1.getFunction().toUpperCase()+" and "+item2.getFunction().toUpperCase()+") are configured to send commands through an IR Blaster not known on your device.\n\nPlease pick an IR Blaster that will be used by these buttons."; 
					 }else{
						 message = "Some buttons in your remotes (like "+item1.getFunction().toUpperCase()+" in your "+item1.getParent_remote_name()+" remote and "+item2.getFunction().toUpperCase()+" in your "+item2.getParent_remote_name()+" remote) are configured to send commands through an IR Blaster not known on your device.\n\nPlease pick an IR Blaster that will be used by these buttons."; 
					 }
					 
				 }
				 showPopupMessage(message, getString(R.string.information), new ConfirmPopupInterface() {
					@Override
					public void ok() {
						 pickIrBlasterReplacement(blasterId);
					}
				}, "Continue");
			 }
		}
		
		
		/**
		 * Keys are blaster ids found in restored items with no local match. Each value lists the
		 * items that used that id.
		 */
		HashMap<String, ArrayList<Item>> missingBlastersWithItems = new HashMap<>();
		
		/**
		 * Offers the available blasters in a popup. With none, it sends the user to
		 * AddIrBlasterActivity and finishes. A selection saves the chosen blaster, moves every
		 * stored item with the old id to the new one, and continues with the next missing id.
		 */
		public void pickIrBlasterReplacement(final String blasterId){
			 Collection<IRCommunication> coms = IRFactory.getAllBlasters(true);
			 
			 if(coms.size() == 0){
				 showPopupMessage("Some of your restored remotes have InfraRed commands that depend on an AnyMote not configured on your phone.\n\nPlease configure your AnyMote Home in Settings->IR Blaster to fix them.", "Warning", new ConfirmPopupInterface() {
					@Override
					public void ok() {
						Intent intent = new Intent(BackupRestoreOld.this,AddIrBlasterActivity.class);
						startActivity(intent);
						finish();
					}
				 });
			 }else{
				
				 PopupBuilder popup = new PopupBuilder(this, PopupBuilder.TYPE.OK_CANCEL);
				 popup.setCancelRightButton(getString(R.string.cancel));
				 popup.setTitle(Utils.ucWords(getString(R.string.ir_blaster)));
				 popup.setMessage(getString(R.string.ir_blaster_description_edit));
				 
				 LinearLayout blasterLayout = new LinearLayout(this);
				 blasterLayout.setOrientation(LinearLayout.VERTICAL);
	    		   
				 ArrayList<IRCommunication> blasterList = new ArrayList<IRCommunication>();
				 Iterator<IRCommunication> iterator = coms.iterator();
				 while(iterator.hasNext()){
					IRCommunication blaster = iterator.next();
					blasterList.add(blaster);	 
				 }
				 
				 
				 
				  IrBlasterSelectorListener mainListener = new IrBlasterSelectorListener() {
					  
					@Override
					public void onCancel() {
                        
					}
					
					@Override
					public void onBlasterSelected(IRCommunication device) {
						// replace all old items with new selected ids
						 missingBlastersWithItems.remove(blasterId);
						 
						 
						 
						 IRFactory.saveBlaster(device);
						 
						 // Rewrites items across all stored remotes, not only those grouped in the
						 // map, and saves just the remotes that changed.
						 ArrayList<Remote> allRemotes = RemoteManager.getAllRemotes();
                        for(Remote remote : allRemotes){
                        	 boolean remoteChanged = false;
                        	 
                        	 for(Item item : remote.getItems()){
							  if(blasterId.equals(item.getIr_blaster_id())){
								  item.setIr_blaster_id(device.getId());// overwrite
								  remoteChanged = true;
							  }
						 }
                        	 if(remoteChanged){
                        	   RemoteManager.saveRemote(remote);
                        	 }
                        	 
                        }
                        
						// next
						 popup.hide();
						 handleMissingBlasters();
					}
				}; 

				   FragmentPickBlaster.rebuildBlastersUi(this, blasterLayout, blasterList, mainListener);
				
				 popup.setListner(new IDialogComm() {
					@Override
					public boolean ok() {
						return false;
					}
					
					@Override
					public boolean cancel() { 
						 // Cancel also stops any IR blaster discovery; the pending ids stay in the
						 // map with no further prompt.
						 IRFactory.stopIRBlasterDiscovery();
						return false;
					}
				});
				 
                 
				popup.setCustomContent(blasterLayout);
				popup.display();
			 }
		}
		
		/**
		 * A non-empty list shows its count, e.g. "Downloaded 3 remotes", and OK reopens
		 * StartActivity. An empty list shows a no-backup message and stays here.
		 */
		private void showRestoreCompleteAndRefresh(ArrayList<Remote> downloadedRemotes){
			if(downloadedRemotes.size() > 0){
				showPopupMessage("Downloaded "+downloadedRemotes.size()+" remotes. Tap [Ok] to refresh.", "Information", new ConfirmPopupInterface() {
					@Override
					public void ok() {
						Intent i= new Intent(BackupRestoreOld.this,StartActivity.class);
						BackupRestoreOld.this.startActivity(i);
						finish();
					}
				});
			
			}else{
				showPopupMessage("You don't have any backed up remotes for this account."
						, "Information", new ConfirmPopupInterface() {
					@Override
					public void ok() {
					}
				});
			}
		}

	    private int action = 0;// 0:no action

	    /**
	     * Not connected with no stored failure: connect, and onConnected starts the work. A stored
	     * failure: launch its resolution, falling back to a fresh connect if that cannot start.
	     * Already connected: start the work directly.
	     */
	    private void initGoogleLogin(int action){
	    	this.action  = action;
	    	 if (!mPlusClient.isConnected()) {
	    	        if (mConnectionResult == null) {
	    	            mPlusClient.connect();
	    	        } else {
	    	            try {
	    	                mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
	    	            } catch (IntentSender.SendIntentException e) {
	    	                // Try connecting again.
	    	                mConnectionResult = null;
	    	                mPlusClient.connect();
	    	            }
	    	        }
	    	    }else{
	    	      Log.e(TAG, " already connected ");
	    	      startBackupRestore();
	    	    }
	    }
	    
	   
	    
	    public void setContentView() {

			setContentView(R.layout.backup_restore_old);

			((RelativeLayout)findViewById(R.id.parent)).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
			loginGoogle = (MaterialButton) findViewById(R.id.googlePlusLogin);
			
			loginGoogle.setTheme(ApplicationContext.getApplicationRecordButtonTheme());
			
			// Only modes 1 and 2 set the explanatory text; any other mode leaves the layout's
			// default.
			if(mode == 1){
				 ((TextView)findViewById(R.id.content_info)).setText(getString(R.string.backup_backup_text));
			}
			
			if(mode == 2){
				 ((TextView)findViewById(R.id.content_info)).setText(getString(R.string.backup_rest_text));
			}

			loginGoogle.setOnClickListener(this);
	  }
	    
	    /**
	     * Only changes the field; text already set by setContentView is not updated.
	     */
	    public void setMode(int mode){
	    	this.mode = mode;
	    }
	
}
