package com.ralvalor.im.base.frame.view;

import android.app.Activity;

import com.ralvalor.im.base.frame.Presenter;

/**
 * Activity的视图层
 */
public interface ActivityBaseView<P extends Presenter> {

    /**
     * 将视图绑定到Activity和它的Presenter
     */
    void bindView(Activity activity, P presenter);
}
