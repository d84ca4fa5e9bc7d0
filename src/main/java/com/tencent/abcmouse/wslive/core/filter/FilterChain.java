/*
 * Joins several VideoFilter stages into one, giving each stage's output texture to the next. Setup
 * and teardown reach every stage in list order.
 */
package com.tencent.abcmouse.wslive.core.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters one after the other, each on the texture the one before drew.
 */
public class FilterChain extends VideoFilter {
    private final List<VideoFilter> filters;

    public FilterChain(List<VideoFilter> filters) {
        // The list is copied, so later changes to the caller's list leave the chain unchanged.
        this.filters = new ArrayList<>(filters);
    }

    @Override
    public void onInit(int width, int height) {
        for (VideoFilter filter : filters) {
            filter.onInit(width, height);
        }
    }

    @Override
    public int onDraw(int texture) {
        for (VideoFilter filter : filters) {
            texture = filter.onDraw(texture);
        }
        // An empty chain returns its input texture unchanged.
        return texture;
    }

    @Override
    public void onDestroy() {
        for (VideoFilter filter : filters) {
            filter.onDestroy();
        }
    }
}
