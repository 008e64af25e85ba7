/*
 * Stand-in for the fitness band, a device that can't be had here. It plays the band through
 * Robolectric's Bluetooth and audio shadows for the tests and the start: it advertises its name and
 * signal, offers its GATT service on connect, hears each command the app writes or plays on the
 * audio jack, and answers it in ParserHelper's protocol, computed from the records it is given.
 */
package com.selmemex.everlast.band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import com.selmemex.everlast.audio.AudioTrackManager;
import com.selmemex.everlast.audio.RecordTask;
import com.selmemex.everlast.helper.ParserHelper;
import com.selmemex.everlast.service.EverlastBLEService;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class StandInBand {

    public final String name;
    public final String address;
    public final int rssi;

    /** Hourly records: steps, kcal and minutes asleep, keyed by the hour's start in millis. */
    private final Map<Long, int[]> hours = new HashMap<Long, int[]>();
    private int todayStep, todayCalorie, todayDistance;
    public int battery = 80;
    public boolean powerDown = false;
    /** A band whose screen is dark does not answer on the audio jack. */
    public boolean asleep = false;
    /** A command the band hears but leaves unanswered over Bluetooth LE, or -1. */
    public int silentTo = -1;

    /** Every command the band heard, in order. */
    public final List<byte[]> heard = Collections.synchronizedList(new ArrayList<byte[]>());
    /** What the last settings command set: unit, time display, alarm on, hour, minute. */
    public int[] settings;

    private Calendar clock = Calendar.getInstance();
    private int stride = 65;
    private final Queue<short[]> jackAnswers = new LinkedList<short[]>();

    public StandInBand(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    /** Gives the band the record of the hour that starts at the calendar's hour. */
    public void putHour(Calendar hour, int step, int calorie, int sleep) {
        hours.put(startOfHour(hour).getTimeInMillis(), new int[]{step, calorie, sleep});
    }

    /** Today's totals, as the band's screen shows them (distance in metres). */
    public void setToday(int step, int calorie, int distanceMetres) {
        todayStep = step;
        todayCalorie = calorie;
        todayDistance = distanceMetres;
    }

    /**
     * Advertises once: scans started later find the band, and running scans hear it now.
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onConnect);
        ScanResult result = new ScanResult(device, null, rssi, 0L);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : new ArrayList<ScanCallback>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
    }

    private void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(EverlastBLEService.UUID_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(EverlastBLEService.UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(EverlastBLEService.UUID_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(EverlastBLEService.UUID_CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);

        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] command = characteristic.getValue().clone();
                heard.add(command);
                app.onCharacteristicWrite(g, characteristic, status);
                if (command[0] != silentTo) {
                    notify.setValue(answer(command, false));
                    app.onCharacteristicChanged(g, notify);
                }
            }
        });
        shadowGatt.notifyConnection(address);
    }

    /**
     * Plugs the band into the audio jack: it hears what the app plays and answers through what
     * the app records.
     */
    public void plugIn(Context context) {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            short[] samples = new short[data.length / 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
            }
            byte[] command = RecordTask.demodulate(samples);
            if (command.length == ParserHelper.LENGTH) {
                heard.add(command);
            }
            if (command.length == ParserHelper.LENGTH && !asleep) {
                synchronized (jackAnswers) {
                    jackAnswers.add(AudioTrackManager.modulate(answer(command, true)));
                }
            }
        });
        ShadowAudioRecord.setSourceProvider(record -> {
            final short[] answer;
            synchronized (jackAnswers) {
                answer = jackAnswers.poll();
            }
            return new ShadowAudioRecord.AudioRecordSource() {
                private int position = -2000;

                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    for (int i = 0; i < size; i++, position++) {
                        boolean inAnswer = answer != null && position >= 0 && position < answer.length;
                        buffer[offset + i] = inAnswer ? answer[position] : 0;
                    }
                    return size;
                }
            };
        });
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    }

    /**
     * The band's answer to a command, over Bluetooth LE or the audio jack.
     */
    public synchronized byte[] answer(byte[] command, boolean jack) {
        byte[] value = new byte[ParserHelper.LENGTH];
        value[0] = command[0];
        switch (command[0]) {
            case ParserHelper.CMD_ALL_DATA:
                clock = Calendar.getInstance();
                clock.set(2000 + command[2], command[3] - 1, command[4], command[5], command[6], command[7]);
                stride = command[8] & 0xFF;
                if (jack) {
                    Calendar day = (Calendar) clock.clone();
                    day.add(Calendar.DAY_OF_MONTH, -command[1]);
                    int[] total = new int[3];
                    for (int h = 0; h < 24; h++) {
                        day.set(Calendar.HOUR_OF_DAY, h);
                        int[] record = record(day);
                        for (int i = 0; i < 3; i++) {
                            total[i] += record[i];
                        }
                    }
                    value[1] = (byte) (day.get(Calendar.YEAR) - 2000);
                    value[2] = (byte) (day.get(Calendar.MONTH) + 1);
                    value[3] = (byte) day.get(Calendar.DAY_OF_MONTH);
                    ParserHelper.put(value, 4, 3, total[0]);
                    ParserHelper.put(value, 7, 2, total[1]);
                    ParserHelper.put(value, 9, 3, total[0] * stride / 100);
                    ParserHelper.put(value, 12, 2, total[2]);
                    value[18] = (byte) (powerDown ? 1 : 0);
                } else {
                    putHourAnswer(value, 0);
                    value[19] = (byte) (powerDown ? 1 : 0);
                }
                break;
            case ParserHelper.CMD_HOUR:
                putHourAnswer(value, command[1] & 0xFF);
                break;
            case ParserHelper.CMD_SCREEN:
                boolean imperial = settings != null && settings[0] == 1;
                ParserHelper.put(value, 1, 3, todayStep);
                ParserHelper.put(value, 4, 2, todayCalorie);
                ParserHelper.put(value, 6, 3, imperial ? (int) Math.round(todayDistance / 0.9144) : todayDistance);
                value[9] = (byte) battery;
                break;
            case ParserHelper.CMD_SETTINGS:
                settings = new int[]{command[1], command[2], command[3], command[4], command[5]};
                break;
        }
        return value;
    }

    private void putHourAnswer(byte[] value, int label) {
        Calendar hour = startOfHour(clock);
        hour.add(Calendar.HOUR_OF_DAY, -label);
        int[] record = record(hour);
        value[1] = (byte) label;
        value[2] = (byte) (hour.get(Calendar.YEAR) - 2000);
        value[3] = (byte) (hour.get(Calendar.MONTH) + 1);
        value[4] = (byte) hour.get(Calendar.DAY_OF_MONTH);
        value[5] = (byte) hour.get(Calendar.HOUR_OF_DAY);
        ParserHelper.put(value, 6, 3, record[0]);
        ParserHelper.put(value, 9, 2, record[1]);
        ParserHelper.put(value, 11, 3, record[0] * stride / 100);
        value[14] = (byte) record[2];
    }

    private int[] record(Calendar hour) {
        int[] record = hours.get(startOfHour(hour).getTimeInMillis());
        return record != null ? record : new int[3];
    }

    private static Calendar startOfHour(Calendar calendar) {
        Calendar hour = (Calendar) calendar.clone();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        return hour;
    }
}
