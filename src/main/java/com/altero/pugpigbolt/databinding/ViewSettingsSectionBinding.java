/*
 * Typed handle to a settings section header layout, exposing its title text view and the theme
 * given by the owner.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ViewSettingsSectionBinding extends ViewDataBinding {
  @NonNull
  public final TextView title;

  /**
   * Stored by setTheme and read back by getTheme; it may be null.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Stores the title view that the subclass casts from its bindings array.
   */
  protected ViewSettingsSectionBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.title = title;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
