/*
 * Binds KingCardWebviewActivity's title, back button and web container to their views, and routes
 * back button clicks to the activity's onClick through a debouncing listener. unbind clears the
 * three fields.
 */
package com.tencent.abcmouse.web;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tencent.abcmouse.R;

public class KingCardWebviewActivity$$ViewBinder<T extends KingCardWebviewActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    // The back button is both a bound field and a click target; DebouncingOnClickListener ignores
    // rapid repeat clicks.
    view = finder.findRequiredView(source, R.id.back_btn, "field 'backBtn' and method 'onClick'");
    target.backBtn = finder.castView(view, R.id.back_btn, "field 'backBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.web_container, "field 'webContainer'");
    target.webContainer = finder.castView(view, R.id.web_container, "field 'webContainer'");
  }

  @Override
  public void unbind(T target) {
    target.title = null;
    target.backBtn = null;
    target.webContainer = null;
  }
}
