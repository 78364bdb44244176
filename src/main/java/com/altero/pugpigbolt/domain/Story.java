/*
 * Wraps one story's JSON as two views: the entry object, which holds story fields such as id, url
 * and dates, and an augmented wrapper that holds annotations such as x-id, feedid and
 * originalBaseURL. init accepts several input shapes and picks both views from them. Each getter
 * reads from one view or the other. The static annotate builds the wrapper shape, and
 * retrieveStoryByUrl uses two chained async requests to turn a page URL into an annotated Story.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class Story {
	public Integer indexInTimeline;
	private JSONObject jsonStory;
	private JSONObject jsonAugmentedStory;

	public Story(String storyJSON) {
		init(JSONUtils.parse(storyJSON));
	}

	public Story(JSONObject storyJSON) {
		init(storyJSON);
	}

	/**
	 * Shapes are tried in this order: a nested story object holding entry, a flat object holding
	 * entry beside its annotations, a stories array with exactly one element, and finally the
	 * object itself as the bare entry.
	 */
	private void init(JSONObject json) {
		jsonAugmentedStory = json.optJSONObject("story");
		if(jsonAugmentedStory!=null){
			jsonStory = jsonAugmentedStory.optJSONObject("entry");
		}else{
			jsonStory = json.optJSONObject("entry"); // has jsonAugmentedStory and jsonStory in a flat structure
			// Without an entry the wrapper becomes an empty object, so annotation getters find no
			// keys instead of reading story fields.
			jsonAugmentedStory = jsonStory!=null? json : new JSONObject();
		}

		if(jsonStory==null){
			//last resort... single story in stories array
			JSONArray stories = json.optJSONArray("stories");
			// Only an array with exactly one element is used; an empty array or one with several
			// elements falls through to treating the whole object as the entry.
			if (stories != null && stories.length() == 1) {
				jsonStory = (JSONObject)stories.opt(0);
				// In this case one object serves as both the entry and the wrapper.
				jsonAugmentedStory = jsonStory!=null? jsonStory : new JSONObject();
			}
		}
		if(jsonStory==null){
			jsonStory = json;
		}

		// -1 acts as the sentinel, so indexInTimeline stays null when the key is absent, is not a
		// number, or is -1.
		int indexInTimeline = json.optInt("index", -1);
		if (indexInTimeline != -1) {
			this.indexInTimeline = indexInTimeline;
		}
	}

	public String getXId() {
		return JSONUtils.string(jsonAugmentedStory,"x-id");
	}

	public String getFeedId() {
		return JSONUtils.string(jsonAugmentedStory,"feedid");
	}

	private String getOriginalBaseUrl() {
		return JSONUtils.string(jsonAugmentedStory,"originalBaseURL");
	}

	public String getId() {
		return JSONUtils.string(jsonStory,"id");
	}

	public String getTitle() {
		return JSONUtils.string(jsonStory,"title");
	}

	public String getType() {
		return JSONUtils.string(jsonStory,"type");
	}

	public String getSection() {
		return JSONUtils.string(jsonStory,"section");
	}

	public String getAuthor() {
		return JSONUtils.string(jsonStory,"author");
	}

	public String getLayout() {
		return JSONUtils.string(jsonStory,"layout");
	}

	public String getOriginId() {
		return JSONUtils.string(jsonStory,"originid");
	}

	public String getLocation() {
		return JSONUtils.string(jsonStory,"location");
	}

	public String getDescription() {
		return JSONUtils.string(jsonStory,"description");
	}

	public String getSource() {
		return JSONUtils.string(jsonStory,"source");
	}

	public String getAdUnitId() {
		// Categories are checked in array order, and the term of the first one with the ad-unit
		// scheme wins; with none, null is returned.
		for(Category category : getCategories()){
			if(category.scheme.equals("http://schema.pugpig.com/dfpadunitid")){
				return category.term;
			}
		}
		return null;
	}

	public List<Category> getCategories() {
		JSONArray categories = jsonStory.optJSONArray("categories");
		return Category.fromJSONArray(categories);
	}

	public String getUrl() {
		return JSONUtils.string(jsonStory,"url");
	}

	public String getAbsoluteUrl(){
		// The url comes from the entry, but the base comes from the wrapper, so a relative url
		// only resolves against a feed after the story has been annotated.
		return URLUtils.URLWithString(getUrl(), URLUtils.URLWithString(getOriginalBaseUrl())).toString();
	}

	public String getShareUrl() {
		return JSONUtils.string(jsonStory,"shareurl");
	}

	private ArrayList<Story> getCatchUp() {
		ArrayList<Story> result = new ArrayList<>();
		JSONArray catchup = jsonStory.optJSONArray("catchup");
		if (catchup != null) {
			for (int i = 0; i < catchup.length(); i++) {
				result.add(new Story(catchup.optJSONObject(i)));
			}
		}
		return result;
	}

	/**
	 * allday is false when the key is absent.
	 */
	boolean isAllDay() {
		return jsonStory.optBoolean("allday");
	}

	/**
	 * Both dates come back as epoch milliseconds, or 0 when the key is missing or the text cannot
	 * be parsed.
	 */
	long getStartDate() {
		return parseDate(JSONUtils.string(jsonStory, "startdate"));
	}

	long getEndDate() {
		return parseDate(JSONUtils.string(jsonStory, "enddate"));
	}

	public JSONObject getAugmentedStoryJsonObject(){
		return jsonAugmentedStory;
	}

	public boolean isProtected() {
		return jsonStory.optBoolean("paywall_locked");
	}

	public boolean isLocked() {
		// When auth is disabled no story is locked; otherwise a story is locked only if it carries
		// paywall_locked and the user lacks access.
		boolean locked = App.getAuth().isEnabled() && !App.getAuth().hasAccess();
		return isProtected() && locked;
	}

	public boolean isShareable(){
		return !TextUtils.isEmpty(getShareUrl());
	}

	public boolean isCalendarEvent(){
		// A start or end date that fails to parse becomes 0, so the story is then not treated as a
		// calendar event.
		return !TextUtils.isEmpty(getTitle()) && getStartDate() > 0 && getEndDate() > 0;
	}

	/**
	 * Duplicate and empty entries are dropped, and an absent prefetch array gives an empty set.
	 */
	public Set<String> getPrefetchURLs() {
		HashSet<String> unique = new HashSet<>();
		JSONArray prefetch = jsonStory.optJSONArray("prefetch");
		if (prefetch != null) {
			for (int i = 0; i < prefetch.length(); i++) {
				String url = JSONUtils.string(prefetch,i);
				if (!TextUtils.isEmpty(url)) {
					unique.add(url);
				}
			}
		}
		return unique;
	}

	@Override
	public String toString(){
		return jsonAugmentedStory.toString();
	}

	/**
	 * Parse failures are logged as warnings and give 0 instead of throwing. ISO_DATE_TIME accepts
	 * a date-time with an offset or zone.
	 */
	private long parseDate(String dateString) {
		long date = 0;
		if (dateString != null && !dateString.isEmpty()) {
			try {
				ZonedDateTime dateTime = ZonedDateTime.parse(dateString, DateTimeFormatter.ISO_DATE_TIME);
				date = dateTime.toInstant().toEpochMilli(); // conversion to millis
			} catch (Exception err) {
				App.getLog().w("Invalid date format: %s %s", err.getLocalizedMessage(), dateString);
			}
		}
		return date;
	}

	/**
	 * x-id is the story's url, or its id when the url is empty. baseURL is stored only when
	 * originalBaseUrl is given, and holds the URL writer's noxyURL form of it. A null input gives
	 * null.
	 */
	public static JSONObject annotate(JSONObject json, String feedId, String originalBaseUrl) {
		if(json!=null){
			String xId = json.optString("url");
			if (TextUtils.isEmpty(xId)) {
				xId = json.optString("id");
			}
			JSONObject result = new JSONObject();
			JSONUtils.put(result, "x-id", xId);
			JSONUtils.put(result, "entry", json);
			if (feedId != null) {
				JSONUtils.put(result, "feedid", feedId);
			}
			if (originalBaseUrl != null) {
				JSONUtils.put(result, "originalBaseURL", originalBaseUrl);
				JSONUtils.put(result, "baseURL", App.getURLWriter().noxyURL(originalBaseUrl));
			}
			return result;
		}
		return null;
	}

	/**
	 * Replaces the whole wrapper, so any earlier annotations such as index or locked flags are
	 * dropped.
	 */
	private void annotate(String feedId, String originalBaseUrl) {
		if(jsonStory != null){
			jsonAugmentedStory = annotate(jsonStory,feedId,originalBaseUrl);
		}
	}

	/**
	 * The first request is used only for its x-pugpig-edition and x-pugpig-page headers, which
	 * name the feed and the story. These build a search URL, and a second request fetches that
	 * story's JSON. On every path the callback runs exactly once, with the Story or with null.
	 */
	public static void retrieveStoryByUrl(String url, final IRunnableWith<Story> callback) {
		App.getDownloader().asyncResponse(url, new IRunnableWith<Response>() {
			@Override
			public void run(Response response) {
				boolean found = false;
				if (response != null) {
					if (response.isSuccessful()) {
						final String feedId = response.header("x-pugpig-edition");
						final String storyId = response.header("x-pugpig-page");
						if (!TextUtils.isEmpty(feedId) && !TextUtils.isEmpty(storyId)) {
							final String searchUrl = App.getSearchUrl(feedId, storyId);
							// Set before the inner request starts, so the outer block does not
							// also report null; from here the inner callback is responsible for
							// calling back.
							found = true;
							App.getDownloader().asyncResponse(searchUrl, new IRunnableWith<Response>() {
								@Override
								public void run(Response storyResponse) {
									boolean result = false;
									String msg = "";
									if (storyResponse != null) {
										if (storyResponse.isSuccessful()) {
											ResponseBody body = storyResponse.body();
											if (body != null) {
												try {
													String storyJson = body.string();
													if (!TextUtils.isEmpty(storyJson)) {
														Story storyObject = new Story(storyJson);
														// The search URL becomes originalBaseURL, so
														// getAbsoluteUrl resolves the story url against it.
														storyObject.annotate(feedId, searchUrl);
														if (!TextUtils.isEmpty(storyObject.getUrl())) {
															callback.run(storyObject);
															result = true;
														} else {
															msg = " url is empty,";
														}
													} else {
														msg = " empty body,";
													}
												} catch (IOException e) {
													msg =" failed to lookup,";
												}
											} else {
												msg = " no body in response,";
											}
										} else {
											msg = " response not successful with status code ("+ storyResponse.code()+")";
										}
										// Closed on every non-null path, after the body has been
										// read or rejected.
										storyResponse.close();
									}else{
										msg = " null response for story,";
									}
									if (!result) {
										callback.run(null);
										App.getLog().d("Story Lookup service:" + msg + " for story " + storyId + " in feed "+ feedId);
									}else{
										App.getLog().d("Story Lookup service: successful for story " + storyId + " in feed "+ feedId);
									}
								}
							});
						}
					}
					// The outer response is closed whether or not it succeeded; only its headers
					// were needed.
					response.close();
				}
				if (!found) {
					callback.run(null);
					App.getLog().d("Story Lookup service: Story response is null");
				}
			}
		});
	}
}
