/*
 * Typed handle to the settings layout, exposing the items container and the theme that subclasses
 * apply through setTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentSettingsBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout items;

  /**
   * Null until setTheme is called, and it may be set back to null.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected FragmentSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout items) {
    super(_bindingComponent, _root, _localFieldCount);
    this.items = items;
  }

  /**
   * The implementation marks the theme dirty and requests a rebind.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
