/*
 * Typed handle to the timeline group layout: the tab bar, an error view, the timeline pager and a
 * loading indicator, plus the theme that subclasses apply.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.views.TimelineViewPager;
import com.google.android.material.tabs.TabLayout;

public abstract class FragmentTimelinegroupBinding extends ViewDataBinding {
  @NonNull
  public final TabLayout tabbar;

  /**
   * Typed only as View, so callers get no widget-specific methods from this field.
   */
  @NonNull
  public final View timelinegroupError;

  @NonNull
  public final TimelineViewPager viewpager;

  @NonNull
  public final FrameLayout loadingIndicator;

  /**
   * getTheme returns whatever setTheme last stored here, including null.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The views arrive already cast by the subclass; this constructor only stores them.
   */
  protected FragmentTimelinegroupBinding(Object _bindingComponent, View _root, int _localFieldCount, TabLayout tabbar, View timelinegroupError, TimelineViewPager viewpager, FrameLayout loadingIndicator) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tabbar = tabbar;
    this.timelinegroupError = timelinegroupError;
    this.viewpager = viewpager;
    this.loadingIndicator = loadingIndicator;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
