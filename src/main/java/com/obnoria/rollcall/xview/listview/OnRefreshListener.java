/*
 * Callbacks a list uses to request a pull-down refresh or to load more.
 */
package com.obnoria.rollcall.xview.listview;

// 刷新监听器
public interface OnRefreshListener {
    void onDownPullRefresh();
    void onLoadingMore();
}
