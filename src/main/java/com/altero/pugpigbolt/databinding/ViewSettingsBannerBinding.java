/*
 * Typed handle to the settings banner layout, with its title and detail text views and the theme
 * that subclasses apply.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ViewSettingsBannerBinding extends ViewDataBinding {
  @NonNull
  public final TextView title;

  @NonNull
  public final TextView detail;

  /**
   * May be null; the subclass then skips theming.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected ViewSettingsBannerBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView title, TextView detail) {
    super(_bindingComponent, _root, _localFieldCount);
    this.title = title;
    this.detail = detail;
  }

  /**
   * Implementations record the theme and schedule a rebind rather than painting at once.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
