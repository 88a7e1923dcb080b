/*
 * Lets the user toggle sound mode, edit a threshold and a time value and send them to a Bluetooth
 * device, read the threshold and running total back, and clear that total. Each button click
 * disables its button, posts a 2000 ms timeout and then issues a BluetoothUtil request. Replies
 * arrive as EventBus MessageEvents on the main thread, where onMessageEvent cancels the matching
 * Handler, re-enables the button and writes the value into UserSettings. The activity must be
 * registered with EventBus (done in onCreate) before any reply can reach it, and it unregisters in
 * onDestroy.
 */
package com.pelmevex.miniequip.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pelmevex.miniequip.R;
import com.pelmevex.miniequip.entity.MessageEvent;
import com.pelmevex.miniequip.entity.UserSettings;
import com.pelmevex.miniequip.utils.BluetoothUtil;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseActivity {

	@BindView(R.id.sound_switch)
	Switch soundSwitch;
	@BindView(R.id.threshold_value)
	EditText thresholdValue;
	@BindView(R.id.thr_send_btn)
	Button thrSendBtn;
	@BindView(R.id.time_value)
	EditText timeValue;
	@BindView(R.id.time_send_btn)
	Button timeSendBtn;
	@BindView(R.id.thr_update_btn)
	Button thrUpdateBtn;
	@BindView(R.id.total_clear_btn)
	Button totalClearBtn;
	@BindView(R.id.total_update_btn)
	Button totalUpdateBtn;
	@BindView(R.id.total_value)
	TextView totalValue;
	@BindView(R.id.total_start_time)
	TextView totalStartTime;
	@BindView(R.id.total_end_time)
	TextView totalEndTime;

	/**
	 * Hold the last threshold and time value sent, captured at click time; the success branches of
	 * onMessageEvent store these fields because those events carry no value.
	 */
	private float newThresholdValue = 0;
	private float newTimeValue = 0;

	/**
	 * Read by the threshold TextWatcher: with 2, "1.234" is cut to "1.23".
	 */
	private int digits = 2;// 小数点后有2位

	/**
	 * Set false before each send and true by the matching success event; the send timeouts check
	 * them so no error shows once the reply has come.
	 */
	private boolean thrSuccess = false;
	private boolean timeSuccess = false;

	/**
	 * Each click creates a fresh Handler for its request kind; the reply branch in onMessageEvent
	 * calls removeCallbacksAndMessages(null) on it to cancel the pending timeout.
	 */
	private Handler thrHandler;//阀值发送计时

	private Handler timeHandler;//时间发送计时

	private Handler thrUpdateHandler;//阀值更新计时

	private Handler totalClearHandler;//清除更新计时

	private Handler totalUpdateHandler;//累计更新计时

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ButterKnife.bind(this);
		getToolbarTitle().setText("用户设置");

		soundSwitch.setChecked(UserSettings.getInstance().isPlaySoundMode());
		newThresholdValue = UserSettings.getInstance().getThresholdValue();

		thresholdValue.setText(String.valueOf(UserSettings.getInstance().getThresholdValue()));
		timeValue.setText(String.valueOf(UserSettings.getInstance().getTimeValue()));
		soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Passes the stored threshold back unchanged, so only the sound mode changes.
				UserSettings.getInstance().setNewValue(isChecked, UserSettings.getInstance().getThresholdValue());
			}
		});

		thresholdValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps at most digits decimal places. For "1.234" the dot is at index 1 and
				// 5-1-1=3 > 2, so the text becomes subSequence(0, 4) = "1.23" and the cursor moves
				// to the end. setText runs this watcher again on the shorter text, which then
				// passes.
				if (s.toString().contains(".")) {
					if (s.length() - 1 - s.toString().indexOf(".") > digits) {
						s = s.toString().subSequence(0,
								s.toString().indexOf(".") + digits + 1);
						thresholdValue.setText(s);
						thresholdValue.setSelection(s.length());
					}
				}
				// A lone "." becomes "0." with the cursor after the dot, so the value always has a
				// digit before the dot.
				if (s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					thresholdValue.setText(s);
					thresholdValue.setSelection(2);
				}

				// A leading zero may only be followed by a dot: "05" is cut back to "0", while
				// "0.5" is left alone.
				if (s.toString().startsWith("0")
						&& s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						thresholdValue.setText(s.subSequence(0, 1));
						thresholdValue.setSelection(1);
						return;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Registered before the total is requested below, so the GetTotalValue reply can reach
		// onMessageEvent. This request posts no timeout Handler, which is why that branch checks
		// totalUpdateHandler for null.
		EventBus.getDefault().register(this);
		// %.3f shows three decimals, e.g. 12.5 as "12.500".
		totalValue.setText(String.format("%.3f", UserSettings.getInstance().getTotalValue()));
		String mac = BluetoothUtil.getMac();
		if (mac != null) {
			BluetoothUtil.getTotalValue();
		}
		totalStartTime.setText(UserSettings.getInstance().getClearTime());
		totalEndTime.setText(UserSettings.getInstance().getTotalEndTime());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the register call in onCreate, so the bus stops delivering to this finished
		// activity.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_settings;
	}

	@Override
	protected boolean isShowBacking() {
		return true;
	}


	/**
	 * Every action needs a non-null MAC, and a send a value in its field. It disables its button
	 * and posts a 2000 ms timeout that toasts and re-enables the button. Only then does it send the
	 * request, so the reply handler always has a timeout to cancel.
	 */
	@OnClick({R.id.thr_send_btn, R.id.time_send_btn, R.id.thr_update_btn, R.id.total_update_btn, R.id.total_clear_btn})
	public void onViewClicked(View view) {
		String mac;
		switch (view.getId()) {
			case R.id.thr_send_btn:
				mac = BluetoothUtil.getMac();
				if (mac != null) {
					// An empty field shows the failure toast and breaks out before anything is
					// disabled or sent.
					if (thresholdValue.length() == 0) {
						showError("阈值下发失败");
						break;
					}
					thrSendBtn.setEnabled(false);
					newThresholdValue = Float.valueOf(thresholdValue.getText().toString());
					thrSuccess = false;
					thrHandler = new Handler();
					thrHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!thrSuccess) {
								showError("阈值下发失败");
								thrSendBtn.setEnabled(true);
							}
						}
					}, 2000);
					BluetoothUtil.setThrValue(newThresholdValue);
				} else {
					Toast.makeText(SettingsActivity.this, "设备尚未连接", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.time_send_btn:
				mac = BluetoothUtil.getMac();
				if (mac != null) {
					if (timeValue.length() == 0) {
						showError("时间下发失败");
						break;
					}
					timeSendBtn.setEnabled(false);
					newTimeValue = Float.valueOf(timeValue.getText().toString());
					timeSuccess = false;
					timeHandler = new Handler();
					timeHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!timeSuccess) {
								showError("时间下发失败");
								timeSendBtn.setEnabled(true);
							}
						}
					}, 2000);
					BluetoothUtil.setTimeValue(newTimeValue);
				} else {
					Toast.makeText(SettingsActivity.this, "设备尚未连接", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.thr_update_btn:
				mac = BluetoothUtil.getMac();
				if (mac != null) {
					// Update and clear timeouts have no success flag; only
					// removeCallbacksAndMessages in the reply branch stops their error toast.
					thrUpdateBtn.setEnabled(false);
					thrUpdateHandler = new Handler();
					thrUpdateHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showError("阈值获取失败");
							thrUpdateBtn.setEnabled(true);
						}
					}, 2000);
					BluetoothUtil.getThrValue();
				} else {
					Toast.makeText(SettingsActivity.this, "设备尚未连接", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.total_clear_btn:
				mac = BluetoothUtil.getMac();
				if (mac != null) {
					totalClearBtn.setEnabled(false);
					totalClearHandler = new Handler();
					totalClearHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showError("累计清除失败");
							totalClearBtn.setEnabled(true);
						}
					}, 2000);
					BluetoothUtil.clearTotalValue();
				} else {
					Toast.makeText(SettingsActivity.this, "设备尚未连接", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.total_update_btn:
				mac = BluetoothUtil.getMac();
				if (mac != null) {
					totalUpdateBtn.setEnabled(false);
					totalUpdateHandler = new Handler();
					totalUpdateHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showError("累计获取失败");
							totalUpdateBtn.setEnabled(true);
						}
					}, 2000);
					BluetoothUtil.getTotalValue();
				} else {
					Toast.makeText(SettingsActivity.this, "设备尚未连接", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	/**
	 * Posts the toast through runOnUiThread, so callers need not be on the UI thread.
	 */
	private void showError(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Delivered on the main thread, so views are changed directly. Each branch matches one exact
	 * message string; the strings differ, so at most one branch runs per event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {//监听
		if (event.message.equals("ThrValueChangeSuccess")) {
			thrSuccess = true;
			// Keeps the current sound mode and stores the threshold captured when the send was
			// clicked.
			UserSettings.getInstance().setNewValue(UserSettings.getInstance().isPlaySoundMode(), newThresholdValue);
			Toast.makeText(SettingsActivity.this, "阈值修改成功", Toast.LENGTH_SHORT).show();
			thrSendBtn.setEnabled(true);
			thrHandler.removeCallbacksAndMessages(null);
		}
		if (event.message.equals("TimeValueChangeSuccess")) {
			timeSuccess = true;
			Toast.makeText(SettingsActivity.this, "时间修改成功", Toast.LENGTH_SHORT).show();
			timeSendBtn.setEnabled(true);
			timeHandler.removeCallbacksAndMessages(null);
			UserSettings.getInstance().setNewValue(newTimeValue);
		}
		if (event.message.equals("GetThrValue")) {
			Toast.makeText(SettingsActivity.this, "阈值获取成功", Toast.LENGTH_SHORT).show();
			thrUpdateBtn.setEnabled(true);
			thrUpdateHandler.removeCallbacksAndMessages(null);
			// event.data is the threshold the device reported. Writing it to the field fires the
			// TextWatcher, so a value such as 1.2345 is shown as 1.23.
			UserSettings.getInstance().setNewValue(UserSettings.getInstance().isPlaySoundMode(), event.data);
			newThresholdValue = event.data;
			thresholdValue.setText(String.valueOf(UserSettings.getInstance().getThresholdValue()));
		}
		if (event.message.equals("GetTotalValue")) {
			Toast.makeText(SettingsActivity.this, "累计获取成功", Toast.LENGTH_SHORT).show();
			totalUpdateBtn.setEnabled(true);
			// Null if no update click has happened yet, as for the request sent from onCreate.
			if (totalUpdateHandler != null) {
				totalUpdateHandler.removeCallbacksAndMessages(null);
			}
			totalValue.setText(String.format("%.3f", event.data));
			UserSettings.getInstance().setNewTotalValue(event.data);
			totalStartTime.setText(UserSettings.getInstance().getClearTime());
			// The end time is stamped with the current time whenever a total arrives, then read
			// back for display.
			UserSettings.getInstance().setNewEndValue(new Date());
			totalEndTime.setText(UserSettings.getInstance().getTotalEndTime());
		}
		if (event.message.equals("TotalValueClearSuccessSetting")) {
			totalClearBtn.setEnabled(true);
			totalClearHandler.removeCallbacksAndMessages(null);
			// Shows a literal "0.0" rather than the %.3f format; the start and end times are
			// re-read from UserSettings, which this branch does not write.
			totalValue.setText("0.0");
			totalStartTime.setText(UserSettings.getInstance().getClearTime());
			totalEndTime.setText(UserSettings.getInstance().getTotalEndTime());
		}
	}

}
