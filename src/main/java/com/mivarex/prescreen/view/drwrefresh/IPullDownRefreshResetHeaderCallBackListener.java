/*
 * One no-argument callback, implementable as a lambda or method reference.
 */
package com.mivarex.prescreen.view.drwrefresh;

public interface IPullDownRefreshResetHeaderCallBackListener {
    /**
     * 刷新动作执行完成的回调，在回调里面复位首headerView的布局
     */
    void resetHeaderViewCallback();
}
