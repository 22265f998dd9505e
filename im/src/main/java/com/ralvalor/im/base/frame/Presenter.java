package com.ralvalor.im.base.frame;

/**
 * 界面的控制层，由Activity实现并交给视图
 */
public interface Presenter {
}
