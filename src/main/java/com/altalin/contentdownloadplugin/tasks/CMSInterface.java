package com.altalin.contentdownloadplugin.tasks;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.altalin.contentdownloadplugin.managers.DeserializerManager;
import com.altalin.contentdownloadplugin.managers.HttpManager;
import com.altalin.contentdownloadplugin.models.within.CMSCategories;
import com.altalin.contentdownloadplugin.models.within.Platform;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.CMSContent;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.CMSResponse;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WebPacket;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import kotlin.Unit;

public enum CMSInterface
{
	STAGING,
	STAGING_CONTENT_QA,
	DEVELOPMENT,
	DEVELOPMENT_CONTENT_QA,
	RELEASE,
	RELEASE_CONTENT_QA;

	private static final String URL_SECURE = "https://";
	private static final String CONTENT_ARRAY_ENDPOINT = "/v%s/content";
	private static final String jsonFullCategory = "/v%s/categories";
	private static final String jsonSingleCategory = "/v%s/category/%s/content";

	private static final String PLATFORM_ARG = "visible_on";
	private static final int API_VERSION = 1;

	private static final String PER_PAGE_COUNT = "per_page";
	private static final String OS_ARG = "platform=android";
	public static final String PARTNER_ID = "YOUR_PARTNER_ID";
	public static final String WATERMARK = "YOUR_WATERMARK";

	private static final String PARTNER_ID_ARG = "partner_id";
	private static final String WATERMARK_ARG = "watermark";

	/**
	 * Shared by all constants. It is assigned only through setPartnerFields, so it is either null
	 * or non-empty, and null keeps the partner arguments out of built URLs.
	 */
	@Nullable
	private static String partnerId;
	@Nullable
	private static String watermark;

	public WebPacket fetch(Platform platform)
	{
		return HttpManager.getInstance().fetch(getUrl(platform));
	}

	public WebPacket fetch(Platform platform, String endpoint)
	{
		return HttpManager.getInstance().fetch(getUrl(platform,endpoint));
	}

	@WorkerThread
	public CMSResponse fetchCategoriesResponse(Platform platform) {
		try {
			// This is a blocking network call. An IOException is printed and becomes a null
			// result, which getCategories treats as no categories.
			return HttpManager.getInstance().fetchCMS(getCategoriesUrl(platform));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fetches and deserializes the category list on the calling thread. It returns null both when
	 * the fetch fails and when the response data can't be deserialized.
	 */
	public CMSCategories getCategories(Platform platform)
	{
		CMSResponse response = fetchCategoriesResponse(platform);
		if(null != response)
		{
			try {
				return CMSCategories.deserialize(response.data, DeserializerManager.DEFAULT.getMapper());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@WorkerThread
	public ArrayList<WithinContentLinkV1> getContentForIds(Platform platform, String... ids)
	{
		// Each id becomes its own single-item URL, so the result has one entry per id in id order,
		// unless a null response ends the loop early.
		return getContentForLink(getContentUrls(platform, ids).toArray(new String[0]));
	}

	@WorkerThread
	public ArrayList<WithinContentLinkV1> getContentForIds(Platform platform, Integer... ids)
	{
		return getContentForLink(getContentUrls(platform, ids).toArray(new String[0]));
	}

	public ArrayList<WithinContentLinkV1> getContentForLinkAppendArgs(String url, Platform platform) throws IllegalArgumentException
	{
		if(!url.toLowerCase().contains("/content"))
			throw new IllegalArgumentException("Url must use the /content endpoint!");

		// Already carries the platform arguments
		if (url.contains(OS_ARG) && url.contains(PLATFORM_ARG + "="))
			return getContentForLink(url);

		// Otherwise the platform arguments are appended. They follow '&' if the URL already has a
		// query string, because Builder.build checks for '?'.
		Builder builder = new Builder(url, isContentQA());
		builder.addCMSPlatformArgs(platform);
		return getContentForLink(builder.build());
	}

	public static ArrayList<WithinContentLinkV1> getContentForLink(ArrayList<String> urls) throws IllegalArgumentException
	{
		if (null == urls)
			return new ArrayList<>();

		return getContentForLink(urls.toArray(new String[0]));
	}

	/**
	 * Fetches each URL in turn and collects the results. A URL whose lower-cased form contains
	 * "/content/" names one item and adds one unwrapped entry. A bare "/content" URL yields a map
	 * of items, and all its values are added. A null response returns the items gathered so far
	 * without fetching the remaining URLs. An IOException is rethrown as an
	 * IllegalArgumentException.
	 */
	@WorkerThread
	public static ArrayList<WithinContentLinkV1> getContentForLink(String... urls) throws IllegalArgumentException
	{
		ArrayList<WithinContentLinkV1> items = new ArrayList<>();

		for (String url : urls) {
			if(!url.toLowerCase().contains("/content"))
				throw new IllegalArgumentException("Url must use the /content endpoint!");

			try {
				CMSResponse response = HttpManager.getInstance().fetchCMS(url);

				if (null == response)
					return items;

				if (url.toLowerCase().contains("/content/")) {
					items.add(WithinContentLinkV1.DeserializeUnwrapContent(response.data, DeserializerManager.DEFAULT.getMapper()));
				} else {
					CMSContent content = CMSContent.deserialize(response.data, DeserializerManager.DEFAULT.getMapper());
					items.addAll(content.content.values());
				}

			} catch (IOException e) {
				e.printStackTrace();
				throw new IllegalArgumentException("Failed to get content");
			}
		}
		return items;
	}

	public String getBaseUrl()
	{
		// Each content-QA constant shares its host with the matching non-QA constant. They differ
		// only in the isContentQA flag handed to each Builder.
		switch (this)
		{
			case STAGING:
			case STAGING_CONTENT_QA:
				return "content-staging.example";
			case DEVELOPMENT:
			case DEVELOPMENT_CONTENT_QA:
				return "content-dev.example";
			default:
			case RELEASE:
			case RELEASE_CONTENT_QA:
				return "content.example";
		}
	}

	public String getJsonUrlAppend(String id)
	{
		return String.format(jsonSingleCategory, API_VERSION, id);
	}

	public boolean isContentQA()
	{
		return this == RELEASE_CONTENT_QA ||
				this == DEVELOPMENT_CONTENT_QA ||
				this == STAGING_CONTENT_QA;
	}

	public String getUrl(Platform platform)
	{
		return getContentUrl(platform);
	}

	/**
	 * Targets one category's content. For example, id "7" gives the host followed by
	 * "/v1/category/7/content" and then the platform arguments.
	 */
	public String getUrl(Platform platform, String id)
	{
		String url = URL_SECURE + getBaseUrl() + getJsonUrlAppend(id);

		return new Builder(url, isContentQA())
				.addCMSPlatformArgs(platform)
				.build();
	}

	/**
	 * "list=larva-android" and "only=true" are added before the platform arguments, so they come
	 * right after the '?' in that order.
	 */
	public String getCategoriesUrl(Platform platform)
	{
		String url = "https://" + getBaseUrl() + String.format(jsonFullCategory, API_VERSION);

		return new Builder(url, isContentQA())
				.add("list", "larva-android")
				.add("only", true)
				.addCMSPlatformArgs(platform)
				.build();
	}
	public ArrayList<String> getContentUrls(Platform platform, String... ids)
	{
		ArrayList<String> urls = new ArrayList<>();

		for (String id: ids)
		{
			urls.add(getContentUrl(platform, id));
		}

		return urls;
	}

	public String getContentUrl(Platform platform, String id)
	{
		String url =  "https://" + getBaseUrl() + String.format(CONTENT_ARRAY_ENDPOINT, API_VERSION) + "/" + id;
		return new Builder(url, isContentQA())
				.addCMSPlatformArgs(platform)
				.build();
	}

	public String getContentUrl(Platform platform)
	{
		String url = "https://" + getBaseUrl() + String.format(CONTENT_ARRAY_ENDPOINT, API_VERSION);
		return new Builder(url, isContentQA())
				.addCMSPlatformArgs(platform)
				.build();
	}

	public String getContentUrlShortName(Platform platform, String id)
	{
		String url = "https://" + getBaseUrl() + String.format(CONTENT_ARRAY_ENDPOINT, API_VERSION) + "/" + id;
		return new Builder(url, isContentQA())
				.addCMSPlatformArgs(platform)
				.build();
	}

	public ArrayList<String> getContentUrls(Platform platform, Integer... ids)
	{
		ArrayList<String> urls = new ArrayList<>();

		for (Integer id: ids)
		{
			urls.add(getContentUrl(platform, id));
		}

		return urls;
	}

	/**
	 * The Integer is formatted with %s, so 42 gives ".../v1/content/42", the same as passing "42".
	 */
	public String getContentUrl(Platform platform, Integer id)
	{
		String url =  "https://" + getBaseUrl() + String.format(CONTENT_ARRAY_ENDPOINT, API_VERSION) + String.format("/%s", id);
		return new Builder(url, isContentQA())
				.addCMSPlatformArgs(platform)
				.build();
	}

	/**
	 * Collects query arguments in insertion order and joins them onto the base URL in build. The
	 * single-argument add stores its text as given, which is why OS_ARG is already in name=value
	 * form.
	 */
	public static class Builder
	{
		private String url;
		private boolean contentQA;

		ArrayList<String> parameters = new ArrayList<>();

		public Builder(String url, boolean isContentQA)
		{
			this.url = url;
			this.contentQA = isContentQA;
		}

		/**
		 * Adds platform=android, visible_on with the platform's CMS code, and per_page=200. The
		 * partner pair is added only when both static fields are non-null. Calling this twice
		 * repeats the arguments.
		 */
		public Builder addCMSPlatformArgs(Platform platform)
		{
			add(OS_ARG);
			add(PLATFORM_ARG, platform.getCMSCode());
			add(PER_PAGE_COUNT, 200);

			if (null != partnerId && null != watermark) {
				add(PARTNER_ID_ARG, partnerId);
				add(WATERMARK_ARG, watermark);
			}

			return this;
		}

		public Builder add(String parameter)
		{
			parameters.add(parameter);
			return this;
		}

		public Builder add(String parameter, Object value)
		{
			parameters.add(String.format("%s=%s", parameter, value));
			return this;
		}

		/**
		 * Joins all values with commas into one argument; for example, ("ids", 1, 2, 3) gives
		 * "ids=1,2,3". At least one value is required because the first is read before the loop.
		 */
		public Builder addAll(String parameter, Object... values)
		{
			StringBuilder builder = new StringBuilder();
			builder.append(String.format("%s=", parameter));
			builder.append(values[0]);
			for (int i = 1; i < values.length; i++)
			{
				builder.append(',');
				builder.append(values[i]);
			}
			parameters.add(builder.toString());
			return this;
		}

		/**
		 * If the base has no '?', the first argument follows a new '?' and the rest follow '&'. If
		 * a '?' is already there, every argument follows '&'. For example, ".../v1/content" with
		 * a=1 and b=2 gives ".../v1/content?a=1&b=2". An empty list returns the base unchanged.
		 */
		public String build()
		{
			StringBuilder builder = new StringBuilder(url);

			if(parameters.isEmpty())
				return builder.toString();

			Iterator<String> iterator = parameters.iterator();

			// We support having a URL already structured correctly
			if(!builder.toString().contains("?"))
			{
				builder.append("?");
				builder.append(iterator.next());
			}

			while (iterator.hasNext())
			{
				builder.append("&");
				builder.append(iterator.next());
			}

			return builder.toString();
		}
	}

	/**
	 * The callback adapts the listener to a function that returns Unit.INSTANCE. The task receives
	 * this constant and the platform as its arguments, and the started task is returned.
	 */
	public CategoryFetcherTask getCategories(Platform platform, final CMSCategories.OnCategoriesListener listener)
	{
		CategoryFetcherTask task = new CategoryFetcherTask(categories -> {
			listener.onCategories(categories);
			return Unit.INSTANCE;
		});
		task.execute(this, platform);
		return task;
	}

	/**
	 * Null or empty inputs are stored as null. Partner arguments need both values to be non-null,
	 * so clearing either one drops both from later URLs.
	 */
	public void setPartnerFields(String partnerId, String watermark) {
		String id = null;
		String wm = null;

		if(null != partnerId && !partnerId.isEmpty())
			id = partnerId;

		if(null != watermark && !watermark.isEmpty())
			wm = watermark;

		CMSInterface.partnerId = id;
		CMSInterface.watermark = wm;
	}

	public static String GetLanguageCode()
	{
		return GetLanguageCode(Locale.getDefault());
	}

	/**
	 * A Chinese alternate code takes precedence. For example, Locale("zh","HK") gives "zh-hant",
	 * while Locale("en","US") falls through to "en".
	 */
	public static String GetLanguageCode(Locale locale)
	{
		String code = getAlternateCode(locale);

		if(code != null)
			return code;

		return locale.getLanguage();
	}

	/**
	 * On API 21 and above, the language tag is searched for the Hans or Hant script first. After
	 * that the country decides: MO, HK and TW give "zh-hant", CN gives "zh-hans", and anything
	 * else returns null.
	 */
	private static String getAlternateCode(Locale locale)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			if (locale.toLanguageTag().contains("zh-Hans"))
				return "zh-hans";
			else if (locale.toLanguageTag().contains("zh-Hant"))
				return "zh-hant";
		}

		Locale traditional = new Locale("zh", "MO");
		if(compare(traditional, locale))
			return "zh-hant";

		traditional = new Locale("zh", "HK");
		if(compare(traditional, locale))
			return "zh-hant";

		Locale simplified = new Locale("zh", "CN");
		if(compare(simplified, locale))
			return "zh-hans";

		traditional = new Locale("zh", "TW");
		if(compare(traditional, locale))
			return "zh-hant";

		return null;
	}

	private static boolean compare(Locale left, Locale right)
	{
		return left.getLanguage().equals(right.getLanguage()) &&
				left.getCountry().equals(right.getCountry());
	}
}
