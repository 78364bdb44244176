/*
 * Typed handle to the paywall layout: it exposes the message text and the sign-in and subscribe
 * buttons as final fields, and it holds the theme that subclasses push onto the views through
 * setTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentPaywallBinding extends ViewDataBinding {
  @NonNull
  public final TextView paywallMessage;

  @NonNull
  public final Button paywallSignin;

  @NonNull
  public final Button paywallSubscribe;

  /**
   * Holds the last theme passed to setTheme; it may be null, and getTheme returns it unchanged.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected FragmentPaywallBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView paywallMessage, Button paywallSignin, Button paywallSubscribe) {
    super(_bindingComponent, _root, _localFieldCount);
    this.paywallMessage = paywallMessage;
    this.paywallSignin = paywallSignin;
    this.paywallSubscribe = paywallSubscribe;
  }

  /**
   * Implementations store the theme and schedule a rebind; they do not paint the views at once.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
