/*
 * Base view for activities that adds a shared top toolbar. After the base views are injected, it
 * looks up the toolbar, title and back views and shows the toolbar. Showing it installs the
 * toolbar as the support action bar. On KitKat and later it also makes the status bar translucent
 * and pads the toolbar by the status bar height. It wires the back view to finish the activity for
 * NAVIGATE_BACK and applies the subclass's title. Subclasses choose the title and navigation style
 * by overriding getToolbarTitle and getToolbarType.
 */
package com.ralvalor.im.uikit.base;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvalor.im.base.frame.Presenter;
import com.ralvalor.im.base.frame.view.ActivitySuperBaseView;
import com.ralvalor.im.uikit.R;
import com.ralvalor.im.uikit.utils.ConvertUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;

/**
 * 生成一个顶部通用的视图
 */
public class ImActivitySuperView<P extends Presenter> extends ActivitySuperBaseView<P> {

    /**
     * Each field stays null when the layout has no view with that id; mToolBar and mToolbarTitle
     * are checked for null before use.
     */
    private Toolbar mToolBar;
    private TextView mToolbarTitle;
    private ImageView mToolbarBack;

    @Override
    protected void injectView() {
        super.injectView();
        mToolBar = (Toolbar)findViewById(R.id.toolbar);
        mToolbarTitle =(TextView)findViewById(R.id.tv_title);
        mToolbarBack =(ImageView)findViewById(R.id.img_back);
        // Because injectView always calls this with true, the toolbar is shown by default, and a
        // subclass can call supportActionBar(false) to hide it.
        supportActionBar(true);
    }

    /**
     * 初始化导航栏
     */
    private void initToolBar() {
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolBar);
        // A translucent status bar lets the toolbar draw beneath it, and top padding equal to the
        // status bar height keeps the toolbar's content below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {   //透明状态栏
            setTranslucentStatus(true);
            mToolBar.setPadding(0,getStatusBarHeight(),0,0);
        }
        // Only NAVIGATE_BACK gets a click listener here, so the other types leave the back view
        // without one.
        switch (getToolbarType()){
            case ToolbarDef.NAVIGATE_BACK:
                mToolbarBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
                break;
        }

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getActivity().getWindow();
        WindowManager.LayoutParams winParams = getActivity().getWindow().getAttributes();
        // OR-ing sets only the translucent-status bit, and AND-ing with its complement clears only
        // that bit, so other window flags keep their values.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        // The changed params take effect only once they are written back to the window.
        win.setAttributes(winParams);
    }

    /**
     * 显示或隐藏导航栏
     */
    protected void supportActionBar(boolean isSupport) {
        if (isSupport) {
            if (mToolBar != null) {
                mToolBar.setVisibility(View.VISIBLE);
                initToolBar();
                // The default getToolbarTitle returns -1, so a title is set only when a subclass
                // returns a positive string resource id.
                if (getToolbarTitle() > 0) {
                    setTitle(getToolbarTitle());
                }
            }
        } else if (mToolBar != null) {
            mToolBar.setVisibility(View.GONE);
        }
    }


    /**
     * 获取状态栏的高度
     */
    private int getStatusBarHeight() {
        // The 25dp value, converted to pixels, is returned whenever the reflective lookup below
        // throws one of the caught exceptions.
        int defaultHeight=ConvertUtils.dp2px(getActivity(),25.0F);
        try {
            // Reflection reads the id of the internal status_bar_height dimension, and the
            // activity's Resources converts that id to a pixel size.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int id = Integer.parseInt(field.get(obj).toString());
            return  getActivity().getResources().getDimensionPixelSize(id);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return defaultHeight;
    }

    /**
     * Returning -1 means no title; subclasses override this to return a string resource id.
     */
    protected int getToolbarTitle() {
        // 需要在子类设置
        return -1;
    }

    public void setTitle(@StringRes int titleId) {
        if (mToolbarTitle != null) {
            mToolbarTitle.setText(titleId);
        }
    }

    public void setTitle(CharSequence title) {
        if (mToolbarTitle != null) {
            mToolbarTitle.setText(title);
        }
    }

    /**
     * Navigation styles for getToolbarType; initToolBar acts on NAVIGATE_BACK alone.
     */
    public static class ToolbarDef {
        public static final int NAVIGATE_BACK = 0;
        public static final int NAVIGATE_DEFAULT = 1;
        public static final int NAVIGATE_OTHER = 2;
        public static final int NAVIGATE_CUSTOM_BACK=3;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({NAVIGATE_BACK,NAVIGATE_DEFAULT,NAVIGATE_OTHER,NAVIGATE_CUSTOM_BACK})
        public @interface NavigateType{}
    }

    /**
     * 返回默认类型
     */
    @ToolbarDef.NavigateType
    protected int getToolbarType() {
        // With this default, the back view gets no click listener unless a subclass returns
        // NAVIGATE_BACK.
        return ToolbarDef.NAVIGATE_DEFAULT;
    }
}
