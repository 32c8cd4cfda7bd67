/*
 * A FrameLayout that calls a listener every time a touch event passes through its interception
 * step. It always returns false, so the event still reaches the child views and the listener only
 * observes touches.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CustomLayout extends FrameLayout {
  OnTouchIntercepted onTouchIntercepted;

  public CustomLayout(@NonNull Context context) {
    super(context);
  }

  public CustomLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomLayout(
      @NonNull Context context,
      @Nullable AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // There is no null check, so setOnTouchIntercepted must be called before any touch reaches
    // this layout.
    onTouchIntercepted.onTouchIntercepted();
    return false;
  }

  interface OnTouchIntercepted {
    void onTouchIntercepted();
  }

  void setOnTouchIntercepted(OnTouchIntercepted onTouchIntercepted) {
    this.onTouchIntercepted = onTouchIntercepted;
  }
}
