/*
 * Binds the privacy policy screen's PDF view field from a root view and clears it again in unbind.
 * The one-argument constructor searches the window's decor view.
 */
package com.pelmevex.miniequip.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.barteksc.pdfviewer.PDFView;
import com.pelmevex.miniequip.R;

public class ShowPrivacyPolicyActivity_ViewBinding implements Unbinder {
  private ShowPrivacyPolicyActivity target;

  @UiThread
  public ShowPrivacyPolicyActivity_ViewBinding(ShowPrivacyPolicyActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ShowPrivacyPolicyActivity_ViewBinding(ShowPrivacyPolicyActivity target, View source) {
    this.target = target;

    // Throws if the pdfView id is absent or the view is not a PDFView.
    target.pdfView = Utils.findRequiredViewAsType(source, R.id.pdfView, "field 'pdfView'", PDFView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShowPrivacyPolicyActivity target = this.target;
    // A second unbind throws because the target is already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pdfView = null;
  }
}
