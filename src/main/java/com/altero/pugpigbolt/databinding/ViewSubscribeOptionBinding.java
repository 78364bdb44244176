/*
 * Typed handle to a subscription option row, with title and price text views and the theme
 * supplied by the owner.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ViewSubscribeOptionBinding extends ViewDataBinding {
  @NonNull
  public final TextView title;

  @NonNull
  public final TextView price;

  /**
   * Held for getTheme; null until setTheme runs.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Only stores the views; the subclass casts them from its bindings array.
   */
  protected ViewSubscribeOptionBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView title, TextView price) {
    super(_bindingComponent, _root, _localFieldCount);
    this.title = title;
    this.price = price;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
