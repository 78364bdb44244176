/*
 * Holds typed handles to a toolbar, a FrameLayout container and a TabLayout, plus a nullable
 * BoltTheme. A subclass fills them from the mapped tree and implements setTheme, whose value later
 * sets the toolbar and tab colours when bindings run.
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
import com.google.android.material.tabs.TabLayout;

public abstract class ActivityTabcontainerBinding extends ViewDataBinding {
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final TabLayout tabs;

  /**
   * Announced under BR.theme; while null, toolbar and tabs keep whatever colours they already had.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected ActivityTabcontainerBinding(Object _bindingComponent, View _root, int _localFieldCount, Toolbar toolbar, FrameLayout container, TabLayout tabs) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolbar = toolbar;
    this.container = container;
    this.tabs = tabs;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
