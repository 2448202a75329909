/*
 * Lets the user turn record sync to the ValmeVex server and to OneDrive on or off. Each state is
 * kept as a boolean preference and shown as an on or off tag image. Tapping a tag calls
 * showHintDialog. When the preference service_server_start_key is true, only a notice appears.
 * Otherwise, turning sync on flips the flag and broadcasts the synchronous action, and turning it
 * off either just flips the flag or first deletes remote data. ValmeVex deletion uses an HTTP
 * DELETE counted by checkDeleteSuccess, and OneDrive deletion first gets a client from the
 * application and then deletes a folder.
 */
package cn.valmevex.mydoctor.activity.medicalrecord;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.DELETETRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.onedrive.DefaultCallback;
import cn.valmevex.mydoctor.onedrive.OneDriveUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.view.widget.DialogFactory;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;

public class SynchronousSettingActivity extends BaseActivity implements View.OnClickListener {

	TableRow trServerValmeVex;
	TableRow trServerOneDrive;
	ImageView ivServerValmeVex;
	ImageView ivServerOnDrive;
	
	LinearLayout llTagValmeVex;
	LinearLayout llTagOneDrive;
	ImageView ivTagValmeVex;
	ImageView ivTagOneDrive;
	
	/**
	 * These flags mirror the two preferences. initData loads them, and every toggle method flips
	 * the field, redraws it and saves it in that order.
	 */
	private boolean serverValmeVexFlag = false;
	private boolean serverOneDriveFlag = false;
	/**
	 * This is refreshed from preferences by checkServerServiceState each time a dialog opens.
	 * While it is true, both switches are blocked in both directions.
	 */
	private boolean serverServiceState = false;
	
	/**
	 * removeDataInValmeVex resets both counters to 0 before each deletion run; the HTTP success
	 * callback increments deleteSuccessCount.
	 */
	private int deleteSuccessCount = 0;
	private int targetDeleteSuccessCount = 0;

	private ValmevexApplication mYGApp = null;
	private IOneDriveClient mOneDriveClient;

	/**
	 * initData reads both keys with a default of false, so on a first run both servers show as
	 * off.
	 */
	public static final String SERVER_YU_GUO_KEY = "server_yu_guo_key";
	public static final String SERVER_ONE_DRIVE_KEY = "server_one_drive_key";

	/**
	 * The application singleton is captured at construction and is later used to get or create the
	 * OneDrive client.
	 */
	public SynchronousSettingActivity() {
		super();
		mYGApp = ValmevexApplication.getApplication();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.medical_record_activity_synchronous_setting;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initTitleBar();
		initView();
		// initData must run after initView because the set*Server methods write into the image
		// views that initView looks up.
		initData();
	}
	
	private void initData() {
		serverValmeVexFlag = PrefUtils.getBooleanData(mContext, SERVER_YU_GUO_KEY, false);
		serverOneDriveFlag = PrefUtils.getBooleanData(mContext, SERVER_ONE_DRIVE_KEY, false);
		setValmeVexServer();
		setOneDriveServer();
	}

	private void initTitleBar() {
		navigationBar.showBackButton();
		navigationBar.setTitle(mContext.getResources().getString(R.string.medical_record_synchronous_setting));
	}

	private void initView() {
		trServerValmeVex = (TableRow)findViewById(R.id.tr_server_yu_guo);
		trServerOneDrive = (TableRow)findViewById(R.id.tr_server_onedrive);
		ivServerValmeVex = (ImageView)findViewById(R.id.iv_server_yu_guo);
		ivServerOnDrive = (ImageView)findViewById(R.id.iv_server_onedrive);
		
		llTagValmeVex = (LinearLayout)findViewById(R.id.ll_tag_yu_guo);
		llTagOneDrive = (LinearLayout)findViewById(R.id.ll_tag_onedrive);
		ivTagValmeVex = (ImageView)findViewById(R.id.iv_tag_yu_guo);
		ivTagOneDrive = (ImageView)findViewById(R.id.iv_tag_onedrive);
		
		// Only the tag layouts take clicks; the table rows and logos have no listeners.
		llTagOneDrive.setOnClickListener(this);
		llTagValmeVex.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_tag_yu_guo:
				// Server codes: 1 is ValmeVex and 2 is OneDrive. showHintDialog and its callbacks
				// switch on these values.
				showHintDialog(serverValmeVexFlag, 1) ;
				break;
				
			case R.id.ll_tag_onedrive:
				showHintDialog(serverOneDriveFlag, 2) ;
				break;
	
			default:
				break;
		}
		
	}
	
	/**
	 * The logo image is the same in both states; only the tag image switches between on and off.
	 */
	private void setValmeVexServer() {
		if (serverValmeVexFlag) {
			setValmeVexServerSelected();
		} else {
			setValmeVexServerDefault();
		}
	}
	
	private void setOneDriveServer() {
		if (serverOneDriveFlag) {
			setOneDriveServerSelected();
		} else {
			setOneDriveServerDefault();
		}
	}
	
	private void setOneDriveServerDefault() {
		ivServerOnDrive.setImageResource(R.drawable.medical_record_logo_onedrive);
		ivTagOneDrive.setImageResource(R.drawable.medical_record_button_tag_off);
	}
	
	private void setOneDriveServerSelected() {
		ivServerOnDrive.setImageResource(R.drawable.medical_record_logo_onedrive);
		ivTagOneDrive.setImageResource(R.drawable.medical_record_button_tag_on);
	}
	
	private void setValmeVexServerDefault() {
		ivServerValmeVex.setImageResource(R.drawable.medical_record_logo_valmevex);
		ivTagValmeVex.setImageResource(R.drawable.medical_record_button_tag_off);
	}
	
	private void setValmeVexServerSelected() {
		ivServerValmeVex.setImageResource(R.drawable.medical_record_logo_valmevex);
		ivTagValmeVex.setImageResource(R.drawable.medical_record_button_tag_on);
	}
	
	/**
	 * This toggles rather than forcing false. Callers reach it only while the flag is true, so the
	 * result is off, and that value is saved.
	 */
	public void setServerValmeVexClose() {
		serverValmeVexFlag = !serverValmeVexFlag;
		setValmeVexServer();
		PrefUtils.saveBooleanData(mContext, SERVER_YU_GUO_KEY, serverValmeVexFlag);
	}
	
	public void setServerOneDriveClose() {
		serverOneDriveFlag = !serverOneDriveFlag;
		setOneDriveServer();
		PrefUtils.saveBooleanData(mContext, SERVER_ONE_DRIVE_KEY, serverOneDriveFlag);
	}
	
	public void checkServerServiceState(){
		serverServiceState = PrefUtils.getBooleanData(mContext, "service_server_start_key", false);
	}
	
	/**
	 * serverFlag is the current state and server is 1 or 2. Example: OneDrive is off and the
	 * service key is false, so the OneDrive name is formatted into the open notice, and button 1
	 * then calls checkOneDrive.
	 */
	public void showHintDialog(boolean serverFlag, final int server) {

		String title = mContext.getResources().getString(R.string.medical_record_dialog_notice);
		String confirmText = mContext.getResources().getString(R.string.medical_record_dialog_tag_ACK);
		// The state is read before branching so that a change made elsewhere since the last dialog
		// is seen.
		checkServerServiceState();
		if (!serverFlag) {
			if (serverServiceState) {

				String mesg = mContext.getResources().getString(R.string.medical_record_dialog_server_open_error);
				DialogFactory.showCommDialog(mContext, "", mesg, "", confirmText, false, new DialogFactory.OnWhichListener() {
					@Override
					public void onConfirmClick(int which) {

					}
				});
			} else {
				String mesg = mContext.getResources().getString(R.string.medical_record_dialog_server_open_notice);
				
				switch (server) {
				case 1:
					// The server name fills the notice's format string. For any other code, mesg
					// stays unformatted.
					mesg = String.format(mesg, mContext.getResources().getString(R.string.medical_record_yu_guo));
					StatService.onEvent(mContext, "Case", "点击开启育果同步");
					break;
					
				case 2:
					mesg = String.format(mesg, mContext.getResources().getString(R.string.medical_record_one_drive));
					StatService.onEvent(mContext, "Case", "点击开启onedrive同步");
					break;

				default:
					break;
				}
				
				// Only this open-confirmation dialog gets the title; the notice and close dialogs
				// pass an empty one.
				DialogFactory.showCommDialog(mContext, title, mesg, "", confirmText, false, new DialogFactory.OnWhichListener() {

					@Override
					public void onConfirmClick(int which) {
						switch (which) {
						// Button 1 enables sync. ValmeVex flips at once and broadcasts the sync
						// action. OneDrive flips only after client creation succeeds in
						// checkOneDrive.
						case 1:
							
							switch (server) {
							case 1:
								serverValmeVexFlag = !serverValmeVexFlag;
								setValmeVexServer();
								PrefUtils.saveBooleanData(mContext, SERVER_YU_GUO_KEY, serverValmeVexFlag);
								
								// Other components can listen for this action to start syncing
								// once ValmeVex is enabled.
								Intent intent = new Intent();
								intent.setAction("cn.valmevex.mydoctor.MEDICAL_RECORD_SYNCHRONOUS_ACTION");
								mContext.sendBroadcast(intent);
								break;

							case 2:
								checkOneDrive();
								break;

							default:
								break;
							}
							
							break;

						default:
							break;
						}
					}
				});
			}

		} else {
			if (serverServiceState) {
				String mesg = mContext.getResources().getString(R.string.medical_record_dialog_server_close_error);
				DialogFactory.showCommDialog(mContext, "", mesg, "", confirmText, false, new DialogFactory.OnWhichListener() {

					@Override
					public void onConfirmClick(int which) {

					}
				});

			} else {
				// The close dialog reuses confirmText for the cancel label and adds a delete label
				// as the positive button.
				confirmText = mContext.getResources().getString(R.string.medical_record_dialog_tag_cancel);
				String positiveText = mContext.getResources().getString(R.string.medical_record_dialog_tag_delete);
				String mesg = mContext.getResources().getString(R.string.medical_record_dialog_server_close_notice);
				DialogFactory.showCommDialog(mContext, "", mesg, positiveText, confirmText, false, new DialogFactory.OnWhichListener() {

					@Override
					public void onConfirmClick(int which) {
						// For either server, which 0 deletes the remote data and turns sync off
						// only after the delete succeeds, and which 1 turns sync off without
						// deleting anything.
						switch (server) {
						case 1:
							switch (which) {
							case 0:
								removeDataInValmeVex();
								break;

							case 1:
								setServerValmeVexClose();
								break;

							default:
								break;
							}
							
							break;

						case 2:
							switch (which) {
							case 0:
								initOneDrive();
								break;

							case 1:
								setServerOneDriveClose();
								break;

							default:
								break;
							}
							
							break;

						default:
							break;
						}
					}
				});
			}
		}
	}
	
	//onedrive
	public void initOneDrive() {

		// The progress dialog opens first and is hidden by the failure callback below or by
		// removeFolderInOneDrive's callbacks.
		showProgressDialog(R.string.medical_record_toast_loading);
		DefaultCallback<Object> callback = new DefaultCallback<Object>(
				SynchronousSettingActivity.this) {

			@Override
			public void success(Object result) {
				removeFolderInOneDrive();
			}

			@Override
			public void failure(ClientException error) {
				hideProgressDialog();
			}
		};

		// If a client already exists, the folder is deleted at once. If getOneDriveClient throws
		// UnsupportedOperationException, a client is created and the delete runs in success. A
		// null return starts neither step.
		try {
			mOneDriveClient = mYGApp.getOneDriveClient();
			if (mOneDriveClient != null) {
				removeFolderInOneDrive();
			}
		} catch (UnsupportedOperationException e) {
			mYGApp.createOneDriveClient(this, callback);
		}
	}
	
	/**
	 * The OneDrive flag flips, is saved and is broadcast only in the success callback of client
	 * creation. Failure falls back to DefaultCallback's own handling.
	 */
	public void checkOneDrive() {

		DefaultCallback<Object> callback = new DefaultCallback<Object>(
				SynchronousSettingActivity.this) {

			@Override
			public void success(Object result) {
				serverOneDriveFlag = !serverOneDriveFlag; 
				setOneDriveServer();
				PrefUtils.saveBooleanData(mContext, SERVER_ONE_DRIVE_KEY, serverOneDriveFlag);
				
				Intent intent = new Intent();
				intent.setAction("cn.valmevex.mydoctor.MEDICAL_RECORD_SYNCHRONOUS_ACTION");
				mContext.sendBroadcast(intent);
			}

			@Override
			public void failure(ClientException error) {
				super.failure(error);
			}
		};

		// Both an existing client and the exception path lead to createOneDriveClient, so the user
		// goes through client setup each time OneDrive is enabled. A null return starts nothing.
		try {
			mOneDriveClient = mYGApp.getOneDriveClient();
			if (mOneDriveClient != null) {
				mYGApp.createOneDriveClient(this, callback);
			}
		} catch (UnsupportedOperationException e) {
			mYGApp.createOneDriveClient(this, callback);
		}
	}

	/**
	 * On success, the progress dialog closes and then setServerOneDriveClose turns the flag off.
	 * On failure, the flag stays on. setUserRootItem is ignored.
	 */
	public void removeFolderInOneDrive() {
		String path = "";
		OneDriveUtils.deleteFolder(path, new OneDriveUtils.DeleteFolderListener() {

			@Override
			public void deleteSuccess() {
				hideProgressDialog();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
					}
				});
				
				setServerOneDriveClose();
			}

			@Override
			public void setUserRootItem(Item rootItem) {

			}

			@Override
			public void deleteFail() {
				hideProgressDialog();
				showToast(false);
			}
		});
	}
	
	//server
	public void removeDataInValmeVex() {
		// The counters are reset here so that a previous run's counts cannot satisfy
		// checkDeleteSuccess.
		deleteSuccessCount = 0;
		targetDeleteSuccessCount = 0;
		showProgressDialog(R.string.medical_record_toast_loading);
		deleteValmeVexServer();
	}
	
	public void deleteValmeVexServer() {

		HTTPRequestParams params = new HTTPRequestParams();
		// A single DELETE is sent to /user/medicalRecord with isPending set to false; its success
		// feeds the counter.
		params.addParameter("isPending", false);
		new DELETETRequest("/user/medicalRecord", params, new HTTPResponseListener() {

			@Override
			public void onSuccess(Object response) {

				deleteSuccessCount++;
				checkDeleteSuccess();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// On error, the progress dialog closes and the ValmeVex flag stays on.
				hideProgressDialog();
				showToast(false);
			}
		});
	}
	
	/**
	 * Traced: targetDeleteSuccessCount is 0 after the reset, so the first success gives 1 >= 0 and
	 * sync is turned off at once.
	 */
	public void checkDeleteSuccess() {
		if (deleteSuccessCount >= targetDeleteSuccessCount) {
			// 删除成功
			hideProgressDialog();
			showToast(true);
			setServerValmeVexClose();
		}
	}
	
	public void showToast(boolean flag) {
		final boolean finalFlag = flag;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (finalFlag) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
						}
					});
					
				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
						}
					});
					
				}
			}
		});
	}
}
