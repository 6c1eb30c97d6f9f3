/*
 * Shows a non-cancelable agreement dialog whose text contains two clickable document titles, and
 * reports the user's choice through AgreementListener. onCreate inflates the layout and calls
 * initAgreementText, which finds both titles in the string resource, styles them with spans and
 * wires each one to open ProtocolActivity with a page address. The agree and disagree buttons call
 * the listener with 3 or 4, so setListener must be called before the user can tap them. Link taps
 * share one static debounce timestamp across all dialogs.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import app.update.DebugLog;

import com.lanvemex.mobilebhj.R;
import com.lanvemex.mobilebhj.wxapi.ProtocolActivity;

public class AgreementDialog extends AlertDialog {


    public AgreementListener listener;
    public TextView textView;

    public Context context;
    /**
     * Character offsets of the titles in the agreement string. They are recomputed each time
     * initAgreementText runs and, being static, are shared by all instances.
     */
    public static int serviceStart;//服务协议起点坐标
    public static int serviceEnd;//服务协议终点坐标
    public static int privacyStart;//隐私文档起始点坐标
    public static int privacyEnd;//隐私文档终点坐标

    /**
     * Time in milliseconds of the last link tap checked by isFastClick; it starts at 0, so the
     * first tap always passes.
     */
    public static long lastClickTime;//上一次可点击点击的时间

    public AgreementDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_agreement);
        // Must follow setContentView, since it looks up views in the inflated layout.
        initAgreementText();
    }

    /**
     * 初始化隐私协议文本内容
     */
    public final void initAgreementText() {
        textView = findViewById(R.id.userArgTv);
        String mAllProtocol = context.getResources().getString(R.string.mypp_message);
        // Both titles must appear in the string; a missing one makes indexOf return -1, and the
        // spans below then get a negative start. Each title is six characters long, so a title
        // found at 10 gives start 10 and end 16.
        serviceStart = mAllProtocol.indexOf("《服务协议》");
        serviceEnd = serviceStart + "《服务协议》".length();
        privacyStart = mAllProtocol.indexOf("《隐私政策》");
        privacyEnd = privacyStart + "《隐私政策》".length();
        DebugLog.log("测试起", serviceStart+"");
        DebugLog.log("测试后", serviceEnd+"");
        //字体变色高亮
        SpannableString spannableString = new SpannableString(mAllProtocol);
        ForegroundColorSpan serviceSp = new ForegroundColorSpan(context.getResources().getColor(io.dcloud.base.R.color.image_color_blue));
        ForegroundColorSpan privacySp = new ForegroundColorSpan(context.getResources().getColor(io.dcloud.base.R.color.image_color_blue));

        //添加下滑线
        UnderlineSpan serviceUnderlineSpan = new UnderlineSpan();
        UnderlineSpan privacyUnderlineSpan = new UnderlineSpan();


        //设置点击事件
        ClickableSpan clickServiceSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                // Ignores taps within one second of the previous link tap, so a double tap opens
                // the page only once.
                if (isFastClick()) {
                    return;
                }

                Intent intent = new Intent(context, ProtocolActivity.class);
                intent.putExtra("url", "https://agreement.example/xieyi/hezuo.html");
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Turns off the clickable span's default underline and keeps the title blue
                // instead of the default link color.
                ds.setUnderlineText(false);
                ds.setColor(context.getResources().getColor(io.dcloud.base.R.color.image_color_blue));
                ds.clearShadowLayer();
            }
        };

        ClickableSpan clickPrivacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (isFastClick()) {
                    return;
                }

                Intent intent = new Intent(context, ProtocolActivity.class);
                intent.putExtra("url", "https://agreement.example/xieyi/yinsi.html");
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(context.getResources().getColor(io.dcloud.base.R.color.image_color_blue));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };

        // 设置点击事件
        findViewById(R.id.agreeBtn).setOnClickListener(v -> onAgree(v));
        findViewById(R.id.notAgreeBtn).setOnClickListener(v -> onDisagree(v));

        spannableString.setSpan(serviceSp, serviceStart, serviceEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The underline covers only the text inside the brackets: with start 10 and end 16 it
        // spans offsets 11 to 15.
        spannableString.setSpan(serviceUnderlineSpan, serviceStart + 1, serviceEnd - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(clickServiceSpan, serviceStart, serviceEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        spannableString.setSpan(privacySp, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(privacyUnderlineSpan, privacyStart + 1, privacyEnd - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(clickPrivacySpan, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // LinkMovementMethod routes touches on the text to the ClickableSpan onClick handlers, and
        // the transparent highlight hides the pressed-link background.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
        textView.setText(spannableString);

        // Back presses and outside taps cannot close the dialog; only the buttons report a result,
        // and they do not dismiss the dialog themselves.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }


    /*******************************************************
     * 处理用户点击事件
     */


    private void onAgree(View v) {
        // Requires setListener to have been called first; reports 3 for agreement.
        listener.onResult(3);
    }

    private void onDisagree(View v) {
        listener.onResult(4);
    }

    /*******************************************************
     * Public methods
     */

    //设置回调监听
    public void setListener(AgreementListener listener) {
        this.listener = listener;
    }

    //防抖动
    public boolean isFastClick() {
        // Returns true when less than 1000 ms have passed, and it updates the timestamp on every
        // call, including rejected ones. Taps at T, T+500 and T+1200 ms give false, true, true,
        // because the last gap is measured from T+500.
        boolean flag = (System.currentTimeMillis() - lastClickTime) < 1000;
        lastClickTime = System.currentTimeMillis();
        return flag;
    }


    /*******************************************************
     * Interface 回调接口
     */

    public interface AgreementListener {

        //结果回调接口：3 用户点击同意；4 用户点击不同意
        void onResult(int result);
    }
}
