/*
 * Supplies the splash view for the hosting mini-app framework and removes it when the framework
 * closes the splash. getSplashView creates a full-screen frame showing the launcher image and
 * registers it with MyApplication. onCloseSplash must come after it, because it removes that same
 * frame; it may then end the process, depending on a stored flag.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.update.DebugLog;

import com.lanvemex.mobilebhj.MyApplication;
import com.lanvemex.mobilebhj.R;

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;

public class SplashView implements IDCUniMPAppSplashView {

    public FrameLayout splashLayout;


    @Override
    public View getSplashView(final Context context, final String appid, final String path, final String query) {
        // Only the most recently created frame is kept, so the close call removes that one.
        splashLayout = new FrameLayout(context);
        //竖直填充
        splashLayout.setForegroundGravity(Gravity.FILL_VERTICAL);
        //显示的图片（可以根据个人需求进行设置）
        splashLayout.setBackgroundResource(R.mipmap.launcher);
        MyApplication.getInstance().addFrameLayout(splashLayout);
        DebugLog.log("创建splashView::",appid+"--"+path+"--"+query);
        return splashLayout;
    }

    @Override
    public void onCloseSplash(ViewGroup viewGroup) {
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("appPushCid", Context.MODE_PRIVATE);
        // The flag defaults to true, so unless it has been stored as false, closing the splash
        // exits the whole process.
        boolean isExitApp = sp.getBoolean("isExitApp", true);
        DebugLog.log("移除splashView", isExitApp+"");
        if (viewGroup != null){
            viewGroup.removeView(splashLayout);
        }
        MyApplication.getInstance().removeFrameLayout(splashLayout);

        if(isExitApp){
            System.exit(0);
        }
    }
}
