/*
 * A single no-argument method, so a lambda can implement it.
 */
package com.mivarex.prescreen.view.imp;

public interface INewsRefreshCallBackListener {
    /**
     * 新闻刷新的回调
     */
    void refreshNewsCallback();
}
