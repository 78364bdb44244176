/*
 * Holds typed handles to an options container and a message text view, plus a nullable BoltTheme.
 * A subclass supplies the views from the mapped tree and implements setTheme to store the theme
 * and request a rebind.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivitySubscribeBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout options;

  @NonNull
  public final TextView message;

  /**
   * Announced under BR.theme on change; null until setTheme runs.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected ActivitySubscribeBinding(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout options, TextView message) {
    super(_bindingComponent, _root, _localFieldCount);
    this.options = options;
    this.message = message;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
