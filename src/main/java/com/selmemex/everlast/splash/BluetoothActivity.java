/*
 * Drives a wristband sync screen over two transports: Bluetooth LE through a bound service whose
 * results arrive as broadcasts, and an audio-jack link that plays modulated bytes and then records
 * a reply. The BLE path scans, connects to the last synced band or the strongest one, enables
 * notifications, and then steps through full data, unit setting, screen data and missing-hour
 * requests. TYPE_BLE names the step that each incoming callback belongs to. The jack path chains
 * unit, day-data and screen requests keyed by TYPE_JACK, and retries on timeouts. Timers run
 * delayed steps and timeouts on background threads and post message codes to myHandler, which does
 * the teardown on the main thread. Receivers live from onStart to onStop, and the service binding
 * lives from onCreate to onDestroy.
 */
package com.selmemex.everlast.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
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
import android.widget.ImageView;
import android.widget.ListView;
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
import com.selmemex.everlast.helper.ParserHelper;
import com.selmemex.everlast.helper.ProfileHelper;
import com.selmemex.everlast.helper.SyncHelper;
import com.selmemex.everlast.helper.TimerHelper;
import com.selmemex.everlast.service.EverlastBLEService;
import com.selmemex.everlast.view.GoalProgressbar;
import com.selmemex.harperfit.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothActivity extends Activity {

    private String TAG = "BluetoothActivity";

    /**
     * Null until onServiceConnected delivers the bound service, and null again after
     * onServiceDisconnected. The receive handlers that dereference it without a check need the
     * service to be bound by the time its broadcasts arrive.
     */
    private EverlastBLEService mService = null;
    private BluetoothAdapter mBtAdapter = null;
    /**
     * Both dialogs are built on first use and then reshown, so listeners set at creation stay
     * attached for the life of the activity.
     */
    private AlertDialog dialog_device, dialog_scan_timeout;


    /**
     * Stays -1 until onCreate reads the profile. It is read again on every BLE connect, and every
     * history save and query uses it as a key.
     */
    private int profileID = -1;
    /**
     * Holds the hour labels from the 72-hour map whose rows are missing locally, sorted ascending.
     * mechanismCheckData rebuilds it, and requestHourLabelIndex walks it as each characteristic
     * write succeeds.
     */
    private List<Integer> hourLabelList = new ArrayList<Integer>();
    /**
     * This is the same list instance that initUI hands to the device adapter, so it is cleared and
     * refilled in place rather than replaced. It is rebuilt from deviceMap on every scan result.
     */
    private List<Band> bandList = new ArrayList<Band>();
    private int requestHourLabelIndex = 0;
    /**
     * Counts the hour packets saved during the current missing-hour pass. The value is only
     * logged.
     */
    private int receiveHourAmount = 0;

    private ProgressDialog dialog_connecting, dialog_sync;

    // device
    private int TYPE_BLE = 10; // 1 请求1小时数据; 2 请求全部数据; 3 请求screen数据
    // 4 设置单位; 5 已发现服务; 6 正在连接;
    // 10,默认
    private int deviceID = -1;
    /**
     * Set by audioSetUnit, requestDayData and requestScreenData just before each transmission. A
     * decoder result or timeout is therefore read as the reply to the last request sent. It
     * returns to 3 once screen data is saved.
     */
    private int TYPE_JACK = 3; // 1 , 请求充电电量, 2 连接时间请求, 3 默认, 4
    // 设置单位

    private DeviceAdapter adapter_device;
    /**
     * Scan results are keyed by address, so repeated advertisements from one band overwrite its
     * RSSI instead of adding rows. The map is concurrent because mechanismConnect reads it on a
     * Timer thread while the main thread fills or clears it.
     */
    private Map<String, Band> deviceMap = new ConcurrentHashMap<String, Band>();

    // Timer
    private Timer timer_stop_scan, timer_finish_sync, timer_check_data,
            timer_reconnect, timer_get_screen, timer_stop_sync,
            timer_set_unit, timer_connect, timer_refresh_device;

    // handler
    private Handler myHandler = new Handler() {

        // Runs on the main thread, because the handler is created during activity construction.
        // Timer tasks send these codes so that toasts, dialogs and list changes all happen on the
        // UI thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                // Sent by mechanismFinishSync one second after the last data packet. TYPE_BLE is
                // reset before disconnecting, so the resulting disconnect broadcast counts as
                // expected and does not start a rescan.
                case 13: // 同步完成
                    cancelAllTimer();
                    TYPE_BLE = 10;
                    disconnectDevice(mService);
                    Toast.makeText(BluetoothActivity.this,
                            getString(R.string.sync_finish), Toast.LENGTH_SHORT).show();
                    break;

                // Sent 5 seconds after the screen-data request, unless a screen packet cancels
                // timer_stop_sync first. The teardown is the same as in the finish case.
                case 15: // 同步超时
                    Log.w(TAG, "sync time out");
                    cancelAllTimer();
                    TYPE_BLE = 10;
                    disconnectDevice(mService);
                    Toast.makeText(BluetoothActivity.this,
                            getString(R.string.sync_timeout), Toast.LENGTH_SHORT).show();
                    break;

                // Sent after an unexpected disconnect, or after a failed service discovery or
                // notification write. Unlike the other teardown cases, it leaves TYPE_BLE
                // unchanged and goes straight into a new scan.
                case 14: // 断开并重新扫描
                    cancelAllTimer();
                    disconnectDevice(mService);
                    beginScanDevice();
                    break;

                // Sent by mechanismConnect when the 5-second scan window ends without finding a
                // usable band.
                case 11: // 显示扫描超时对话框
                    cancelAllTimer();
                    TYPE_BLE = 10;
                    disconnectDevice(mService);
                    showScanTimeoutDialog();
                    break;

                // Sent by receiveConnectFail. TYPE_BLE is reset so the teardown disconnect is not
                // taken as a dropped link.
                case 19: // 连接失败
                    cancelAllTimer();
                    TYPE_BLE = 10;
                    disconnectDevice(mService);
                    Toast.makeText(BluetoothActivity.this,
                            getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
                    break;

                // Sent on every disconnect broadcast and when Bluetooth turns off. It hides the
                // sync dialog and tears down, but leaves TYPE_BLE alone so receiveDisconnected can
                // still inspect it.
                case 12: // 关闭同步对话框并断开
                    cancelAllTimer();
                    DialogHelper.hideDialog(dialog_sync);
                    disconnectDevice(mService);
                    break;

                // Sent every 2 seconds by mechanismRefreshDeviceList while the picker is open.
                // Clearing both the map and the list drops bands that have gone quiet, so the
                // picker shows only bands heard since the last clear.
                case 20: // 刷新设备列表
                    if (adapter_device != null) {
                        deviceMap.clear();
                        bandList.clear();
                        if (adapter_device != null) {
                            adapter_device.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    private View.OnClickListener myOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_circle:
                    // Smart Sync;
                    int sdk = Build.VERSION.SDK_INT;
                    Log.i(TAG, "sdk int : " + sdk);
                    // The platform BLE central APIs arrived in API 18, JELLY_BEAN_MR2, so older
                    // devices only get a toast.
                    if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        beginScanDevice();
                    } else {
                        Toast.makeText(BluetoothActivity.this,
                                getString(R.string.can_not_use_BLE),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Both navigation buttons finish this activity after starting the next one, so it
                // is not left on the back stack.
                case R.id.button_back:
                    actionClickBack();
                    break;

                case R.id.button_next:
                    actionClickNext();
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Routes each service broadcast to one receive handler by exact action string. Every action
     * tested here must also be added to the filter in initBroadcastReceiver, or its branch is
     * never reached.
     */
    private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action
                    .equals("com.selmemex.everlast.bluetooth.le.ACTION_DEVICE_FOUND")) {
                // 获取到搜索到的蓝牙设备的信息
                receiveFoundDevice(intent);
            } else if (action
                    .equals("com.selmemex.everlast.bluetooth.le.ACTION_GATT_CONNECTED")) {
                // 连接成功，发现所有服务
                receiveConnected();
            } else if (action
                    .equals("com.selmemex.everlast.bluetooth.le.ACTION_GATT_CONNECTED_FAIL")) {
                // 连接失败
                receiveConnectFail();
            } else if (action
                    .equals("com.selmemex.everlast.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                // 断开连接
                receiveDisconnected();
            } else if (action
                    .equals("com.selmemex.everlast.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
                // 成功发现服务
                receiveServiceDiscovered();
            } else if (action
                    .equals("com.selmemex.everlast.bluetooth.le.ACTION_GATT_SERVICES_DISCOVER_FAIL")) {
                // 发现服务失败
                receiveServiceDiscoverFail();
            } else if (action.equals("com.selmemex.everlast.bluetooth.le.WRITE_DESCRIPTOR")) {
                // 写入startNotify成功
                receiveWriteDescriptorSuccess();
            } else if (action
                    .equals("com.selmemex.everlast.bluetooth.le.ACTION_WRITE_DESCRIPTOR_FAIL")) {
                // 写入startNotify失败
                receiveWriteDescriptorFail();
            } else if (action
                    .equals("com.selmemex.everlast.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_SUCCESS")) {
                // 写入characteristic成功
                receiveWriteCharacterSuccess();
            } else if (action
                    .equals("com.selmemex.everlast.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_FAIL")) {
                // 写入characteristic失败
                receiveWriteCharacterFail();
            } else if (action.equals("com.selmemex.everlast.bluetooth.le.ACTION_DATA_AVAILABLE")) {
                // 收到数据回调
                receiveData(intent);
            } else if (action.equals("com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM")) {
                // 蓝牙开启
                receiveBluetoothEnable();
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // 蓝牙状态变化
                receiveBluetoothDisable(intent);
            }

        }
    };

    /**
     * Counts consecutive jack timeouts; the third one aborts the sync. It is reset when the jack
     * is plugged in and when a unit-setting or screen-data reply decodes, but not on a day-data
     * reply. As a result, day-data and screen-data timeouts add to one shared count.
     */
    private int timeoutCount = 0;
    /**
     * Handles the audio-jack link. Decoder results and timeouts arrive as broadcasts, and a
     * headset plug with state 1 starts the unit, then day-data, then screen chain.
     */
    private BroadcastReceiver my35mmBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_DECODER_OK")) {
                Log.i(TAG, "ACTION_DECODER_OK");
                byte[] dat_bit = intent.getByteArrayExtra("result");
                // TYPE_JACK 2 means the last transmission was the day-data request.
                if (TYPE_JACK == 2) {
                    // 连接时间
                    if (dat_bit != null && dat_bit.length == 20) {
                        // 判断是否有掉电标记
                        if (dat_bit[18] == 0) {
                            // 将接收到的数据转化为对象存入数据库
                            DataRead dataRead = ParserHelper
                                    .parser35mmValue(dat_bit);
                            // Rows dated after now are deleted before the parsed day data is
                            // saved. This is the same cleanup done on every BLE disconnect.
                            DatabaseProvider_wb013
                                    .deleteHistoryAfterNow(BluetoothActivity.this);
                            SyncHelper.saveHistoryDate(BluetoothActivity.this,
                                    dataRead, profileID);
                        } else if (dat_bit[18] == 1) {
                            // Byte 18 of a 20-byte reply selects the branch: 0 saves the parsed
                            // record and 1 wipes today's rows for this profile and device. Any
                            // other value, or any other length, saves nothing. The screen request
                            // below is sent in every case.
                            Log.i(TAG, "存在掉电标志" + dat_bit[18]);
                            SyncHelper.deleteAllHistoryToday(
                                    BluetoothActivity.this, profileID, deviceID,
                                    Calendar.getInstance());
                        }
                    }

                    // 请求充电电量
                    requestScreenData();

                } else if (TYPE_JACK == 1) {
                    // 充电电量
                    ScreenData screenData = ParserHelper.parserScreenValue(
                            BluetoothActivity.this, dat_bit);
                    // This is the last step of the jack chain. It saves the data, returns
                    // TYPE_JACK to idle, closes the dialog and restores the saved volume.
                    SyncHelper.saveScreenData(BluetoothActivity.this,
                            screenData, profileID, deviceID);
                    timeoutCount = 0;
                    TYPE_JACK = 3;
                    DialogHelper.cancelDialog(dialog_sync);
                    Toast.makeText(BluetoothActivity.this,
                            getString(R.string.sync_finish),
                            Toast.LENGTH_SHORT).show();

                    setBackToOriginalVolume();

                } else if (TYPE_JACK == 4) {
                    // The unit-setting reply carries nothing to store. It only advances the chain
                    // to the day-data request.
                    timeoutCount = 0;
                    requestDayData();
                }
            } else if (action.equals("ACTION_TIME_OUT")) {
                // 做超时重发处理
                Log.i(TAG, "time out");
                // Worked example: the first and second timeouts bring the count to 1 and 2, both
                // below 3, so the step matching TYPE_JACK is resent. The third timeout makes it 3,
                // and the sync is abandoned with the volume restored.
                timeoutCount++;
                if (timeoutCount < 3) {
                    // Each retry re-sends the request that set the current TYPE_JACK value, and
                    // that call sets the same value again.
                    if (TYPE_JACK == 2) {
                        requestDayData();
                    } else if (TYPE_JACK == 1) {
                        requestScreenData();
                    } else if (TYPE_JACK == 4) {
                        audioSetUnit();
                    }
                } else {
                    Log.i(TAG, "time out count above 2, stop sycn");
                    setBackToOriginalVolume();
                    DialogHelper.cancelDialog(dialog_sync);
                    Toast.makeText(context,
                            getString(R.string.mm35_sync_fail_please_light_up_your_device_and_try_again),
                            Toast.LENGTH_SHORT).show();
                }

            } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                Log.i(TAG, "headset plug state change");
                // The platform headset broadcast reports 0 for unplugged and 1 for plugged in; any
                // other state value is ignored.
                if (intent.hasExtra("state")) {
                    if (intent.getIntExtra("state", 0) == 0) {
                        Log.i(TAG, "Audio jack disconnected");
                        setBackToOriginalVolume();
                    } else if (intent.getIntExtra("state", 0) == 1) {

                        // deviceID is reloaded from the last synced band before any jack data is
                        // saved, because the save calls below key their rows by it.
                        initBand();
                        showAudioSyncDialog();

                        Log.i(TAG, "Audio jack connected");
                        timeoutCount = 0;
                        // 先设置单位,然后请求数据,然后请求充电电量
                        audioSetUnit();
                    }
                }
            }
        }
    };

    private AudioManager audioManager;
    /**
     * currentVolume is captured once in initAudio, and every restore returns to it. maxVolume is
     * applied while transmitting, so the modulated signal plays at full music-stream volume.
     */
    private int currentVolume, maxVolume;

    private ServiceConnection myServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for a service in this process that returns its LocalBinder,
            // which is the service that initServiceConnection binds.
            mService = ((EverlastBLEService.LocalBinder) service).getService();
        }
    };
    private AudioTrackManager mAudioTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. initUI builds the adapter that the picker uses, initAudio captures
        // the volume that sync35mm later restores, and binding starts last. mService stays null
        // until the asynchronous connection callback runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        profileID = ProfileHelper.initProfileID(this);

        initUI();
        initAudio();
        initServiceConnection();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means BLE and jack broadcasts that arrive
        // while the activity is stopped are dropped.
        initBroadcastReceiver();

    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(myBLEBroadcastReceiver);
        unregisterReceiver(my35mmBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The band is disconnected before unbinding, because disconnectDevice still needs the
        // service reference. timer_refresh_device is cancelled separately because cancelAllTimer
        // does not cover it.
        disconnectDevice(mService);
        unbindService(myServiceConnection);
        cancelAllTimer();
        TimerHelper.cancelTimer(timer_refresh_device);
        DialogHelper.cancelDialog(dialog_connecting);
        DialogHelper.cancelDialog(dialog_sync);

    }

    /**
     * 启动蓝牙
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result is turned into the same broadcast this activity listens for.
        // receiveBluetoothEnable then starts the scan through the normal receiver path.
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                // 启动蓝牙
                Log.i(TAG, "enable bluetooth");
                Intent intent = new Intent();
                intent.setAction("com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
                sendBroadcast(intent);

            } else {
                // 未启动蓝牙
                Log.i(TAG, "disable bluetooth");
                Toast.makeText(this, getString(R.string.Please_enable_bluetooth),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 发现设备
     */
    private void receiveFoundDevice(Intent intent) {
        // Each scan result rebuilds bandList from the whole map and then sorts it. The list
        // therefore shows every matching band found so far, not just the new one.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                int rssi = extras.getInt(BluetoothDevice.EXTRA_RSSI);
                matchDevice(deviceMap, device, rssi);

                bandList.clear();
                Set<String> keySet = deviceMap.keySet();
                for (String key : keySet) {
                    Band band = deviceMap.get(key);
                    bandList.add(band);
                }

                // 按信号强度从强到弱排序
                int size = bandList.size();
                // Bubble sort, descending by RSSI: each pass moves the weakest remaining entry to
                // the end. Example: -70, -50, -60 becomes -50, -70, -60 after the first swap and
                // -50, -60, -70 after the second. RSSI is in negative dBm, so a larger value means
                // a stronger signal.
                for (int i = 0; i < size; i++) {
                    for (int j = 0; j + 1 < (size - i); j++) {
                        Band first = bandList.get(j), second = bandList.get(j + 1);
                        int rssiFirst = first.getRssi(), rssiSecond = second.getRssi();
                        if (rssiFirst < rssiSecond) {
                            bandList.set(j, second);
                            bandList.set(j + 1, first);
                        }
                    }
                }

                if (adapter_device != null) {
                    adapter_device.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 连接成功
     */
    private void receiveConnected() {
        // Profile and device IDs are reloaded because the band just chosen, by the picker or by
        // mechanismConnect, was saved as the last synced device.
        profileID = ProfileHelper.initProfileID(this);
        initBand();
        DialogHelper.hideDialog(dialog_connecting);
        if (timer_stop_scan != null) {
            timer_stop_scan.cancel();
        }

        // Only the dialog appears here. Data transfer starts later, after the service-discovery
        // and descriptor-write broadcasts report success.
        showBLESyncDialog();

    }

    /**
     * 连接失败
     */
    private void receiveConnectFail() {
        myHandler.sendEmptyMessage(19);
    }

    /**
     * 断开连接
     */
    private void receiveDisconnected() {

        // 删除大于今天日期的数据库
        DatabaseProvider_wb013.deleteHistoryAfterNow(this);
        myHandler.sendEmptyMessage(12);
        // Message 12 above is sent on every disconnect. TYPE_BLE then tells an intended disconnect
        // from a link dropped mid-sync: the finish, timeout, failure and back-key paths all set 10
        // first, and any other value triggers a rescan.
        if (TYPE_BLE == 10) {
            Log.i(TAG, "sync finish disconnected");
        } else {
            Log.i(TAG, "try to reconnect, ble type:" + TYPE_BLE);
            // 回到扫描状态
            myHandler.sendEmptyMessage(14);

        }
    }

    /**
     * 发现所有服务
     */
    private void receiveServiceDiscovered() {
        // Step 5 lasts until a descriptor-write broadcast arrives, which either starts the
        // full-data request or falls back to a rescan.
        TYPE_BLE = 5;
        mService.setNotifyTrue();

    }

    /**
     * 服务发现失败
     */
    private void receiveServiceDiscoverFail() {
        // TYPE_BLE is set to 10 before message 12, so the disconnect it causes does not trigger a
        // rescan of its own. Message 14 then schedules the single rescan.
        TYPE_BLE = 10;
        myHandler.sendEmptyMessage(12);
        myHandler.sendEmptyMessage(14);

    }

    /**
     * 写入descriptor(startNotify)成功
     */
    private void receiveWriteDescriptorSuccess() {
        Log.i(TAG, "receive write descriptor success");
        if (timer_reconnect != null) {
            timer_reconnect.cancel();
        }

        // Step 2: the reply to the full-data request is handled in receiveData.
        TYPE_BLE = 2;
        mService.requestAllBLEData(this);

    }

    /**
     * 写入descriptor(startNotify)失败
     */
    private void receiveWriteDescriptorFail() {
        TYPE_BLE = 10;
        myHandler.sendEmptyMessage(12);
        myHandler.sendEmptyMessage(14);
    }

    /**
     * 写入characteristic成功
     */
    private void receiveWriteCharacterSuccess() {
        // In step 1, each successful characteristic write counts as one hour request sent, so the
        // index advances and the next missing hour is requested. The walk stops when the index
        // reaches the list size. Example: labels [3, 7, 9] request 3 first, then 7 after the first
        // write succeeds, then 9 after the second.
        if (TYPE_BLE == 1) {
            Log.i(TAG, "request hour label index ++");

            requestHourLabelIndex++;
            if (requestHourLabelIndex < hourLabelList.size()) {
                mService.request1HourBLEData(hourLabelList.get(requestHourLabelIndex));
            }
        } else if (TYPE_BLE == 4) {
            // In step 4, a successful unit write leads to the screen-data request 1.5 seconds
            // later.
            mechanismGetScreenData(mService);
        }

    }

    /**
     * 写入characteristic失败
     */
    private void receiveWriteCharacterFail() {
        Log.i(TAG, "write characteristic fail");
        // A failed write resends the request of the current step. In step 1 the index is not
        // advanced, so the same hour is requested again.
        if (TYPE_BLE == 2) {
            mService.requestAllBLEData(this);
        } else if (TYPE_BLE == 1) {
            if (requestHourLabelIndex < hourLabelList.size()) {
                mService.request1HourBLEData(hourLabelList
                        .get(requestHourLabelIndex));
            }
        } else if (TYPE_BLE == 4) {
            mService.setUnitData(this);
        } else if (TYPE_BLE == 3) {
            mService.requestScreenData();
        }
    }

    /**
     * 收到数据回调
     */
    private void receiveData(Intent intent) {
        if (intent != null) {
            byte[] values = intent
                    .getByteArrayExtra("com.selmemex.everlast.bluetooth.le.UPADTEDATA");
            if (values == null) {
                Log.w(TAG, "receive data without value");
                return;
            }
            if (TYPE_BLE == 2) {
                Log.i(TAG, "全部蓝牙数据返回");

                // A full-data packet needs at least 20 bytes, because index 19 holds the breakdown
                // flag read next.
                if (values.length <= 19) {
                    Log.w(TAG, "receive data length:" + values.length);
                    return;
                }
                int indexBLEBreakdown = values[19];
                // Flag 1 wipes today's history for this profile and device and ends the sync
                // without setting units or fetching screen data. Any other value saves the parsed
                // hour and continues to the unit step.
                if (indexBLEBreakdown == 1) {
                    Log.i(TAG, "存在掉电标记");
                    // 如果存在掉电数据则清楚今天所有数据表
                    SyncHelper.deleteAllHistoryToday(this, profileID, deviceID,
                            Calendar.getInstance());
                    // 结束同步
                    mechanismFinishSync();
                } else {
                    Log.i(TAG, "不存在掉电标记");
                    HistoryHour historyHour = ParserHelper
                            .parserBLEValue(values);
                    SyncHelper.saveHistoryHour(this, historyHour, profileID,
                            deviceID);

                    // 设置手环单位
                    mechanismSetUnit(mService);
                }
            } else if (TYPE_BLE == 1) {
                Log.i(TAG, "1小时蓝牙数据返回");
                HistoryHour historyHour = ParserHelper.parserBLEValue(values);
                SyncHelper.saveHistoryHour(this, historyHour, profileID,
                        deviceID);
                receiveHourAmount++;
                Log.i(TAG, "receive hour amount:" + receiveHourAmount);

                // Each hour packet reschedules the one-second finish timer, so the sync ends one
                // second after the last packet. Example: packets at 0, 0.3 and 0.6 seconds replace
                // the timer twice, and message 13 goes out at 1.6 seconds.
                mechanismFinishSync();
            } else if (TYPE_BLE == 3) {
                Log.i(TAG, "screen数据返回");
                // 取消超时
                if (timer_stop_sync != null) {
                    // The screen packet arrived before the 5-second limit, so the timeout is
                    // cancelled before it can send message 15.
                    timer_stop_sync.cancel();
                }

                ScreenData screenData = ParserHelper.parserScreenValue(this,
                        values);
                SyncHelper.saveScreenData(this, screenData, profileID, deviceID);

                // 检查数据
                mechanismCheckData();
            }

        }
    }

    /**
     * 蓝牙开启
     */
    private void receiveBluetoothEnable() {
        Log.i(TAG, "bluetooth enable");
        // 开启SmartSync
        int sdk = Build.VERSION.SDK_INT;
        Log.i(TAG, "sdk int : " + sdk);
        // Same API 18 gate as the manual sync button, so enabling Bluetooth from the system prompt
        // goes straight into a scan.
        if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            beginScanDevice();
        } else {
            Toast.makeText(BluetoothActivity.this,
                    getString(R.string.can_not_use_BLE), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 蓝牙关闭
     */
    private void receiveBluetoothDisable(Intent intent) {
        Log.i(TAG, "bluetooth state change");
        if (intent != null) {
            // A missing state extra defaults to STATE_OFF, so it is handled as Bluetooth turning
            // off. TYPE_BLE is reset first so the disconnect that follows is not treated as a drop
            // needing a rescan.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_OFF) {
                TYPE_BLE = 10;
                Log.i(TAG, "bluetooth disable");
                myHandler.sendEmptyMessage(12);

            }
        }
    }

    /**
     * 音频设置单位
     */
    private void audioSetUnit() {
        // TYPE_JACK is set before sending, so the decoder result for this transmission is routed
        // to the unit-reply branch.
        TYPE_JACK = 4;
        byte[] advice = ParserHelper.setUnitData(this);
        sync35mm(advice);
    }

    /**
     * 请求充电电量
     */
    private void requestScreenData() {
        TYPE_JACK = 1;
        byte[] advice = ParserHelper.requestScreenData();
        sync35mm(advice);
    }

    /**
     * 请求连接时间
     */
    private void requestDayData() {
        // Sets TYPE_JACK to 2 so the 20-byte reply is parsed as day data.
        TYPE_JACK = 2;
        byte[] advice = ParserHelper.requestAllData(this, 0);
        sync35mm(advice);
    }

    /**
     * 设置回最初音量
     */
    private void setBackToOriginalVolume() {
        // Restores the music stream to the level captured in initAudio. It does not pick up any
        // change the user made afterward.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume,
                0);
    }

    /**
     * Sends one request over the jack: it raises the volume to maximum, plays the modulated bytes,
     * starts a RecordTask after 500 ms and restores the saved volume at 2000 ms. The delayed steps
     * use new Handler instances tied to the calling thread's looper, which is the main thread for
     * every caller here.
     */
    private void sync35mm(byte[] advice) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        mAudioTrack.SendDataInModulation(advice);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                new RecordTask(BluetoothActivity.this)
                        .execute();
            }
        }, 500);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        currentVolume, 0);
            }
        }, 2000);
    }

    /**
     * 显示正在连接蓝牙对话框
     */
    private void showConnectingDialog() {
        // The dialog is created once and reused; the key listener and outside-touch setting are
        // applied only at creation. Back stops the timers, resets TYPE_BLE so the disconnect is
        // not retried, and disconnects. Returning false lets the dialog still handle the key
        // itself.
        if (dialog_connecting == null) {
            dialog_connecting = DialogHelper.showProgressDialog(this, getString(R.string.bluetooth_connecting));

            dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        cancelAllTimer();
                        TYPE_BLE = 10;
                        disconnectDevice(mService);
                        Toast.makeText(BluetoothActivity.this,
                                getString(R.string.stop_connecting), Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });
            dialog_connecting.setCanceledOnTouchOutside(false);
            dialog_connecting.show();
        } else {
            dialog_connecting.show();
        }
    }

    /**
     * 显示同步dialog
     */
    private void showBLESyncDialog() {
        // Same pattern as the connecting dialog. Back during a BLE sync ends the sync and
        // disconnects, and returning false lets the dialog handle the key as usual.
        if (dialog_sync == null) {
            dialog_sync = DialogHelper.showProgressDialog(this, getString(R.string.synchronizing));

            dialog_sync.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        cancelAllTimer();
                        TYPE_BLE = 10;
                        disconnectDevice(mService);

                        Toast.makeText(BluetoothActivity.this,
                                getString(R.string.stop_sync), Toast.LENGTH_SHORT)
                                .show();
                    }
                    return false;
                }
            });
            dialog_sync.setCanceledOnTouchOutside(false);
            dialog_sync.show();
        } else {
            dialog_sync.show();
        }
    }

    /**
     * Reuses dialog_sync. If the BLE sync dialog was created first, it keeps that back-key
     * listener; otherwise this dialog has none.
     */
    private void showAudioSyncDialog() {
        if (dialog_sync == null) {
            dialog_sync = DialogHelper.showProgressDialog(this, getString(R.string.synchronizing));
            dialog_sync.setCanceledOnTouchOutside(false);
            dialog_sync.show();
        } else {
            dialog_sync.show();
        }

    }

    /**
     * 显示设备列表对话框
     */
    private void showDeviceListDialog() {
        // The picker binds to adapter_device, whose data is bandList. Its three exits (cancel,
        // back key and item tap) all stop the scan and cancel the 2-second refresh timer.
        if (dialog_device == null) {
            View v = LayoutInflater.from(this).inflate(
                    R.layout.dialog_device_list, null);
            TextView text_cancel = (TextView) v.findViewById(R.id.text_cancel);
            text_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mService != null) {
                        mService.scan(false);
                    }

                    // 取消掉刷新设备列表
                    TimerHelper.cancelTimer(timer_refresh_device);
                    dialog_device.dismiss();
                }
            });
            ListView list_device = (ListView) v.findViewById(R.id.list_device);
            list_device.setAdapter(adapter_device);
            list_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    System.out.println(position + ", " + bandList.size());
                    // The position is checked against bandList because the refresh timer can clear
                    // the list between drawing and the tap.
                    if (bandList != null && bandList.size() > position) {
                        Band band = bandList.get(position);
                        if (band != null) {
                            String address = band.getAddress();
                            if (address != null) {
                                // Scanning stops before connecting, and the band is saved as last
                                // synced. A later beginScanDevice therefore takes the direct
                                // mechanismConnect path instead of showing this list.
                                mService.scan(false);
                                // 记录上一个配对设备信息
                                BindHelper.saveLastSyncDevice(BluetoothActivity.this, band);
                                initBand();
                                myHandler.sendEmptyMessage(17);
                                TYPE_BLE = 6;
                                mService.connect(address, false);
                                // 取消掉刷新设备列表
                                TimerHelper.cancelTimer(timer_refresh_device);

                                dialog_device.dismiss();
                            }
                        }
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(v);
            dialog_device = builder.create();
            // The back key is handled the same way as the cancel text: it stops the scan, cancels
            // the refresh and dismisses.
            dialog_device.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mService != null) {
                            mService.scan(false);
                        }
                        // 取消掉刷新设备列表
                        TimerHelper.cancelTimer(timer_refresh_device);

                        dialog_device.dismiss();
                    }
                    return false;
                }
            });
            dialog_device.show();
        } else {
            dialog_device.show();
        }

    }

    /**
     * 显示蓝牙连接超时对话框
     */
    private void showScanTimeoutDialog() {
        // Built once with a single OK button that dismisses it; later timeouts reshow the same
        // dialog.
        if (dialog_scan_timeout == null) {
            dialog_scan_timeout = new AlertDialog.Builder(this)
                    .setTitle(R.string.Timeout)
                    .setMessage(getString(R.string.Timeout_advice))
                    .setNegativeButton(
                            getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog_scan_timeout.dismiss();
                                }
                            }).show();
        } else {
            dialog_scan_timeout.show();
        }

    }

    private void actionClickNext() {
        Intent intent = new Intent(BluetoothActivity.this,
                SettingsManualActivity.class);
        startActivity(intent);
        finish();

    }

    private void actionClickBack() {
        Intent intent = new Intent(BluetoothActivity.this,
                SettingsDataActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 开启扫描设备
     */
    private void beginScanDevice() {
        // A null adapter from initBluetooth_manual is treated as no Bluetooth hardware. A disabled
        // adapter, an unbound service or an already connected link makes this call do nothing
        // further.
        mBtAdapter = SyncHelper.initBluetooth_manual(this);
        if (mBtAdapter != null) {
            if (mBtAdapter.isEnabled()) {
                if (mService != null) {
                    Log.i(TAG, "connnectionState:" + mService.getConnectionState());
                }
                // 如果当前是未连接状态
                if (mService != null
                        && mService.getConnectionState() != BluetoothGatt.STATE_CONNECTED) {
                    // Clearing the map and disconnecting first means mechanismConnect sees only
                    // bands heard during this scan.
                    deviceMap.clear();
                    mService.disconnect();

                    Log.i(TAG, "no connected device, begin to scan");
                    mService.scan(true);

                    // 获取最近使用设备
                    String bindAddress = BindHelper
                            .getLastSyncDeviceAddress(this);
                    // With no saved band, the user picks from a live list. With one, the
                    // connecting dialog appears and mechanismConnect looks for it after 5 seconds
                    // of scanning.
                    if (bindAddress == null) {
                        showDeviceListDialog();
                        mechanismRefreshDeviceList();
                    } else {
                        showConnectingDialog();

                        // 延迟5秒后连接
                        mechanismConnect(mService, deviceMap);
                    }
                }

            }
        } else {
            Toast.makeText(this, getString(R.string.No_bluetooth_in_device),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the device to the map when its name starts with
     * Global.DEVICE_NAME_WB013.
     *
     * @param deviceMap all the matched devices map, keyed by address
     */
    private void matchDevice(Map<String, Band> deviceMap,
                             BluetoothDevice device, int rssi) {
        // Only devices whose name starts with the DEVICE_NAME_WB013 prefix are kept. Devices with
        // no advertised name or address are skipped.
        if (device == null) {
            return;
        }
        String name = device.getName();
        String address = device.getAddress();
        if (device != null && name != null && address != null) {
            if (name.startsWith(Global.DEVICE_NAME_WB013)) {
                Log.i("find device", address + ", " + rssi);
                Band band = new Band();
                band.setName(name);
                band.setAddress(address);
                band.setRssi(rssi);
                deviceMap.put(address, band);
            }

        }
    }

    /**
     * 断开设备
     */
    private void disconnectDevice(EverlastBLEService mService) {
        // Scanning stops along with the link, so this one call ends all BLE activity. The dialogs
        // are hidden even when the service is null.
        if (mService != null) {
            mService.scan(false);
            mService.disconnect();
        }
        DialogHelper.hideDialog(dialog_connecting);
        DialogHelper.hideDialog(dialog_sync);
    }

    /**
     * 取消所有定时器
     */
    private void cancelAllTimer() {
        // Cancels every timer field except timer_refresh_device, which the picker and onDestroy
        // handle. A cancelled java.util.Timer cannot schedule again, which is why each mechanism
        // method creates a new one.
        if (timer_stop_scan != null) {
            timer_stop_scan.cancel();
        }
        if (timer_finish_sync != null) {
            timer_finish_sync.cancel();
        }
        if (timer_check_data != null) {
            timer_check_data.cancel();
        }
        if (timer_connect != null) {
            timer_connect.cancel();
        }
        if (timer_get_screen != null) {
            timer_get_screen.cancel();
        }
        if (timer_stop_sync != null) {
            timer_stop_sync.cancel();
        }
        if (timer_reconnect != null) {
            timer_reconnect.cancel();
        }
        if (timer_set_unit != null) {
            timer_set_unit.cancel();
        }
    }

    /**
     * 如果没连接，延迟5秒连接
     */
    private void mechanismConnect(final EverlastBLEService mService,
                                  final Map<String, Band> deviceMap) {
        // The task runs on the Timer thread after 5000 ms and reads deviceMap as the scan results
        // have filled it in the meantime.
        if (timer_connect != null) {
            timer_connect.cancel();
        }
        timer_connect = new Timer();
        timer_connect.schedule(new TimerTask() {

            @Override
            public void run() {
                // 获取上一表带
                String lastSyncAddress = BindHelper
                        .getLastSyncDeviceAddress(BluetoothActivity.this);
                // The saved address is read again when the task runs. A saved band that was not
                // heard in the scan ends in message 11 instead of falling back to another band.
                if (lastSyncAddress != null) {
                    // 如果扫描到上次同步设备
                    boolean isContain = BindHelper.isContainBoundDevice(deviceMap,
                            lastSyncAddress);
                    if (isContain) {
                        if (mService != null) {
                            mService.scan(false);
                            initBand();
                            TYPE_BLE = 6;
                            mService.connect(lastSyncAddress, false);
                        }
                    } else {
                        // 返回到原始状态
                        myHandler
                                .sendEmptyMessage(11);
                    }
                } else {
                    // 如果没有上次同步设备记录，连接信号最好的设备
                    Band band = BindHelper.getNearestDevice(deviceMap);
                    // getNearestDevice picks from the bands heard in this scan. If none were
                    // heard, the result is the same timeout dialog as for a missing saved band.
                    if (band != null) {
                        if (mService != null) {
                            // 保存最新同步设备记录
                            BindHelper.saveLastSyncDevice(BluetoothActivity.this,
                                    band);
                            initBand();
                            myHandler
                                    .sendEmptyMessage(17);

                            mService.scan(false);
                            TYPE_BLE = 6;
                            mService.connect(band.getAddress(), false);
                        }
                    } else {
                        // 返回到原始状态
                        myHandler
                                .sendEmptyMessage(11);
                    }
                }
            }
        }, 5000);
    }

    /**
     * Runs after a full-data packet is saved. It waits 1.5 seconds, sets step 4 and writes the
     * unit setting, and the write-success broadcast then leads on to screen data.
     */
    private void mechanismSetUnit(final EverlastBLEService mService) {
        if (timer_set_unit != null) {
            timer_set_unit.cancel();
        }
        timer_set_unit = new Timer();
        timer_set_unit.schedule(new TimerTask() {

            @Override
            public void run() {
                TYPE_BLE = 4;
                if (mService != null) {
                    mService.setUnitData(BluetoothActivity.this);
                }
            }
        }, 1500);

    }

    /**
     * 获取充电电量数据
     */
    private void mechanismGetScreenData(final EverlastBLEService mService) {
        // Sets step 3 and sends the screen request 1.5 seconds after the unit write succeeds. The
        // 5-second timeout starts only if the service is still present.
        if (timer_get_screen != null) {
            timer_get_screen.cancel();
        }
        timer_get_screen = new Timer();
        timer_get_screen.schedule(new TimerTask() {

            @Override
            public void run() {
                TYPE_BLE = 3;
                if (mService != null) {
                    mService.requestScreenData();

                    // 设定超时机制
                    mechanismSyncTimeout();

                }
            }
        }, 1500);

    }

    /**
     * 检查接收到的数据
     */
    private void mechanismCheckData() {
        // A delay of 0 runs the task at once but on the Timer thread, so the database queries for
        // all 72 hours stay off the main thread.
        if (timer_check_data != null) {
            timer_check_data.cancel();
        }
        timer_check_data = new Timer();
        timer_check_data.schedule(new TimerTask() {

            @Override
            public void run() {
                // Step 1 is set before the first request, so write-success and data broadcasts for
                // hour packets reach the hour branches.
                TYPE_BLE = 1;

                // 清空请求的小时标志list
                hourLabelList.clear();
                requestHourLabelIndex = 0;
                receiveHourAmount = 0;

                // 判断哪些小时数据库没有
                Map<Integer, Calendar> calendarMap = CalendarHelper.get72HourMap();
                Set<Integer> labelSet = calendarMap.keySet();
                for (Integer hourLabel : labelSet) {
                    Calendar calendar = calendarMap.get(hourLabel);
                    HistoryHour historyHour = DatabaseProvider_wb013.queryHistoryHour(
                            BluetoothActivity.this, profileID, deviceID, calendar);
                    // A null row means the hour is missing locally and must be requested; hours
                    // already stored are only logged.
                    if (historyHour == null) {
                        System.out.println("数据库没有数据， " + hourLabel + ", "
                                + Global.sdf_1.format(calendar.getTime()));
                        hourLabelList.add(hourLabel);
                    } else {
                        System.out.println(hourLabel + ", "
                                + Global.sdf_1.format(calendar.getTime()) + ", "
                                + historyHour.getStep());
                    }
                }
                // Requests go out lowest label first, because requestHourLabelIndex walks this
                // sorted list from index 0.
                hourLabelList = CalculateHelper.getASCsort(hourLabelList);
                Log.i(TAG, "request hour label list size: "
                        + hourLabelList.size());
                for (int i = 0; i < hourLabelList.size(); i++) {
                    Log.i(TAG, "hour label:" + hourLabelList.get(i));
                }
                Log.i(TAG, "****************************");

                // 判断是否有不存在的数据
                if (hourLabelList.size() == 0) {
                    // With nothing missing, the sync finishes one second later without any hour
                    // requests.
                    mechanismFinishSync();
                } else {
                    Log.i(TAG, "requestHourLabelIndex:" + requestHourLabelIndex
                            + ", hourLabelList size:" + hourLabelList.size());
                    requestHourLabelIndex = 0;
                    receiveHourAmount = 0;
                    // The first request goes out only while still connected. Later ones are
                    // chained from receiveWriteCharacterSuccess.
                    if (mService != null
                            && mService.getConnectionState() == BluetoothGatt.STATE_CONNECTED) {
                        if (requestHourLabelIndex < hourLabelList.size()) {
                            mService.request1HourBLEData(hourLabelList
                                    .get(requestHourLabelIndex));
                        }
                    }
                }
            }
        }, 0);
    }

    /**
     * 完成同步
     */
    private void mechanismFinishSync() {
        // Rescheduling cancels any pending finish, so repeated calls push the finish back, each
        // time to one second after the latest call.
        if (timer_finish_sync != null) {
            timer_finish_sync.cancel();
        }
        timer_finish_sync = new Timer();
        timer_finish_sync.schedule(new TimerTask() {

            @Override
            public void run() {
                Log.i(TAG, "finish sync");
                myHandler.sendEmptyMessage(13);
            }
        }, 1000);
    }

    /**
     * 同步超时机制
     */
    private void mechanismSyncTimeout() {
        // Started together with the screen-data request. It is stopped only by a step-3 packet in
        // receiveData or by cancelAllTimer.
        if (timer_stop_sync != null) {
            timer_stop_sync.cancel();
        }
        timer_stop_sync = new Timer();
        timer_stop_sync.schedule(new TimerTask() {

            @Override
            public void run() {
                myHandler.sendEmptyMessage(15);
            }
        }, 5000);

    }

    /**
     * 刷新设备列表，2秒刷新一次
     */
    private void mechanismRefreshDeviceList() {
        TimerHelper.cancelTimer(timer_refresh_device);
        timer_refresh_device = new Timer();
        // Runs once immediately and then every 2 seconds until the picker's cancel, back key or
        // item tap, or onDestroy, cancels it.
        timer_refresh_device.schedule(new TimerTask() {

            @Override
            public void run() {
                myHandler
                        .sendEmptyMessage(20);
            }
        }, 0, 2000);

    }

    /**
     * 初始化音频jar内容
     */
    private void initAudio() {
        // Volume keys on this screen adjust the music stream, which is the stream the jack
        // transmission plays on.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Captured once here; every later restore returns to this level.
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mAudioTrack = new AudioTrackManager();
    }

    /**
     * 初始化service连接
     */
    private void initServiceConnection() {
        Intent bindIntent = new Intent(this, EverlastBLEService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. onServiceConnected sets
        // mService asynchronously.
        bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 初始化broadcastreceiver内容
     */
    private void initBroadcastReceiver() {
        IntentFilter ihf = new IntentFilter();
        ihf.addAction("com.selmemex.everlast.bluetooth.le.ACTION_GATT_CONNECTED");
        ihf.addAction("com.selmemex.everlast.bluetooth.le.ACTION_GATT_DISCONNECTED");
        ihf.addAction("com.selmemex.everlast.bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
        ihf.addAction("com.selmemex.everlast.bluetooth.le.ACTION_DEVICE_FOUND");
        ihf.addAction("com.selmemex.everlast.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        ihf.addAction("com.selmemex.everlast.bluetooth.le.ACTION_GATT_SERVICES_DISCOVER_FAIL");
        ihf.addAction("com.selmemex.everlast.bluetooth.le.WRITE_DESCRIPTOR");
        ihf.addAction("com.selmemex.everlast.bluetooth.le.ACTION_WRITE_DESCRIPTOR_FAIL");
        ihf.addAction("com.selmemex.everlast.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_SUCCESS");
        ihf.addAction("com.selmemex.everlast.bluetooth.le.ACTION_WRITE_CHARACTERISTIC_FAIL");
        ihf.addAction("com.selmemex.everlast.bluetooth.le.ACTION_DATA_AVAILABLE");
        ihf.addAction("com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
        ihf.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        registerReceiver(myBLEBroadcastReceiver, ihf);

        // The jack receiver gets its own filter, so decoder, timeout and headset-plug actions
        // never reach the BLE handler.
        IntentFilter jf = new IntentFilter();
        jf.addAction("ACTION_DECODER_OK");
        jf.addAction("ACTION_TIME_OUT");
        jf.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(my35mmBroadcastReceiver, jf);
    }

    private void initBand() {
        // deviceID becomes -1 when no band has been saved. Every save and query that keys history
        // by device reads it.
        Band band = BindHelper.getLastSyncDevice(this);
        if (band != null) {
            deviceID = band.getDeviceID();
        } else {
            deviceID = -1;
        }
    }

    /**
     * 初始化UI内容
     */
    private void initUI() {
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");
        TextView text_title = (TextView) findViewById(R.id.text_title);
        text_title.setTypeface(typeFace);
        TextView text_sync = (TextView) findViewById(R.id.text_sync);
        text_sync.setTypeface(typeFace);
        TextView text_to_device = (TextView) findViewById(R.id.text_to_device);
        text_to_device.setTypeface(typeFace);
        TextView text_update_1 = (TextView) findViewById(R.id.text_update_1);
        text_update_1.setTypeface(typeFace);

        ImageView image_circle = (ImageView) findViewById(R.id.image_circle);
        image_circle.setOnClickListener(myOnClickListener);

        TextView button_back = (TextView) findViewById(R.id.button_back);
        button_back.setOnClickListener(myOnClickListener);
        button_back.setTypeface(typeFace);
        TextView button_next = (TextView) findViewById(R.id.button_next);
        button_next.setOnClickListener(myOnClickListener);
        button_next.setTypeface(typeFace);

        GoalProgressbar progress_goal = (GoalProgressbar) findViewById(R.id.progress_goal);
        progress_goal.setProgress(100);

        // The adapter receives the bandList instance itself, so receiveFoundDevice and the refresh
        // handler update it by changing that list in place and notifying.
        adapter_device = new DeviceAdapter(this);
        adapter_device.setDeviceList(bandList);
    }

}
