/*
 * Wires four buttons of the theater player screen to the activity's single onClick handler, after
 * the parent binder has done its own binding. Each required view is looked up by id and given a
 * debouncing listener that passes on the clicked view, so onClick tells the buttons apart by view
 * id. Nothing is stored on the target, so unbind only defers to the parent.
 */
package com.tencent.abcmouse.video;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tencent.abcmouse.R;

public class TheaterArmVideoActivity$$ViewBinder<T extends TheaterArmVideoActivity> extends ArmVideoActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView throws when the id is absent from the layout, and the string names the
    // binding in that error.
    view = finder.findRequiredView(source, R.id.play_last_btn, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.play_next_btn, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.favorite_btn, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.web_close, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

  }
}
