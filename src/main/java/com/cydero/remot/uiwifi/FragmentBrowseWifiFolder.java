/*
 * Shows a WifiRemote's current playlist, titled QUEUE, or all of its playlists under one folder
 * titled ALL MEDIA, and lets the user browse into folders. setWifiRemote and setType must be
 * called before the view is created, because loadData runs in onViewCreated and does nothing
 * without a remote. Tapping a folder asks the remote to browse it, and the shown folder is pushed
 * on wifiFolderStack. Tapping a track plays it, or in select-only mode hands it to the listener,
 * and then steps back. Back pops the stack or removes the fragment, and onPause puts back the
 * action bar title saved in onCreateView.
 */
package com.cydero.remot.uiwifi;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.fragments.BaseFragment;
import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.xbmc.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

public class FragmentBrowseWifiFolder extends BaseFragment{


    /**
     * Chooses what performDataLoad requests: 1 asks for the remote's current playlist, 2 asks for
     * all playlists and wraps them in one folder; any other value also takes the all-playlists
     * branch.
     */
    public static final int TYPE_CURRENT_PLAYLIST   = 1;
    public static final int TYPE_ALL_PLAYLISTS      = 2;

    private View root       = null;
    Handler h               = new Handler(Looper.getMainLooper());
    Runnable closeListener  = null;

    private WifiRemote wrem;

    ListView listView       = null;

    WifiFolder currentFolder = null;

    private int type = TYPE_CURRENT_PLAYLIST;
    /**
     * Backs the adapter, child folders first and then tracks; click positions index into it, so it
     * is replaced only together with the adapter.
     */
    ArrayList<ImageHoldingObject> entries = new ArrayList<>();

    private String actionBarInitTitle = "";

    /**
     * Holds the folders left behind when browsing deeper, and onBackPressed restores the top one;
     * while it is empty the root listing is shown.
     */
    private Stack<WifiFolder> wifiFolderStack = new Stack<>();

    private boolean selectOnly = false;

    private TrackPickedListener trackPickedListener = null;
    /**
     * Makes track taps report to the listener instead of playing on the remote; nothing here
     * switches the mode back off.
     */
    public void setSelectOnly(TrackPickedListener listener){
        selectOnly = true;
        this.trackPickedListener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_wifi_folder, null);
        root.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
        listView = (ListView) root.findViewById(R.id.listView);
        listView.setDivider(null);


        // Saves the activity's title so onPause can restore it after folder titles have
        // overwritten it.
        actionBarInitTitle = ((BaseActivity)getActivity()).actionBarTitle.getText().toString();
        ((BaseActivity)getActivity()).changeActionBarMenuType(BaseActivity.ACTION_BAR.ARROW_LEFT);
        ((BaseActivity)getActivity()).actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        return root;
    }

    public void setWifiRemote(WifiRemote wifiRem){
        this.wrem = wifiRem;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The click handler is set again on each resume, and it reads entries at tap time, so it
        // always sees the listing built last.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                ImageHoldingObject iho = entries.get(pos);
                if (iho instanceof TrackInfo) {
                    if (selectOnly){
                        trackPickedListener.onTrackPicked((TrackInfo) iho);
                    }else{
                        wrem.playTrack((TrackInfo) iho);
                    }
                    // After a track is chosen this steps back one folder, or closes the fragment
                    // when the root listing is shown.
                    onBackPressed();
                }
                if (iho instanceof WifiFolder) {

                    wrem.browse((WifiFolder) iho, new OnPlaylistLoadListener() {
                        @Override
                        public void onPlaylistLoaded(final WifiFolder result) {

                            // The result is applied through listView.post, so the stack and the
                            // list change on the UI thread whatever thread delivers the callback.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    setCurrentWithPush(result);
                                }
                            });
                        }

                        @Override
                        public void onPlaylistLoadFailed(final int reason) {

                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Couldn't get data. Reason: " + reason, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        });

    }

    /**
     * Shows the loading indicator and then loads at once if the remote is connected, or only after
     * connect succeeds; a failed connect shows a popup naming the remote instead.
     */
    public void loadData() {

        if (wrem != null) {

            getContext().showLoading();

            final Runnable runner = new Runnable() {
                @Override
                public void run() {
                    performDataLoad();
                }
            };

            if (wrem.isConnected()){
                runner.run();
            }else{
                wrem.connect(new OnWifiConnectCallback() {
                    @Override
                    public void onDeviceConnected() {
                        runner.run();
                    }

                    @Override
                    public void onConnectFailed(int reason) {
                        getContext().showPopupOkCancel("Could not connect to " + wrem.getName());
                    }
                });
            }

        }
    }

    private void performDataLoad(){

        if(type == TYPE_CURRENT_PLAYLIST){
            wrem.getCurrentPlaylist(new OnPlaylistLoadListener() {
                @Override
                public void onPlaylistLoaded(WifiFolder result) {
                    // The queue is retitled before display, so the action bar reads QUEUE rather
                    // than the title the remote sent.
                    result.setTitle("QUEUE");
                    setCurrentPlaylist(result);
                }

                @Override
                public void onPlaylistLoadFailed(int reason) {
                    getContext().dismissLoading();
                }
            });
        } else{
            Log.d("#playlists", "requesting all playlists");
            wrem.getAllPlaylists(new OnPlaylistsLoadedListener() {
                @Override
                public void onPlaylistsLoaded(List<WifiFolder> result) {
                    Log.d("#playlists", "got "+result.size());

                    // Drops the result once the fragment has no context, because
                    // setCurrentPlaylist needs the context for the adapter and for the loading
                    // indicator.
                    if (getContext() == null || isDetached()){
                        return;
                    }

                    // Wraps the returned playlists as child folders of a made-up root with id
                    // all_playlists, so the same display and drill-down code handles them.
                    WifiFolder folder = new WifiFolder();
                    folder.setChildFolders(new ArrayList<>(result));
                    folder.setId("all_playlists");
                    folder.setTitle("ALL MEDIA");

                    setCurrentPlaylist(folder);
                }

                @Override
                public void onPlaylistsLoadFailed(int reason) {
                    Log.d("#playlist", "all failed to load: "+reason);
                    getContext().dismissLoading();
                }
            });
        }
    }

    /**
     * Pushes the folder now shown before replacing it, so back returns to it: with A shown,
     * opening B pushes A, and back pops A.
     */
    public void setCurrentWithPush(WifiFolder folder){
        wifiFolderStack.push(currentFolder);
        setCurrentPlaylist(folder);
    }

    public void setCurrentPlaylist(WifiFolder folder){

        this.currentFolder = folder;

        if (getActivity() instanceof RemoteActivity)
            ((RemoteActivity) getActivity()).actionBarTitle.setText(folder.getTitle());

        if (folder.getChildFolders() == null)
            folder.setChildFolders(new ArrayList<>());

        if (folder.getTracks() == null)
            folder.setTracks(new ArrayList<>());

        // Child folders are sorted by their natural ordering, while tracks keep the order the
        // remote gave.
        Collections.sort(folder.getChildFolders());

        // Builds a new list and a new adapter so rows and entries match: folders [F1, F2] and
        // track [T1] give F1 at 0, F2 at 1 and T1 at 2.
        entries = new ArrayList<>();
        if (folder.getChildFolders() != null){
            entries.addAll(folder.getChildFolders());
        }
        if (folder.getTracks() != null){
            entries.addAll(folder.getTracks());
        }
        PlaylistAdapter adapter = new PlaylistAdapter(getContext(), entries, wrem);
        listView.setAdapter(adapter);

        getContext().dismissLoading();
    }

    public void setType(int playlistType){
        type = playlistType;
    }

    @Override
    public void onBackPressed() {

        Logger.d("on back stack "+wifiFolderStack.size());

        // At the root listing this reattaches the activity's action bar listeners and removes the
        // fragment; otherwise it shows the folder pushed last.
        if (getActivity() != null && wifiFolderStack.isEmpty()){

            if (getActivity() instanceof RemoteActivity)
                ((RemoteActivity) getActivity()).addActionBarListeners();

            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }else{
            try {
                setCurrentPlaylist(wifiFolderStack.pop());
            }catch(EmptyStackException e){

            }catch (Exception|Error e){

            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onPause() {


        // Restores the saved title and the menu icon, but only when the host is a RemoteActivity.
        if (getActivity() instanceof RemoteActivity) {
            ((RemoteActivity) getActivity()).actionBarTitle.setText(actionBarInitTitle);
            ((RemoteActivity) getActivity()).changeActionBarMenuType(BaseActivity.ACTION_BAR.MENU);

        }
        super.onPause();
    }
}
