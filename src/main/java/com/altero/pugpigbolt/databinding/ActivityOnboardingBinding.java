/*
 * Holds typed handles to a layout's ViewPager and its skip and next buttons, plus a nullable
 * BoltTheme. A subclass fills the view fields through the constructor after mapping the tree and
 * implements setTheme; getTheme reads the stored value back.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityOnboardingBinding extends ViewDataBinding {
  @NonNull
  public final ViewPager pager;

  @NonNull
  public final Button skip;

  @NonNull
  public final Button next;

  /**
   * Bindable, so changes are announced under BR.theme; null until setTheme is called.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected ActivityOnboardingBinding(Object _bindingComponent, View _root, int _localFieldCount, ViewPager pager, Button skip, Button next) {
    super(_bindingComponent, _root, _localFieldCount);
    this.pager = pager;
    this.skip = skip;
    this.next = next;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
