/*
 * Prepares a pelmevex HTML ad for local playback. process() takes the creative id from the html
 * tag's id attribute and fails the workflow if that id is missing or the manifest has no assets
 * for it. fetchAssets then queues each asset file that resolves inside the storage directory and
 * records its URL-to-file substitution. It hands the set to the StorageManager with two
 * continuations: on completion enrichHtml rewrites the HTML and reports success, and on failure
 * the workflow fails. process() itself reports success only through those continuations.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.manifest.Asset;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.service.scripting.ScriptManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Workflow for the "pelmevex" type. It reads ids from the HTML and downloads the creative's
 * assets to storage. It then points asset URLs at the local files and injects scripts.
 */
public class PelmeVexWorkflow extends WorkflowBase {
	public static final String TYPE = "pelmevex";

	public PelmeVexWorkflow() {
		super(TYPE);
	}

	/**
	 * Stored as the line item id, although it reads the same adid key that the LiveRail workflow
	 * stores as the ad id.
	 */
	private static final String LINE_ID_MATCHER_PATTERN = "adid\" : \"(.*?)\"";
	private static final String ORDER_ID_MATCHER_PATTERN = "euui\" : \"(.*?)\"";
	/**
	 * The greedy group runs to the last quote before the closing bracket: <html id="a1"> yields
	 * a1, but <html id="a" lang="x"> yields a" lang="x.
	 */
	public static final String AD_ID_MATCHER_PATTERN = "<html\\s*id=\"(.*)\"\\s*>";

	@Override
	public AdState process(AdState ad, final PelmeVexRuntime rt) {
		// The cast is outside the try, so a state of another type throws to the caller.
		PelmeVexAdState state = (PelmeVexAdState) ad;

		try {
			String html = state.getHtml();

			String adUrl = state.getURL();

				String adId = rt.getRegEx(html, AD_ID_MATCHER_PATTERN, 1);

				if (adId == null) {
					Loggy.service("could not extract creative id from url: " + adUrl);
					Loggy.service("html: " + html);
					workflowFailed(state, rt);
					return state;
				}
				state.setLocalAdId(adId);

				state.setOrderId(rt.getRegEx(html, ORDER_ID_MATCHER_PATTERN, 1));
				state.setLineItemId(rt.getRegEx(html, LINE_ID_MATCHER_PATTERN, 1));

				// Null means the manifest has no entry for this creative id.
				Map<String, Asset> assets = rt.getManifestManager().getAssetsForCreativeId(adId);

				if (assets == null) {
					// no assets known for this creative
					workflowFailed(state, rt);
					return state;
				}

				// we have assets to download
				fetchAssets(state, rt, assets);
				
				if (Utils.isSdCardPresent()) {
					// Sets the same HTML text that was read at the start.
					state.setHtml(html);
				} else {
					String msg = "SD card is not available";
					workflowHardFailure(state, rt, 10, msg);
				}
				
		} catch (Exception e) {
			Loggy.service("loadDone() failed", e);
			workflowFailed(state, rt);
		}
		return state;
	}

	private void fetchAssets(final PelmeVexAdState state, final PelmeVexRuntime rt, final Map<String, Asset> assets) {

		StorageManager storageManager = rt.getStorageManager();
		String baseDir = storageManager.baseDir();

		// An empty base directory is treated as missing storage.
		if ("".equals(baseDir)) {
			String msg = "SD card is not available";
			workflowHardFailure(state, rt, 10, msg);
			return;
		}

		// when all assets fetched, go to enrichHtml
		final Continuation downloadDone = new Continuation() {
			@Override
			public void proceed() {
				enrichHtml(state, rt);
			}
		};
		// in case of download failure, fail the workflow
		final Continuation failureContinuation = new Continuation() {
			@Override
			public void proceed() {
				workflowFailed(state, rt);
			}
		};

		DownloadSet items = new DownloadSet(downloadDone, failureContinuation);

		// Null assets and paths that escape the base directory are skipped with a log entry. The
		// rest are queued.
		for (String filename : assets.keySet()) {
			Asset asset = assets.get(filename);
			if (asset == null) {
				Loggy.storage("unable to find asset with id " + filename);
				continue;
			}
			String url = asset.getUrl();
			File f = new File(baseDir, filename).getAbsoluteFile();
			// For example, a filename of ../x resolves outside baseDir and is skipped.
			if (!isInsideDir(new File(baseDir), f)) {
				Loggy.storage("ignoring asset outside storage directory: " + filename);
				continue;
			}
			DownloadItem item = new DownloadItem(url, f.getAbsolutePath(), asset.getSize());
			// Recorded before the download finishes. Two filenames that share a URL leave only the
			// later path in the table.
			state.addSubstitution(url, f.getAbsolutePath());
			items.add(item);
		}

		storageManager.fetch(items);
	}

	/**
	 * Canonical paths resolve .. and symbolic links. The trailing separator keeps a base of
	 * /data/ad from accepting /data/adx/f. Any IOException counts as outside.
	 */
	private static boolean isInsideDir(File base, File f) {
		try {
			String basePath = base.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return f.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	// after all assets are downloaded,
	// replace the urls in the HTML with the
	// downloaded file names and inject the scripts
	public void enrichHtml(final PelmeVexAdState state, final PelmeVexRuntime rt) {
		// Each replace swaps every literal occurrence of the asset URL. The order follows the
		// Hashtable's key order, which is unspecified.
		String replaced = state.getHtml();
		Set<String> substitutionKeys = state.getSubstitutions().keySet();
		for (String key : substitutionKeys) {
			String substitution = state.getSubstitutions().get(key);
			replaced = replaced.replace(key, substitution);
		}
		String scriptTxt = ScriptManager.getInstance().emit(false);

		// If the HTML has no such placeholder, the scripts are not added.
		replaced = replaced.replace("<!--INJECT_JAVASCRIPT-->", scriptTxt);

		state.setReplacedHtml(replaced);
		// Success is reported only after the rewritten HTML is stored on the state.
		workflowSucceeded(state, rt);
	}
}
