/*
 * Callback that receives the new horizontal and vertical scroll offsets.
 */
package com.welvivio.tv;

public interface OnScrollListener {
    public void onScroll(int newX, int newY);
}
