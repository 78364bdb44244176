/*
 * Exposes the content layout's toolbar and content container as final fields and holds the theme
 * variable. The views come from the subclass constructor, and setTheme is left to that subclass.
 * getTheme returns null until a theme is set.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityContentBinding extends ViewDataBinding {
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout contentContainer;

  @Bindable
  protected BoltTheme mTheme;

  protected ActivityContentBinding(Object _bindingComponent, View _root, int _localFieldCount, Toolbar toolbar, FrameLayout contentContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolbar = toolbar;
    this.contentContainer = contentContainer;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
