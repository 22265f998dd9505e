/*
 * Base activity that, in onCreate, runs preBindView, creates the view object by reflection from
 * getVuClass, binds it to this activity and the presenter from getPresenter, then runs onBindView.
 * Subclasses supply the view class and presenter and reach the bound view through getVu.
 */
package com.ralvalor.im.uikit.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.ralvalor.im.base.frame.Presenter;
import com.ralvalor.im.base.frame.view.ActivityBaseView;

/**
 * Activity的基类：创建视图并绑定到Presenter
 */
public abstract class ImBaseActivity<P extends Presenter, V extends ActivityBaseView<P>> extends AppCompatActivity {

    /**
     * Null until onCreate has run, so getVu returns null before that.
     */
    private V vu;

    /**
     * 视图的实现类，需有无参构造
     */
    @NonNull
    protected abstract Class<? extends V> getVuClass();

    @NonNull
    protected abstract P getPresenter();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view exists, so an override must not use getVu.
        preBindView(savedInstanceState);
        try {
            // newInstance needs an accessible no-argument constructor; any failure is rethrown
            // unchecked, so onCreate stops instead of going on with a null view.
            vu = getVuClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        vu.bindView(this, getPresenter());
        // Runs only after bindView has finished, so overrides can use getVu here.
        onBindView(savedInstanceState);
    }

    /**
     * 绑定视图之前
     */
    protected void preBindView(@Nullable Bundle savedInstanceState) {
    }

    /**
     * 绑定视图之后
     */
    protected void onBindView(@Nullable Bundle savedInstanceState) {
    }

    public V getVu() {
        return vu;
    }

    public void showToast(@StringRes int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}
