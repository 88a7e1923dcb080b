/*
 * Scans for BLE devices, lists those with a non-empty name, and connects to the one the user taps.
 * After connecting it sorts the device's GATT services into the receive, send, password and
 * start/end characteristics kept in BluetoothUtil. Scanning starts at creation if Bluetooth is on,
 * or later when the state listener sees it turn on. Each scan start also posts app and phone
 * details to an HTTP endpoint, guarded by MyApplication.sendAppInfo. A connection counts as good
 * when receive and send characteristics both exist, or, for devices with a password
 * characteristic, when a three-write unlock sequence succeeds. On success the address is stored
 * with BluetoothUtil.setMac and the activity finishes; otherwise the link is dropped.
 */
package com.pelmevex.miniequip.activity;

import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import butterknife.ButterKnife;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.pelmevex.miniequip.MyApplication;
import com.pelmevex.miniequip.R;
import com.pelmevex.miniequip.adapter.DeviceListAdapter;
import com.pelmevex.miniequip.entity.AppInfo;
import com.pelmevex.miniequip.utils.BluetoothUtil;
import com.pelmevex.miniequip.utils.HttpUtil;
import com.pelmevex.miniequip.utils.MyToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchActivity extends BaseActivity{
	private RecyclerView mRecyclerView;
	private DeviceListAdapter mAdapter;
	private List<SearchResult> mDevices;
	private SearchResult	mDevice;
	private boolean			mConnected;
	private BluetoothStateListener mStateListener;

	/**
	 * Tracks whether the device this listener is registered for reports STATUS_CONNECTED;
	 * connectDeviceIfNeeded reads mConnected to decide whether to connect.
	 */
	private final BleConnectStatusListener mConnectStatusListener = new BleConnectStatusListener() {

		@Override
		public void onConnectStatusChanged(String mac, int status) {
			BluetoothLog.v(String.format(Locale.CHINA, "DeviceDetailActivity onConnectStatusChanged %d in %s",
					status, Thread.currentThread().getName()));

			mConnected = (status == STATUS_CONNECTED);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ButterKnife.bind(this);
		getToolbarTitle().setText("查找设备...");
		mDevices = new ArrayList<>();
		mRecyclerView = findViewById(R.id.pulllayout);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mAdapter = new DeviceListAdapter(R.layout.device_list_item,mDevices);
		mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
				// The listener is moved off the previously chosen device first, so its status
				// changes can no longer overwrite mConnected.
				if (mDevice != null) {
					BluetoothUtil.getClient().unregisterConnectStatusListener(mDevice.getAddress(), mConnectStatusListener);
				}
				mDevice = mDevices.get(position);
				// Any link already recorded in BluetoothUtil is dropped before a new device is
				// connected.
				if (BluetoothUtil.getMac() != null){
					BluetoothUtil.getClient().disconnect(BluetoothUtil.getMac());
					BluetoothUtil.setMac(null);
				}
				// Registering before connectDeviceIfNeeded lets the listener see the status change
				// caused by the new connection.
				BluetoothUtil.getClient().registerConnectStatusListener(mDevices.get(position).getAddress(), mConnectStatusListener);
				connectDeviceIfNeeded();
			}
		});

		mRecyclerView.setAdapter(mAdapter);

		// If Bluetooth is off here, mStateListener starts the scan once it is switched on.
		if (BluetoothUtil.getClient().isBluetoothOpened()) {
			searchDevice();
			sendAppInfo();
		}else {
			MyToast.showToastShort("蓝牙未开启");
		}

		mStateListener = new BluetoothStateListener() {
			@Override
			public void onBluetoothStateChanged(boolean openOrClosed) {
				BluetoothLog.v(String.format("onBluetoothStateChanged %b", openOrClosed));

				if(openOrClosed){
					searchDevice();
					sendAppInfo();
				} else {
					MyToast.showToastShort("蓝牙未开启");
				}
			}
		};
		// Stays registered for the activity's lifetime and is removed in onDestroy.
		BluetoothUtil.getClient().registerBluetoothStateListener(mStateListener);

	}

	/**
	 * Set inside the connect callback when a matching characteristic is found; findRec and findSen
	 * together decide success for devices without a password characteristic.
	 */
	private boolean findRec = false;
	private boolean findSen = false;
	private boolean findMac = false;

	/**
	 * needSendRightNow becomes true when a 1003 characteristic exists and moves the outcome into
	 * the unlock writes and dealConnectResult. sendPasswordSuccess is true only if the last of
	 * those writes succeeds.
	 */
	private boolean needSendRightNow = false;

	private boolean sendPasswordSuccess = false;

	/**
	 * Reads the phone's Bluetooth address through reflection on BluetoothAdapter's private
	 * mService field and its getAddress method. A null manager or a non-String address sends
	 * nothing. Any reflection failure is caught and printed, so the scan is unaffected.
	 */
	private void sendAppInfo(){
		if (!MyApplication.sendAppInfo){
			try {
				//获取蓝牙设备
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				//通过反射获取BluetoothAdapter的private字段mService，mService的类型是IBluetoothManager
				Field mServiceField = bluetoothAdapter.getClass().getDeclaredField("mService");
				//mService访问权限设置
				mServiceField.setAccessible(true);
				//获取mService对象
				Object mBluetoothManager = mServiceField.get(bluetoothAdapter);
				if (mBluetoothManager == null) {
					return;
				}
				//通过对象mBluetoothManager反射调用方法getAddress()，获取蓝牙地址
				Method mGetAddressMethod = mBluetoothManager.getClass().getMethod("getAddress");
				Object address = mGetAddressMethod.invoke(mBluetoothManager);
				if (address != null && address instanceof String) {
					Log.i("Phone Mac",(String)address);
					AppInfo appInfo = new AppInfo();
					// versionName returns null when the package lookup fails, so appVersion can be
					// null in the posted JSON.
					appInfo.setAppVersion(SearchActivity.versionName(this));
					appInfo.setOsId((String)address);
					appInfo.setOsType("Android");
					appInfo.setOsVersion(Build.VERSION.RELEASE);
					appInfo.setTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));

					// Gson serializes the AppInfo fields into the JSON body handed to
					// HttpUtil.post.
					Gson gson = new Gson();
					HttpUtil.post("http://203.0.113.10/api/api/app/online",gson.toJson(appInfo));
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	//获取版本号
	public static String versionName(Context context) {
		// Returns null instead of throwing when the package lookup fails.
		PackageManager manager = context.getPackageManager();
		String name = null;
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			name = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return name;
	}

	private void connectDevice() {
		getToolbarTitle().setText("正在连接...");

		// Up to 3 connect retries of 20 s each, then up to 3 service-discovery retries of 10 s
		// each.
		BleConnectOptions options = new BleConnectOptions.Builder()
				.setConnectRetry(3)   // 连接如果失败重试3次
				.setConnectTimeout(20000)   // 连接超时20s
				.setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
				.setServiceDiscoverTimeout(10000)  // 发现服务超时10s
				.build();

		BluetoothUtil.getClient().connect(mDevice.getAddress(), options, new BleConnectResponse() {
			@Override
			public void onResponse(int code, BleGattProfile profile) {
				BluetoothLog.v(String.format("profile:\n%s", profile));
				// Any other code skips straight to resetting the title below.
				if (code == REQUEST_SUCCESS) {
					// The flags are reset so results from a previously tapped device do not carry
					// into this one.
					findRec = false;
					findSen = false;
					needSendRightNow = false;
					sendPasswordSuccess = false;
					List<BleGattService> services = profile.getServices();
					for(BleGattService service : services){
						// A UUID string such as 0000ffe0-0000-1000-8000-00805f9b34fb gives "ffe0"
						// from substring(4,8); uppercasing makes the match case-insensitive.
						// Service FFE0 with FFE4 supplies the receive characteristic, and FFE5
						// with FFE9 the send characteristic.
						if(service.getUUID().toString().substring(4,8).toUpperCase().equals("FFE0")){
							List<BleGattCharacter> characters = service.getCharacters();
							for (BleGattCharacter ch : characters){
								if(ch.getUuid().toString().substring(4,8).toUpperCase().equals("FFE4")){
									findRec = true;
									BluetoothUtil.setRecService(service);
									BluetoothUtil.setRecCharacter(ch);
								}
							}
						}
						if(service.getUUID().toString().substring(4,8).toUpperCase().equals("FFE5")){
							List<BleGattCharacter> characters = service.getCharacters();
							for (BleGattCharacter ch : characters){
								if(ch.getUuid().toString().substring(4,8).toUpperCase().equals("FFE9")){
									findSen = true;
									BluetoothUtil.setSendService(service);
									BluetoothUtil.setSendCharacter(ch);
								}
							}
						}
						if(service.getUUID().toString().substring(4,8).toUpperCase().equals("180A")){
							List<BleGattCharacter> characters = service.getCharacters();
							for (BleGattCharacter ch : characters){
								if(ch.getUuid().toString().substring(4,8).toUpperCase().equals("2A23")){
									findMac = true;
								}
							}
						}
						// Service 1000 carries everything: 1002 receive, 1001 send, 1003 password,
						// 1005 start/end. If several matches occur, the last one assigned to
						// BluetoothUtil wins.
						if(service.getUUID().toString().substring(4,8).toUpperCase().equals("1000")){
							List<BleGattCharacter> characters = service.getCharacters();
							for (BleGattCharacter ch : characters){
								if(ch.getUuid().toString().substring(4,8).toUpperCase().equals("1002")){
									findRec = true;
									BluetoothUtil.setRecService(service);
									BluetoothUtil.setRecCharacter(ch);
								}
								if(ch.getUuid().toString().substring(4,8).toUpperCase().equals("1003")){
									needSendRightNow = true;
									BluetoothUtil.setPasswordCharacter(ch);
									Log.i("Bluetooth","password");
								}
								if(ch.getUuid().toString().substring(4,8).toUpperCase().equals("1005")){
									BluetoothUtil.setStartEndCharacter(ch);
									Log.i("Bluetooth","startEnd");
								}
								if(ch.getUuid().toString().substring(4,8).toUpperCase().equals("1001")){
									findSen = true;
									BluetoothUtil.setSendService(service);
									BluetoothUtil.setSendCharacter(ch);
								}
							}
						}
					}
					// devices with a password characteristic need 0x0F, the password, then 0x0F again
					if (needSendRightNow){
						byte[] value = new byte[]{0x0F};
						// Each write runs only after the previous one reports REQUEST_SUCCESS. Any
						// failure goes straight to dealConnectResult with sendPasswordSuccess
						// still false, which disconnects.
						BluetoothUtil.getClient().writeNoRsp(mDevice.getAddress(), BluetoothUtil.getSendService().getUUID(),BluetoothUtil.getStartEndCharacter().getUuid(), value, new BleWriteResponse() {
							@Override
							public void onResponse(int code) {
								if (code == REQUEST_SUCCESS) {
									// Writes the six bytes of password to the characteristic
									// stored by setPasswordCharacter.
									byte[] password = new byte[]{0x01,0x02,0x03,0x04,0x05,0x06};
									BluetoothUtil.getClient().writeNoRsp(mDevice.getAddress(), BluetoothUtil.getSendService().getUUID(),BluetoothUtil.getPasswordCharacter().getUuid(), password, new BleWriteResponse() {
										@Override
										public void onResponse(int code) {
											if (code == REQUEST_SUCCESS){
												byte[] valueStart = new byte[]{0x0F};
												BluetoothUtil.getClient().writeNoRsp(mDevice.getAddress(), BluetoothUtil.getSendService().getUUID(),BluetoothUtil.getStartEndCharacter().getUuid(), valueStart, new BleWriteResponse() {
													@Override
													public void onResponse(int code) {
														if (code == REQUEST_SUCCESS){
															sendPasswordSuccess = true;
														}
														// dealConnectResult runs whatever the code, so the
														// final write always yields a success or failure
														// outcome.
														dealConnectResult();
													}
												});
											}else {
												dealConnectResult();
											}
										}
									});
								} else {
									dealConnectResult();
								}
							}
						});
					}
					// Only devices without a password characteristic are decided here; for the
					// others the outcome arrives later through the write callbacks.
					if (!needSendRightNow){
						if (findRec && findSen){
							BluetoothUtil.setMac(mDevice.getAddress());
							MyToast.showToastShort("连接成功");
							// return skips the title reset because the activity is closing.
							finish();
							return;
						}else {
							BluetoothUtil.getClient().disconnect(mDevice.getAddress());
							BluetoothUtil.setMac(null);
							MyToast.showToastShort("连接失败");
						}
					}
				}
				// Reached after a failed connect, after a failed check, and right away for
				// password devices while their writes are still pending.
				getToolbarTitle().setText("设备列表");
			}
		});
	}

	/**
	 * Acts only for password devices and mirrors the success and failure branches in
	 * connectDevice, using sendPasswordSuccess instead of findRec and findSen.
	 */
	private void dealConnectResult(){
		if (needSendRightNow){
			if (sendPasswordSuccess){
				BluetoothUtil.setMac(mDevice.getAddress());
				MyToast.showToastShort("连接成功");
				finish();
			}else {
				BluetoothUtil.getClient().disconnect(mDevice.getAddress());
				BluetoothUtil.setMac(null);
				MyToast.showToastShort("连接失败");
			}
		}
	}

	private void connectDeviceIfNeeded() {
		// mConnected reflects the last status reported to the listener, so a tap is ignored while
		// that reports connected.
		if (!mConnected) {
			connectDevice();
		}
	}

	private final SearchResponse mSearchResponse = new SearchResponse() {
		@Override
		public void onSearchStarted() {
			BluetoothLog.w("MainActivity.onSearchStarted");
			getToolbarTitle().setText("扫描蓝牙中...");
			// The list is emptied at every scan start, so each scan shows only devices seen during
			// that scan.
			mDevices.clear();
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onDeviceFounded(SearchResult device) {
			// Duplicates are detected through SearchResult equality, and devices without an
			// advertised name are never listed.
			if(mDevices.contains(device) || TextUtils.isEmpty(device.device.getName())){
				return;
			}
			mDevices.add(device);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onSearchStopped() {
			BluetoothLog.w("MainActivity.onSearchStopped");
			getToolbarTitle().setText("设备列表");
			// The toast appears only when the whole scan found no named device.
			if (mDevices.size() == 0){
				MyToast.showToastShort("周边没有设备");
			}
		}

		@Override
		public void onSearchCanceled() {
			BluetoothLog.w("MainActivity.onSearchCanceled");
			getToolbarTitle().setText("设备列表");
		}
	};

	private void searchDevice() {
		// Scans for BLE devices only: 5000 ms per pass, repeated 2 times.
		SearchRequest request = new SearchRequest.Builder()
				.searchBluetoothLeDevice(5000, 2).build();

		BluetoothUtil.getClient().search(request, mSearchResponse);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scanning stops when the screen loses focus and is not restarted on resume; only creation
		// or Bluetooth turning on starts it again.
		BluetoothUtil.getClient().stopSearch();
	}

	@Override
	protected void onDestroy() {
		// Both listeners are removed so the Bluetooth client no longer calls back into this
		// destroyed activity.
		BluetoothUtil.getClient().unregisterBluetoothStateListener(mStateListener);
		if(mDevice != null){
			BluetoothUtil.getClient().unregisterConnectStatusListener(mDevice.getAddress(), mConnectStatusListener);
		}
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		// onCreate looks up views right after super.onCreate, so this layout must be set by
		// BaseActivity.
		return R.layout.activity_search;
	}

	@Override
	protected boolean isShowBacking() {
		return true;
	}
}
