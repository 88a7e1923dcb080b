/*
 * Connects the views of SpecialActivity's layout to its fields and routes taps on the start/stop
 * button to onViewClicked, using ButterKnife's lookup helpers. The constructor performs every
 * lookup and wires the listener at once. unbind reverses this by nulling each field and detaching
 * the click listener, after which the binding cannot be used again.
 */
package com.pelmevex.miniequip.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelmevex.miniequip.R;
import com.pelmevex.miniequip.custom.SpecialInstrumentBoard;

public class SpecialActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks the bindings as already released.
   */
  private SpecialActivity target;

  /**
   * Kept so unbind can remove the click listener after the activity's field has been nulled.
   */
  private View startStopBtnView;

  @UiThread
  public SpecialActivity_ViewBinding(SpecialActivity target) {
    // Searches the whole window by starting from its decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SpecialActivity_ViewBinding(final SpecialActivity target, View source) {
    this.target = target;

    target.timeTv = Utils.findRequiredViewAsType(source, R.id.time_tv, "field 'timeTv'", TextView.class);
    target.totalTv = Utils.findRequiredViewAsType(source, R.id.total_tv, "field 'totalTv'", TextView.class);
    View view;
    // The description names both the field and the method, so a missing view is reported for
    // either use.
    view = Utils.findRequiredView(source, R.id.start_stop_btn, "field 'startStopBtn' and method 'onViewClicked'");
    target.startStopBtn = Utils.castView(view, R.id.start_stop_btn, "field 'startStopBtn'", Button.class);
    startStopBtnView = view;
    // The debouncing listener drops repeat taps that arrive in quick succession, so one tap
    // toggles the session once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.board = Utils.findRequiredViewAsType(source, R.id.board, "field 'board'", SpecialInstrumentBoard.class);
    target.topTv = Utils.findRequiredViewAsType(source, R.id.top_tv, "field 'topTv'", TextView.class);
    target.eleTv = Utils.findRequiredViewAsType(source, R.id.ele_tv, "field 'eleTv'", TextView.class);
    target.stateTv = Utils.findRequiredViewAsType(source, R.id.state_tv, "field 'stateTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SpecialActivity target = this.target;
    // A second unbind call fails here instead of touching the already-nulled view reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.timeTv = null;
    target.totalTv = null;
    target.startStopBtn = null;
    target.board = null;
    target.topTv = null;
    target.eleTv = null;
    target.stateTv = null;

    startStopBtnView.setOnClickListener(null);
    startStopBtnView = null;
  }
}
