/*
 * Exposes the image gallery layout's gallery container as a final field and holds the theme
 * variable. The view comes from the subclass constructor, and setTheme is left to that subclass.
 * getTheme returns null until a theme is set.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityImageGalleryBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout galleryContainer;

  @Bindable
  protected BoltTheme mTheme;

  protected ActivityImageGalleryBinding(Object _bindingComponent, View _root, int _localFieldCount, FrameLayout galleryContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.galleryContainer = galleryContainer;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
