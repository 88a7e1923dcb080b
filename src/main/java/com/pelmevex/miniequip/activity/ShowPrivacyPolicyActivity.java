/*
 * Shows the bundled privacy.pdf asset in a PDF viewer, below a toolbar with a title and a back
 * button.
 */
package com.pelmevex.miniequip.activity;

import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.barteksc.pdfviewer.PDFView;
import com.pelmevex.miniequip.R;

public class ShowPrivacyPolicyActivity extends BaseActivity {

	@BindView(R.id.pdfView)
	PDFView pdfView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ButterKnife.bind(this);
		getToolbarTitle().setText("隐私政策");

		// Pages scroll vertically from the first page, and double-tap zoom is on.
		pdfView.fromAsset("privacy.pdf")
				.enableSwipe(true) // allows to block changing pages using swipe
				.swipeHorizontal(false)
				.enableDoubletap(true)
				.defaultPage(0)
				.load();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_show_privacy_policy;
	}

	@Override
	protected boolean isShowBacking() {
		return true;
	}
}
