/*
 * Shows one abstract as an HTML page in the fragment's WebView and keeps that page in step with
 * the bookmark, visit and download tables. After the activity is created, the fragment registers
 * for "abstractUpdated" broadcasts and starts InitializeAbstractTask. That task loads the record
 * named by the "id" argument, builds the sidebar and the template section by section, and then
 * loads the HTML. Once the page has loaded, and again on each DownloadsManager callback while the
 * fragment is started, downloadsChanged sets the download button's state from userDownloads.
 * Custom-scheme links in the page come back through shouldOverrideUrlLoading, and the body may be
 * refreshed by AbstractBodyDownload.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.mapsaurus.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements DownloadListener so DownloadsManager can call downloadsChanged while the fragment is
 * registered between onStart and onStop.
 */
public class AbstractDetailFragment extends FMTemplateFragment implements DownloadsManager.DownloadListener {

	/**
	 * Set in the background by InitializeAbstractTask and null until then; most handlers below
	 * dereference it and so depend on that task having run.
	 */
	Abstract abs;
	/**
	 * Created during initialization. The body download, the visit toggle and the star toggle all
	 * send their JavaScript through it.
	 */
	private TemplateSidebar sidebar;
	/**
	 * Together with the next three strings, localized once in InitializeAbstractTask and then
	 * reused as sidebar item titles each time a toggle flips state.
	 */
	String bookmarkedString;
	String notBookmarkedString;
	String notVisitedString;
	String visitedString;
	/**
	 * Element id given to the body paragraph as PID, so Template.updateParagraph can later replace
	 * the placeholder or stored text with a downloaded body.
	 */
	private String bodyId = "abstract_body";

	/**
	 * Serves both as the localization context and as the template context passed to
	 * FMTemplateTheme.getTemplate.
	 */
	public static final String CAPTION_CONTEXT = "Abstracts";
	
	public static final String TAG = "AbstractDetailFragment";
	
	public AbstractDetailFragment() {
		super();
		this.fragmentTag = "AbstractDetailFragment";
		// Marks this fragment as a detail pane rather than a left-hand list pane.
		this.leftPaneFragment = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Abstract Detail");
        // Registered against the activity and removed in onDestroy, so updates from other screens
        // reach this fragment for its whole life, not just while it is visible.
        LocalBroadcastManager.getInstance(activity).registerReceiver((mMessageReceiver),
                new IntentFilter("abstractUpdated")
        );
		// Starts after the receiver is registered, so a broadcast that arrives during loading is
		// still caught; the receiver ignores it while abs is null.
		init();
	}
	
	private void init() {
		InitializeAbstractTask initTask = new InitializeAbstractTask();
		initTask.execute();
	}
	
	@Override
	public void onLoadFinished(WebView view, String url) {
		helpManager.trigger("ch_tmpl_abstract");
		downloadsChanged();
	}
	
	@Override
	public void onStart() {
		// Listening only while started means hidden fragments get no progress callbacks;
		// onLoadFinished covers the state that was missed in between.
		DownloadsManager.addListener(this);
		super.onStart();
	}
	
	@Override
	public void onStop() {
		DownloadsManager.removeListener(this);
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	public void downloadsChanged() {
		if (abs != null && abs.fullAbstract != null && abs.fullAbstractIsDownload == 1) {
			// WebView.loadUrl has to run on the UI thread, and DownloadsManager may call this
			// listener from elsewhere.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Turns the item into a download button first; the setButtonLoading call below
					// then sets its state.
					webView.loadUrl("javascript:Template.setAsDownloadButton(\"" + abs.serverId + "\")");
					
					Cursor checkDownload = null;
					
					try {
						// check status for this paper
						checkDownload = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[]{abs.fullAbstract});
						if (checkDownload.moveToFirst()) {
							if (checkDownload.getInt(0) == 1) {
								// complete
								webView.loadUrl("javascript:Template.setButtonLoading(\"" + abs.serverId + "\", false, true)");
							} else {
								// loading
								webView.loadUrl("javascript:Template.setButtonLoading(\"" + abs.serverId + "\", true, false)");
							}
						} else {
							// not downloaded
							webView.loadUrl("javascript:Template.setButtonLoading(\"" + abs.serverId + "\", false, false)");
						}
					} catch (Exception e) {
						e.printStackTrace();
						FMApplication.handleSilentException(e);
					} finally {
						// The cursor is closed even when the query or a JavaScript call throws.
						if (checkDownload != null) {
							checkDownload.close();
						}
					}
				}
				
			});
		}
	}
	
	/**
	 * Refreshes the star without speech, and only when the broadcast's abstractId matches the
	 * abstract shown here. Broadcasts for other abstracts, or without extras, are ignored.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		   @Override
		   public void onReceive(Context context, Intent intent) {
		      // Get extra data included in the Intent
		      Bundle extras = intent.getExtras();
		      if (intent.getAction().equals("abstractUpdated") && extras != null) {
		    	  if (abs != null && abs.serverId.equals(extras.getString("abstractId"))) {
			    	  toggleBookmarkStar(abs.serverId, false);
		    	  }
		      }
		   }
		};

	/**
	 * Takes one list laid out as [serverId, current body, stored CRC32]. It asks the server
	 * whether the body is still current and, when the server reports a change, stores the new body
	 * and CRC in the abstracts table.
	 */
	private class AbstractBodyDownload extends AsyncTask<ArrayList<String>, Void, String> {
		Context ctx;

		public AbstractBodyDownload(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected void onPostExecute(String downloadedBody) {
			String updateBody = "";

			// A non-empty result is plain text and is converted to HTML. An empty result, meaning
			// failure or an unknown status, falls back to the body already held in abs, and
			// otherwise to an empty paragraph.
			if (downloadedBody != null && downloadedBody.length() > 0) {
				updateBody = Utils.convertPlainTextToHtml(activity, downloadedBody, 2);

			} else {
				if (abs.body != null && abs.body.length() > 0) {
					updateBody = abs.body;
				}
			}

			// escapeParameter turns the HTML into a JavaScript argument, which replaces the
			// "Loading..." or stored text in the paragraph whose id is bodyId.
			sidebar.executeUiJavascript(activity, "Template.updateParagraph(\"" + bodyId + "\"," + sidebar.escapeParameter(updateBody) + ")");
		}

		@Override
		protected String doInBackground(ArrayList<String>... args) {
			// The order here must match the list built in InitializeAbstractTask's connectivity
			// callback.
			String abstractId = args[0].get(0);
			String abstractBody = args[0].get(1);
			String abstractBodyCRC32 = args[0].get(2);
			
			// Sending the local CRC lets the server answer "match" without resending the body.
			// When no local body or CRC exists, the caller sends "0".
			String url = SyncEngine.getServerUrl(activity) +  "/" + SyncEngine.abbreviation(activity) + "/abstract_body_on_demand?id=" + abstractId + "&body_crc32=" + Uri.encode(abstractBodyCRC32);
			
			HttpURLConnection connection = null;
			BufferedReader reader = null;
			try {
				URL browserURL = new URL(url);
				connection = (HttpURLConnection) browserURL.openConnection();
				
				// Allows 30 seconds to connect and 60 seconds between reads before the IOException
				// path returns "".
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(60000);
				connection.setRequestMethod("GET");
				connection.addRequestProperty("Content-Type", "application/json");
				connection.setDoInput(true);
				connection.connect();
				
				StringBuilder response = new StringBuilder();
			    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			    String oneLine;
			    // readLine drops line terminators, so each line gets '\n' back to keep the body's
			    // line breaks for the later plain-text-to-HTML conversion.
			    while ((oneLine = reader.readLine()) != null){
			        response.append(oneLine);
			        response.append('\n');
			    }
			    
			    JSONObject obj = new JSONObject(response.toString());
			    String status = obj.getString("status");
			    
			    // "no match" carries the new body and its CRC. Saving both means the next view
			    // sends the new CRC and can get "match".
			    if (status.equals("no match")) {
			    	String newBodyCRC32 = obj.getString("new_body_crc32");
			    	abstractBody = obj.getString("body");
			    	
			    	FMDatabase.getDatabase(ctx).execSQL("UPDATE abstracts SET bodyCRC32 = ?, body = ? WHERE serverId = ?", new String[]{newBodyCRC32, abstractBody, abstractId});
			    	return abstractBody;
			    } else if (status.equals("match")) {
			    	// the body did not change.  :)
			    	return abstractBody;
			    }
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			
			return "";
		}
	}

	// opens the downloaded abstract, or offers to download it
	private static class AbstractDownloadTask extends AsyncTask<Void, Void, Void> {

		String url;
		String path;
		/**
		 * Stays 0 when userDownloads has no row for the URL.
		 */
		int complete = 0;
		Activity activity;
		Fragment currentFragment;

		String paperServerId;
		String paperRowid;
		String paperName;
		
		/**
		 * The userDownloads id used for action logging; it is null when no download row exists.
		 */
		String id;

		public AbstractDownloadTask(Activity activity, Fragment currentFragment, String url) {
			this.activity = activity;
			this.currentFragment = currentFragment;
			this.url = url;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Cursor checkCompleted = UserDatabase.getDatabase(activity).rawQuery("SELECT localPath, completed, rowid, id FROM userDownloads WHERE url = ?", new String[]{url});
			// Only the first matching row is used if several rows share the URL.
			if (checkCompleted.moveToFirst()) {
				id = checkCompleted.getString(3);
				path = checkCompleted.getString(0);
				complete = checkCompleted.getInt(1);
			}
			checkCompleted.close();
			
			// The paper is looked up only when nothing is stored locally, since those fields are
			// needed only if the user chooses to download.
			if (path == null) {
				QueryResults results = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, rowId, name FROM papers WHERE fullPaper = ?", new String[]{url});
				if (results.moveToFirst()) {
					paperServerId = results.getString(0);
					paperRowid = results.getString(1);
					paperName = results.getString(2);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// A stored path with complete other than 1 means a download is still running, so
			// nothing happens.
			if (path != null) {
				// hey, it's already downloaded!
				if (complete == 1) {
					try {
						UserDatabase.logAction(activity, "Opening Abstract", id);
						Intent intent = new Intent(Intent.ACTION_VIEW);
		
						File file = new File(path);
		
						// Opens the local file through a chooser. If starting the activity throws,
						// for example when no handler exists, the localized "Required Application
						// Not Found" dialog is shown instead.
						intent.setDataAndType(Uri.fromFile(file), "application/pdf");
		
						activity.startActivity(Intent.createChooser(intent, "Open PDF:"));
		
					} catch (Exception e) {
						new AlertDialog.Builder(activity).setTitle(SyncEngine.localizeString(activity, "pdfApplicationNotFound", "Required Application Not Found")).setMessage(SyncEngine.localizeString(activity, "installPdfViewer", "Please make sure you have installed an application to view files of this type.")).setNegativeButton(SyncEngine.localizeString(activity, "OK"), null).create().show();
					}
				}
			} else {
				// check to make sure there's an app installed to handle the download
				Intent checkIntent = new Intent(Intent.ACTION_VIEW);
				checkIntent.setDataAndType(Uri.parse(url), "application/pdf");
				final PackageManager packageManager = activity.getPackageManager();
				// Checks whether any installed activity can view this URL as a PDF. An empty list
				// leads to the download prompt instead of opening the URL directly.
				List<ResolveInfo> list = packageManager.queryIntentActivities(checkIntent, 0);
		       
				if (list == null || list.size() <= 0) {
					// there's no pdf reader installed
					AlertDialog.Builder newDialog = new AlertDialog.Builder(activity);
		        	newDialog.setTitle(SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts"));
		        	newDialog.setMessage(SyncEngine.localizeString(activity, "What would you like to do with this abstract?", "What would you like to do with this abstract?", "Abstracts"));
		        	newDialog.setPositiveButton(SyncEngine.localizeString(activity, "Download", "Download", "Abstracts"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// The download is queued only once connectivity is confirmed, using
							// the paper fields found in doInBackground.
							ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
	
								@Override
								public void onConnectionEstablished() {
									DownloadsManager.addDownload(activity, SyncEngine.localizeString(activity, "Abstracts", CAPTION_CONTEXT, "Abstracts"), paperServerId, null, paperRowid, paperName, url);
									
									// The downloads list is pushed as a new pane only when the
									// host is a PanesActivity.
									if (currentFragment != null && activity != null && activity instanceof PanesActivity) {
										// show the downloads
										((PanesActivity) activity).addFragment(currentFragment, new DownloadsFragment());
									}
								}
								
							});
													
						}
					});

					newDialog.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", "Abstracts"), null);

					newDialog.create().show();
				} else {
					// there's a PDF reader installed, pass it along.
					UserDatabase.logAction(activity, "Opening Abstract", id);
					// Hands the remote URL to the chooser, letting the viewer app fetch it.
					activity.startActivity(Intent.createChooser(checkIntent, "Open PDF:"));
				}
			}
		}
	}
	
	/**
	 * Shows the loading dialog and builds the whole page off the UI thread into one HTML string.
	 * onPostExecute then loads that string and attaches the "Android" JavaScript interface.
	 */
	private class InitializeAbstractTask extends AsyncTask<Void, Void, String> {
		Template tpl;
		
		@Override
		public void onPreExecute() {
			// show the loading spinner
			showLoadingDialog();
		}
		
		@Override
		public void onPostExecute(String parsed) {
			AbstractDetailFragment fragment = AbstractDetailFragment.this;
			WebView webView = fragment.webView;
			// webView can be null if the view is gone by the time the task finishes; the result is
			// then dropped.
			if (webView != null) {
			    webView.loadDataWithBaseURL(null, parsed, "text/html", "UTF-8", null);
			    webView.addJavascriptInterface(new GenericJavascriptInterface(fragment.activity, webView), "Android");

			    if (fragment.sidebar != null) {
			    	fragment.sidebar.setTemplateLoaded(fragment.activity);
			    }
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			AbstractDetailFragment fragment = AbstractDetailFragment.this;
			
			fragment.setActionBarTitle(SyncEngine.localizeString(fragment.activity, "Abstract", "Abstract", CAPTION_CONTEXT));
			
			fragment.notBookmarkedString = SyncEngine.localizeString(fragment.activity, "Add to favorites", "Add to favorites", "Abstracts");
			fragment.bookmarkedString = SyncEngine.localizeString(fragment.activity, "Remove from favorites", "Remove from favorites", "Abstracts");
			fragment.notVisitedString = SyncEngine.localizeString(fragment.activity, "Mark as visited", "Mark as visited", "Abstracts");
			fragment.visitedString = SyncEngine.localizeString(fragment.activity, "Mark as unvisited", "Mark as unvisited", "Abstracts");
			
			// Displays each session's start time in the event database's time zone rather than the
			// device's.
			SimpleDateFormat dateFormat = Utils.getDateTimeFormat(fragment.activity);
			
			dateFormat.setTimeZone(FMDatabase.getTimeZone(fragment.activity));
			
			Bundle args = fragment.getArguments();
			// The "id" argument is the abstract's serverId.
			String id = args.getString("id");
			
			CoreAppsDatabase mDatabase = CoreAppsDatabase.getInstance(fragment.activity);
			
			// get the abstract in question
			try {
				fragment.abs = mDatabase.load(Abstract.class, "serverId=?", new String[]{id});
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
				// An empty string makes onPostExecute load an empty page.
				return "";
			}

			fragment.setTimedAction("Abstract Detail");
			fragment.setTimedId(fragment.abs.serverId);
			
			tpl = FMTemplateTheme.getTemplate(fragment.activity, CAPTION_CONTEXT, null, fragment.abs.serverId);
			tpl.assign("DETAILTYPE", "abstract");
			
			// HANDLE SIDEBAR
			try {
				// Favorites is visible only when the feature flag allows it, and shows a toggled
				// class when already bookmarked. mark_visited shows toggled only for posters
				// already visited. The sidebar's download item is always hidden, because downloads
				// go through the full-paper list item.
				fragment.sidebar = new TemplateSidebar(fragment.activity, tpl, "abstract", fragment.webView);
				fragment.sidebar.setUrlVariable("SERVERID", fragment.abs.serverId);
				fragment.sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(fragment.activity));
				
				if (showBookmarkAbstractsButton(fragment.activity)) {
					if (UserDatabase.isAbstractBookmarked(fragment.activity, fragment.abs.serverId)){
						fragment.sidebar.addClassOverride("add_favorite", "toggled");
						fragment.sidebar.addTitleOverride("add_favorite", fragment.bookmarkedString);
					} else {
						fragment.sidebar.addTitleOverride("add_favorite", fragment.notBookmarkedString);
					}
				} else {
					fragment.sidebar.setVisible("add_favorite", false);
				}
				
				
				if (fragment.abs.type != null && fragment.abs.type.equals("poster") && UserDatabase.isAbstractVisited(fragment.activity, fragment.abs.serverId)) {
					fragment.sidebar.addClassOverride("mark_visited", "toggled");
				}
				
				fragment.sidebar.setVisible("download", false);
				
				fragment.sidebar.parse("Abstracts");
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			// Name
			
			try {
				if(fragment.abs.name != null){
					tpl.assign("TEXT", fragment.abs.name);
					tpl.parse("main.content.section.item.title");

					tpl.parse("main.content.section.item");
					tpl.assign("SECTIONCLASS","section-header");

					tpl.assign("SECTIONHEADERCLASS","header");
					tpl.parse("main.content.section");
					// SECTIONHEADERCLASS is reset after use so later sections don't inherit the
					// header styling.
					tpl.assign("SECTIONHEADERCLASS","");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
		
			// full abstract
			if (fragment.abs.fullAbstract != null && fragment.abs.fullAbstract.length() > 0) {
				if (fragment.abs.fullAbstractIsDownload == 1) {
					tpl.assign("ITEMURL", SyncEngine.urlscheme(fragment.activity) + "://abstractDownload?serverId=" + fragment.abs.serverId);
				} else {
					tpl.assign("ITEMURL", fragment.abs.fullAbstract);
				}
				tpl.assign("LINEONE", SyncEngine.localizeString(fragment.activity, "Full Paper", "Full Paper", "Abstracts"));
				// ITEMID is the same serverId that the download-button JavaScript calls in
				// downloadsChanged receive.
				tpl.assign("ITEMID", fragment.abs.serverId);
				tpl.parse("main.content.section.item.list.list_item.lineone");
				
				tpl.parse("main.content.section.item.list.list_item");
				tpl.parse("main.content.section.item.list");
				tpl.parse("main.content.section.item");
				tpl.assign("SECTIONCLASS","section-resources");
				tpl.parse("main.content.section");
			}
			
			// Number and category
			try {
				// The table section is written only when at least one row was added. Each row also
				// goes into main.attributes.row.
				boolean showDivider = false;
				
				if (fragment.abs.number != null && fragment.abs.number.trim().length() > 0) {
					tpl.assign("NAME", SyncEngine.localizeString(fragment.activity, "Number", "Number", "Abstracts"));
					tpl.assign("VALUE", fragment.abs.number);
					tpl.parse("main.attributes.row");
					tpl.parse("main.content.section.item.table.table_row");
					showDivider = true;
				}
				
				if (fragment.abs.category != null && fragment.abs.category.trim().length() > 0) {
					tpl.assign("NAME", SyncEngine.localizeString(fragment.activity, "Category", "Category", "Abstracts"));
					tpl.assign("VALUE", fragment.abs.category);
					tpl.parse("main.attributes.row");
					tpl.parse("main.content.section.item.table.table_row");						
								
					// A subcategory is shown only below a category; on its own it is skipped.
					if (fragment.abs.subCategory != null && fragment.abs.subCategory.trim().length() > 0) {
						tpl.assign("NAME", SyncEngine.localizeString(fragment.activity, "Subcategory", "Subcategory", "Abstracts"));
						tpl.assign("VALUE", fragment.abs.subCategory);
						tpl.parse("main.attributes.row");
						tpl.parse("main.content.section.item.table.table_row");
					}
					showDivider = true;
				}
				
				if (showDivider) {
					tpl.parse("main.content.section.item.table");
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			// Speakers
			try {
				// Authors come from speakers linked through abstractAuthors, made distinct and
				// ordered by sortText. The columns are 0 name, 1 id, 2 imageUrl, 3 company, 4
				// title.
				QueryResults authorsCursor = FMDatabase.getDatabase(fragment.activity).rawQuery("SELECT DISTINCT speakers.name as name, speakers.serverId as _id, speakers.imageUrl, speakers.company, speakers.title FROM speakers INNER JOIN abstractAuthors ON abstractAuthors.speakerId = speakers.serverId INNER JOIN abstracts ON abstractAuthors.abstractId = abstracts.serverId WHERE abstracts.serverId = ? ORDER BY speakers.sortText", new String[]{fragment.abs.serverId});
				
				if (authorsCursor.getCount() > 0) {
				
					tpl.assign("TEXT", SyncEngine.localizeString(fragment.activity, "Authors", "Authors", "Abstracts"));
					tpl.parse("main.content.section.item.heading");

					while (authorsCursor.moveToNext()) {
						try {
							String name = authorsCursor.getString(0);
							String authorId = authorsCursor.getString(1);

							String imageURL = authorsCursor.getString(2);
							Uri localImageURL = null;

							// A cached local copy of the image is preferred. Otherwise caching is
							// started, and the remote URL is used for this render.
							if (imageURL != null) {
								localImageURL = ImageCaching.localURLForURL(fragment.activity, imageURL, false);
								if (localImageURL == null) {
									// start caching it.
									ImageCaching.cacheURL(fragment.activity, imageURL, null);
									localImageURL = Uri.parse(imageURL);
								}
							}

							if (localImageURL != null) {
								tpl.assign("THUMBURL", localImageURL.toString());
								tpl.parse("main.content.section.item.list.list_item.thumbnail");
							}

							tpl.assign("LINEONE", name);
							tpl.parse("main.content.section.item.list.list_item.lineone");
							
							// Column 4 (title) fills LINETWO and column 3 (company) fills
							// LINETHREE.
							if (!authorsCursor.isNull(4)) {
								tpl.assign("LINETWO", authorsCursor.getString(4));
								tpl.parse("main.content.section.item.list.list_item.linetwo");
							}

							if (!authorsCursor.isNull(3)) {
								tpl.assign("LINETHREE", authorsCursor.getString(3));
								tpl.parse("main.content.section.item.list.list_item.linethree");
							}

							tpl.assign("ITEMURL", "speaker://" + authorId);
							tpl.parse("main.content.section.item.list.list_item");
						} catch (Exception e) {
							e.printStackTrace();
							Rollbar.reportException(e);
						}
					}
					
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
					tpl.assign("SECTIONCLASS", "section-about");
					tpl.parse("main.content.section");
				}
				
				// display the plain-text authors
				if (fragment.abs.authors != null && fragment.abs.authors.trim().length() > 0) {
					tpl.assign("TEXT", SyncEngine.localizeString(fragment.activity, "Authors (Text)", "Authors", "Abstracts"));
					tpl.parse("main.content.section.item.heading");	
					tpl.assign("TEXT", Utils.convertPlainTextToHtml(fragment.activity, fragment.abs.authors));
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}

			// BODY
			try {
				// The body section appears when there is a stored body or the on-demand feature is
				// on. When the feature is off, reaching the else branch below therefore guarantees
				// a non-empty body.
				if((fragment.abs.body != null && fragment.abs.body.trim().length() > 0) || SyncEngine.isFeatureEnabled(fragment.activity, "abstractBodyOnDemand", false)){
					tpl.assign("TEXT", SyncEngine.localizeString(fragment.activity, "Body", "Body", "Abstracts"));
					tpl.parse("main.content.section.item.heading");
					
					tpl.parse("main.content.section.item");

					if (SyncEngine.isFeatureEnabled(fragment.activity, "abstractBodyOnDemand", false)) {
						if (fragment.abs.body != null && fragment.abs.body.trim().length() > 0) {
							// Converted here so the stored body can show at once. The converted
							// text is also what is sent to the download task as the current body.
							fragment.abs.body = Utils.convertPlainTextToHtml(fragment.activity, fragment.abs.body, 2);
						}

						// PID tags the paragraph with bodyId, so the downloaded body can replace
						// it later.
						tpl.assign("PID", fragment.bodyId);
						if (fragment.abs.body != null && fragment.abs.body != null && fragment.abs.body.trim().length() > 0) {
							tpl.assign("TEXT", fragment.abs.body);
						} else {
							tpl.assign("TEXT", SyncEngine.localizeString(fragment.activity, "Loading...", "Loading...", "Abstracts"));
						}
						
						tpl.parse("main.content.section.item.paragraph");
						tpl.parse("main.content.section.item");
						
						// The download starts only once connectivity is confirmed, so the
						// "Loading..." or stored text remains when offline.
						ConnectivityCheck.isConnected(fragment.activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
							
							@Override
							public void onConnectionEstablished() {
								AbstractBodyDownload abd = new AbstractBodyDownload(fragment.activity);
								ArrayList<String> args = new ArrayList<String>(3);

								args.add(fragment.abs.serverId);
								args.add(fragment.abs.body);
								QueryResults crcResults = FMDatabase.getDatabase(fragment.activity).rawQuery("SELECT bodyCRC32 FROM abstracts WHERE serverId = ?", new String[]{fragment.abs.serverId});
								// Sends the stored CRC only when a body and a non-null CRC both
								// exist; otherwise it sends "0".
								if (fragment.abs.body != null && fragment.abs.body.length() > 0 && crcResults.moveToFirst() && !crcResults.isNull(0)) {
									args.add(crcResults.getString(0));
								} else {
									args.add("0");
								}
								
								// If the task can't be started, the action is logged and the
								// stored body is pushed into the paragraph directly.
								try {
									abd.execute(args);
								} catch (Exception e) {
									e.printStackTrace();
									UserDatabase.logAction(fragment.activity, "Error downloading abstract body", fragment.abs.serverId);
									if (fragment.abs.body != null && fragment.abs.body.trim().length() > 0) {
										fragment.sidebar.executeUiJavascript(fragment.activity, "Template.updateParagraph(\"" + fragment.bodyId + "\"," + fragment.sidebar.escapeParameter(fragment.abs.body) + ")");
									}
								}
							}
						});
					} else {
						// the body may already contain HTML
						if (fragment.abs.body.matches("(?s).*\\<[^>]+>.*")) {
							tpl.assign("TEXT", fragment.abs.body);
						} else {
							tpl.assign("TEXT", Utils.convertPlainTextToHtml(fragment.activity, fragment.abs.body, 2));
						}
						tpl.parse("main.content.section.item.paragraph");
						tpl.parse("main.content.section.item");
					}
					
					tpl.assign("SECTIONCLASS","section-about");
					tpl.parse("main.content.section");
				
					// Cleared so the sections that follow don't inherit "section-about".
					tpl.assign("SECTIONCLASS","");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			// Associated Events
			try {
				// Lists sessions linked through eventAbstracts, with columns 0 title, 1 serverId
				// and 2 date.
				QueryResults eventCursor = FMDatabase.getDatabase(fragment.activity).rawQuery("SELECT events.title, events.serverId, events.date FROM events INNER JOIN eventAbstracts ON eventAbstracts.eventId = events.serverId WHERE eventAbstracts.abstractId = ?", new String[]{fragment.abs.serverId});
				
				boolean hasSessions = false;
				if (eventCursor.getCount() > 0) {
					hasSessions = true;
				}
				
				if (hasSessions) {
					tpl.assign("TEXT", SyncEngine.localizeString(fragment.activity, "Sessions", "Sessions", "Abstracts"));
					tpl.parse("main.content.section.item.heading");
					while (eventCursor.moveToNext()) {
						String title = eventCursor.getString(0);
						
						tpl.assign("LINEONE", title);
	
						tpl.parse("main.content.section.item.list.list_item.lineone");
						
						java.util.Date date_time = new java.util.Date();
		 				// The date column holds seconds, so it is multiplied by 1000 for Date's
		 				// milliseconds.
		 				date_time.setTime(eventCursor.getLong(2) * 1000);
		 				
						String start = dateFormat.format(date_time);
						
						tpl.assign("LINETWO", start);
						
						tpl.parse("main.content.section.item.list.list_item.linetwo");
	
						// Links each session through the app's event URL scheme.
						tpl.assign("ITEMURL", SyncEngine.urlscheme(fragment.activity) + "://event?event=" + eventCursor.getString(1));
	
						tpl.parse("main.content.section.item.list.list_item");
					}
					tpl.parse("main.content.section.item.list");
					
					tpl.parse("main.content.section.item");
					tpl.assign("SECTIONCLASS","section-about");

					tpl.assign("SECTIONHEADERCLASS","");
					tpl.parse("main.content.section");
					
					tpl.assign("SECTIONCLASS","");					
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
		
			try {
				// Closes the content block before finishParsingTemplate produces the final HTML.
				tpl.parse("main.content");
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			return fragment.finishParsingTemplate(tpl);
		}
	}

	/**
	 * Static entry point, so other screens can open or offer to download a full text by URL. The
	 * database lookups run off the UI thread.
	 */
	public static void handleAbstractDownload(Activity activity, Fragment currentFragment, String url) {
		new AbstractDownloadTask(activity, currentFragment, url).execute();		
	}

	/**
	 * Flips the stored bookmark, tells the panes activity which abstract changed and from which
	 * fragment, then redraws the star with speech.
	 */
	public void toggleBookmark() {
		UserDatabase.toggleAbstractBookmark(activity, abs.serverId);
		FMPanesActivity.onAbstractBookmarkToggled(activity, abs.serverId, "AbstractDetailFragment");
		
		toggleBookmarkStar(abs.serverId, true);
	}
	
	public void toggleVisited() {
		// UPDATE THE DATABASE
		UserDatabase.toggleAbstractVisit(activity, abs.serverId);
		
		// Reads the state back after toggling, so the sidebar matches the database rather than an
		// assumed flip.
		boolean visited = UserDatabase.isAbstractVisited(activity, abs.serverId);
		String text;
				
		if (visited) {
			speakText("Abstract Visited");
			text = visitedString;
		} else {
			speakText("Abstract Unvisited");
			text = notVisitedString;
		}

		// TOGGLE IN THE SIDEBAR
		String javascriptUiFunction = "Template.toggleSidebarItem(\"mark_visited\", " + visited + ", \"" + text + "\")";
		sidebar.executeUiJavascript(activity, javascriptUiFunction);
	}
	
	/**
	 * Returning true keeps the WebView from navigating. The checks run in order: bookmark, visit,
	 * speaker links (ignored), the plain full-text URL, then abstractDownload. Anything else goes
	 * to the superclass.
	 */
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		if(url.startsWith(SyncEngine.urlscheme(activity) + "://toggleBookmark")) {
			toggleBookmark();
			return true;
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://toggleVisit")) {
			toggleVisited();
			return true;
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://speaker?speaker=")) {
			// just ignore it
			return true;
		} else if (abs.fullAbstract != null && url.equals(abs.fullAbstract)) {
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://paper?url=" + Uri.encode(url)), this);
			return true;
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://abstractDownload") && abs.fullAbstract != null) {
			// A completed download opens as a paper, and an unfinished one sets the button to
			// loading. A missing row or a query error starts a new download.
			Cursor okToOpenCursor = null;
			boolean startDownload = false;
			
			try {
				// check the download status first
				okToOpenCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[]{abs.fullAbstract});
				if (okToOpenCursor.moveToFirst()) {
					if (okToOpenCursor.getInt(0) == 1) {
						// open! open! open!
						PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://paper?url=" + Uri.encode(abs.fullAbstract)), this);
					} else {
						// loading
						webView.loadUrl("javascript:Template.setButtonLoading(\"" + abs.serverId + "\", true, false)");
					}
				} else {
					// not downloaded yet or problem with previous attempt - start over!
					startDownload = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
				startDownload = true;
			} finally {
				if (okToOpenCursor != null) {
					okToOpenCursor.close();
				}
			}
			
			if (startDownload) {
				QueryResults findPaperCursor = null;
		
				try {
					// Finds the abstract that owns this full-text URL. Its serverId is passed both
					// as the item id and as the row id.
					findPaperCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, name FROM abstracts WHERE fullAbstract = ? LIMIT 1", new String[]{abs.fullAbstract});
	
					if (findPaperCursor.moveToFirst()) {
						final String paperServerId = findPaperCursor.getString(0);
						final String paperName = findPaperCursor.getString(1);
						
						// need to ensure that there is connectivity
						ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
							
							@Override
							public void onConnectionEstablished() {
								DownloadsManager.addDownload(activity, "abstract", paperServerId, null, paperServerId, paperName, abs.fullAbstract);
							}
							
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}
			
			// This branch always consumes the URL, even when no owning abstract is found.
			return true;
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
	
	public static boolean showBookmarkAbstractsButton(Context ctx) {
		// Defaults to showing the button when the flag is absent.
		return SyncEngine.isFeatureEnabled(ctx, "showAbstractbookmarkButton", true);
	}
	
	/**
	 * Doesn't flip anything; it redraws the star from the current bookmark state. Speech is used
	 * only for user-triggered toggles, not for broadcasts from elsewhere.
	 */
	protected void toggleBookmarkStar(String abstractId, boolean spoken) {
		String text;
		boolean bookmarked;
		if (UserDatabase.isAbstractBookmarked(activity, abstractId)) {
			text = this.bookmarkedString;
			bookmarked = true;
			if (spoken) {
				speakText("Abstract Bookmarked");
			}
		} else {
			text = this.notBookmarkedString;
			bookmarked = false;
			if (spoken) {
				speakText("Abstract Unbookmarked");
			}
		}
		
		
		sidebar.toggleItem("add_favorite", text, bookmarked);
	}
}
