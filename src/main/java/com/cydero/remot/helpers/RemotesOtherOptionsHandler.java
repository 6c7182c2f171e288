/*
 * Builds the per-remote settings list and carries out each option on the remote stored by
 * setCurrentRemote, which the actions read, so it must be set before rows are built or pressed.
 * createSettingsPerRemoteLayout inflates one row per LIST_ACTIONS value, skips rows whose
 * conditions fail, and wires each row's click to a press method. Rename, duplicate and delete work
 * through popups whose callbacks save or delete through RemoteManager and then report to the
 * caller's OnOtherOptionExecuted listener. Sharing uploads the remote through ApiConnect and shows
 * the returned link via the activity's handler. Viewing and continued recording store the remote
 * as last used before starting RemoteActivity.
 */
package com.cydero.remot.helpers;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivio.anymotesdk.ble.BleManager;
import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.ColorThemeList;
import com.cydero.remot.Logger;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.StartActivity;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.fragments.FragmentPickBlaster;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.model.ir.IrBlasterSelectorListener;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.pojo.RemoteIrConfig;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.ui.material.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Handler for listing actions (delete, rename, share...)
 */
public class RemotesOtherOptionsHandler {

    /**
     * Callback given to ApiConnect.shareRemote; the implementation in uploadRemoteForShare treats
     * the string as the share id appended to the public share URL.
     */
    public interface NetworkRequestListener {
        void onCompleteRequest(String id);
    }

    public static Typeface tf_bold;
    public static Typeface tf;
    BaseActivity activityBase;
    /**
     * Remote that every option below acts on; rename, duplicate and blaster change modify this
     * same object in place before saving.
     */
    private Remote currentRemote;
    /**
     * Main-looper handler that posts the delayed Bluetooth-off notice in onChangeIRBlasterClick.
     */
    private Handler handler = null;
    private LayoutInflater inflater;

    static {
        // Runs once when the class is loaded, so ApplicationContext.getAppContext() must already
        // return a context by the time this class is first touched.
        if (tf_bold == null) {
            tf_bold = Typeface.createFromAsset(ApplicationContext.getAppContext().getAssets(), "font_bold.ttf");
        }
        if (tf == null) {
            tf = Typeface.createFromAsset(ApplicationContext.getAppContext().getAssets(), "font_bold.ttf");
        }
    }

    public RemotesOtherOptionsHandler(BaseActivity act) {
        activityBase = act;
        // Bound to the main looper, so delayed runnables run on the UI thread whichever thread
        // builds this object.
        handler = new Handler(Looper.getMainLooper());
        inflater = LayoutInflater.from(activityBase);
    }

    public void setCurrentRemote(Remote selectedRemote) {
        currentRemote = selectedRemote;
    }

    /**
     * Returns a dialog callback instead of acting directly: ok() marks the current remote as last
     * used, opens RemoteActivity and finishes the host activity; cancel() does nothing.
     */
    public IDialogComm pressView() {
        IDialogComm viewList = new IDialogComm() {

            @Override
            public boolean ok() {
                // The same last-used preference key is read by the record row in
                // createSettingsPerRemoteLayout and by deleteRemoteConfirm.
                activityBase.putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, currentRemote.getPathName());
                Intent remote = new Intent(activityBase, RemoteActivity.getIntentClass(activityBase));
                activityBase.startActivity(remote);
                activityBase.finish();
                return true;
            }

            @Override
            public boolean cancel() {
                return false;
            }
        };
        return viewList;
    }

    public void pressDelete(final PopupBuilder.OnOtherOptionExecuted afterExecutionListener) {
        deleteRemoteConfirm(afterExecutionListener);
    }

    public void pressRename(final PopupBuilder.OnOtherOptionExecuted afterExecutionListener, final String oldName) {
        final PopupBuilder builder = new PopupBuilder(activityBase, PopupBuilder.TYPE.OK_CANCEL);
        builder.setTitle(activityBase.getString(R.string.settings_remote_rename) + " " + currentRemote.getName());
        builder.setOKLeftButton(activityBase.getString(R.string.popup_rename_action)).setCancelRightButton(activityBase.getString(R.string.cancel));
        builder.setEditorHint(activityBase.getString(R.string.popup_rename_remote_hint));
        builder.addEditView(new PopupBuilder.IDialogDataReturn() {

            @Override
            public boolean ok() {
                return true;
            }

            @Override
            public boolean cancel() {
                // Cancelling still reports RENAME, so the caller gets the same notification
                // whether or not the name changed.
                afterExecutionListener.afterExecution(PopupBuilder.LIST_ACTIONS.RENAME);
                return false;
            }

            @Override
            public void onDataReturned(String data) {
                builder.hide();
                // The name is changed on the shared currentRemote and persisted before the
                // listener is told RENAME, so a refresh inside the listener sees the new name.
                currentRemote.setName(data);
                RemoteManager.saveRemote(currentRemote);
                afterExecutionListener.afterExecution(PopupBuilder.LIST_ACTIONS.RENAME);
                builder.hide();
            }
        });
        builder.display();
    }

    public void pressShare(final PopupBuilder.OnOtherOptionExecuted afterExecutionListener) {
        // The loading indicator shown here is dismissed only inside the completion callback in
        // uploadRemoteForShare; the listener is told SHARE as soon as uploadRemoteForShare
        // returns, not from that callback.
        activityBase.showLoading();
        uploadRemoteForShare();
        afterExecutionListener.afterExecution(PopupBuilder.LIST_ACTIONS.SHARE);
    }

    public void pressContRec(final PopupBuilder.OnOtherOptionExecuted afterExecutionListener, final String blasterId) {
        // The listener is notified first; then the remote is stored as last used and
        // RemoteActivity starts with record set to true and the given blaster id. Unlike
        // pressView, the host activity is not finished.
        afterExecutionListener.afterExecution(PopupBuilder.LIST_ACTIONS.CONT_RECORD);
        activityBase.putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, currentRemote.getPathName());
        Intent inte = new Intent(activityBase, RemoteActivity.getIntentClass(activityBase));
        inte.putExtra("record", true);
        inte.putExtra("blaster_id", blasterId);
        activityBase.startActivity(inte);
    }

    public void pressDuplicate(final PopupBuilder.OnOtherOptionExecuted afterExecutionListener) {

        final PopupBuilder popup = new PopupBuilder(activityBase, PopupBuilder.TYPE.OK_CANCEL);
        popup.setTitle(activityBase.getString(R.string.popup_duplicate_name) + " " + currentRemote.getName());
        popup.setOKLeftButton(activityBase.getString(R.string.popup_duplicate_action)).setCancelRightButton(activityBase.getString(R.string.cancel));
        popup.setEditorHint(activityBase.getString(R.string.popup_rename_remote_hint));
        popup.addEditView(new PopupBuilder.IDialogDataReturn() {

            @Override
            public boolean ok() {
                return true;
            }

            @Override
            public boolean cancel() {
                // As with rename, cancelling still reports DUPLICATE to the listener.
                afterExecutionListener.afterExecution(PopupBuilder.LIST_ACTIONS.DUPLICATE);
                return false;
            }

            // The typed name is written onto currentRemote itself before it is handed to
            // duplicateRemote, which saves the copy; the original then gets its name back.
            @Override
            public void onDataReturned(String data) {
                popup.hide();
                String name = currentRemote.getName();
                currentRemote.setName(data);
                RemoteManager.duplicateRemote(currentRemote);
                // Restoring the saved name keeps the original remote unchanged in memory; if
                // duplicateRemote throws, this line is skipped and currentRemote keeps the typed
                // name.
                currentRemote.setName(name);
                afterExecutionListener.afterExecution(PopupBuilder.LIST_ACTIONS.DUPLICATE);
			}
		});
		popup.display();

	}

	public void changeTheme() {
		// The picked theme comes back through the host activity's onActivityResult under
		// RemoteActivity.REQUEST_CHOOSE_THEME, not through this class.
		Intent i = new Intent(activityBase, ColorThemeList.class);
		i.putExtra("choose", true);
		activityBase.startActivityForResult(i, RemoteActivity.REQUEST_CHOOSE_THEME);
	}

	public void pressChangeIRBlaster(final PopupBuilder.OnOtherOptionExecuted afterExecutionListener) {
		// Completion of a blaster change is reported by a toast and a RemoteActivity refresh
		// inside onChangeIRBlasterClick, not through afterExecutionListener.
		onChangeIRBlasterClick();
	}

	/**
	 * Inflate and build layout of remote settings
	 */
	public View createSettingsPerRemoteLayout(final PopupBuilder.OnOtherOptionExecuted afterExecutionListener, ViewGroup parent) {
		// Rows follow the declaration order of LIST_ACTIONS; each is added to parent only when its
		// case applies, and parent itself is returned. Values that reach the default branch are
		// inflated but never added.
		LinearLayout.LayoutParams lp;
		View v = null;
		for (PopupBuilder.LIST_ACTIONS e : PopupBuilder.LIST_ACTIONS.values()) {
			// Inflated without a parent, so the root's layout params from XML are not applied; lp
			// supplies them when the row is added. A fresh view per value keeps each row's
			// listener and background separate.
			v = inflater.inflate(R.layout.nav_settings_perremote, null);
			final MaterialDrawable background = new MaterialDrawable(activityBase, "rt");
			// View.setBackground exists only from API 16 (Jelly Bean), so older devices fall back
			// to setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				v.setBackgroundDrawable(background);
			} else {
				v.setBackground(background);
			}

			// Feeds the touch point to this row's own background and returns false so the event is
			// not consumed and the click listener still fires.
			v.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					background.setTouchPoint((int) event.getX(), (int) event.getY());
					return false;
				}
			});
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			TextView icon = (TextView) v.findViewById(R.id.icon);
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
			title.setTypeface(BaseActivity.FONT_REGULAR);
			subtitle.setTypeface(BaseActivity.FONT_REGULAR);
			title.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());

			// Subtitle uses the action bar text color passed through UiUtils.lightenColor with 20,
			// while title and icon use it unchanged.
			subtitle.setTextColor(UiUtils.lightenColor(ApplicationContext.getApplicationTheme().getActionBarTextColor(), 20));
			icon.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
			switch (e) {
			case DELETE:
				AppIcons.setIcon(icon, "\uf10c");
				icon.setPadding(0, ApplicationContext.toPx(9.0F), 0, ApplicationContext.toPx(10.0F));
				title.setText(activityBase.getString(R.string.settings_remote_delete));
				subtitle.setText(activityBase.getString(R.string.settings_remote_delete_sub));
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						pressDelete(afterExecutionListener);
					}
				});
				parent.addView(v, lp);
				break;
			case DUPLICATE:
				title.setText(activityBase.getString(R.string.popup_duplicate_name));
				subtitle.setText(activityBase.getString(R.string.settings_remote_duplicate_sub));
				v.setOnClickListener(new DuplicateOptionClickListener(this, afterExecutionListener));
				parent.addView(v, lp);
				break;
			case RENAME:
				AppIcons.setIcon(icon, "\uf12d");
				icon.setPadding(0, ApplicationContext.toPx(8.0F), 0, ApplicationContext.toPx(11.0F));
				title.setText(activityBase.getString(R.string.settings_remote_rename));
				subtitle.setText(activityBase.getString(R.string.settings_remote_rename_sub));
				parent.addView(v, lp);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						pressRename(afterExecutionListener, currentRemote.getName());
					}
				});
				break;
			case EDIT:
				AppIcons.setIcon(icon, "\uf13a");
				title.setText(activityBase.getString(R.string.settings_remote_edit));
				subtitle.setText(activityBase.getString(R.string.settings_remote_edit_sub));
				parent.addView(v, lp);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						afterExecutionListener.afterExecution(PopupBuilder.LIST_ACTIONS.EDIT);

					}
				});
				break;
			case CONT_RECORD:
				// The record row looks up the last-used remote from preferences, not
				// currentRemote; a missing remote or unparsable configuration throws and falls
				// into the catch below.
				Remote remoteById = RemoteManager.getRemoteById(activityBase.retrieveStringFromPreff(Globals.FAIRY_PREFF_LASTUSED_ID));
				try {
					final RemoteIrConfig config = RemoteIrConfig.fromJson(remoteById.getConfiguration());
					// Shown only when the config has a non-blank MAC, the blaster for that MAC
					// supports IR learning, and the extra equals "record" exactly; for example a
					// MAC of "  " trims to length 0 and the row is skipped.
					if (config.getMac() != null && config.getMac().trim().length() > 0 && IRFactory.getBlaster(config.getMac()).supportsIRLearning() && config.getExtra() != null
							&& config.getExtra().equals("record")) {
						AppIcons.setIcon(icon, "\uf146");
						title.setText(activityBase.getString(R.string.settings_remote_record));
						subtitle.setText(activityBase.getString(R.string.settings_remote_record_sub));
						parent.addView(v, lp);
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The MAC checked above is passed to pressContRec as the blaster
								// id.
								pressContRec(afterExecutionListener, config.getMac());

							}
						});
					}
				} catch (Exception ex) {
					// the record option is simply not shown
				}
				break;
			case SHARE:
				AppIcons.setIcon(icon, "\uf151");
				title.setText(activityBase.getString(R.string.settings_remote_share));
				subtitle.setText(activityBase.getString(R.string.settings_remote_share_sub));
				parent.addView(v, lp);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						pressShare(afterExecutionListener);
					}
				});
				break;
			case IRBLASTER:
				// Shown for every type other than wifi, while WIFI_DETAILS below is shown only for
				// wifi, so each remote gets exactly one of the two rows.
				if (!currentRemote.getType().equals(Remote.Type.wifi)) {
					AppIcons.setIcon(icon, "\uf153");
					title.setText(activityBase.getString(R.string.settings_remote_changeIrBlaster));
					subtitle.setText(activityBase.getString(R.string.settings_remote_changeIrBlaster_sub));
					parent.addView(v, lp);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							pressChangeIRBlaster(afterExecutionListener);
						}
					});
				}
				break;
			case THEME:
				AppIcons.setIcon(icon, "\uf117");
				title.setText(activityBase.getString(R.string.settings_remote_changeTheme));
				subtitle.setText(activityBase.getString(R.string.settings_remote_changeTheme_sub));
				parent.addView(v, lp);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						changeTheme();
					}
				});

				break;
			case WIFI_DETAILS:
				if (currentRemote.getType().equals(Remote.Type.wifi)) {
					AppIcons.setIcon(icon, "\uf166");
					title.setText(activityBase.getString(R.string.settings_remote_changeWifiDetails));
					subtitle.setText(activityBase.getString(R.string.settings_remote_changeWifiDetails_sub));
					parent.addView(v, lp);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The click does nothing unless the host activity is a RemoteActivity,
							// since popupHelper lives there.
							if (activityBase instanceof RemoteActivity) {
								((RemoteActivity) activityBase).popupHelper.popupWifiDetails();
							}
						}
					});
				}

				break;
			default:
				break;
			}
		}
		return parent;
	}


    /**
     * Show a dialog in which the user can pick another IR blaster for the current remote.
     */
    public void onChangeIRBlasterClick() {
        // Only a cancel button is configured; picking a blaster row saves and closes the popup
        // from onBlasterSelected.
        final PopupBuilder popup = new PopupBuilder(activityBase, PopupBuilder.TYPE.OK_CANCEL);
        popup.setCancelRightButton(activityBase.getString(R.string.cancel));
		// The title names the remote's own blaster.
		popup.setTitle(Utils.ucWords(activityBase.getString(R.string.ir_blaster_current)) + " " + currentRemote.getIrBlaster().getName());

		popup.setMessage(activityBase.getString(R.string.ir_blaster_description_edit));
        LinearLayout ll = new LinearLayout(activityBase);
        ll.setOrientation(LinearLayout.VERTICAL);

        ArrayList<IRCommunication> blasterList = new ArrayList<IRCommunication>();
        // Every blaster returned by getAllBlasters(true) is copied into blasterList, which
        // rebuildBlastersUi turns into selectable rows inside ll.
        Collection<IRCommunication> coms = IRFactory.getAllBlasters(true);
        Iterator<IRCommunication> iterator = coms.iterator();
        while (iterator.hasNext()) {
            IRCommunication blaster = iterator.next();
            blasterList.add(blaster);
        }

        Runnable bluetoothOffRunnable = new Runnable() {

            @Override
            public void run() {
                activityBase.showPopupMessage(activityBase.getString(R.string.bluetooth_off_detail), activityBase.getString(R.string.information), null);
			}
		};

		// With Bluetooth off, the notice is posted 2500 ms later on the main handler, so it
		// appears after the picker has opened; nothing removes it if the picker closes first.
		if (!BleManager.isBleEnabled(activityBase)) {
			handler.postDelayed(bluetoothOffRunnable, 2500);
		}

		IrBlasterSelectorListener mainListener = new IrBlasterSelectorListener() {

			@Override
			public void onCancel() {
			}

			@Override
			public void onBlasterSelected(IRCommunication device) {

				Log.e("#setting blaster", "id: " + device.getId());
				// Only infrared remotes get a new config, and both the config object and its JSON
				// string are replaced so they stay in step; other types keep their config but
				// still have their items rebound below.
				if (currentRemote.getType().equals(Remote.Type.infrared)) {
					RemoteIrConfig config = device.toConfig();
					currentRemote.setConfig(config);
					currentRemote.setConfiguration(config.toJson());
				}
				// Every item, and every item inside a macro, is pointed at the chosen blaster id;
				// a macro whose macro_items list is null is skipped.
				for (Item fct : currentRemote.getItems()) {
					fct.setIr_blaster_id(device.getId());
					if (fct.isMacro() && fct.getMacro_items() != null) {
						for (Item item : fct.getMacro_items()) {
							item.setIr_blaster_id(device.getId());
						}
					}
				}

				// Saved before the refresh so RemoteActivity's onResume, called directly here,
				// reloads the updated remote; the popup is hidden last.
				RemoteManager.saveRemote(currentRemote);
				Toast.makeText(activityBase, "Done", Toast.LENGTH_LONG).show();
				if (activityBase instanceof RemoteActivity) {
					((RemoteActivity) activityBase).onResume();
				}
				popup.hide();
			}

		};

		FragmentPickBlaster.rebuildBlastersUi(activityBase, ll, blasterList, mainListener);

		popup.setListner(new IDialogComm() {
			@Override
			public boolean ok() {
				return false;
			}

			@Override
			public boolean cancel() {
				// Cancelling stops IR blaster discovery through IRFactory before the popup closes.
				IRFactory.stopIRBlasterDiscovery();
				return false;
			}
		});
		popup.setCustomContent(ll);
		popup.display();
	}

    /**
     * Upload remote to the online database in order to be shared.
     */
    public void uploadRemoteForShare() {
        // The completion callback posts its work to the activity's handler h, so dismissing the
        // loading indicator and showing the popup run on that handler's thread whichever thread
        // ApiConnect calls back on.
        NetworkRequestListener listenerOnC = new NetworkRequestListener() {

            @Override
            public void onCompleteRequest(final String result) {
                ((BaseActivity) activityBase).h.post(new Runnable() {

                    @Override
                    public void run() {

                        activityBase.dismissLoading();
                        Logger.d("## REMOTE SHARE ID " + result);
                        // The share id is appended directly to the public URL base; for example a
                        // result "abc" yields SHARE_REMOTE_PUBLICURL followed by abc.
                        final String url = Globals.SHARE_REMOTE_PUBLICURL + result;
                        activityBase.showPopupOkCancel(activityBase.getString(R.string.share_remote_message) + " "
                                + Html.fromHtml(url), activityBase.getString(R.string.share_remote_title), new IDialogComm() {
                            @Override
                            public boolean ok() {
                                // The plain url, not the Html.fromHtml form used in the popup
                                // message, is sent to any app that accepts ACTION_SEND with
                                // text/plain.
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, activityBase.getString(R.string.share_remote_message) + " " + url);
                                sendIntent.setType("text/plain");
                                activityBase.startActivity(sendIntent);
                                Logger.d("AFTER ONCOMPLETE");
                                return true;
                            }

                            @Override
                            public boolean cancel() {
                                return false;
                            }

                        }, false, activityBase.getString(R.string.popup_share_action), activityBase.getString(R.string.cancel));
                    }
                });

            }
        };
        // The remote is uploaded together with the device UDID from ApplicationContext;
        // listenerOnC handles the result.
        ApiConnect.shareRemote(currentRemote, ApplicationContext.getUDID(), listenerOnC);
    }

    public void deleteRemoteConfirm(final PopupBuilder.OnOtherOptionExecuted afterNotionListener) {
        // Nothing is deleted until the user confirms; cancel() only closes the popup.
        activityBase.showPopupOkCancel(activityBase.getString(R.string.list_remotes_delete, currentRemote.getName()), activityBase.getString(R.string.err_title_warning),
                new IDialogComm() {

                    @Override
                    public boolean ok() {
                        RemoteManager.deleteRemote(currentRemote);
                        Toast.makeText(activityBase, activityBase.getString(R.string.list_remote_remDeleted), Toast.LENGTH_SHORT).show();
                        // The stored remote count is recomputed from the remotes of kind "default"
                        // after the delete.
                        activityBase.putIntToPreff(Globals.FAIRY_NO_REMOTES, RemoteManager.getRemotesByKind("default").size());
                        // If the deleted remote was the last used one, the first remaining default
                        // remote takes its place; with none left the key is set to an empty string
                        // and StartActivity opens. For example, deleting the last-used one of
                        // three stores the path of the first of the two left.
                        if (activityBase.retrieveStringFromPreff(Globals.FAIRY_PREFF_LASTUSED_ID).equals(currentRemote.getPathName())) {
                            if (RemoteManager.getRemotesByKind("default").size() >= 1) {
                                activityBase.putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, RemoteManager.getRemotesByKind("default").get(0).getPathName());
                            } else {
                                activityBase.putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, "");
                                Intent chooseDev = new Intent(activityBase, StartActivity.class);
                                activityBase.startActivity(chooseDev);
                            }
                        }
                        // Reported after the preferences are updated, on both branches, so the
                        // listener sees the new last-used remote and count.
                        afterNotionListener.afterExecution(PopupBuilder.LIST_ACTIONS.DELETE);
                        return false;
                    }

                    @Override
                    public boolean cancel() {
                        return false;
                    }

                }, false, activityBase.getString(R.string.popup_delete), activityBase.getString(R.string.popup_cancel));
    }

}
