/*
 * Shows a consent screen with three text blocks and two buttons. The bold policy title inside the
 * bottom text is a clickable span that opens ShowPrivacyPolicyActivity. Cancel only closes the
 * screen and stores nothing. Agree writes true under the key MyApplication.version into
 * MainActivity's private preferences, then closes.
 */
package com.pelmevex.miniequip.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelmevex.miniequip.MyApplication;
import com.pelmevex.miniequip.R;

public class PrivacyPolicyActivity extends Activity {

    private TextView topTV;
    private TextView centerTV;
    private TextView bottomTV;
    private Button cancelBtn;
    private Button okBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout is inflated with the
        // transparent style; views inflated earlier would not pick it up.
        this.setTheme(R.style.Transparent);
        setContentView(R.layout.activity_privacy_policy);
        topTV= findViewById(R.id.top_tv);
        topTV.setText("感谢您使用智能辐射检测APP！我们非常重视保护您的个人隐私信息，在使用本软件前，请仔细阅读《智能辐射检测隐私协议》，并且确保您了解所属内容。我们为了更好的为您提供服务，会在您同意并授权的情况下对您的信息进行收集、使用。包括：");
        centerTV= findViewById(R.id.center_tv);
        centerTV.setText("信息适用范围\n我们如何收集、使用辐射采集信息\n定位信息和Mac地址以及相机的使用\n您的信息保护和变更情况\n信息存储");
        bottomTV= findViewById(R.id.bottom_tv);
        SpannableStringBuilder builder = new SpannableStringBuilder("如果您同意并阅读《智能辐射检测隐私协议》,请选择\"同意\"，我们将竭尽全力保护您的信息安全。");
        ClickableSpan policyLink = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setClass(PrivacyPolicyActivity.this, ShowPrivacyPolicyActivity.class);
                startActivity(intent);
            }
        };
        // characters 8-19 are 《智能辐射检测隐私协议》, which opens the full policy
        builder.setSpan(policyLink,8,20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the span still renders, but taps never reach
        // policyLink.onClick.
        bottomTV.setMovementMethod(LinkMovementMethod.getInstance());
        bottomTV.setText(builder);
        cancelBtn= findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 PrivacyPolicyActivity.this.finish();
            }
        });
        okBtn=findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor belongs to the MainActivity instance found through MyApplication, not
                // to this activity, so the flag lands where MainActivity's getPreferences reads
                // it. That instance must exist, since the lookup result is dereferenced directly.
                SharedPreferences.Editor editor = MyApplication.findActivity(MainActivity.class).getPreferences(MODE_PRIVATE).edit();
                editor.putBoolean(MyApplication.version, true);
                // commit writes synchronously, so the flag is stored before finish closes the
                // screen.
                editor.commit();
                PrivacyPolicyActivity.this.finish();
            }
        });
    }
}
