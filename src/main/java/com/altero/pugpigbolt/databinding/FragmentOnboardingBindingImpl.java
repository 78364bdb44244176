/*
 * Binds a LinearLayout root holding a WebView page, a VideoView and an action button to
 * FragmentOnboardingBinding, and tracks pending work in a lock-guarded bit mask. Construction maps
 * the three views by id, passes them to the parent and requests a full refresh. setTheme sets bit
 * 0x1 and asks for a rebind, and executeBindings takes and clears the bits, treating 0x1 or the
 * full-refresh bit 0x2 as cause to act.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.VideoView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class FragmentOnboardingBindingImpl extends FragmentOnboardingBinding {
  @Nullable
  private static final IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // Page, video and action take slots 1 to 3, matching the private constructor's casts.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.page, 1);
    sViewsWithIds.put(R.id.video, 2);
    sViewsWithIds.put(R.id.action, 3);
  }

  @NonNull
  private final LinearLayout mboundView0;

  /**
   * Set to 0x2 by invalidateAll in the constructor before it is ever read.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  public FragmentOnboardingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Four slots: root plus the three mapped views.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private FragmentOnboardingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0, (WebView) bindings[1], (VideoView) bindings[2], (Button) bindings[3]);
    this.mboundView0 = (LinearLayout) bindings[0];
    // Drops the tag the root carried while the tree was being mapped.
    this.mboundView0.setTag(null);
    setRootTag(root);
    // Queues the first pass at once.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Returns true only for BR.theme; any other id gives false, and a non-BoltTheme value fails
    // the cast.
    if (BR.theme == variableId) {
      setTheme((BoltTheme) variable);
      return true;
    }
    return false;
  }

  @Override
  public void setTheme(@Nullable BoltTheme theme) {
    this.mTheme = theme;
    synchronized(this) {
      // ORed so a pending full refresh is not lost.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.theme);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are tracked, so field changes never request a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized(this) {
      // Taking and zeroing under the lock lets a theme change during the pass set a new bit for
      // the next pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    BoltTheme theme = mTheme;
    // A theme set before the first pass gives 0x3 & 0x3 = 3; with a null theme the step is
    // skipped.
    if ((dirtyFlags & 0x3L) != 0 && theme != null) {
    }
  }
}
