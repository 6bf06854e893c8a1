/*
 * Loads the content catalogue by running two child AsyncTasks in parallel: one reads locally
 * stored content, the other reads the configuration and the online, sideloaded or file-based
 * content list. This task's doInBackground waits on both and merges them. The merge drops ids
 * marked for removal and deletes their local files, narrows the maps to the available ids, checks
 * local items for updates and caches online images. The result goes to the listener as a
 * ContentPackage. populateCategories separately folds the loaded maps into a category set with
 * synthetic all and unlisted entries.
 */
package com.altalin.contentdownloadplugin.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.ContentDownloader;
import com.altalin.contentdownloadplugin.managers.ConfigurationManager;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.managers.HttpManager;
import com.altalin.contentdownloadplugin.models.within.CMSCategories;
import com.altalin.contentdownloadplugin.models.within.Configuration;
import com.altalin.contentdownloadplugin.models.within.ContentLoadingType;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.ContentPackage;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.CMSCategory;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.CMSContent;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WebPacket;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;
import com.altalin.contentdownloadplugin.utils.ContentLoadingUtil;
import com.altalin.contentdownloadplugin.utils.ContentUtil;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCodeManager;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCode_Plugins;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorSeverity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper class for the LocalContentLoaderTask and the OnlineContentLoaderTask
 */
public class ContentLoaderTask extends AsyncTask<Object, Void, ContentPackage>
{
	static SELogUtil log = new SELogUtil("ContentLoaderTask");

	private OnContentLoadedListener listener;
	private ContentLoadingType type;
	private String contentUrl;
	private boolean isDebug;
	private ArrayList<String> extraUrls;
	private File mCacheDir;
	private Context context;
	private Handler handler;

	private LocalContentLoaderTask localContentTask;
	private OnlineContentLoaderTask onlineContentTask;
	/**
	 * The lock is public and static, so any code that synchronizes on it also waits for a load in
	 * progress.
	 */
	public static final Object LOCK = new Object();

	private final OkHttpClient client = new OkHttpClient();

	// Private constructor not to be used
	@SuppressWarnings("unused") private ContentLoaderTask(){}

	public ContentLoaderTask(
		Context context,
		ContentLoadingType type,
		String contentUrl,
		ArrayList<String> extraUrls,
		boolean isDebug,
		OnContentLoadedListener listener)
	{
		this.listener = listener;
		this.context = context;
		this.type = type;
		this.contentUrl = contentUrl;
		this.isDebug = isDebug;
		this.extraUrls = extraUrls;

		// Looper.prepare throws if this thread already has a looper. The catch lets construction
		// continue either way, and the Handler binds to this thread's looper.
		try {
			Looper.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}

		handler = new Handler();
		mCacheDir = null;
	}

	@Override
	protected void onPostExecute(ContentPackage cp) {
		listener.onContentLoaded(cp);
	}

	@Override
	protected ContentPackage doInBackground(Object... args) {
		// LOCK is held for the whole load, so loaders sharing it run one at a time.
		synchronized (LOCK) {
			log.d("ContentLoaderTask", "start");
			ContentPackage contentPackage = new ContentPackage();
			LinkedHashMap<Integer, ContentLocal> contentLocals = new LinkedHashMap<>();
			LinkedHashMap<Integer, WithinContentLinkV1> contentLinks = new LinkedHashMap<>();
			CMSContent onlineData = null;

			try {
				// get() blocks until the local child finishes. Any failure, including children
				// that were never started because execute was called instead of executeTask,
				// returns a package that carries only the error.
				contentLocals = localContentTask.get();
				log.d("ContentLoaderTask", "local loading done");
			} catch (Exception e) {
				contentPackage.setError(e);
				log.d("ContentLoaderTask", "local loading error");
				return contentPackage;
			}

			Configuration configuration;
			try {
				onlineData = onlineContentTask.get();
				log.d("ContentLoaderTask", "online loading done");

				if (onlineData != null) {
					contentLinks = onlineData.content;
				}
				// The configuration is read from the child's field after get() returns. The loaded
				// type can be SIDELOADED rather than the type that was requested.
				configuration = onlineContentTask.configuration;
				ConfigurationManager.getInstance().addConfiguration(configuration);
				contentPackage.setType(onlineContentTask.loadedType);
			} catch (Exception e) {
				contentPackage.setError(e);
				log.d("ContentLoaderTask", "online loading error");
				return contentPackage;
			}
			ArrayList<Integer> availableIds = new ArrayList<>();
			ArrayList<Integer> contentToRemovedIds = new ArrayList<>();

			// Fills both id lists from the local and online data. The removed ids are then deleted
			// from storage and maps and subtracted from availableIds.
			ContentLoadingUtil.scanAndFilterContent(availableIds, contentToRemovedIds, contentLocals, onlineData);
			deleteContentToRemove(contentLocals, contentLinks, contentToRemovedIds);

			try {
				availableIds.removeAll(contentToRemovedIds);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// availableIds become all contentIds from configuration as we end up getting our content
			// from contentlinks and/or local content after this
			if (configuration != null && configuration.getAllContentConfigs() != null && !configuration.getAllContentConfigs().isEmpty()) {
				availableIds = new ArrayList<>(configuration.getAllContentConfigs().keySet());
			}

			// Runs once the id list is final. The update check takes the local map as filtered
			// here and returns the map that replaces it.
			ContentLoadingUtil.filterFromAvailableIds(contentLocals, contentLinks, availableIds);
			contentLocals = ContentUpdateChecker.checkForUpdates(context, contentLocals, onlineData);
			ContentUpdateChecker.cacheOnlineImages(context, contentLinks);

			contentPackage.setAvailableIds(availableIds);
			contentPackage.setContentLinks(contentLinks);
			contentPackage.setContentLocals(contentLocals);

			return contentPackage;
		}
	}

	/**
	 * Builds a synthetic category -1 (all) and category 0 (unlisted). Online items with visibility
	 * "unlisted" go under id 0 into an existing category titled "all" if there is one, otherwise
	 * into the synthetic unlisted. Every other online item goes into the synthetic unlisted. Each
	 * local item goes into -1, into unlisted when there is no online item with its id, and into
	 * the titled category when that category lacks it. Category 0 is removed when there are no
	 * online items. -1 is always stored and appears once in the display list.
	 */
	public static void populateCategories(
		@NotNull CMSCategories categories,
			LinkedHashMap<Integer, ContentLocal> locals,
			LinkedHashMap<Integer, WithinContentLinkV1> contents,
			ArrayList<Integer> order)
	{
		final int ALL = -1;
		final int UNLISTED = 0;

		CMSCategory all  = new CMSCategory(ALL);
		CMSCategory unlisted  = new CMSCategory(UNLISTED);
		CMSCategory unlistedAll = findAllCategory(categories);
		// Normal content
		for(WithinContentLinkV1 content : contents.values())
		{
			// Handle unlisted
			if(Objects.equals(content.visibility, "unlisted"))
			{
				if(unlistedAll != null)
					unlistedAll.addContent(UNLISTED, content);
				else
					unlisted.addContent(UNLISTED, content);
				continue;
			}

			unlisted.addContent(content);
		}

		// Local content
		for(ContentLocal local : locals.values())
		{
			all.addContent(local);

			// On device only content, populate all unlisted
			if(!contents.containsKey(local.getId()))
				unlisted.addContent(local);

			if(unlistedAll != null && !unlistedAll.content_ids.contains(local.getId()))
				unlistedAll.addContent(local);
		}

		// Add Unlisted Category to Categories if necessary
		if(contents.isEmpty())
			categories.getSparseCategories().remove(0);
		else
			categories.getSparseCategories().append(0, unlisted);

		// Add All Category to Categories
		categories.getSparseCategories().append(-1, all);

		// Add All Category to display
		if(!categories.display.contains(-1))
			categories.display.add(-1);
	}

	/**
	 * Returns the first category whose title equals "all", ignoring case, or null.
	 */
	@Nullable
	private static CMSCategory findAllCategory(CMSCategories categories)
	{
		if (null == categories)
			return null;

		for (CMSCategory category: categories.getCategories())
		{
			if(null != category.title && Objects.equals(category.title.toLowerCase(), "all"))
				return category;
		}
		return null;
	}

	/**
	 * For each id, the local item is deleted from storage and removed from both maps where
	 * present. Null maps are skipped.
	 */
	private void deleteContentToRemove(LinkedHashMap<Integer, ContentLocal> contentLocals,
		LinkedHashMap<Integer, WithinContentLinkV1> contentLinks,
		ArrayList<Integer> contentToRemovedIds)
	{
		for(Integer id : contentToRemovedIds)
		{
			if (contentLocals != null && contentLocals.containsKey(id))
			{
				ContentDownloader.getInstance(context).deleteContent(id);
				contentLocals.remove(id);
				log.d("deleteContentToRemove", "local", String.valueOf(id));
			}

			if (contentLinks != null && contentLinks.containsKey(id))
				contentLinks.remove(id);
		}
	}

	/**
	 * Both children run on THREAD_POOL_EXECUTOR, while super.execute() uses the default serial
	 * executor. That way this task can block on the children's results without waiting behind them
	 * in the same queue. Child arguments are positional: the online child reads the type, URL and
	 * extra URLs from indexes 1 to 3.
	 */
	public void executeTask()
	{
		localContentTask = new LocalContentLoaderTask();
		onlineContentTask = new OnlineContentLoaderTask();

		localContentTask.executeOnExecutor(
			AsyncTask.THREAD_POOL_EXECUTOR,
			context);

		onlineContentTask.executeOnExecutor(
			AsyncTask.THREAD_POOL_EXECUTOR,
			context,
			type,
			contentUrl,
			extraUrls,
			isDebug);

		super.execute();
	}

	public interface OnContentLoadedListener {
		void onContentLoaded(ContentPackage cp);
	}

	/**
	 * Async class used to asynchronously pull configuration data (ContentLinks, Configuration info etc.) from the web.
	 *  1. Load configuration file
	 *  2. Read local or sideloaded JSON, or get JSON from the content URL
	 *  3. Deserialize JSON data and return
	 */
	private static class OnlineContentLoaderTask extends AsyncTask<Object, Void, CMSContent>
	{
		CMSContent result;
		private boolean isDone;
		public ContentLoadingType loadedType = ContentLoadingType.ONLINE;
		Configuration configuration;

		@Override
		protected CMSContent doInBackground(Object... args)
		{
			Thread.currentThread().setName("OnlineContentLoaderTask");

			CMSContent onlineData = null;
			File configFile;
			File sideload = null;

			// The requested type is kept unless sideloaded data is used, and it is restored before
			// the network fallback.
			loadedType = (ContentLoadingType) args[1];

			configFile = ContentManager.getConfigFile();
			configuration = ReadConfigurationTask.loadConfigFileSynchronous(configFile, null);

			String onlineURL = (String) args[2];

			// Sideloaded content is not used on staging
			if (loadedType != ContentLoadingType.STAGING)
				sideload = ContentManager.getSideloadedJson();

			ObjectMapper mapper = new ObjectMapper();
			try {
				String onlineText = null;
				// A file path in the content URL takes priority over the sideloaded JSON. Only the
				// sideload branch switches the type to SIDELOADED.
				if (ContentUtil.isFile(onlineURL))
				{
					onlineText = ContentUtil.readFile(onlineURL);
				}
				else if (sideload != null)
				{
					onlineText = ContentUtil.readFile(sideload);
					log.d("Content is sideloaded", String.valueOf(sideload.exists()));
					loadedType = ContentLoadingType.SIDELOADED;
				}

				if(onlineText != null)
				{
					try {
						onlineData = ContentLoadingUtil.getOnlineDataFromText(onlineText, mapper);
					} catch (Exception e) {
						ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_63, new Exception("Unable to load sideloaded file, ignoring", e), ErrorSeverity.SEVERE);
						if(sideload != null)
						{
							File file = new File(sideload.getParent(), "invalidContent.json");
							sideload.renameTo(file);
						}
					}

					try {
						// Parsed data with zero items is treated like a parse failure and
						// discarded, so the network fetch below runs.
						if(onlineData != null && onlineData.content.size() == 0) {
							ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_64, new Exception("Unable to load sideloaded file, ignoring"), ErrorSeverity.SEVERE);
							if(sideload != null)
							{
								File file = new File(sideload.getParent(), "invalidContent.json");
								sideload.renameTo(file);
							}
							onlineData=null;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return onlineData;
					}
				}

				// Network fallback. The requested type replaces SIDELOADED because no sideloaded
				// data ended up in use.
				if (onlineData == null) {
					loadedType = (ContentLoadingType) args[1];
					WebPacket webPacket = HttpManager.getInstance().fetch(onlineURL);
					onlineData = ContentLoadingUtil.getOnlineDataFromText(webPacket.text, mapper);
				}

				// Each extra URL is fetched through CMSInterface and merged by id, so an extra
				// item replaces an online item with the same id. A failure in any extra URL is
				// logged as fatal, and items merged before it are kept.
				ArrayList<String> urls = (ArrayList<String>) args[3];
				try {
					for (Object u : urls)
					{
						if (u instanceof String)
						{
							ArrayList<WithinContentLinkV1> items = CMSInterface.getContentForLink((String) u);
							for (WithinContentLinkV1 content : items) {
								onlineData.content.put(content.getId(), content);
							}
						}
					}
				} catch (Exception e) {

					ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_58, e, ErrorSeverity.FATAL);
				}
			}catch(Exception e) {
					e.printStackTrace();
			}
			return onlineData;
		}


		@Override
		protected void onPostExecute(CMSContent result) {
			super.onPostExecute(result);
			this.result = result;
			this.isDone = true;
		}
	}

	/**
	 * Async class used to asynchronously pull info from disk async. (Local file data etc.)
	 *  1. Parse local file data and return
	 */
	public static class LocalContentLoaderTask extends AsyncTask<Object, Void, LinkedHashMap<Integer, ContentLocal>>
	{
		LinkedHashMap<Integer, ContentLocal> result;
		private boolean isDone;

		@Override
		protected LinkedHashMap<Integer, ContentLocal> doInBackground(Object... args) {
			Thread.currentThread().setName("LocalContentLoaderTask");
			return ContentManager.getLocalContent((Context)args[0]);
		}

		@Override
		protected void onPostExecute(LinkedHashMap<Integer, ContentLocal> result) {
			super.onPostExecute(result);
			this.result = result;
			this.isDone = true;
		}
	}

	private static Response getJsonFromUrl(String url) throws Exception {
		return HttpManager.getInstance().loadUrlSynchronous(url);
	}
}
