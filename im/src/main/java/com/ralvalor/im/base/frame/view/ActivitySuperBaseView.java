/*
 * Base view that binds to an Activity, sets its layout and then lets subclasses look up their
 * controls. Subclasses override getLayoutRes and injectView, and findViewById searches the bound
 * Activity.
 */
package com.ralvalor.im.base.frame.view;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.View;

import com.ralvalor.im.base.frame.Presenter;
import com.ralvalor.im.uikit.R;

/**
 * 视图的基类：设置布局，查找控件
 */
public class ActivitySuperBaseView<P extends Presenter> implements ActivityBaseView<P> {

    private Activity activity;
    private P presenter;

    @Override
    public void bindView(Activity activity, P presenter) {
        this.activity = activity;
        this.presenter = presenter;
        // The layout must be set before injectView, because lookups go through the Activity and
        // find nothing before setContentView.
        activity.setContentView(getLayoutRes());
        injectView();
    }

    /**
     * 视图的布局，默认只有导航栏
     */
    @LayoutRes
    protected int getLayoutRes() {
        return R.layout.im_uikit_toolbar_view;
    }

    /**
     * 布局设置后查找控件，子类覆写时先调用super
     */
    protected void injectView() {
    }

    protected View findViewById(@IdRes int id) {
        return activity.findViewById(id);
    }

    public Activity getActivity() {
        return activity;
    }

    public P getPresenter() {
        return presenter;
    }
}
