/*
 * Exposes the add-section-preferences layout's toolbar and sections container as final fields and
 * holds its one variable, theme. The views are fixed when the subclass constructs it from the
 * inflated layout, and setTheme is left to that subclass. getTheme returns null until a theme is
 * set.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityAddSectionPreferencesBinding extends ViewDataBinding {
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout sections;

  @Bindable
  protected BoltTheme mTheme;

  protected ActivityAddSectionPreferencesBinding(Object _bindingComponent, View _root, int _localFieldCount, Toolbar toolbar, LinearLayout sections) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolbar = toolbar;
    this.sections = sections;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
