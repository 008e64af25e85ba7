/*
 * Main screen of a step-tracking app: three radio buttons switch between progress, activity and
 * settings fragments, and the activity runs two sync paths with a wrist band. The BLE path is a
 * state machine held in TYPE_BLE. Broadcasts from the bound service and one-shot java.util.Timer
 * tasks move it through scan, connect, notify setup, all-data read, unit write, screen read and
 * per-hour reads of missing history, then disconnect. The 3.5 mm path, held in TYPE_JACK, plays
 * request bytes as audio at full volume and reacts to decoder broadcasts. Timer tasks run off the
 * main thread and post numbered messages to myHandler, which does the dialog, toast and disconnect
 * work. Fragments reach the activity through the listener interfaces it implements, and it
 * forwards data, goal and profile updates back to them.
 */
package com.selmemex.everlast.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.everlast.adapter.DeviceAdapter;
import com.selmemex.everlast.audio.AudioTrackManager;
import com.selmemex.everlast.audio.RecordTask;
import com.selmemex.everlast.been.Band;
import com.selmemex.everlast.been.DataRead;
import com.selmemex.everlast.been.HistoryHour;
import com.selmemex.everlast.been.ScreenData;
import com.selmemex.everlast.database.DatabaseProvider_wb013;
import com.selmemex.everlast.global.Global;
import com.selmemex.everlast.helper.BindHelper;
import com.selmemex.everlast.helper.CalculateHelper;
import com.selmemex.everlast.helper.CalendarHelper;
import com.selmemex.everlast.helper.DialogHelper;
import com.selmemex.everlast.helper.FragmentHelper;
import com.selmemex.everlast.helper.KeyBoardHelper;
import com.selmemex.everlast.helper.ParserHelper;
import com.selmemex.everlast.helper.ProfileHelper;
import com.selmemex.everlast.helper.SyncHelper;
import com.selmemex.everlast.helper.TimerHelper;
import com.selmemex.everlast.main.settings.SettingsAboutUsFragment;
import com.selmemex.everlast.main.settings.SettingsAlarmFragment;
import com.selmemex.everlast.main.settings.SettingsGoalFragment;
import com.selmemex.everlast.main.settings.SettingsManualFragment;
import com.selmemex.everlast.main.settings.SettingsProfileFragment;
import com.selmemex.everlast.service.EverlastBLEService;
import com.selmemex.harperfit.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The activity implements each fragment's callback interface so settings, progress and activity
 * pages can ask it to switch tabs, start a sync or refresh sibling pages. All sync state lives in
 * fields of this one instance.
 */
public class MainActivity extends Activity implements SettingsAlarmFragment.OnAlarmListener,
		SettingsProfileFragment.OnProfileListener, SettingsGoalFragment.OnGoalListener,
		ProgressFragment.ProgressCheckListener, SettingsManualFragment.NewStartFinishListener,
		ActivityFragment.ActivityCheckListener, SettingsFragment.SettingsCheckListener,
		SettingsAboutUsFragment.AboutUsListener {
	/**
	 * TAG
	 */
	private String TAG = "MainActivity";

	/**
	 * 检测语言变化
	 */
	private String language;

	/**
	 * 标签页
	 */
	private int tab_activity;

	/**
	 * 控件
	 */
	private RadioButton radio_progress, radio_activity, radio_settings;
	/**
	 * Indicator images under each tab. setRadioCheckState shows one and setRadioUnCheckState hides
	 * it.
	 */
	private ImageView image_progress, image_activity, image_settings;
	/**
	 * Back link to the settings main page. It is visible only while the settings tab is checked.
	 */
	private TextView text_settings;

	/**
	 * 连接对话框
	 */
	private ProgressDialog dialog_connecting;
	
	/**
	 * 蓝牙同步对话框
	 */
	private ProgressDialog dialog_ble_sync;
	
	/**
	 * 音频同步对话框
	 */
	private ProgressDialog dialog_audio_sync;
	
	/**
	 * 扫描超时对话框
	 */
	private AlertDialog dialog_scan_timeout;

	/**
	 * 帮助对话框
	 */
	private AlertDialog dialog_help;
	
	/**
	 * 设备列表对话框
	 */
	private AlertDialog dialog_device;
	
	/**
	 * 设备列表适配器
	 */
	private DeviceAdapter adapter_device;
	
	/**
	 * Fragment管理者
	 */
	private FragmentManager fMgr = getFragmentManager();

	/**
	 * 音频声道配置
	 */
	private AudioTrackManager mAudioTrack;
	/**
	 * currentVolume is read once in initAudio, and setBackToOriginalVolume restores that value
	 * after audio sync. maxVolume is the level sync35mm forces while sending.
	 */
	private AudioManager audioManager;
	/**
	 * Both values are for AudioManager.STREAM_MUSIC, the stream the modulated requests are played
	 * on.
	 */
	private int currentVolume, maxVolume;
	
	/**
	 * profile ID and device ID
	 */
	private int profileID = -1, deviceID = -1;
	
	/**
	 * 当前音频同步状态与蓝牙同步状态
	 */
	private int TYPE_JACK = 3, TYPE_BLE = 10;
	
	/**
	 * 存放扫描到的蓝牙设备
	 */
	private Map<String, Band> deviceMap = new ConcurrentHashMap<String, Band>();
	/**
	 * Scan results sorted strongest-first. The list is only cleared and refilled, never
	 * reassigned, because it is the list handed to adapter_device, which must be notified after
	 * each change.
	 */
	private List<Band> bandList = new ArrayList<Band>();
	
	/**
	 * 需要查询的小时数列表
	 */
	private List<Integer> hourLabelList = new ArrayList<Integer>();
	/**
	 * Position in hourLabelList of the hour being requested. receiveWriteCharacterSuccess advances
	 * it while TYPE_BLE is 1, and the write-fail path re-sends the entry at this index.
	 */
	private int requestHourLabelIndex = 0;
	/**
	 * Counts hour records received in the current sync. It is reset with the list and only logged.
	 */
	private int receiveHourAmount = 0;
	
	/**
	 * 服务类
	 */
	private EverlastBLEService mService = null;
	
	/**
	 * 蓝牙管理者
	 */
	private BluetoothAdapter mBtAdapter = null;

	/**
	 * 定时器
	 */
	private Timer timer_stop_scan, timer_finish_sync, timer_check_data, timer_connect,
				  timer_get_screen, timer_stop_sync, timer_set_unit,
				  timer_refresh_device;

	/**
	 * handler 处理消息
	 */
	private Handler myHandler = new Handler()
	{
		// The Handler is built in a field initializer during construction on the main thread, so
		// these cases run there even when Timer threads post the messages. Every case that ends a
		// sync sets TYPE_BLE to 10 before disconnecting, so the disconnect broadcast that follows
		// does not start a rescan.
		@Override
		public void handleMessage(Message msg) 
	    {
			super.handleMessage(msg);
			switch (msg.what) 
			{
			// Posted by the connect timer when the remembered device was not seen, or no device
			// was found at all.
			case 11:
				cancelAllTimer();
				TYPE_BLE = 10;
				disconnectDevice(mService);
				Toast.makeText(MainActivity.this, getString(R.string.connect_timeout), Toast.LENGTH_SHORT).show();
				break;
				
			// Posted 5 s after the screen request if no screen data arrived
			// (mechanismSyncTimeout).
			case 15:
				Log.w(TAG, "sync time out");
				cancelAllTimer();
				TYPE_BLE = 10;
				disconnectDevice(mService);
				Toast.makeText(MainActivity.this, getString(R.string.sync_timeout), Toast.LENGTH_SHORT).show();
				break;
				
			// Posted 1 s after the last data arrived (mechanismFinishSync). This is the normal end
			// of a BLE sync.
			case 13:
				cancelAllTimer();
				TYPE_BLE = 10;
				disconnectDevice(mService);
				Toast.makeText(MainActivity.this, getString(R.string.sync_finish), Toast.LENGTH_SHORT).show();
				break;
				
			// Retry path: TYPE_BLE is left as is, the link is dropped, and a fresh scan and
			// connect cycle begins.
			case 14:
				cancelAllTimer();
				disconnectDevice(mService);
				beginScanDevice();
				break;
				
			// Plain disconnect that leaves TYPE_BLE unchanged, so receiveDisconnected decides
			// whether a rescan follows.
			case 12:
				cancelAllTimer();
				disconnectDevice(mService);
				break;
				
			// Posted by receiveConnectFail.
			case 19:
				cancelAllTimer();
				TYPE_BLE = 10;
				disconnectDevice(mService);
				Toast.makeText(MainActivity.this, getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
				break;
				
			// Posted every 2 s by mechanismRefreshDeviceList. The device list is emptied so it
			// only shows devices re-reported since the last clear.
			case 20:
				if(adapter_device != null)
				{
					deviceMap.clear();
					bandList.clear();
					if(adapter_device != null)
					{
						adapter_device.notifyDataSetChanged();
					}
				}
				break;
				
			// Posted from Timer threads after a new device is saved as last synced. Fragment work
			// has to happen here on the main thread.
			case 17:
				if(fMgr == null)
				{
					fMgr = getFragmentManager();
				}
				
				SettingsFragment fragment_settings = (SettingsFragment)fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
				if(fragment_settings != null)
				{
					fragment_settings.initBindState();
				}
				break;
			}
	    }
	};
	
	/**
	 * 广播接收者
	 */
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver()
	{
		// Lets other components jump to the progress tab. It is registered only between onResume
		// and onPause.
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(intent.getAction().equals("ACTION_SHOW_PROGRESS"))
			{
				radio_progress.setChecked(true);
			}
		}
	};
	
	/**
	 * Consecutive decoder timeouts for the current audio step. It is reset on any decoded reply
	 * and on headset plug-in.
	 */
	private int timeoutCount = 0;
	
	/**
	 * 3.5mm broadcast receiver , including plug in 3.5mm and time out
	 */
	private BroadcastReceiver my35mmBroadcastReceiver = new BroadcastReceiver() 
	{	
		// Audio sync runs in order: plug-in, set unit (TYPE_JACK 4), day data (2), screen data
		// (1), done (3). Each decoded reply moves to the next step.
		@Override
		public void onReceive(Context context, Intent intent) 
		{	
			String action = intent.getAction();
			if(action.equals("ACTION_DECODER_OK"))
			{
				Log.i(TAG, "ACTION_DECODER_OK");
				byte[] dat_bit = intent.getByteArrayExtra("result");
				
		        // Reply to the day-data request. Only a 20-byte result is used. Byte 18 equal to 0
		        // means parse and save. Equal to 1, today's history is deleted instead.
		        if(TYPE_JACK == 2)
		        {
	            	if(dat_bit != null && dat_bit.length == 20)
	            	{
	            		if(dat_bit[18] == 0)
	            		{
	            			DataRead read = ParserHelper.parser35mmValue(dat_bit);
	            			// History stamped after the current time is cleared before the parsed
	            			// values are saved.
	            			DatabaseProvider_wb013.deleteHistoryAfterNow(MainActivity.this);
	            			SyncHelper.saveHistoryDate(MainActivity.this, read, profileID);
	            		}
	            		else if(dat_bit[18] == 1)
	            		{
	            			Log.i(TAG, "存在掉电标志" + dat_bit[18]);
	            			SyncHelper.deleteAllHistoryToday(MainActivity.this, profileID, deviceID, Calendar.getInstance());
	            		}
	            	}
	            	
	            	// Reached whether or not the result passed the length check, so a malformed
	            	// day reply still advances to the screen step.
	            	requestScreenData();
		        }
		        else if(TYPE_JACK == 1)
		        {
		        	// Final step. After saving, TYPE_JACK goes to 3, so later decoder results
		        	// match no branch and are ignored.
		        	ScreenData screen = ParserHelper.parserScreenValue(MainActivity.this, dat_bit);
		        	SyncHelper.saveScreenData(MainActivity.this, screen, profileID, deviceID);
		        	timeoutCount = 0;
		        	
		        	actionDataUpdate();
		        	TYPE_JACK = 3;
					DialogHelper.cancelDialog(dialog_audio_sync);
		        	Toast.makeText(MainActivity.this, getString(R.string.sync_finish), Toast.LENGTH_SHORT).show();
		        	
		        	setBackToOriginalVolume();
		        }
		        else if(TYPE_JACK == 4)
		        {
		        	timeoutCount = 0;
		        	requestDayData();
		        }
			}
			else if(action.equals("ACTION_TIME_OUT"))
			{
				Log.i(TAG, "time out");
				timeoutCount += 1;
				if(timeoutCount < 3)
				{
					if(TYPE_JACK == 2)
					{
						requestDayData();
					}
					else if(TYPE_JACK == 1)
					{
						requestScreenData();
					}
					else if(TYPE_JACK == 4)
					{
						audioSetUnit();
					}
				}
				else
				{
					Log.i(TAG, "time out count above 2, stop sycn");
					
					setBackToOriginalVolume();
					DialogHelper.cancelDialog(dialog_audio_sync);
					Toast.makeText(context, getString(R.string.mm35_sync_fail_please_light_up_your_device_and_try_again), Toast.LENGTH_SHORT).show();
				}
			}
			else if(action.equals(AudioManager.ACTION_HEADSET_PLUG))
			{
				Log.i(TAG, "headset plug state change");
				if(intent.hasExtra("state"))
				{
					if(intent.getIntExtra("state", 0) == 0)
					{
						Log.i(TAG, "Audio jack disconnected");
						setBackToOriginalVolume();
					}
					else if(intent.getIntExtra("state", 0) == 1)
					{
						// deviceID is refreshed from the last-synced band so saved screen data is
						// tied to it. The retry counter is cleared, then the first step, set unit,
						// starts.
						initBand();
						showAudioSyncDialog();
						Log.i(TAG, "Audio jack connected");
						timeoutCount = 0;
						audioSetUnit();
					}
				}
			}
		}
	};
	
	/**
	 * BLE 注册监听器 ,including bluetooth enable
	 */
	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver()
	{	
		// Maps each service action to one receive method. Registered in onCreate and unregistered
		// in onDestroy, it keeps working while the activity is paused.
		@Override
		public void onReceive(Context context, Intent intent)
		{	
			String action = intent.getAction();
			if(action.equals("com.selmemex.everlast.bluetooth.le.ACTION_DEVICE_FOUND"))
			{
				receiveFoundDevice(intent);
			}
			else if(action.equals("com.selmemex.everlast.bluetooth.le.ACTION_GATT_CONNECTED")) 
			{
				receiveConnected();
			} 
			else if(action.equals("com.selmemex.everlast.bluetooth.le.ACTION_GATT_CONNECTED_FAIL")) 
			{
				receiveConnectFail();
			} 
			else if (action.equals("com.selmemex.everlast.bluetooth.le.ACTION_GATT_DISCONNECTED")) 
			{
				receiveDisconnected();
			} 
			else if (action.equals("com.selmemex.everlast.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"))
			{
				receiveServiceDiscovered();
			} 
			else if(action.equals("com.selmemex.everlast.bluetooth.le.ACTION_GATT_SERVICES_DISCOVER_FAIL")) 
			{
				receiveServiceDiscoverFail();
			}
			else if(action.equals("com.selmemex.everlast.bluetooth.le.WRITE_DESCRIPTOR"))
			{
				receiveWriteDescriptorSuccess();
			}
			else if(action.equals("com.selmemex.everlast.bluetooth.le.ACTION_WRITE_DESCRIPTOR_FAIL"))
			{
				receiveWriteDescriptorFail();
			}
			else if(action.equals("com.selmemex.everlast.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_SUCCESS"))
			{
				receiveWriteCharacterSuccess();
			}
			else if(action.equals("com.selmemex.everlast.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_FAIL"))
			{
				receiveWriteCharacterFail();
			}
			else if(action.equals("com.selmemex.everlast.bluetooth.le.ACTION_DATA_AVAILABLE")) 
			{
				receiveData(intent);
			} 
			else if(action.equals("com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM")) 
			{
				receiveBluetoothEnable();
			}
			else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				receiveBluetoothDisable(intent);
			}
		}
	};
	
	/**
	 * check change
	 */
	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		// The three buttons keep each other exclusive by hand: setRadioCheckState unchecks the
		// other two, which re-enters this listener with isChecked false and restores their
		// unchecked icons.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			switch (buttonView.getId()) 
			{
			case R.id.radio_progress:
				if(isChecked)
				{		
					KeyBoardHelper.hideKeyboard(MainActivity.this);
					setRadioCheckState(radio_progress);
					showFragmentProgress();
				}
				else
				{
					setRadioUnCheckState(radio_progress);
				}
				break;
				
			case R.id.radio_activity:
				if(isChecked)
				{
					KeyBoardHelper.hideKeyboard(MainActivity.this);
					setRadioCheckState(radio_activity);
					
					
					// A nonzero tab_activity means an onProgressCheck* callback has already shown
					// the activity fragment on a chosen sub-tab. Here it is only reset to 0, so
					// the fragment is not shown twice. Example: onProgressCheckSleep sets 3, then
					// checks this radio, and this branch resets it to 0.
					if(tab_activity == 0)
					{
						showFragmentActivity();
					}
					else
					{
						tab_activity = 0;
					}
				}
				else
				{
					setRadioUnCheckState(radio_activity);
				}
				break;
				
			case R.id.radio_settings:
				if(isChecked)
				{
					KeyBoardHelper.hideKeyboard(MainActivity.this);
					setRadioCheckState(radio_settings);
					text_settings.setVisibility(View.VISIBLE);
					showFragmentSettings();
				}
				else
				{
					setRadioUnCheckState(radio_settings);
					text_settings.setVisibility(View.GONE);
				}
				break;
			}
		}
	};
	
	/**
	 * Only text_settings uses this listener. It closes any open settings sub-page and returns to
	 * the settings main page.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
			case R.id.text_settings:
				KeyBoardHelper.hideKeyboard(MainActivity.this);
				removeSettingSonFragmentAndShowSettingsFragment();
				break;
			}
		}
	};
	
	/**
	 * mService stays null until binding finishes asynchronously. beginScanDevice does nothing
	 * while it is null, so a very early sync tap has no effect.
	 */
	private ServiceConnection myServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			mService = ((EverlastBLEService.LocalBinder) service).getService();
		}
	};

	/**
	 * profileID and deviceID are loaded before initUI, because initUI checks the progress tab and
	 * so creates its fragment immediately.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		language = initLanguage();
		profileID = ProfileHelper.initProfileID(this);
		initBand();
		initUI();
		initServiceConnection();
		initBLEBroadcastReceiver();
		// The audio objects are created before the 3.5 mm receiver is registered, since that
		// receiver's handlers use audioManager and mAudioTrack.
		initAudio();
		init35mmBroadcastReceiver();
	}
	
	/**
	 * This registration is paired with the unregister in onPause, so it never stays registered
	 * twice.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		initReceiver();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		unregisterReceiver(myBroadcastReceiver);
	}

	/**
	 * The link is dropped before unbinding while mService is still reachable. Timers are cancelled
	 * so no pending task posts to myHandler after the activity is gone. Dialogs are cancelled so
	 * no window outlives the activity.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		disconnectDevice(mService);
		unbindService(myServiceConnection);
		unregisterReceiver(myBLEBroadcastReceiver);
		unregisterReceiver(my35mmBroadcastReceiver);
		cancelAllTimer();
		DialogHelper.cancelDialog(dialog_connecting);
		DialogHelper.cancelDialog(dialog_ble_sync);
		DialogHelper.cancelDialog(dialog_audio_sync);
	}

	/**
	 * Request code 11 with RESULT_OK is turned into the enable-confirm broadcast, which
	 * myBLEBroadcastReceiver routes to receiveBluetoothEnable and a scan.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 11)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				Log.i(TAG, "enable bluetooth");
				Intent intent = new Intent();
				intent.setAction("com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
				sendBroadcast(intent);
				Log.i(TAG, "send com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
			}
			else
			{
				Log.i(TAG, "disable bluetooth");
				Toast.makeText(MainActivity.this, getString(R.string.Please_enable_bluetooth), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Back never finishes the activity directly. The user has to confirm in the quit dialog.
	 */
	@Override
	public void onBackPressed() 
	{
		showQuitAPPDialog(MainActivity.this);
	}

	/**
	 * Setting TYPE_JACK before sending tells the decoder and timeout branches which step a reply
	 * belongs to. requestScreenData and requestDayData follow the same pattern.
	 */
	private void audioSetUnit()
	{
		TYPE_JACK = 4;
		byte[] value = ParserHelper.setUnitData(this);
		sync35mm(value);
	}
	
	/**
	 * 请求Screen数据
	 */
	private void requestScreenData()
	{
		TYPE_JACK = 1;
		byte[] value = ParserHelper.requestScreenData();
		sync35mm(value);
	}
	
	/**
	 * 请求1天数据
	 */
	private void requestDayData()
	{
		TYPE_JACK = 2;
		byte[] value = ParserHelper.requestAllData(this, 0);
		sync35mm(value);
	}
	
	/**
	 * The music stream is forced to maximum volume while the request is played. Recording starts
	 * 500 ms later, and its outcome is handled as ACTION_DECODER_OK or ACTION_TIME_OUT in
	 * my35mmBroadcastReceiver.
	 */
	private void sync35mm(byte[] value)
	{
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
		mAudioTrack.SendDataInModulation(value);
		
		// Created on the calling main thread, so the delayed RecordTask is started from the main
		// thread.
		new Handler().postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				new RecordTask(MainActivity.this).execute();
			}
		}, 500);
	}
	
	/**
	 * Restores the level read in initAudio, not the level in effect when the sync began.
	 */
	private void setBackToOriginalVolume()
	{
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
	}
	
	/**
	 * matchDevice keys bands by address, so repeated advertisements from one band update its RSSI
	 * instead of adding duplicates. The list is then rebuilt from the map and sorted.
	 */
	private void receiveFoundDevice(Intent intent)
	{
		if(intent != null)
		{
			Bundle data = intent.getExtras();
			if(data != null)
			{
				BluetoothDevice device = data.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				int rssi = data.getInt(BluetoothDevice.EXTRA_RSSI);

				matchDevice(deviceMap, device, rssi);
				
				bandList.clear();
				Set<String> keySet = deviceMap.keySet();
				for (String key : keySet) 
				{
					Band band = deviceMap.get(key);
					bandList.add(band);
				}

				// 按信号强度从强到弱排序
				int size = bandList.size();
				// Bubble sort, descending RSSI. Example: -70, -50, -90 becomes -50, -70, -90 after
				// two passes.
				for (int i = 0; i < size; i++) 
				{
					for (int j = 0; j < size - i - 1; j++) 
					{
						Band temp1 = bandList.get(j);
						Band temp2 = bandList.get(j + 1);

						int rssi1 = temp1.getRssi();
						int rssi2 = temp2.getRssi();

						if (rssi1 < rssi2) 
						{
							bandList.set(j, temp2);
							bandList.set(j + 1, temp1);
						}
					}
				}
				
				if(adapter_device != null)
				{
					adapter_device.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The device may have just been saved as last synced, so profileID and deviceID are re-read.
	 * The next step waits for the services-discovered broadcast.
	 */
	private void receiveConnected()
	{
		profileID = ProfileHelper.initProfileID(MainActivity.this);
		initBand();
		DialogHelper.hideDialog(dialog_connecting);
		if(timer_stop_scan != null)
		{
			timer_stop_scan.cancel();
		}
		showBLESyncDialog();
	}
	
	private void receiveConnectFail()
	{
		myHandler.sendEmptyMessage(19);
	}
	
	/**
	 * Stored history after now is pruned and fragments refreshed on every disconnect. Any TYPE_BLE
	 * other than 10 means the sync was not finished or stopped on purpose, so the disconnect is
	 * treated as a drop and a rescan is queued after the disconnect message.
	 */
	private void receiveDisconnected()
	{		
		DatabaseProvider_wb013.deleteHistoryAfterNow(this);
		actionDataUpdate();
		
		myHandler.sendEmptyMessage(12);
		
		if(TYPE_BLE == 10)
		{
			Log.i(TAG, "sync finish disconnected");
		}
		else
		{
			Log.i(TAG, "try to reconnect, ble type:" + TYPE_BLE);
			myHandler.sendEmptyMessage(14);
		}
	}
	
	/**
	 * State 5 marks services found. Enabling notification leads to the write-descriptor
	 * broadcasts.
	 */
	private void receiveServiceDiscovered()
	{
		TYPE_BLE = 5;
		mService.setNotifyTrue();
	}
	
	/**
	 * TYPE_BLE is set to 10 first, so the disconnect caused by message 12 does not queue a second
	 * rescan. Message 14 rescans once. receiveWriteDescriptorFail does the same.
	 */
	private void receiveServiceDiscoverFail()
	{
		TYPE_BLE = 10;
		myHandler.sendEmptyMessage(12);
		myHandler.sendEmptyMessage(14);
	}
	
	/**
	 * Notifications are on. State 2 makes the next data packet be read as the all-data reply.
	 */
	private void receiveWriteDescriptorSuccess()
	{
		Log.i(TAG, "receive write descriptor success");
		TYPE_BLE = 2;
		mService.requestAllBLEData(this);
	}
	
	private void receiveWriteDescriptorFail()
	{
		TYPE_BLE = 10;
		myHandler.sendEmptyMessage(12);
		myHandler.sendEmptyMessage(14);
	}
	
	/**
	 * Write acknowledgements drive the sequence. In state 1 each acknowledged hour request
	 * triggers the next. Example: list [3, 7, 12] sends 3 from mechanismCheckData, then 7 and 12
	 * on the next two acknowledgements, and the third stops at index 3. In state 4 the
	 * acknowledged unit write schedules the screen request. State 2 waits for data.
	 */
	private void receiveWriteCharacterSuccess()
	{
		if(TYPE_BLE != 2)
		{
			if(TYPE_BLE == 1)
			{
				Log.i(TAG, "request hour label index ++");
				requestHourLabelIndex += 1;
				if(requestHourLabelIndex < hourLabelList.size())
				{
					mService.request1HourBLEData(hourLabelList.get(requestHourLabelIndex));
				}
			}
			else if(TYPE_BLE == 4)
			{
				mechanismGetScreenData(mService);
			}
		}
	}
	
	/**
	 * The failed write is re-sent for the current state without advancing. There is no retry limit
	 * here. In state 3 the 5 s sync timeout already armed still bounds the wait.
	 */
	private void receiveWriteCharacterFail()
	{
		Log.i(TAG, "write characteristic fail");
		
		if(TYPE_BLE == 2)
		{
			mService.requestAllBLEData(this);
		}
		else if(TYPE_BLE == 1)
		{
			if(requestHourLabelIndex < hourLabelList.size())
			{
				mService.request1HourBLEData(hourLabelList.get(requestHourLabelIndex));
			}
		}
		else if(TYPE_BLE == 4)
		{
			mService.setUnitData(this);
		}
		else if(TYPE_BLE == 3)
		{
			mService.requestScreenData();
		}
	}
	
	/**
	 * The meaning of a packet depends on TYPE_BLE. In states other than 2, 1 or 3, data is
	 * dropped.
	 */
	private void receiveData(Intent intent)
	{
		if(intent != null)
		{
			byte[] value = intent.getByteArrayExtra("com.selmemex.everlast.bluetooth.le.UPADTEDATA");
			if(value == null)
			{
				return;
			}
			if(TYPE_BLE == 2)
			{
				Log.i(TAG, "全部蓝牙数据返回");
				// The all-data reply must hold at least 20 bytes. Byte 19 is a flag: 1 clears
				// today's history and finishes, skipping unit, screen and hour reads. Any other
				// value saves the record and schedules the unit write.
				if(value.length <= 19)
				{
					return;
				}
				int mark = value[19];
				if(mark == 1)
				{
					Log.i(TAG, "存在掉电标记");
					SyncHelper.deleteAllHistoryToday(this, profileID, deviceID, Calendar.getInstance());
					mechanismFinishSync();
				}
				else
				{
					Log.i(TAG, "不存在掉电标记");
					HistoryHour historyHour = ParserHelper.parserBLEValue(value);
					SyncHelper.saveHistoryHour(this, historyHour, profileID, deviceID);
					mechanismSetUnit(mService);
				}
			}
			else if(TYPE_BLE == 1)
			{
				Log.i(TAG, "1小时蓝牙数据返回");
				HistoryHour historyHour = ParserHelper.parserBLEValue(value);
				SyncHelper.saveHistoryHour(this, historyHour, profileID, deviceID);
				// Each hour reply restarts the 1 s finish timer, so the sync ends 1 s after the
				// last hour arrives.
				receiveHourAmount += 1;
				Log.i(TAG, "receive hour amount:" + receiveHourAmount);
				mechanismFinishSync();
			}
			else if(TYPE_BLE == 3)
			{
				Log.i(TAG, "screen数据返回");
				// Screen data arrived in time, so the 5 s sync timeout is disarmed before the
				// missing-hour check starts.
				if(timer_stop_sync != null)
				{
					timer_stop_sync.cancel();
				}
				
				ScreenData screen = ParserHelper.parserScreenValue(MainActivity.this, value);
				SyncHelper.saveScreenData(this, screen, profileID, deviceID);
				mechanismCheckData();
			}
		}
	}
	
	/**
	 * BLE APIs require API level 18 (JELLY_BEAN_MR2). Older devices only get a toast. clickSync
	 * uses the same check.
	 */
	private void receiveBluetoothEnable()
	{
		Log.i(TAG, "bluetooth enable");
		int sdk = Build.VERSION.SDK_INT;
		Log.i(TAG, "sdk int : " + sdk);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			beginScanDevice();
		}
		else
		{
			Toast.makeText(MainActivity.this, getString(R.string.can_not_use_BLE), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Only STATE_OFF is handled. TYPE_BLE is set to 10 first, so the resulting disconnect does not
	 * trigger a rescan.
	 */
	private void receiveBluetoothDisable(Intent intent)
	{
		Log.i(TAG, "bluetooth state change");
		if(intent != null)
		{
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			if(state == BluetoothAdapter.STATE_OFF)
			{
				TYPE_BLE = 10;
				Log.i(TAG, "bluetooth disable");
				myHandler.sendEmptyMessage(12);
			}
		}
	}
	
	/**
	 * begin scan device
	 */
	private void beginScanDevice()
	{
		// A null adapter leads to the no-Bluetooth toast. A scan starts only when the service is
		// bound and no device is connected. Old results are cleared, any pending link is dropped,
		// then the dialog opens and the connect decision is scheduled 5 s out.
		mBtAdapter = SyncHelper.initBluetooth_manual(this);
		if(mBtAdapter != null)
		{
			if(mBtAdapter.isEnabled())
			{	
				Log.i(TAG, "connnectionState:" + (mService != null ? mService.getConnectionState() : -1));
				if(mService != null && mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED)
				{
					deviceMap.clear();
			    	mService.disconnect();
			    	Log.i(TAG, "no connected device, begin to scan");
					mService.scan(true);
					showConnectingDialog();
					mechanismConnect(mService, deviceMap);
				}
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.No_bluetooth_in_device), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * disconnect device
	 */
	private void disconnectDevice(EverlastBLEService mService)
	{
		if(mService != null)
		{
			mService.scan(false);
			mService.disconnect();
		}
		
		DialogHelper.hideDialog(dialog_ble_sync);
		DialogHelper.hideDialog(dialog_audio_sync);
		DialogHelper.hideDialog(dialog_connecting);
	}
	
	/**
	 * 取消所以定时器
	 */
	private void cancelAllTimer()
	{
		if(timer_stop_scan != null)
		{
			timer_stop_scan.cancel();
		}
		if(timer_finish_sync != null)
		{
			timer_finish_sync.cancel();
		}
		if(timer_check_data != null)
		{
			timer_check_data.cancel();
		}
		if(timer_connect != null)
		{
			timer_connect.cancel();
		}
		if(timer_get_screen != null)
		{
			timer_get_screen.cancel();
		}
		if(timer_stop_sync != null)
		{
			timer_stop_sync.cancel();
		}
		if(timer_set_unit != null)
		{
			timer_set_unit.cancel();
		}
	}
	
	/**
	 * match device
	 * @param deviceMap
	 * @param device
	 * @param rssi
	 */
	private void matchDevice(Map<String, Band> deviceMap, BluetoothDevice device, int rssi)
	{
		String name = device.getName();
		String address = device.getAddress();
		if(device != null)
		{
			if(name != null)
			{
				if(address != null)
				{
					if(name.startsWith(Global.DEVICE_NAME_WB013))
					{
						Log.i("find device", address + ", " + rssi);
						Band band = new Band();
						band.setName(name);
						band.setAddress(address);
						band.setRssi(rssi);
						
						deviceMap.put(address, band);
					}
				}
			}
		}
	}
	
	/**
	 * Runs on a Timer thread after 5 s of scanning. With a remembered address, it connects only if
	 * that address was seen. Otherwise it connects to the nearest band and saves it as last
	 * synced. If nothing usable turns up, message 11 aborts. TYPE_BLE 6 marks connecting, so an
	 * unexpected drop rescans.
	 */
	private void mechanismConnect(final EverlastBLEService mService, final Map<String, Band> deviceMap)
	{
		if(timer_connect != null)
		{
			timer_connect.cancel();
		}
		timer_connect = new Timer();
		timer_connect.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				String lastSyncAddress = BindHelper.getLastSyncDeviceAddress(MainActivity.this);
				if(lastSyncAddress != null)
				{
					boolean isContain = BindHelper.isContainBoundDevice(deviceMap, lastSyncAddress);
					if(isContain)
					{
						if(mService != null)
						{
							mService.scan(false);
							initBand();
							TYPE_BLE = 6;
							mService.connect(lastSyncAddress, false);
						}
					}
					else
					{
						myHandler.sendEmptyMessage(11);
					}
				}
				else
				{
					Band nearestDevice = BindHelper.getNearestDevice(deviceMap);
					if(nearestDevice != null)
					{
						if(mService != null)
						{
							BindHelper.saveLastSyncDevice(MainActivity.this, nearestDevice);
							initBand();
							// The settings fragment must show the newly bound band. Its update
							// goes through myHandler because this code is not on the main thread.
							myHandler.sendEmptyMessage(17);
							
							mService.scan(false);
							TYPE_BLE = 6;
							mService.connect(nearestDevice.getAddress(), false);
						}
					}
					else
					{
						myHandler.sendEmptyMessage(11);
					}
				} 
			}
		}, 5000);
	}
	
	/**
	 * 设置单位
	 */
	private void mechanismSetUnit(final EverlastBLEService mService)
	{
		if(timer_set_unit != null)
		{
			timer_set_unit.cancel();
		}
		timer_set_unit = new Timer();
		timer_set_unit.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				TYPE_BLE = 4;
				if(mService != null)
				{
					mService.setUnitData(MainActivity.this);
				}
			}
		}, 1500);
	}
	
	/**
	 * screen机制
	 */
	private void mechanismGetScreenData(final EverlastBLEService mService)
	{
		if(timer_get_screen != null)
		{
			timer_get_screen.cancel();
		}
		timer_get_screen = new Timer();
		timer_get_screen.schedule(new TimerTask()
		{	
			@Override
			public void run() 
			{
				TYPE_BLE = 3;
				if(mService != null)
				{
					mService.requestScreenData();
					mechanismSyncTimeout();
				}
			}
		}, 1500);
	}
	
	/**
	 * check data
	 */
	private void mechanismCheckData()
	{
		if(timer_check_data != null)
		{
			timer_check_data.cancel();
		}
		timer_check_data = new Timer();
		timer_check_data.schedule(new TimerTask() 
		{	
			@Override
			public void run() 
			{
				TYPE_BLE = 1;
				
				hourLabelList.clear();
				requestHourLabelIndex = 0;
				receiveHourAmount = 0;
				
				// 获取待查询小时标号列表
				Map<Integer, Calendar> hourMap = CalendarHelper.get72HourMap();
				Set<Integer> keySet = hourMap.keySet();
				for (Integer hourLabel : keySet) 
				{
					Calendar cal = hourMap.get(hourLabel);
					HistoryHour temp = DatabaseProvider_wb013.queryHistoryHour(MainActivity.this, profileID, deviceID, cal);
					if(temp == null)
					{
						System.out.println("数据库没有数据， " + hourLabel + ", " + Global.sdf_1.format(cal.getTime()));
						hourLabelList.add(hourLabel);
					}
					else
					{
						System.out.println(hourLabel + ", " + Global.sdf_1.format(cal.getTime()) + ", " + temp.getStep());
					}
				}
				hourLabelList = CalculateHelper.getASCsort(hourLabelList);
				Log.i(TAG, "request hour label list size: " + hourLabelList.size());
				for (int i = 0; i < hourLabelList.size(); i++) 
				{
					Log.i(TAG, i + " --- hour label:" + hourLabelList.get(i));
				}
				Log.i(TAG, "****************************");
				
				if(hourLabelList.size() == 0)
				{
					mechanismFinishSync();
				}
				else
				{
					Log.i(TAG, "requestHourLabelIndex:" + requestHourLabelIndex + ", hourLabelList size:" + hourLabelList.size());
					
					// The first hour is sent only while the link is still connected. The write
					// acknowledgement for it drives the rest of the list.
					requestHourLabelIndex = 0;
					receiveHourAmount = 0;
					if(mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED)
					{
						if(requestHourLabelIndex < hourLabelList.size())
						{
							mService.request1HourBLEData(hourLabelList.get(requestHourLabelIndex));
						}
					}
				}
			}
		}, 0);
	}
	
	/**
	 * 完成同步机制
	 */
	private void mechanismFinishSync()
	{
		if(timer_finish_sync != null)
		{
			timer_finish_sync.cancel();
		}
		timer_finish_sync = new Timer();
		timer_finish_sync.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				Log.i(TAG, "**************** sync finish ********************");

				myHandler.sendEmptyMessage(13);
			}
		}, 1000);
	}
	
	/**
	 * Armed when screen data is requested. It is cancelled when the screen data arrives or by
	 * cancelAllTimer, and otherwise posts message 15 after 5 s.
	 */
	private void mechanismSyncTimeout()
	{
		if(timer_stop_sync != null)
		{
			timer_stop_sync.cancel();
		}
		timer_stop_sync = new Timer();
		timer_stop_sync.schedule(new TimerTask() 
		{	
			@Override
			public void run() 
			{
				myHandler.sendEmptyMessage(15);
			}
		}, 5000);
	}
	
	/**
	 * 刷新设备列表机制
	 */
	private void mechanismRefreshDeviceList()
	{				
		TimerHelper.cancelTimer(timer_refresh_device);
		timer_refresh_device = new Timer();
		timer_refresh_device.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				myHandler.sendEmptyMessage(20);
			}
		}, 0, 2000);
	}
	
	/**
	 * 设置RadioButton被选中状态
	 * @param radio
	 */
	private void setRadioCheckState(RadioButton radio)
	{
		if(radio.getId() == R.id.radio_progress)
		{
			Drawable drawable = getResources().getDrawable(R.drawable.button_progress_check);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			radio.setCompoundDrawablesRelative(null, drawable, null, null);
			
			image_progress.setVisibility(View.VISIBLE);
			radio_activity.setChecked(false);
			radio_settings.setChecked(false);
		}
		else if(radio.getId() == R.id.radio_activity)
		{
			Drawable drawable = getResources().getDrawable(R.drawable.button_activity_check);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			radio.setCompoundDrawablesRelative(null, drawable, null, null);
			
			image_activity.setVisibility(View.VISIBLE);
			radio_progress.setChecked(false);
			radio_settings.setChecked(false);
		}
		else if(radio.getId() == R.id.radio_settings)
		{
			Drawable drawable = getResources().getDrawable(R.drawable.button_settings_check);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			radio.setCompoundDrawablesRelative(null, drawable, null, null);
			
			image_settings.setVisibility(View.VISIBLE);
			radio_progress.setChecked(false);
			radio_activity.setChecked(false);
		}
	}
	
	/**
	 * 设置RadioButton解除选中状态
	 * @param radio
	 */
	private void setRadioUnCheckState(RadioButton radio)
	{
		if(radio.getId() == R.id.radio_progress)
		{
			Drawable drawable = getResources().getDrawable(R.drawable.button_progress_uncheck);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			radio.setCompoundDrawablesRelative(null, drawable, null, null);
			
			image_progress.setVisibility(View.INVISIBLE);
		}
		else if(radio.getId() == R.id.radio_activity)
		{
			Drawable drawable = getResources().getDrawable(R.drawable.button_activity_uncheck);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			radio.setCompoundDrawablesRelative(null, drawable, null, null);
			
			image_activity.setVisibility(View.INVISIBLE);
		}
		else if(radio.getId() == R.id.radio_settings)
		{
			Drawable drawable = getResources().getDrawable(R.drawable.button_settings_uncheck);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			radio.setCompoundDrawablesRelative(null, drawable, null, null);
			
			image_settings.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 展示ProgressFragment
	 */
	private void showFragmentProgress()
	{
		if(fMgr == null)
		{
			fMgr = getFragmentManager();
		}
		
		Fragment fragment_progress = fMgr.findFragmentByTag("FRAGMENT_PROGRESS");
		if(fragment_progress == null)
		{
			FragmentHelper.hideAllFragment(fMgr);
			fragment_progress = new ProgressFragment();
			FragmentHelper.addFragment(fMgr, fragment_progress, "FRAGMENT_PROGRESS");
		}
		else
		{
			FragmentHelper.showFragment(fMgr, fragment_progress);
		}	
	}
	
	/**
	 * 展示ActivityFragment
	 */
	private void showFragmentActivity()
	{
		if(fMgr == null)
		{
			fMgr = getFragmentManager();
		}
		
		Fragment fragment_activity = fMgr.findFragmentByTag("FRAGMENT_ACTIVITY");
		if(fragment_activity == null)
		{
			FragmentHelper.hideAllFragment(fMgr);
			fragment_activity = new ActivityFragment();
			FragmentHelper.addFragment(fMgr, fragment_activity, "FRAGMENT_ACTIVITY");
		}
		else
		{
			FragmentHelper.showFragment(fMgr, fragment_activity);
		}	
	}
	
	/**
	 * An open settings sub-page is shown again instead of the main settings page. The main page is
	 * shown or created only when none of the six sub-page tags is present.
	 */
	private void showFragmentSettings()
	{
		if(fMgr == null)
		{
			fMgr = getFragmentManager();
		}
		
		Fragment fragment_profile = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
		if(fragment_profile != null)
		{
			FragmentHelper.showFragment(fMgr, fragment_profile);
		}
		Fragment fragment_goal = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_GOAL");
		if(fragment_goal != null)
		{
			FragmentHelper.showFragment(fMgr, fragment_goal);
		}
		Fragment fragment_reminder = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMINDER");
		if(fragment_reminder != null)
		{
			FragmentHelper.showFragment(fMgr, fragment_reminder);
		}
		Fragment fragment_alarm = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ALARM");
		if(fragment_alarm != null)
		{
			FragmentHelper.showFragment(fMgr, fragment_alarm);
		}
		Fragment fragment_about_us = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US");
		if(fragment_about_us != null)
		{
			FragmentHelper.showFragment(fMgr, fragment_about_us);
		}
		Fragment fragment_manual = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_USER_MANUAL");
		if(fragment_manual != null)
		{
			FragmentHelper.showFragment(fMgr, fragment_manual);
		}
		
		// 没有打开的设置子页面时展示设置主页面
		if(fragment_profile == null && fragment_goal == null && fragment_reminder == null
				&& fragment_alarm == null && fragment_about_us == null && fragment_manual == null)
		{
			Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
			if(fragment_settings == null)
			{
				FragmentHelper.hideAllFragment(fMgr);
				fragment_settings = new SettingsFragment();
				FragmentHelper.addFragment(fMgr, fragment_settings, "FRAGMENT_SETTINGS");
			}
			else
			{
				FragmentHelper.showFragment(fMgr, fragment_settings);
			}	
		}
	}
	
	/**
	 * Built once and reused. Back aborts the connect attempt with TYPE_BLE set to 10, so no rescan
	 * follows. Returning false leaves the key to the dialog's own handling.
	 */
	private void showConnectingDialog()
	{
		if(dialog_connecting == null)
		{
			dialog_connecting = DialogHelper.showProgressDialog(this, getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
				{
					if (keyCode == KeyEvent.KEYCODE_BACK) 
					{
						cancelAllTimer();
						TYPE_BLE = 10;
						disconnectDevice(mService);
						Toast.makeText(MainActivity.this, getString(R.string.stop_connecting), Toast.LENGTH_SHORT).show();
					}
					
					return false;
				}
			});
			dialog_connecting.setCanceledOnTouchOutside(false);
			dialog_connecting.show();
		}
		else
		{
			dialog_connecting.show();
		}
	}

	/**
	 * Same pattern as the connecting dialog, used during the data exchange after a connection.
	 */
	private void showBLESyncDialog()
	{
		if(dialog_ble_sync == null)
		{
			dialog_ble_sync = DialogHelper.showProgressDialog(this, getString(R.string.synchronizing));
			dialog_ble_sync.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
				{
					if (keyCode == KeyEvent.KEYCODE_BACK) 
					{
						cancelAllTimer();
						TYPE_BLE = 10;
						disconnectDevice(mService);
						Toast.makeText(MainActivity.this, getString(R.string.stop_sync), Toast.LENGTH_SHORT).show();
					}
					
					return false;
				}
			});
			dialog_ble_sync.setCanceledOnTouchOutside(false);
			dialog_ble_sync.show();
		}
		else
		{
			dialog_ble_sync.show();
		}
	}
	
	/**
	 * 展示音频同步对话框
	 */
	private void showAudioSyncDialog()
	{
		if(dialog_audio_sync == null)
		{
			dialog_audio_sync = DialogHelper.showProgressDialog(this, getString(R.string.synchronizing));
			dialog_audio_sync.setCanceledOnTouchOutside(false);
			dialog_audio_sync.show();
		}
		else
		{
			dialog_audio_sync.show();
		}
	}
	
	/**
	 * 展示扫描超时对话框
	 */
	private void showScanTimeoutDialog()
	{
		if(dialog_scan_timeout == null)
		{
			dialog_scan_timeout = new AlertDialog.Builder(this).setTitle(R.string.Timeout).setMessage(getString(R.string.Timeout_advice)).setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog_scan_timeout.dismiss();
				}
			}).show();
		}
		else
		{
			dialog_scan_timeout.show();
		}
	}
	
	/**
	 * 展示帮助对话框
	 */
	private void showHelpeDialog()
	{	
		if(dialog_help == null)
		{
			dialog_help = new AlertDialog.Builder(this).setTitle(R.string.Help).setMessage(getString(R.string.Help_advice)).setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog_help.dismiss();
				}
			}).show();
		}
		else
		{
			dialog_help.show();
		}
	}
	
	/**
	 * 展示绑定设备列表对话框
	 */
	private void showDeviceListDialog()
	{
		if(dialog_device == null)
		{
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_device_list, null);
			
			TextView text_cancel = (TextView)view.findViewById(R.id.text_cancel);
			text_cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if(mService != null)
					{
						mService.scan(false);
					}
					
					TimerHelper.cancelTimer(timer_refresh_device);
					dialog_device.dismiss();
				}
			});
			ListView list_device = (ListView)view.findViewById(R.id.list_device);
			list_device.setAdapter(adapter_device);
			list_device.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					// The position is checked against the current size, because the refresh timer
					// can empty bandList between drawing and the click.
					System.out.println(position + ", " + bandList.size());
					if(bandList != null)
					{
						if(bandList.size() > position)
						{
							Band band = bandList.get(position);
							if(band != null)
							{
								String address = band.getAddress();
								if(address != null)
								{
									mService.scan(false);
									// The chosen band becomes the last-synced device before
									// connecting, so initBand and the settings page (message 17)
									// see it. TYPE_BLE 6 makes a dropped link rescan.
									BindHelper.saveLastSyncDevice(MainActivity.this, band);
									initBand();
									myHandler.sendEmptyMessage(17);
									TYPE_BLE = 6;
									mService.connect(address, false);
									TimerHelper.cancelTimer(timer_refresh_device);
									dialog_device.dismiss();
								}
							}
						}
					}
				}
			});
			Button button_helper = (Button)view.findViewById(R.id.button_help);
			button_helper.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if(mService != null)
					{
						mService.scan(false);
					}
					
					TimerHelper.cancelTimer(timer_refresh_device);
					dialog_device.dismiss();
					showHelpeDialog();
				}
			});
			
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setView(view);
			dialog_device = build.create();
			dialog_device.setOnKeyListener(new DialogInterface.OnKeyListener() 
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
				{
					if(keyCode == KeyEvent.KEYCODE_BACK)
					{
						if(mService != null)
						{
							mService.scan(false);
						}
						
						TimerHelper.cancelTimer(timer_refresh_device);
						dialog_device.dismiss();
					}
					return false;
				}
			});
			dialog_device.show();
		}
		else
		{
			dialog_device.show();
		}
	}
	
	/**
	 * 退出程序提醒
	 * @param context
	 */
	private void showQuitAPPDialog(Context context)
	{
		new AlertDialog.Builder(context).setTitle(R.string.Notice).setMessage(getString(R.string.exit_application))
        .setPositiveButton(R.string.Commit,new DialogInterface.OnClickListener()
        { 
        	@Override
        	public void onClick(DialogInterface dialog,int which)
        	{
        		finish(); 
        	} 
        })
        .setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener()
        { 	
        	@Override
        	public void onClick(DialogInterface dialog, int which)
        	{ 
        	} 
        }).show();
	}
	
	/**
	 * Implement
	 */
	/**
	 * implement goal
	 */
	@Override
	public void onGoalUpdate() 
	{
		if(fMgr == null)
		{
			fMgr = getFragmentManager();
		}
		
		ProgressFragment fragment_progress = (ProgressFragment)fMgr.findFragmentByTag("FRAGMENT_PROGRESS");
		if(fragment_progress != null)
		{
			fragment_progress.actionGoalUpdate();
		}
		
		ActivityFragment fragment_activity = (ActivityFragment)fMgr.findFragmentByTag("FRAGMENT_ACTIVITY");
		if(fragment_activity != null)
		{
			fragment_activity.actionGoalUpdate();
		}
	}
	
	/**
	 * implement profile
	 */
	@Override
	public void onProfileUpdate() 
	{
		profileID = ProfileHelper.initProfileID(this);
		
		ProgressFragment fragment_progress = (ProgressFragment)fMgr.findFragmentByTag("FRAGMENT_PROGRESS");
		if(fragment_progress != null)
		{
			fragment_progress.actionProfileUpdate();
		}
		
		ActivityFragment fragment_activity = (ActivityFragment)fMgr.findFragmentByTag("FRAGMENT_ACTIVITY");
		if(fragment_activity != null)
		{
			fragment_activity.actionProfileUpdate();
		}
	}
	
	/**
	 * implement alarm
	 */
	@Override
	public void onAlarmUpdate() 
	{
		
	}

	/**
	 * implement progress steps
	 */
	@Override
	public void onProgressCheckSteps() 
	{
		tab_activity = 2;
		
		if(fMgr == null)
		{
			fMgr = getFragmentManager();
		}
		
		ActivityFragment fragment_activity = (ActivityFragment)fMgr.findFragmentByTag("FRAGMENT_ACTIVITY");	
		if(fragment_activity == null)
		{
			fragment_activity = new ActivityFragment();
			Bundle args = new Bundle();
			args.putInt("KEY_TAB", tab_activity);
			fragment_activity.setArguments(args);
			FragmentHelper.hideAllFragment(fMgr);
			FragmentHelper.addFragment(fMgr, fragment_activity, "FRAGMENT_ACTIVITY");
		}
		else
		{
			FragmentHelper.showFragment(fMgr, fragment_activity);
			fragment_activity.clickProgressStep();
		}
		
		radio_activity.setChecked(true);
	}

	/**
	 * implement progress calories
	 */
	@Override
	public void onProgressCheckBurn() 
	{
		tab_activity = 1;
		
		if(fMgr == null)
		{
			fMgr = getFragmentManager();
		}
		
		ActivityFragment fragment_activity = (ActivityFragment)fMgr.findFragmentByTag("FRAGMENT_ACTIVITY");	
		if(fragment_activity == null)
		{
			fragment_activity = new ActivityFragment();
			Bundle args = new Bundle();
			args.putInt("KEY_TAB", tab_activity);
			fragment_activity.setArguments(args);
			FragmentHelper.hideAllFragment(fMgr);
			FragmentHelper.addFragment(fMgr, fragment_activity, "FRAGMENT_ACTIVITY");
		}
		else
		{
			FragmentHelper.showFragment(fMgr, fragment_activity);
			fragment_activity.clickProgressCalories();
		}
		
		radio_activity.setChecked(true);
	}

	/**
	 * implement progress sleep
	 */
	@Override
	public void onProgressCheckSleep() 
	{
		tab_activity = 3;
		
		if(fMgr == null)
		{
			fMgr = getFragmentManager();
		}
		
		ActivityFragment fragment_activity = (ActivityFragment)fMgr.findFragmentByTag("FRAGMENT_ACTIVITY");	
		if(fragment_activity == null)
		{
			fragment_activity = new ActivityFragment();
			Bundle args = new Bundle();
			args.putInt("KEY_TAB", tab_activity);
			fragment_activity.setArguments(args);
			FragmentHelper.hideAllFragment(fMgr);
			FragmentHelper.addFragment(fMgr, fragment_activity, "FRAGMENT_ACTIVITY");
		}
		else
		{
			FragmentHelper.showFragment(fMgr, fragment_activity);
			fragment_activity.clickProgressSleep();
		}
		
		radio_activity.setChecked(true);
	}

	/**
	 * implement new start finish
	 */
	@Override
	public void onNewStartFinish() 
	{
		radio_progress.setChecked(true);
	}

	/**
	 * implement show next page
	 */
	@Override
	public void showProgressNextPage() 
	{
		radio_activity.setChecked(true);
	}

	/**
	 * implement show next page
	 */
	@Override
	public void showActivityNextPage() 
	{
		radio_settings.setChecked(true);
	}

	@Override
	public void showActivityPreviousPage() 
	{
		radio_progress.setChecked(true);
	}

	@Override
	public void showSettingsPreviousPage() 
	{
		radio_activity.setChecked(true);
	}

	/**
	 * Same API-level check as receiveBluetoothEnable before starting a scan.
	 */
	@Override
	public void clickSync() 
	{
		int sdk = Build.VERSION.SDK_INT;
		Log.i(TAG, "sdk int : " + sdk);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			beginScanDevice();
		}
		else
		{
			Toast.makeText(MainActivity.this, getString(R.string.can_not_use_BLE), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * After unbinding, the progress and activity pages reload their data.
	 */
	@Override
	public void clickUnbindConfirm() 
	{
		actionDataUpdate();
	}
	
	/**
	 * Cached dialogs are dropped so the next show rebuilds them with strings in the new language.
	 * The tab labels are reset. The three main fragments are removed, so their show methods
	 * recreate them on next selection. The profile page is re-added, since settings are open when
	 * this is called.
	 */
	@Override
	public void onLanguageUpdate() 
	{
		dialog_connecting = null;
		dialog_audio_sync = null;
		dialog_ble_sync = null;
		dialog_device = null;
		dialog_scan_timeout = null;
		dialog_help = null;
		
		language = initLanguage();

		if(fMgr == null)
		{
			fMgr = getFragmentManager();
		}
		
		setLanguageChangeState(language);
		
		ProgressFragment fragment_history = (ProgressFragment)fMgr.findFragmentByTag("FRAGMENT_PROGRESS");
		FragmentHelper.removeFragment(fMgr, fragment_history);
		
		ActivityFragment fragment_activity = (ActivityFragment)fMgr.findFragmentByTag("FRAGMENT_ACTIVITY");
		FragmentHelper.removeFragment(fMgr, fragment_activity);
		
		SettingsFragment fragment_settings = (SettingsFragment)fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
		FragmentHelper.removeFragment(fMgr, fragment_settings);
		
		SettingsProfileFragment fragment_settings_profile = (SettingsProfileFragment)fMgr.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
		FragmentHelper.removeFragment(fMgr, fragment_settings_profile);
		FragmentHelper.addFragment(fMgr, new SettingsProfileFragment(), "FRAGMENT_SETTINGS_PROFILE");
	}
	
	/**
	 * 初始化广播接收者
	 */
	private void initReceiver()
	{
		IntentFilter f = new IntentFilter();
		f.addAction("ACTION_SHOW_PROGRESS");
		registerReceiver(myBroadcastReceiver, f);
	}
	
	/**
	 * 初始化3.5mm广播接收者
	 */
	private void init35mmBroadcastReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DECODER_OK");
		intentFilter.addAction("ACTION_TIME_OUT");
		intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);//0 << 拔下headset
																  //1 << plug in headset
		registerReceiver(my35mmBroadcastReceiver, intentFilter);
	}
	
	/**
	 * 初始化蓝牙服务联接类
	 */
	private void initServiceConnection()
	{
		Intent bindIntent = new Intent(this, EverlastBLEService.class);
		bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * 初始化蓝牙广播接收者
	 */
	private void initBLEBroadcastReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selmemex.everlast.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.selmemex.everlast.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.selmemex.everlast.bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
		intentFilter.addAction("com.selmemex.everlast.bluetooth.le.ACTION_DEVICE_FOUND");
		intentFilter.addAction("com.selmemex.everlast.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.selmemex.everlast.bluetooth.le.ACTION_GATT_SERVICES_DISCOVER_FAIL");
		intentFilter.addAction("com.selmemex.everlast.bluetooth.le.WRITE_DESCRIPTOR");
		intentFilter.addAction("com.selmemex.everlast.bluetooth.le.ACTION_WRITE_DESCRIPTOR_FAIL");
		intentFilter.addAction("com.selmemex.everlast.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_SUCCESS");
		intentFilter.addAction("com.selmemex.everlast.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_FAIL");
		intentFilter.addAction("com.selmemex.everlast.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(myBLEBroadcastReceiver, intentFilter);
	}
	
	/**
	 * 初始化音频配置
	 */
	private void initAudio()
	{
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioTrack = new AudioTrackManager();
	}
	
	/**
	 * deviceID follows the last-synced band, or -1 when none is stored. It is refreshed before
	 * each connect and audio sync so saved data is tied to the right band.
	 */
	private void initBand()
	{
		Band band = BindHelper.getLastSyncDevice(this);
		if(band != null)
		{
			deviceID = band.getDeviceID();
		}
		else
		{
			deviceID = -1;
		}
	}
	
	/**
	 * Language code of the current configuration locale. onLanguageUpdate re-reads it.
	 */
	private String initLanguage()
	{
		return getResources().getConfiguration().locale.getLanguage();
	}
	
	/**
	 * Reapplies the tab labels so they pick up the new locale's resources. Nothing happens only
	 * when the language is null.
	 */
	private void setLanguageChangeState(String language)
	{
		if(language != null)
		{
			radio_progress.setText(R.string.Progress);
			radio_activity.setText(R.string.Activity);
			radio_settings.setText(R.string.Settings);
		}
	}
	
	/**
	 * 初始化控件
	 */
	private void initUI()
	{
		Typeface face = Typeface.createFromAsset(this.getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");
		
		radio_progress = (RadioButton)findViewById(R.id.radio_progress);
		radio_progress.setTypeface(face);
		radio_progress.setOnCheckedChangeListener(myOnCheckedChangeListener);
		radio_activity = (RadioButton)findViewById(R.id.radio_activity);
		radio_activity.setTypeface(face);
		radio_activity.setOnCheckedChangeListener(myOnCheckedChangeListener);
		radio_settings = (RadioButton)findViewById(R.id.radio_settings);
		radio_settings.setTypeface(face);
		radio_settings.setOnCheckedChangeListener(myOnCheckedChangeListener);
		
		image_progress = (ImageView)findViewById(R.id.image_progress);
		image_activity = (ImageView)findViewById(R.id.image_activity);
		image_settings = (ImageView)findViewById(R.id.image_settings);
		
		text_settings = (TextView)findViewById(R.id.text_settings);
		text_settings.setOnClickListener(myOnClickListener);
		text_settings.setVisibility(View.GONE);
		
		adapter_device = new DeviceAdapter(this);
		// adapter_device is given bandList here. receiveFoundDevice and message 20 change bandList
		// in place and then notify the adapter.
		adapter_device.setDeviceList(bandList);
		
		radio_progress.setChecked(true);
	}
	
	/**
	 * Every open settings sub-page is removed, then the main settings page is shown, or created if
	 * it does not exist yet.
	 */
	private void removeSettingSonFragmentAndShowSettingsFragment()
	{
		if(fMgr == null)
		{
			fMgr = getFragmentManager();
		}
		
		Fragment fragment_profile = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
		if(fragment_profile != null)
		{
			FragmentHelper.removeFragment(fMgr, fragment_profile);
		}
		Fragment fragment_goal = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_GOAL");
		if(fragment_goal != null)
		{
			FragmentHelper.removeFragment(fMgr, fragment_goal);
		}
		Fragment fragment_reminder = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMINDER");
		if(fragment_reminder != null)
		{
			FragmentHelper.removeFragment(fMgr, fragment_reminder);
		}
		Fragment fragment_alarm = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ALARM");
		if(fragment_alarm != null)
		{
			FragmentHelper.removeFragment(fMgr, fragment_alarm);
		}
		Fragment fragment_about_us = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US");
		if(fragment_about_us != null)
		{
			FragmentHelper.removeFragment(fMgr, fragment_about_us);
		}
		Fragment fragment_manual = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_USER_MANUAL");
		if(fragment_manual != null)
		{
			FragmentHelper.removeFragment(fMgr, fragment_manual);
		}
		
		Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
		if(fragment_settings != null)
		{
			FragmentHelper.showFragment(fMgr, fragment_settings);
		}
		else
		{
			FragmentHelper.hideAllFragment(fMgr);
			fragment_settings = new SettingsFragment();
			FragmentHelper.addFragment(fMgr, fragment_settings, "FRAGMENT_SETTINGS");
		}
	}
	
	/**
	 * action update data
	 */
	private void actionDataUpdate()
	{
		if(fMgr == null)
		{
			fMgr = getFragmentManager();
		}
		
		ProgressFragment fragment_progress = (ProgressFragment)fMgr.findFragmentByTag("FRAGMENT_PROGRESS");
		if(fragment_progress != null)
		{
			fragment_progress.receiveDataUpdate();
		}
		
		ActivityFragment fragment_activity = (ActivityFragment)fMgr.findFragmentByTag("FRAGMENT_ACTIVITY");
		if(fragment_activity != null)
		{
			fragment_activity.receiveDataUpdate();
		}
	}
}
