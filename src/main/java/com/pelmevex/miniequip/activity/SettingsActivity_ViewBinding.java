/*
 * Connects SettingsActivity's fields to the views in its layout and routes clicks on the five
 * action buttons to onViewClicked. The constructor looks up each required view by id in the given
 * root (by default the window's decor view) and fails with an exception if a view is missing or
 * has the wrong type. Each button's view is kept in a field so that unbind can detach its
 * listener. unbind then nulls every activity field and may be called only once.
 */
package com.pelmevex.miniequip.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelmevex.miniequip.R;

public class SettingsActivity_ViewBinding implements Unbinder {
	/**
	 * Cleared in unbind; a null target marks the binding as already released.
	 */
	private SettingsActivity target;

	/**
	 * Kept only so that unbind can remove the click listeners.
	 */
	private View thrSendClickView;
	private View timeSendClickView;
	private View thrUpdateClickView;
	private View totalClearClickView;
	private View totalUpdateClickView;

	@UiThread
	public SettingsActivity_ViewBinding(SettingsActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
		this.target = target;

		View view;
		target.soundSwitch = Utils.findRequiredViewAsType(source, R.id.sound_switch, "field 'soundSwitch'", Switch.class);
		target.thresholdValue = Utils.findRequiredViewAsType(source, R.id.threshold_value, "field 'thresholdValue'", EditText.class);
		// Buttons use findRequiredView and then castView because the same view also gets a
		// listener; plain fields use findRequiredViewAsType. The description string appears in the
		// error if the view is absent.
		view = Utils.findRequiredView(source, R.id.thr_send_btn, "field 'thrSendBtn' and method 'onViewClicked'");
		target.thrSendBtn = Utils.castView(view, R.id.thr_send_btn, "field 'thrSendBtn'", Button.class);
		thrSendClickView = view;
		// DebouncingOnClickListener ignores further clicks until the main thread has handled the
		// first, so one quick double tap does not start two requests.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.onViewClicked(clicked);
			}
		});
		target.timeValue = Utils.findRequiredViewAsType(source, R.id.time_value, "field 'timeValue'", EditText.class);
		view = Utils.findRequiredView(source, R.id.time_send_btn, "field 'timeSendBtn' and method 'onViewClicked'");
		target.timeSendBtn = Utils.castView(view, R.id.time_send_btn, "field 'timeSendBtn'", Button.class);
		timeSendClickView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.onViewClicked(clicked);
			}
		});
		view = Utils.findRequiredView(source, R.id.thr_update_btn, "field 'thrUpdateBtn' and method 'onViewClicked'");
		target.thrUpdateBtn = Utils.castView(view, R.id.thr_update_btn, "field 'thrUpdateBtn'", Button.class);
		thrUpdateClickView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.onViewClicked(clicked);
			}
		});
		view = Utils.findRequiredView(source, R.id.total_clear_btn, "field 'totalClearBtn' and method 'onViewClicked'");
		target.totalClearBtn = Utils.castView(view, R.id.total_clear_btn, "field 'totalClearBtn'", Button.class);
		totalClearClickView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.onViewClicked(clicked);
			}
		});
		view = Utils.findRequiredView(source, R.id.total_update_btn, "field 'totalUpdateBtn' and method 'onViewClicked'");
		target.totalUpdateBtn = Utils.castView(view, R.id.total_update_btn, "field 'totalUpdateBtn'", Button.class);
		totalUpdateClickView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.onViewClicked(clicked);
			}
		});
		target.totalValue = Utils.findRequiredViewAsType(source, R.id.total_value, "field 'totalValue'", TextView.class);
		target.totalStartTime = Utils.findRequiredViewAsType(source, R.id.total_start_time, "field 'totalStartTime'", TextView.class);
		target.totalEndTime = Utils.findRequiredViewAsType(source, R.id.total_end_time, "field 'totalEndTime'", TextView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		SettingsActivity target = this.target;
		// A second unbind throws instead of doing nothing, because target was set to null the
		// first time.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.soundSwitch = null;
		target.thresholdValue = null;
		target.thrSendBtn = null;
		target.timeValue = null;
		target.timeSendBtn = null;
		target.thrUpdateBtn = null;
		target.totalClearBtn = null;
		target.totalUpdateBtn = null;
		target.totalValue = null;
		target.totalStartTime = null;
		target.totalEndTime = null;

		// Listeners are removed so the views no longer hold the anonymous listeners that reference
		// the activity.
		thrSendClickView.setOnClickListener(null);
		thrSendClickView = null;
		timeSendClickView.setOnClickListener(null);
		timeSendClickView = null;
		thrUpdateClickView.setOnClickListener(null);
		thrUpdateClickView = null;
		totalClearClickView.setOnClickListener(null);
		totalClearClickView = null;
		totalUpdateClickView.setOnClickListener(null);
		totalUpdateClickView = null;
	}
}
