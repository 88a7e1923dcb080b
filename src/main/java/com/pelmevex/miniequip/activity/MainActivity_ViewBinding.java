/*
 * Connects MainActivity's fields to views found under a given root, wires three click handlers,
 * and undoes all of it in unbind. The constructor looks up each view by id and checks that it
 * exists and has the expected type. The start/stop button calls the no-argument onViewClicked,
 * while the camera and location buttons call onViewClicked with the clicked view. The three view
 * fields are kept only so that unbind can clear their listeners.
 */
package com.pelmevex.miniequip.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelmevex.miniequip.R;
import com.pelmevex.miniequip.custom.InstrumentBoard;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View startStopBtnView;
  private View cameraBtnView;
  private View localBtnView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the search root, so the activity's content must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // Throws when the id is missing or the view has another type, and names the field in the
    // message.
    target.board = Utils.findRequiredViewAsType(source, R.id.board, "field 'board'", InstrumentBoard.class);
    target.totalTv = Utils.findRequiredViewAsType(source, R.id.total_tv, "field 'totalTv'", TextView.class);
    target.timeTv = Utils.findRequiredViewAsType(source, R.id.time_tv, "field 'timeTv'", TextView.class);
    target.topTv = Utils.findRequiredViewAsType(source, R.id.top_tv, "field 'topTv'", TextView.class);
    target.eleTv = Utils.findRequiredViewAsType(source, R.id.ele_tv, "field 'eleTv'", TextView.class);
    target.alarmImage = Utils.findRequiredViewAsType(source, R.id.alarm_background, "field 'alarmImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.start_stop_btn, "field 'startStopBtn' and method 'onViewClicked'");
    target.startStopBtn = Utils.castView(view, R.id.start_stop_btn, "field 'startStopBtn'", Button.class);
    startStopBtnView = view;
    // The debouncing listener ignores further clicks on bound views until the main thread has
    // handled the first one, so a fast double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.stateTv = Utils.findRequiredViewAsType(source, R.id.state_tv, "field 'stateTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.camera_btn, "method 'onViewClicked'");
    cameraBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.local_btn, "method 'onViewClicked'");
    localBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // Calling unbind a second time throws, because the target reference is already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.board = null;
    target.totalTv = null;
    target.timeTv = null;
    target.topTv = null;
    target.eleTv = null;
    target.alarmImage = null;
    target.startStopBtn = null;
    target.stateTv = null;

    // Removing the listeners drops their references to the activity, so the views no longer keep
    // it reachable.
    startStopBtnView.setOnClickListener(null);
    startStopBtnView = null;
    cameraBtnView.setOnClickListener(null);
    cameraBtnView = null;
    localBtnView.setOnClickListener(null);
    localBtnView = null;
  }
}
