package com.cydero.remot;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.material.MaterialButton;

/**
 * Opened from a link URI. It fetches the shared remote named by the URI path and offers to save it
 * locally.
 */
public class DownloadSharedRemote extends BaseActivity
{
	String sharedId;
	MaterialButton downloadRemote;
	Remote remoteDownloaded;
	TextView txtTitle,txtMessage;
	Uri sourceUri;
    View.OnClickListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setHasActionBar(true);
        setContentView(R.layout.share_remote_download);
        initActionBar();
        enableActionBarSimple(getString(R.string.download_remote_title));
        changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);

        actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                onBackPressed();
            }
        });

		sourceUri = getIntent().getData();
		// The shared link is the public prefix plus the share id, so the id is its last segment.
		sharedId = sourceUri.getLastPathSegment();

		Logger.d("URI TO DOWN name " + sourceUri.getQueryParameterNames().size()+" "+sourceUri.toString());
		
		txtTitle = (TextView) findViewById(R.id.backup_rest_title);

		txtMessage = (TextView) findViewById(R.id.content_info);
		txtMessage.setText(getString(R.string.txtDownloadREmote));

		downloadRemote =(MaterialButton) findViewById(R.id.executeButton);
        downloadRemote.setTheme(ApplicationContext.getApplicationExecGreen());

        findViewById(R.id.parent).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());


        AppIcons.setIcon(downloadRemote,"\uf107");
		
		showLoading();
		
		// A null result means the download failed; the failure text is set through h.
		ApiConnect.downloadSharedRemote(sharedId, new DownloadRemoteFinishedListener() 
		{
			
			@Override
			public void onCompleteRequest(Remote result)
			{
				dismissLoading();
				if(result!=null)
				{
					remoteDownloaded = result;
					txtTitle.setText(result.getName());
					// The downloaded remote is given a new id from Utils.randomId before it can be
					// saved.
					result.setId(Utils.randomId());
				}
				else
				{
					h.post(new Runnable() {
						
						@Override
						public void run() {
							txtMessage.setText(getString(R.string.share_remote_failed));
							
						}
					});
				}
				
			}
		});

        // Built once here but attached in onResume. It does nothing until a download has
        // succeeded.
        listener=new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                if (remoteDownloaded != null)
                {
                    RemoteManager.saveRemote(remoteDownloaded);
                    // The remote list is reloaded after saving so the remote screen opened next
                    // includes the new one.
                    RemoteManager.loadRemotes();
                    txtMessage.setText(getString(R.string.share_remote_success));

                    Intent i = new Intent(DownloadSharedRemote.this, RemoteActivity.getIntentClass(DownloadSharedRemote.this));
                    startActivity(i);
                }
            }
        };
	}


    @Override protected void onResume()
    {
        super.onResume();

        // The listener is chosen again on every resume, so a user who returns from upgrading gets
        // the download action instead of the upgrade screen.
        if(isDemo() && !proWithAds())
        {
            downloadRemote.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0)
                {
                    showUpgradeScreen(Upgrade.GET_SHARED_REMOTE);
                }
            });
        }
        else
        {
            downloadRemote.setOnClickListener(listener);
        }
    }

    public interface DownloadRemoteFinishedListener
    {
		public void onCompleteRequest(Remote result);	
	}
}
