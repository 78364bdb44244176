/*
 * Turns Android layout resource ids and root-view tags into data-binding objects for the app's 23
 * bound layouts. A call to getDataBinder first maps the public R.layout id through
 * INTERNAL_LAYOUT_ID_LOOKUP to a local number from 1 to 23. It then checks that the root view's
 * tag reads "layout/<name>_0" and builds the matching binding class. getLayoutId runs the other
 * way, from a tag string to an R.layout id, and convertBrIdToString names binding property ids.
 * All lookup state sits in static tables that are filled once in static initializers and only read
 * afterwards.
 */
package com.altero.pugpigbolt;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.databinding.ActivityAddSectionPreferencesBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityAuthLogInBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityContentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityCustomSettingsBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityImageGalleryBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityLinkSubscriptionBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityOnboardingBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySavedTimelineBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySettingsContentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityTabcontainerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentContentBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentGalleryImageBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentPaywallBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentSettingsBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentWebviewBindingImpl;
import com.altero.pugpigbolt.databinding.ViewSettingsBannerBindingImpl;
import com.altero.pugpigbolt.databinding.ViewSettingsCellBindingImpl;
import com.altero.pugpigbolt.databinding.ViewSettingsSectionBindingImpl;
import com.altero.pugpigbolt.databinding.ViewSettingsTextresizeBindingImpl;
import com.altero.pugpigbolt.databinding.ViewSubscribeOptionBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local numbers start at 1, not 0, because SparseIntArray.get returns 0 for a missing key, and
   * getDataBinder treats 0 as "not one of these layouts". A new layout needs a fresh positive
   * constant, a put in the static block below, a switch case in getDataBinder and a tag entry in
   * InnerLayoutIdLookup; missing any of these makes the lookups disagree.
   */
  private static final int LAYOUT_ACTIVITYADDSECTIONPREFERENCES = 1;

  private static final int LAYOUT_ACTIVITYAUTHLOGIN = 2;

  private static final int LAYOUT_ACTIVITYCONTENT = 3;

  private static final int LAYOUT_ACTIVITYCUSTOMSETTINGS = 4;

  private static final int LAYOUT_ACTIVITYIMAGEGALLERY = 5;

  private static final int LAYOUT_ACTIVITYLINKSUBSCRIPTION = 6;

  private static final int LAYOUT_ACTIVITYONBOARDING = 7;

  private static final int LAYOUT_ACTIVITYSAVEDTIMELINE = 8;

  private static final int LAYOUT_ACTIVITYSETTINGSCONTENT = 9;

  private static final int LAYOUT_ACTIVITYSUBSCRIBE = 10;

  private static final int LAYOUT_ACTIVITYTABCONTAINER = 11;

  private static final int LAYOUT_FRAGMENTCONTENT = 12;

  private static final int LAYOUT_FRAGMENTGALLERYIMAGE = 13;

  private static final int LAYOUT_FRAGMENTONBOARDING = 14;

  private static final int LAYOUT_FRAGMENTPAYWALL = 15;

  private static final int LAYOUT_FRAGMENTSETTINGS = 16;

  private static final int LAYOUT_FRAGMENTTIMELINEGROUP = 17;

  private static final int LAYOUT_FRAGMENTWEBVIEW = 18;

  private static final int LAYOUT_VIEWSETTINGSBANNER = 19;

  private static final int LAYOUT_VIEWSETTINGSCELL = 20;

  private static final int LAYOUT_VIEWSETTINGSSECTION = 21;

  private static final int LAYOUT_VIEWSETTINGSTEXTRESIZE = 22;

  private static final int LAYOUT_VIEWSUBSCRIBEOPTION = 23;

  /**
   * Keyed by R.layout values, which are large and not contiguous, so a sparse map is used instead
   * of indexing an array; the initial capacity of 23 matches the number of puts below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(23);

  static {
    // Each R.layout id maps to exactly one local constant; putting the same key twice would
    // silently keep only the last value.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_add_section_preferences, LAYOUT_ACTIVITYADDSECTIONPREFERENCES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_auth_log_in, LAYOUT_ACTIVITYAUTHLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_content, LAYOUT_ACTIVITYCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_custom_settings, LAYOUT_ACTIVITYCUSTOMSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_image_gallery, LAYOUT_ACTIVITYIMAGEGALLERY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_link_subscription, LAYOUT_ACTIVITYLINKSUBSCRIPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_onboarding, LAYOUT_ACTIVITYONBOARDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_saved_timeline, LAYOUT_ACTIVITYSAVEDTIMELINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings_content, LAYOUT_ACTIVITYSETTINGSCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_subscribe, LAYOUT_ACTIVITYSUBSCRIBE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_tabcontainer, LAYOUT_ACTIVITYTABCONTAINER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_content, LAYOUT_FRAGMENTCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_gallery_image, LAYOUT_FRAGMENTGALLERYIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_onboarding, LAYOUT_FRAGMENTONBOARDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_paywall, LAYOUT_FRAGMENTPAYWALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_settings, LAYOUT_FRAGMENTSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_timelinegroup, LAYOUT_FRAGMENTTIMELINEGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_webview, LAYOUT_FRAGMENTWEBVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_settings_banner, LAYOUT_VIEWSETTINGSBANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_settings_cell, LAYOUT_VIEWSETTINGSCELL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_settings_section, LAYOUT_VIEWSETTINGSSECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_settings_textresize, LAYOUT_VIEWSETTINGSTEXTRESIZE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_subscribe_option, LAYOUT_VIEWSUBSCRIBEOPTION);
  }

  /**
   * Builds the binding for a layout inflated as a single root view, or returns null when layoutId
   * is not one of the 23 layouts in the table.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layoutId yields 0 here, so the whole switch is skipped and the method falls
    // through to return null instead of throwing.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is checked before the switch, so an untagged root view of a known layout throws
      // RuntimeException rather than returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case either returns or throws, so there is no fall-through between cases. For
      // example, R.layout.fragment_content maps to 12, and a view tagged
      // "layout/fragment_content_0" then yields a FragmentContentBindingImpl.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYADDSECTIONPREFERENCES: {
          // equals is called on the literal, so a tag that is not a String simply fails the
          // comparison and reaches the throw below instead of causing a ClassCastException.
          if("layout/activity_add_section_preferences_0".equals(tag)) {
            return new ActivityAddSectionPreferencesBindingImpl(component, view);
          }
          // A tag for a different layout, or any other suffix than "_0", lands here, and the
          // message includes the value received so the mismatch can be traced.
          throw new IllegalArgumentException("The tag for activity_add_section_preferences is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYAUTHLOGIN: {
          if("layout/activity_auth_log_in_0".equals(tag)) {
            return new ActivityAuthLogInBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_auth_log_in is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCONTENT: {
          if("layout/activity_content_0".equals(tag)) {
            return new ActivityContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_content is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCUSTOMSETTINGS: {
          if("layout/activity_custom_settings_0".equals(tag)) {
            return new ActivityCustomSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_custom_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYIMAGEGALLERY: {
          if("layout/activity_image_gallery_0".equals(tag)) {
            return new ActivityImageGalleryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_image_gallery is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLINKSUBSCRIPTION: {
          if("layout/activity_link_subscription_0".equals(tag)) {
            return new ActivityLinkSubscriptionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_link_subscription is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYONBOARDING: {
          if("layout/activity_onboarding_0".equals(tag)) {
            return new ActivityOnboardingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_onboarding is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSAVEDTIMELINE: {
          if("layout/activity_saved_timeline_0".equals(tag)) {
            return new ActivitySavedTimelineBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_saved_timeline is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSETTINGSCONTENT: {
          if("layout/activity_settings_content_0".equals(tag)) {
            return new ActivitySettingsContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_settings_content is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSUBSCRIBE: {
          if("layout/activity_subscribe_0".equals(tag)) {
            return new ActivitySubscribeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_subscribe is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTABCONTAINER: {
          if("layout/activity_tabcontainer_0".equals(tag)) {
            return new ActivityTabcontainerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_tabcontainer is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCONTENT: {
          if("layout/fragment_content_0".equals(tag)) {
            return new FragmentContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_content is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTGALLERYIMAGE: {
          if("layout/fragment_gallery_image_0".equals(tag)) {
            return new FragmentGalleryImageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_gallery_image is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTONBOARDING: {
          if("layout/fragment_onboarding_0".equals(tag)) {
            return new FragmentOnboardingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_onboarding is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTPAYWALL: {
          if("layout/fragment_paywall_0".equals(tag)) {
            return new FragmentPaywallBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_paywall is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSETTINGS: {
          if("layout/fragment_settings_0".equals(tag)) {
            return new FragmentSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTTIMELINEGROUP: {
          if("layout/fragment_timelinegroup_0".equals(tag)) {
            return new FragmentTimelinegroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_timelinegroup is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTWEBVIEW: {
          if("layout/fragment_webview_0".equals(tag)) {
            return new FragmentWebviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_webview is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWSETTINGSBANNER: {
          if("layout/view_settings_banner_0".equals(tag)) {
            return new ViewSettingsBannerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_settings_banner is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWSETTINGSCELL: {
          if("layout/view_settings_cell_0".equals(tag)) {
            return new ViewSettingsCellBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_settings_cell is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWSETTINGSSECTION: {
          if("layout/view_settings_section_0".equals(tag)) {
            return new ViewSettingsSectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_settings_section is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWSETTINGSTEXTRESIZE: {
          if("layout/view_settings_textresize_0".equals(tag)) {
            return new ViewSettingsTextresizeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_settings_textresize is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWSUBSCRIBEOPTION: {
          if("layout/view_subscribe_option_0".equals(tag)) {
            return new ViewSubscribeOptionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_subscribe_option is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for unknown layout ids, since the lookup holds only values 1 to 23 and each of
    // those has a case that returns or throws.
    return null;
  }

  /**
   * Variant for a layout with several root views; no case here builds a binding, so the result is
   * null whenever the method does not throw.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // Guarding null and empty input first keeps the views[0] access below from throwing
    // NullPointerException or ArrayIndexOutOfBoundsException.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // For a known layout, the first root view must still carry a tag, the same rule as in the
    // single-view method.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Reverse lookup from a root-view tag to its R.layout id, with 0 meaning "unknown". For example,
   * "layout/activity_content_0" returns R.layout.activity_content, while
   * "layout/activity_content_1" returns 0.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null tag is answered with 0 before the map lookup.
    if (tag == null) {
      return 0;
    }
    // The result is held as Integer so that a missing key can be tested for null; unboxing it
    // directly would throw NullPointerException for any unknown tag.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Maps a binding property id to its name through InnerBrLookup. SparseArray.get returns null for
   * a missing key, so any id other than 0 or 1 gives null.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Returns a one-element list holding a new instance of the base adapters mapper from the
   * data-binding library, sized to exactly that one entry.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class, so this table is built when the class is first used, on the first call to
   * convertBrIdToString, not when the outer class loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      // Id 0 is named "_all" and id 1 "theme"; these are the only two property ids known to this
      // mapper.
      sKeys.put(0, "_all");
      sKeys.put(1, "theme");
    }
  }

  /**
   * Tag-to-layout table used only by getLayoutId. Its keys must match the string literals tested
   * in getDataBinder exactly, or a tag accepted there would map to 0 here, or the reverse.
   */
  private static class InnerLayoutIdLookup {
    /**
     * Holds one entry for each of the 23 layouts in INTERNAL_LAYOUT_ID_LOOKUP; every tag ends in
     * "_0", the only form getDataBinder accepts.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(23);

    static {
      sKeys.put("layout/activity_add_section_preferences_0", R.layout.activity_add_section_preferences);
      sKeys.put("layout/activity_auth_log_in_0", R.layout.activity_auth_log_in);
      sKeys.put("layout/activity_content_0", R.layout.activity_content);
      sKeys.put("layout/activity_custom_settings_0", R.layout.activity_custom_settings);
      sKeys.put("layout/activity_image_gallery_0", R.layout.activity_image_gallery);
      sKeys.put("layout/activity_link_subscription_0", R.layout.activity_link_subscription);
      sKeys.put("layout/activity_onboarding_0", R.layout.activity_onboarding);
      sKeys.put("layout/activity_saved_timeline_0", R.layout.activity_saved_timeline);
      sKeys.put("layout/activity_settings_content_0", R.layout.activity_settings_content);
      sKeys.put("layout/activity_subscribe_0", R.layout.activity_subscribe);
      sKeys.put("layout/activity_tabcontainer_0", R.layout.activity_tabcontainer);
      sKeys.put("layout/fragment_content_0", R.layout.fragment_content);
      sKeys.put("layout/fragment_gallery_image_0", R.layout.fragment_gallery_image);
      sKeys.put("layout/fragment_onboarding_0", R.layout.fragment_onboarding);
      sKeys.put("layout/fragment_paywall_0", R.layout.fragment_paywall);
      sKeys.put("layout/fragment_settings_0", R.layout.fragment_settings);
      sKeys.put("layout/fragment_timelinegroup_0", R.layout.fragment_timelinegroup);
      sKeys.put("layout/fragment_webview_0", R.layout.fragment_webview);
      sKeys.put("layout/view_settings_banner_0", R.layout.view_settings_banner);
      sKeys.put("layout/view_settings_cell_0", R.layout.view_settings_cell);
      sKeys.put("layout/view_settings_section_0", R.layout.view_settings_section);
      sKeys.put("layout/view_settings_textresize_0", R.layout.view_settings_textresize);
      sKeys.put("layout/view_subscribe_option_0", R.layout.view_subscribe_option);
    }
  }
}
