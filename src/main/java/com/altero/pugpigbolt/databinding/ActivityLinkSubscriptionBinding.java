/*
 * Holds typed handles to a layout's field container, error text and link button, plus a nullable
 * BoltTheme. A subclass receives the views through the constructor once the tree is mapped and
 * implements setTheme to store the theme and schedule a rebind.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityLinkSubscriptionBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout fields;

  @NonNull
  public final TextView error;

  @NonNull
  public final Button link;

  /**
   * Bindable, so changes are announced under the BR.theme id; stays null until setTheme runs, and
   * getTheme returns it unchanged.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected ActivityLinkSubscriptionBinding(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout fields, TextView error, Button link) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fields = fields;
    this.error = error;
    this.link = link;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
