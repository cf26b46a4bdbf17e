/*
 * Shows one product's detail page in a WebView and handles taps on the page's app-scheme links.
 * When the activity is created, an AsyncTask loads the product named by the "id" argument, builds
 * HTML from a template and loads it into the page. The template covers the image, name, exhibitor,
 * website, description, categories, and the video, handout and picture resources. The fields
 * product, language, sidebar and detailInterface are filled during that build, and later calls
 * read them. overrideUrl routes app-scheme links to bookmark toggling or to the static video,
 * handout and picture handlers, which query the databases and show dialogs or menus. While the
 * fragment is started it listens to DownloadsManager and pushes download states into the page
 * through JavaScript, and a local broadcast receiver adds note adornments and refreshes the
 * bookmark button.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.Product;
import com.talnora.android.followme.DataClasses.ProductCategory;
import com.talnora.android.followme.DataClasses.ProductPicture;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Video;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implements URLListener so page links reach overrideUrl, and DownloadListener so download changes
 * reach downloadsChanged while the fragment is between onStart and onStop.
 */
public class ProductDetailFragment extends FMTemplateFragment implements TranslationInterface, FMTemplateFragment.URLListener, DownloadsManager.DownloadListener {

    public static final String TAG = "ProductDetailFragment";
    public static final String CAPTION_CONTEXT = "Products";
    private TemplateSidebar sidebar;

    /**
     * language, surveyId and product stay null until InitializeProductDetailTask.doInBackground
     * assigns them, so any code that dereferences product must run after that task has loaded it.
     */
    String language;
    String surveyId;
    Product product;

    /**
     * Created when the fragment object is constructed, so posted runnables run on that thread's
     * looper; handleHandouts relies on this to call the WebView outside a background thread.
     */
    Handler handler = new Handler();
    /**
     * Server ids of product handouts that have user notes, read once per build; a handout whose id
     * is listed gets the notes adornment in the generated list.
     */
    List<String> handoutsWithNotes;

    /**
     * Action name of the local broadcast that carries a handout id in the "id" extra; the receiver
     * turns it into a notes adornment on the matching page button.
     */
    public static final String HANDOUT_NOTES_UPDATED = "productHandoutNotesUpdated";

    /**
     * Created in doInBackground around the same webView, so it is only usable after the first
     * build has run.
     */
    private DetailInterface detailInterface;

    /**
     * Registered for two separate actions in onActivityCreated and handles both here, told apart
     * by the intent action.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The handout id is prefixed with "handout_" because that is the ITEMID the template
            // build gives each handout row, so the adornment lands on the right button.
            if (intent.getAction().equals(HANDOUT_NOTES_UPDATED)) {
                Bundle extras = intent.getExtras();
                String handoutId = extras.getString("id");
                // An extra id of 42 yields the element id "handout_42", the same id handleHandouts
                // uses for that handout's loading state.
                detailInterface.addHandoutNotesAdornment("handout_" + handoutId);
            } else if (intent.getAction().equals("productUpdated")) {
                updateBookmarkUI();
            }
        }
    };

    /**
     * Sets inherited fields so the base fragment knows this fragment's tag and that it does not
     * occupy the left pane.
     */
    public ProductDetailFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    /**
     * Builds a new detail fragment from parsed link parameters; the "product" parameter becomes
     * the "id" argument that doInBackground later uses to load the product. A missing "product"
     * key stores a null id, and loading with it then fails into the empty-page path.
     */
    public static TimedFragment handleProductAction(HashMap<String, String> parameters) {
        Bundle args = new Bundle();
        args.putString("id", parameters.get("product"));
        TimedFragment f = new ProductDetailFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Registers the link listener before init so that links in the page produced by the build are
     * already routed to overrideUrl.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction("Product Item Detail");
        this.setUseActiveFragmentMenuOnly(true);
        this.setURLListener(this);

        // The same receiver is registered under two filters; one unregisterReceiver call in
        // onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter(HANDOUT_NOTES_UPDATED));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("productUpdated"));

        init();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unregistering in onDestroy pairs with the registration in onActivityCreated, so the
        // receiver stays active while the fragment is stopped but not destroyed.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onStart() {
        // Listening only between onStart and onStop means download changes made while the fragment
        // is stopped are not pushed live; the next build reads download state directly instead.
        DownloadsManager.addListener(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Removing the listener before the base onStop keeps DownloadsManager from calling back
        // into a fragment that is no longer visible.
        DownloadsManager.removeListener(this);
        super.onStop();
    }

    @Override
    public void downloadsChanged() {
        // Any download change refreshes every handout and video button state for this product
        // rather than just the one that changed.
        handleHandouts();
    }

    public void onLoadFinished(WebView view, String url) {
        helpManager.trigger("ch_tmpl_product");
    }

    /**
     * Each call starts a fresh AsyncTask, so the whole page, sidebar and detailInterface are
     * rebuilt from the databases.
     */
    protected void init() {
        new InitializeProductDetailTask().execute();
    }

    private void handleHandouts() {
        // The work is posted so the WebView.loadUrl calls below run on the handler's thread even
        // when downloadsChanged is invoked from another thread. It returns early while product is
        // still null, before the first build finishes.
        handler.post(new Runnable() {
            public void run() {
                if (product == null) return;
                // Lists this product's handouts in title order and then, for each one, looks up
                // its download row in the user database to pick a button state.
                QueryResults handouts = FMDatabase.getDatabase(activity)
                        .rawQuery("SELECT handouts.serverId as id, url FROM handouts INNER JOIN products ON handouts.assignedId = products.serverId WHERE products.serverId = ? AND handouts.assignedType = 'product' ORDER BY handouts.sortText, handouts.title COLLATE NOCASE",
                                new String[]{product.serverId});

                // For each handout there are three outcomes. If a download row has completed equal
                // to 1, the call is setButtonLoading(id, false, true). A row with any other
                // completed value gives (true, false). No row at all gives (false, false).
                while (handouts.moveToNext()) {
                    String id = handouts.getString(0);
                    String url = handouts.getString(1);

                    Cursor progress = null;
                    try {
                        // A download matches either by full URL or by the part after the last
                        // slash. A URL ending in "/files/guide.pdf" is also matched by the name
                        // "guide.pdf", and a URL with no slash gives lastIndexOf -1, so the whole
                        // URL is used as the name.
                        progress = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)",
                                new String[]{product.serverId, url, url.substring(url.lastIndexOf("/") + 1)});

                        // Only the first matching row is read, so if several rows match the URL or
                        // the file name, the first row returned decides the button state.
                        if (progress.moveToFirst()) {
                            if (progress.getInt(0) == 1) {
                                webView.loadUrl("javascript:Template.setButtonLoading(\"handout_" + id + "\", false, true)");
                            } else {
                                webView.loadUrl("javascript:Template.setButtonLoading(\"handout_" + id + "\", true, false)");
                            }
                        } else {
                            webView.loadUrl("javascript:Template.setButtonLoading(\"handout_" + id + "\", false, false)");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FMApplication.handleSilentException(ex);
                    } finally {
                        if (progress != null) progress.close();
                    }
                }

                // Applies the same three-state logic to the product's videos, using "video_" ids
                // that match the ITEMID given to video rows in the build.
                QueryResults videos = FMDatabase.getDatabase(activity)
                        .rawQuery("SELECT videos.serverId as id, vf.url as url FROM videos INNER JOIN videoFormats vf ON videos.serverId = vf.videoId WHERE assignedId = ? ORDER BY sortText, title COLLATE NOCASE",
                                new String[]{product.serverId});

                while (videos.moveToNext()) {
                    String id = videos.getString(0);
                    String url = videos.getString(1);

                    Cursor progress = null;
                    try {
                        progress = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)", new String[]{product.serverId, url, url.substring(url.lastIndexOf("/") + 1)});

                        if (progress.moveToFirst()) {
                            if (progress.getInt(0) == 1) {
                                webView.loadUrl("javascript:Template.setButtonLoading(\"video_" + id + "\", false, true)");
                            } else {
                                webView.loadUrl("javascript:Template.setButtonLoading(\"video_" + id + "\", true, false)");
                            }
                        } else {
                            webView.loadUrl("javascript:Template.setButtonLoading(\"video_" + id + "\", false, false)");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FMApplication.handleSilentException(ex);
                    } finally {
                        if (progress != null) progress.close();
                    }
                }
            }
        });
    }

    /**
     * Returns true when a link of the app's own scheme with a known host has been handled here.
     * Every other link, including app-scheme links with other hosts, goes to the base class's
     * shouldOverrideUrlLoading.
     */
    public boolean overrideUrl(WebView view, String url) {
        Uri theUri = Uri.parse(url);
        if (theUri.getScheme().equals(SyncEngine.urlscheme(activity))) {
            ArrayList<String> parts = new ArrayList<String>();
            parts.add(theUri.getHost());
            parts.addAll(theUri.getPathSegments());
            HashMap<String, String> parameters = new HashMap<String, String>();
            // Splits the whole link on "?" and glues every piece after the first back together
            // with "?". A query value that itself contains "?" therefore survives, for example
            // "picture?url=a?b&picture_id=5" yields the query "url=a?b&picture_id=5".
            ArrayList<String> mainparts = new ArrayList<String>(Arrays.asList(theUri.toString().split("\\?")));
            if (mainparts.size() > 1) {
                mainparts.remove(0);
                StringBuilder pieces = new StringBuilder();
                boolean first = true;
                for (String pp : mainparts) {
                    if (first) {
                        first = false;
                    } else {
                        pieces.append("?");
                    }
                    pieces.append(pp);
                }
                // Each "&" piece becomes one map entry. "handoutId=7" maps handoutId to "7" after
                // Uri.decode, while a bare "flag" maps flag to null; a repeated key keeps its last
                // value.
                String[] ss = pieces.toString().split("&");
                for (String s : ss) {
                    // Only the text between the first and second "=" is kept as the value, so
                    // "k=a=b" stores "a".
                    String[] pparts = s.split("=");
                    if (pparts.length > 1) {
                        parameters.put(pparts[0], Uri.decode(pparts[1]));
                    } else {
                        parameters.put(pparts[0], null);
                    }
                }
            }

            // The host chooses the action; the video, handout and picture handlers each read one
            // parameter, and a missing parameter reaches them as null.
            if ("toggleBookmark".equals(theUri.getHost())) {
                toggleBookmark();
                return true;
            } else if ("video".equals(theUri.getHost())) {
                handleProductVideo(activity, parameters.get("video_id"));
                return true;
            } else if ("handout".equals(theUri.getHost())) {
                handleProductHandout(activity, parameters.get("handoutId"));
                return true;
            } else if ("picture".equals(theUri.getHost())) {
                handleProductPicture(activity, parameters.get("picture_id"), this);
                return true;
            }
        }

        // Reached for any other scheme, and for app-scheme hosts that no branch above handles.
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Requires product to be loaded; flips the stored bookmark, notifies the panes activity with
     * the product id, then redraws the sidebar button from the stored value rather than from a
     * local flag.
     */
    private void toggleBookmark() {
        UserDatabase.toggleProductBookmark(activity, product.serverId);
        FMPanesActivity.onProductUpdated(activity, product.serverId);

        updateBookmarkUI();
    }

    /**
     * Reads the bookmark state back from the user database so the button and the spoken message
     * match what is stored. It speaks the result on every call, including calls from the delayed
     * check and from the receiver.
     */
    private void updateBookmarkUI() {
        boolean bookmarked = UserDatabase.isProductBookmarked(activity, product.serverId);

        if (bookmarked) {
            speakText("Product Bookmarked");
        } else {
            speakText("Product Unbookmarked");
        }

        // Toggles the "add_favorite" sidebar button to match the stored state. In doInBackground
        // the same button is instead given a title and class override before the sidebar is
        // parsed.
        sidebar.toggleButton("add_favorite", bookmarked, CAPTION_CONTEXT);
    }

    /**
     * Shows a dialog for one product video, but only when the video has an mp4 format assigned to
     * a product; otherwise no dialog appears. The buttons depend on whether a download row exists
     * for the mp4 URL.
     */
    private static void handleProductVideo(final Context ctx, final String videoId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this video?"));
        builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));

        // Columns are title, assignedId and url; assignedId is used to fetch the owning product's
        // id and name for logging, the download entry and the email subject.
        QueryResults videoResults = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, assignedId, url FROM videos INNER JOIN videoFormats vf ON videos.serverId = vf.videoId WHERE videos.serverId = ? AND assignedType = 'product' AND vf.type = 'mp4'", new String[]{videoId});
        if (videoResults.moveToFirst()) {
            final String videoName = videoResults.getString(0);
            final String url = videoResults.getString(2);

            // Get the product info.
            QueryResults productResults = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name FROM products WHERE serverId = ?", new String[]{videoResults.getString(1)});
            productResults.moveToFirst();

            final String productId = productResults.getString(0);
            final String productName = productResults.getString(1);

            // Check to see if the file is downloaded.
            boolean downloaded = false;
            Cursor dl = null;
            try {
                dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[]{url});
                // A row whose completed column is not null adds an Open button that plays the
                // stored localPath. A row whose completed column is null adds no Open button but
                // still counts as downloaded, which leaves only the Email button.
                if (dl.moveToFirst()) {
                    // If it was found, we don't need to download it again.
                    if (!dl.isNull(0)) {
                        final String filePath = dl.getString(2);
                        builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                UserDatabase.logAction(ctx, "Opening Product Video", productId, videoId);

                                Intent i = new Intent(ctx, VideoPlayer.class);
                                i.setData(Uri.fromFile(new File(filePath)));
                                ctx.startActivity(i);
                            }
                        });
                    }
                    // Any matching row, finished or not, suppresses the Download and Stream
                    // buttons below, so an entry that already exists is not queued a second time.
                    downloaded = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            } finally {
                if (dl != null) dl.close();
            }

            // Download and Stream act only inside the connectivity callback, so with no connection
            // neither the log entry nor the download or playback happens.
            if (!downloaded) {
                builder.setNeutralButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                            @Override
                            public void onConnectionEstablished() {
                                UserDatabase.logAction(ctx, "Downloading Product Video", productId, videoId);
                                DownloadsManager.addDownload(ctx, "productVideo", productId, productName, videoId, videoName, url);
                            }
                        });
                    }
                });

                builder.setPositiveButton(SyncEngine.localizeString(ctx, "Stream"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                            @Override
                            public void onConnectionEstablished() {
                                UserDatabase.logAction(ctx, "Opening Product Video", productId, videoId);

                                Intent i = new Intent(ctx, VideoPlayer.class);
                                i.setData(Uri.parse(url));
                                ctx.startActivity(i);
                            }
                        });
                    }
                });
            }

            // The email action is shown in every case, whatever the download state, on the
            // dialog's negative button slot.
            builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UserDatabase.logAction(ctx, "Emailing Product Video", productId, videoId);

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Builds a mailto link with an empty recipient. The product name and the video
                    // URL are encoded with Uri.encode so spaces and ampersands do not break the
                    // query, for example "A&B" becomes "A%26B".
                    i.setData(Uri.parse("mailto:?subject=" + Uri.encode(productName) + "&body=" + Uri.encode(url)));
                    ctx.startActivity(i);
                }
            });

            builder.create().show();
        }
    }

    /**
     * Opens the picture fragment for one product picture id with the stored URL and title. Nothing
     * happens if no row matches, or if the context is not a FragmentLauncher.
     */
    public static void handleProductPicture(Context ctx, String pictureId, TimedFragment parent) {
        QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT url, title FROM productPictures WHERE serverId = ?", new String[]{pictureId});
        if (c.moveToFirst()) {
            Bundle args = new Bundle();
            args.putString("url", c.getString(0));
            args.putString("title", c.getString(1));
            TimedFragment f = new ProductPictureFragment();
            f.setArguments(args);
            // The null check is implied by instanceof, which is false for null. The cast to
            // PanesActivity is what provides addFragment.
            if (ctx != null && ctx instanceof FragmentLauncher) {
                ((PanesActivity)ctx).addFragment(parent, f);
            }
        }
    }

    /**
     * Builds a menu for one product handout. Two parallel lists hold the labels and the listeners,
     * and the label at index i runs the listener at index i. The order is Open or Download, then
     * Email, then Stream for mp3, then the notes entry for pdf. This method reads the first
     * handout and product rows without checking that they exist.
     */
    public static void handleProductHandout(final Context ctx, final String handoutId) {
        // The labels and listeners must be appended in pairs; adding to one list without the other
        // would shift every later label onto the wrong action.
        final ArrayList<String> menuItems = new ArrayList<String>();
        final ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();

        // Get the handout info.
        final QueryResults handoutResults = FMDatabase.getDatabase(ctx).rawQuery("SELECT url, assignedId, title FROM handouts WHERE serverId = ? AND assignedType = 'product'", new String[]{handoutId});
        handoutResults.moveToFirst();

        final String handoutName = handoutResults.getString(2);
        final String url = handoutResults.getString(0);
        // The file name after the last slash lets a download stored under its bare name match, for
        // example "docs/guide.pdf" gives "guide.pdf".
        final String cachedFilename = url.substring(url.lastIndexOf("/") + 1);

        // Get the product info.
        QueryResults productResults = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name FROM products WHERE serverId = ?", new String[]{handoutResults.getString(1)});
        productResults.moveToFirst();

        final String productId = productResults.getString(0);
        final String productName = productResults.getString(1);

        // Check to see if the file is downloaded.
        boolean downloaded = false;
        Cursor dl = null;
        try {
            // Unlike handleHandouts, this lookup does not filter by owningServerId, so a download
            // row with the same URL or file name matches regardless of which product owns it.
            dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[]{url, cachedFilename});
            if (dl.moveToFirst()) {
                // If it was found, we don't need to download it again.
                if (!dl.isNull(0)) {
                    final String filePath = dl.getString(2);
                    menuItems.add(SyncEngine.localizeString(ctx, "Open"));
                    listeners.add(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The skipSplashScreen preference is written with commit, which is
                                // synchronous, so the flag is stored before the external viewer
                                // starts.
                                ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();

                                Intent i = new Intent(Intent.ACTION_VIEW);
                                File file = new File(filePath);
                                i.setDataAndType(Uri.fromFile(file), "application/pdf");
                                ctx.startActivity(Intent.createChooser(i, "Open PDF:"));

                                UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
                            } catch (Exception e) {
                                new AlertDialog.Builder(ctx)
                                        .setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
                                        .setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
                                        .setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
                                        .create()
                                        .show();
                            }
                        }
                    });
                }

                // Any found row counts as downloaded, so a row whose completed column is null adds
                // neither Open nor Download.
                downloaded = true;
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (dl != null) dl.close();
        }

        // The download runs only inside the connectivity callback; the handout title is read from
        // the query results when the option is tapped, not when the menu is built.
        if (!downloaded) {
            menuItems.add(SyncEngine.localizeString(ctx, "Download"));
            listeners.add(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Runnable downloader = new Runnable() {
                        public void run() {
                            UserDatabase.logAction(ctx, "Downloading Product Handout", productId, handoutId);
                            DownloadsManager.addDownload(ctx, "productHandout", productId, productName, handoutId, handoutResults.getString(2), url);
                        }
                    };

                    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished() {
                            downloader.run();
                        }
                    });
                }
            });
        }

            // Email is always offered here, with no feature gate; the subject is "<handout> from
            // <product>", with %20 as the encoded spaces between them.
            menuItems.add(SyncEngine.localizeString(ctx, "Email"));
            listeners.add(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    UserDatabase.logAction(ctx, "Emailing Product Handout", productId, handoutId);

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(productName) + "&body=" + Uri.encode(url)));
                    ctx.startActivity(i);
                }
            });

        // The file type is chosen by the URL ending, checked case-insensitively. "Talk.MP3"
        // qualifies, but a URL with a query string after ".mp3" does not.
        if (url.toLowerCase().endsWith("mp3")) {
            // Allow streaming.
            menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
            listeners.add(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished() {
                            try {
                                UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                i.setDataAndType(Uri.parse(url), "audio/*");
                                ctx.startActivity(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }

        // The notes entry appears only for URLs ending in pdf and when the handoutsTakeNotes
        // feature is on; a missing setting counts as on.
        if (url.toLowerCase().endsWith("pdf") && SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)) {
            menuItems.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "product"));
            listeners.add(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();

                    PDFViewer.handlePDFAction(ctx, handoutId, "product");
                }
            });
        }

        // The two lists are passed together; Utils.showHandoutMenu pairs each label with the
        // listener at the same index.
        Utils.showHandoutMenu(ctx, menuItems, listeners);
    }

	/**
	 * Builds the page off the UI thread and loads it afterwards. doInBackground returns the
	 * finished HTML, and onPostExecute hands it to the WebView and wires up the sidebar,
	 * detailInterface and download states.
	 */
	private class InitializeProductDetailTask extends AsyncTask<Void, Void, String> {

        public void onPreExecute() {
            showLoadingDialog();
        }

        /**
         * The HTML is loaded even when it is empty, and only then is product checked. A failed
         * product load therefore shows a blank page and skips the sidebar, menus and download
         * states.
         */
        public void onPostExecute(String html) {
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

            // Everything below dereferences product, sidebar or detailInterface, all of which are
            // only set once a product has loaded.
            if (product == null) return;

            sidebar.setTemplateLoaded(activity);
            detailInterface.setTemplateLoaded(activity);

            // The action bar menu is rebuilt before handleHandouts posts the download-state
            // JavaScript to the handler.
            rebuildActionBarMenuItems();
            handleHandouts();

            // Double check the bookmark after a short delay.
            Handler handler = new Handler();
            // Besides redrawing the button, the delayed call speaks the bookmark status one second
            // after the page load.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateBookmarkUI();
                }
            }, 1000);
        }

        /**
         * Each template block is filled by assigning its variables and then parsing the block,
         * innermost block first. Parsing "main.content.section.item" closes one item, and parsing
         * "main.content.section" closes a section using SECTIONCLASS. Each section sits in its own
         * try so a failure drops only that part of the page.
         */
        protected String doInBackground(Void... params) {
            setActionBarTitle(SyncEngine.localizeString(activity, "Product"));

            language = SyncEngine.getLanguage(activity);

            handoutsWithNotes = UserDatabase.getHandoutIdsWithNotes(activity, "product");

            Bundle extras = getArguments();

            try {
                // A missing "id" argument or an unknown id makes the load or the product.serverId
                // read throw. The catch then returns an empty string, which onPostExecute loads as
                // a blank page.
                product = CoreAppsDatabase.getInstance(activity).load(Product.class, "serverId = ?", new String[]{extras.getString("id")});
                setTimedId(product.serverId);
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);

                return "";
            }

            // A per-product "survey_id" attribute takes priority; if none exists, the show-level
            // "product_survey_id" is tried further down.
            QueryResults surveyRS = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM objectAttributes WHERE objectId = ? AND objectType = 'product' AND name = ? AND value IS NOT NULL AND deleted <> 1", new String[]{product.serverId, "survey_id"});
            if (surveyRS.moveToFirst()) {
                surveyId = surveyRS.getString(0);
            } else {
                surveyId = "";
            }

            // Bound to the same webView the HTML is loaded into, so the adornment calls from the
            // receiver target this page.
            detailInterface = new DetailInterface(activity, webView);

            // The template is picked by the "Products" context and the product id; the three no_bg
            // classes are assigned on all three body and html variables.
            Template tpl = FMTemplateTheme.getTemplate(activity, "Products", null, product.serverId);
            tpl.assign("TMPLBODYCLASS", "no_bg");
            tpl.assign("TMPLHTMLCLASS", "no_bg");
            tpl.assign("TMPLHTMLBODYCLASS", "no_bg");

            tpl.assign("DETAILTYPE", "product");

            try {
                // The sidebar receives SERVERID and URLSCHEME so its button URL templates can be
                // filled; any failure here is reported and the page is built without sidebar
                // changes.
                sidebar = new TemplateSidebar(activity, tpl, "product", webView);
                sidebar.setUrlVariable("SERVERID", product.serverId);
                sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));

                // When the product is already bookmarked, the toggled title and class are applied
                // before parsing, so the button starts in the right state without JavaScript.
                boolean bookmarked = UserDatabase.isProductBookmarked(activity, product.serverId);
                if (bookmarked) {
                    sidebar.addTitleOverride("add_favorite", sidebar.getButtonTitle("add_favorite", true, CAPTION_CONTEXT));
                    sidebar.addClassOverride("add_favorite", "toggled");
                }

                // An empty string from the attribute query is treated the same as no attribute, so
                // the show-level survey id is used.
                if (surveyId == null || surveyId.isEmpty()) {
                    surveyId = SyncEngine.getShowRecord(activity).optString("product_survey_id", "");
                }

                // With no survey id at all, the rate button is hidden. Otherwise its URL becomes,
                // for survey 9 and product 12, "<scheme>://survey?survey=9&otherId=12".
                if (surveyId == null || surveyId.isEmpty()) {
                    sidebar.setVisible("product_rate", false);
                } else {
                  sidebar.setUrlVariable("SURVEYID", surveyId);
                  sidebar.setUrlVariable("OTHERID", product.serverId);
                  // The braces are sidebar URL variables, replaced by the values set through
                  // setUrlVariable.
                  sidebar.setUrlOverride("product_rate", "{URLSCHEME}://survey?survey={SURVEYID}&otherId={OTHERID}");
                }

                sidebar.parse("Products");
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // The image, name, exhibitor link and website are all added as items of the first
            // section, which is then closed with the section-header classes.
            try {
                if (product.imageUrl != null && product.imageUrl.trim().length() > 0) {

                    // Uses the cached local copy when one exists. Otherwise it starts caching the
                    // remote image and shows the remote URL for now, so a later build can use the
                    // cached file.
                    Uri localURL = ImageCaching.localURLForURL(activity, product.imageUrl, false);
                    if (localURL == null) {
                        ImageCaching.cacheURL(activity, product.imageUrl, null);
                        tpl.assign("IMAGEURL", product.imageUrl);
                    } else {
                        tpl.assign("IMAGEURL", localURL.toString());
                    }

                    // The image block is parsed before its item, so the item closes with only the
                    // image; the title below then becomes a separate item.
                    tpl.parse("main.content.section.item.image");
                    tpl.parse("main.content.section.item");
                }

                tpl.assign("TEXT", getTranslation("name", product.name));
                tpl.parse("main.content.section.item.title");
                tpl.parse("main.content.section.item");

                if (product.exhibitorId != null && product.exhibitorId.trim().length() > 0) {
                    QueryResults exhibitorRS = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[]{product.exhibitorId});
                    String exhibitorName = null;
                    if (exhibitorRS.moveToFirst()) {
                        exhibitorName = exhibitorRS.getString(0);
                    }
                    if (exhibitorName != null) {
                        tpl.assign("BTNCLASS", "disclosed");
                        tpl.assign("BTNURL", "exhibitor://" + product.exhibitorId);
                        tpl.assign("BTNTEXT", Utils.getTranslation(activity, "name", exhibitorName, language, product.exhibitorId));
                        tpl.parse("main.content.section.item.link");
                        tpl.parse("main.content.section.item");
                    }
                }

                if (product.website != null && product.website.trim().length() > 0) {
                    if (!product.website.contains("://")) product.website = "http://" + product.website;
                    tpl.assign("NAME", SyncEngine.localizeString(activity, "Website", "Website", CAPTION_CONTEXT));
                    tpl.assign("BTNURL", product.website);
                    tpl.assign("VALUE", product.website);
                    tpl.parse("main.content.section.item.table.link_table_row");
                    tpl.parse("main.content.section.item.table");
                    tpl.parse("main.content.section.item");
                }

                // This section is closed even when only the title item was added, since the name
                // is always added.
                tpl.assign("SECTIONCLASS", "section-header");
                tpl.assign("SECTIONHEADERCLASS", "header");
                tpl.parse("main.content.section");
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }

            try {
                // The translated description replaces the field on the loaded product, and a blank
                // result skips the whole description section.
                product.description = getTranslation("description", product.description);
                if (product.description != null && product.description.trim().length() > 0) {
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Description", "Description", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");
                    tpl.parse("main.content.section.item");

                    tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, product.description, 2));
                    tpl.parse("main.content.section.item.paragraph");
                    tpl.parse("main.content.section.item");

                    tpl.assign("SECTIONCLASS", "section-about");
                    tpl.assign("SECTIONHEADERCLASS", "");
                    tpl.parse("main.content.section");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }

            // A failed category query leaves categories null, and the section is skipped like an
            // empty list.
            try {
                List<ProductCategory> categories = null;
                try {
                    categories = CoreAppsDatabase.getInstance(activity).query(ProductCategory.class, "productId = ? AND deleted <> 1", new String[]{product.serverId}, null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }

                if (categories != null && categories.size() > 0) {
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Categories", "Categories", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");
                    tpl.parse("main.content.section.item");

                    for (ProductCategory category : categories) {
                        // Each category builds a link and a label together. Category1 "Tools",
                        // category2 "Hand" and an empty category3 give the label "Tools > Hand"
                        // and a link with category1 and category2 only.
                        StringBuilder categoryURL = new StringBuilder(SyncEngine.urlscheme(activity) + "://products?category1=" + Uri.encode(category.category1));
                        StringBuilder categoryName = new StringBuilder(category.category1);
                        if (category.category2 != null && category.category2.trim().length() > 0) {
                            categoryURL.append("&category2=" + Uri.encode(category.category2));
                            categoryName.append(" > " + category.category2);
                            // category3 is looked at only when category2 is non-blank, and it is
                            // tested by length without trimming, so a category3 of spaces is still
                            // appended.
                            if (category.category3 != null && category.category3.length() > 0) {
                                categoryURL.append("&category3=" + Uri.encode(category.category3));
                                categoryName.append(" > " + category.category3);
                            }
                        }

                        tpl.assign("ITEMURL", categoryURL.toString());
                        tpl.assign("LINEONE", categoryName.toString());
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        tpl.parse("main.content.section.item.list.list_item");
                    }

                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");

                    tpl.assign("SECTIONCLASS", "section-categories");
                    tpl.assign("SECTIONHEADERCLASS", "");
                    tpl.parse("main.content.section");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }

            // Videos, handouts and pictures share one "Resources" heading and one section. Each
            // non-empty kind adds an accordion button item followed by an item holding its list.
            try {
                CoreAppsDatabase db = CoreAppsDatabase.getInstance(activity);

                List<Video> productVideos = null;
                try {
                    // Only mp4 formats are listed, so a video with no mp4 format is absent from
                    // the page. That matches the mp4-only lookup in handleProductVideo.
                    productVideos = db.rawQuery(Video.class, "SELECT videos.serverId, videos.title, vf.url as sourceUrl FROM videos INNER JOIN videoFormats vf ON videos.serverId = vf.videoId WHERE vf.type = 'mp4' AND assignedId = ? AND assignedType = 'product' ORDER BY sortText", new String[]{product.serverId});
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                }
                List<Handout> productHandouts = db.query(Handout.class, "assignedId = ? AND assignedType = 'product'", new String[]{product.serverId}, null, "sortText");
                List<ProductPicture> productPictures = db.query(ProductPicture.class, "productId = ?", new String[]{product.serverId}, null, "sortText, main DESC");

                // The heading is added only when at least one of the three lists is non-empty; the
                // same test closes the section further down.
                if (productVideos.size() > 0 || productHandouts.size() > 0 || productPictures.size() > 0) {
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Resources", "Resources", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");
                    tpl.parse("main.content.section.item");
                }

                if (productVideos.size() > 0) {
                    tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, "Videos", "Videos", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.list_accordion_button");
                    tpl.parse("main.content.section.item");

                    tpl.assign("LISTCLASS", "btn_list-accordion");
                    for (Video video : productVideos) {
                        boolean downloaded = false;
                        Cursor progress = null;
                        try {
                            // The download test is the same as in handleHandouts: the row is
                            // matched by product, URL or file name, and only completed equal to 1
                            // counts as downloaded.
                            progress = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)", new String[]{product.serverId, video.sourceUrl, video.sourceUrl.substring(video.sourceUrl.lastIndexOf("/") + 1)});
                            if (progress.moveToFirst()) {
                                if (progress.getInt(0) == 1) {
                                    downloaded = true;
                                } else {
                                    downloaded = false;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FMApplication.handleSilentException(ex);
                        } finally {
                            if (progress != null) progress.close();
                        }
                        // "disclosed" marks a finished download and "download" marks anything
                        // else; handleHandouts later updates the same button through its ITEMID.
                        if (downloaded) {
                            tpl.assign("BTNCLASS", "disclosed");
                        } else {
                            tpl.assign("BTNCLASS", "download");
                        }
                        // The video_id parameter is the one overrideUrl passes to
                        // handleProductVideo; the other parameters ride along in the link.
                        tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://video?type=product&url=" + Uri.encode(video.sourceUrl) + "&video_id=" + video.serverId + "&productId=" + product.serverId);
                        try {
                            Uri localURL = ImageCaching.localURLForURL(activity, video.thumbnail, false);
                            if (localURL != null) {
                                tpl.assign("THUMBURL", localURL.toString());
                            } else {
                                ImageCaching.cacheURL(activity, video.thumbnail, null);
                                tpl.assign("THUMBURL", video.thumbnail);
                            }

                            tpl.parse("main.content.section.item.list.list_item.thumbnail");
                        } catch (Exception ex) {
                            Rollbar.reportException(ex);
                            ex.printStackTrace();
                            ImageCaching.cacheURL(activity, video.thumbnail, null);
                            tpl.assign("THUMBURL", video.thumbnail);
                        }
                        // The "video_<id>" form is the element id that handleHandouts targets with
                        // setButtonLoading.
                        tpl.assign("ITEMID", "video_" + video.serverId);
                        tpl.assign("LINEONE", video.title);
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        if (video.caption != null) {
                            tpl.assign("LINETWO", Utils.convertPlainTextToHtml(activity, video.caption, 2));
                            tpl.parse("main.content.section.item.list.list_item.linetwo");
                        }
                        tpl.parse("main.content.section.item.list.list_item");
                    }
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                }

                if (productHandouts.size() > 0) {
                    tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, "Handouts", "Handouts", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.list_accordion_button");
                    tpl.parse("main.content.section.item");

                    tpl.assign("LISTCLASS", "btn_list-accordion");
                    for (Handout handout : productHandouts) {

                        // overrideUrl reads only handoutId from this link; the URL is encoded so
                        // its own slashes and query characters stay inside one parameter.
                        tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://handout?type=product&url=" + Uri.encode(handout.url) + "&handoutId=" + handout.serverId + "&productId=" + product.serverId);

                        boolean downloaded = false;
                        Cursor progress = null;
                        try {
                            progress = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)", new String[]{product.serverId, handout.url, handout.url.substring(handout.url.lastIndexOf("/") + 1)});
                            if (progress.moveToFirst()) {
                                if (progress.getInt(0) == 1) {
                                    downloaded = true;
                                } else {
                                    downloaded = false;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FMApplication.handleSilentException(ex);
                        } finally {
                            if (progress != null) progress.close();
                        }

                        if (downloaded) {
                            tpl.assign("BTNCLASS", "disclosed");
                        } else {
                            tpl.assign("BTNCLASS", "download");
                        }
                        tpl.assign("ITEMID", "handout_" + handout.serverId);
                        tpl.assign("LINEONE", handout.title);
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        if (handout.description != null) {
                            tpl.assign("LINETWO", Utils.convertPlainTextToHtml(activity, handout.description, 2));
                            tpl.parse("main.content.section.item.list.list_item.linetwo");
                        }

                        // handoutsWithNotes was read at the start of this build, so notes added
                        // later show up through the HANDOUT_NOTES_UPDATED broadcast instead.
                        if (handoutsWithNotes.contains(handout.serverId)) {
                            tpl.parse("main.content.section.item.list.list_item.adornments.notes");
                            tpl.parse("main.content.section.item.list.list_item.adornments");
                        }

                        tpl.parse("main.content.section.item.list.list_item");
                    }
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                }

                if (productPictures.size() > 0) {
                    tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, "Pictures", "Pictures", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.list_accordion_button");
                    tpl.parse("main.content.section.item");

                    tpl.assign("LISTCLASS", "btn_list-accordion");
                    // Picture links and thumbnails use a cached local copy when there is one;
                    // otherwise they use the remote URL and start caching it.
                    for (ProductPicture picture : productPictures) {
                        Uri localURL = null;
                        try {
                            localURL = ImageCaching.localURLForURL(activity, picture.url, false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FMApplication.handleSilentException(ex);
                        }
                        String url;
                        if (localURL != null) {
                            url = localURL.toString();
                        } else {
                            url = picture.url;
                            ImageCaching.cacheURL(activity, picture.url, null);
                        }

                        tpl.assign("BTNCLASS", "disclosed");
                        // handleProductPicture looks the picture up again by picture_id, so the
                        // url parameter here is not what opens it; the url is not encoded.
                        tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://picture?url=" + url + "&picture_id=" + picture.serverId);
                        // A dedicated thumbnail, cached or remote, is preferred. Failing that, the
                        // picture URL itself is used as the thumbnail, and with neither one
                        // THUMBURL is not assigned for this row.
                        if (picture.thumbnailUrl != null && picture.thumbnailUrl.length() > 0) {
                            Uri uri = null;
                            try {
                                uri = ImageCaching.localURLForURL(activity, picture.thumbnailUrl, false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FMApplication.handleSilentException(ex);
                            }
                            if (uri != null) {
                                tpl.assign("THUMBURL", uri.toString());
                            } else {
                                tpl.assign("THUMBURL", picture.thumbnailUrl);
                                ImageCaching.cacheURL(activity, picture.thumbnailUrl, null);
                            }
                        } else if (url != null && url.length() > 0) {
                                tpl.assign("THUMBURL", url);
                        }

                        tpl.assign("LINEONE", picture.title);
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        if (picture.caption != null) {
                            tpl.assign("LINETWO", Utils.convertPlainTextToHtml(activity, picture.caption, 2));
                            tpl.parse("main.content.section.item.list.list_item.linetwo");
                        }
                        tpl.parse("main.content.section.item.list.list_item");
                    }
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                }


                // Closes the resources section under the same condition that opened its heading.
                if (productVideos.size() > 0 || productHandouts.size() > 0 || productPictures.size() > 0) {
                    tpl.assign("SECTIONCLASS", "section-resources");
                    tpl.assign("SECTIONHEADERCLASS", "");
                    tpl.parse("main.content.section");
                }

                // All sections end up inside "main.content"; an exception anywhere in the
                // resources part skips the rest of that part, including this parse.
                tpl.parse("main.content");
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }

            // The returned HTML goes to onPostExecute; after the empty-string failure return
            // above, that method loads the blank page and stops.
            return finishParsingTemplate(tpl);
        }
    }

    /**
     * Requires product and language to be set, which doInBackground does before its first call;
     * the translation is keyed by field name and product id, with defaultString used when none
     * applies.
     */
    public String getTranslation(String field, String defaultString) {
        return Utils.getTranslation(activity, field, defaultString, language, product.serverId);
    }

    /**
     * Builds the handout menu starting from a handout URL rather than an id. The URL is joined to
     * its product, and nothing is shown when no product handout has that URL. Unlike
     * handleProductHandout, only a finished download enables Open, and the Download, Email and
     * notes options are gated by features.
     */
    public static void handleHandoutAction(final Activity mActivity, final String url, final Fragment mCurrentFragment) {
        final Context ctx = mActivity;

        final ArrayList<String> menuItems = new ArrayList<String>();
        final ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();

        // Get the handout info.
        QueryResults handoutResults = FMDatabase.getDatabase(ctx).rawQuery("SELECT handouts.serverId, products.serverId, handouts.title, products.name, handouts.url FROM handouts INNER JOIN products ON products.serverId = handouts.assignedId WHERE url = ? AND handouts.assignedType ='product'", new String[]{url});

        // The fifth column is the stored URL; the match itself is on that same URL, so the
        // permalink equals the url argument.
        if (handoutResults.moveToFirst()) {
            final String handoutId = handoutResults.getString(0);
            final String productId = handoutResults.getString(1);
            final String handoutName = handoutResults.getString(2);
            final String productName = handoutResults.getString(3);
            final String permalink = handoutResults.getString(4);
            // The name after the last slash lets a download stored under its file name match, for
            // example "a/b/talk.mp3" gives "talk.mp3".
            final String cachedFilename = url.substring(url.lastIndexOf("/") + 1);

            // Check to see if the file is downloaded.
            boolean downloaded = false;
            String filePath = null;
            Cursor dl = null;
            try {
                // Here a row with a null completed column counts as not downloaded, so Download is
                // still offered for it.
                dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[]{url, cachedFilename});
                if (dl.moveToFirst()) {
                    // If it was found, we don't need to download it again.
                    if (!dl.isNull(0)) {
                        filePath = dl.getString(2);
                        downloaded = true;
                    }

                }

            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
            } finally {
                if (dl != null) dl.close();
            }

            // With a finished download, Open is the only first option; without one, Download comes
            // first, followed by Stream for mp3 links.
            if (downloaded) {
                // Build a list of menu items and their corresponding listeners.
                final String localPath = filePath;
                menuItems.add(SyncEngine.localizeString(ctx, "Open", "Open", CAPTION_CONTEXT));
                listeners.add(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
                        // The type comes from substrings of the permalink, with the PDF test
                        // checked first, so a permalink containing both "pdf" and "mp3" opens as a
                        // PDF. A permalink with neither logs the action and opens nothing.
                        if (permalink.toLowerCase().contains("pdf")) {
                            try {
                                // Create an intent to view the PDF.
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                File file = new File(localPath);
                                i.setDataAndType(Uri.fromFile(file), "application/pdf");
                                ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
                            } catch (Exception e) {
                                new AlertDialog.Builder(ctx)
                                        .setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found", CAPTION_CONTEXT))
                                        .setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
                                        .setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
                                        .create()
                                        .show();
                            }
                        } else if (permalink.toLowerCase().contains("mp3")) {
                            // Plays the local file as audio/mp3, with no chooser and no error
                            // dialog on this path.
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            File file = new File(localPath);
                            i.setDataAndType(Uri.fromFile(file), "audio/mp3");
                            ctx.startActivity(i);
                        }
                    }
                });
            } else {
                // Build a list of menu items and their corresponding listeners.
                menuItems.add(SyncEngine.localizeString(ctx, "Download", "Download", CAPTION_CONTEXT));
                listeners.add(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Runnable downloader = new Runnable() {
                            public void run() {
                                UserDatabase.logAction(ctx, "Downloading Product Handout", productId, handoutId);
                                DownloadsManager.addDownload(ctx, "productHandout", productId, productName, handoutId, handoutName, url);
                            }
                        };

                        // A locked feature routes the download through the unlock flow, and that
                        // path has no connectivity check. Only an unlocked feature goes through
                        // the connectivity check below.
                        if (SyncEngine.isFeatureLocked(ctx, "productHandouts", false)) {
                            SyncEngine.handleUnlock(ctx, "productHandouts", new SyncEngine.UnlockDelegate() {
                                @Override
                                public void unlockFinished(Context ctx, Boolean success, String[] newUnlockedFeatures) {
                                    // The download starts only if "productHandouts" is among the
                                    // newly unlocked features; a failed or different unlock leaves
                                    // nothing queued, and success alone is not checked.
                                    if (newUnlockedFeatures != null) {
                                        for (String feature : newUnlockedFeatures) {
                                            if ("productHandouts".equals(feature)) {
                                                downloader.run();
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    downloader.run();
                                }
                            });
                        }
                    }
                });

                // Streaming is offered only when the handout is not downloaded; it plays the
                // remote permalink after a connectivity check.
                if (permalink.toLowerCase().contains("mp3")) {
                    // Allow streaming.
                    menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
                    listeners.add(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    try {
                                        UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
                                        Intent i = new Intent();
                                        i.setAction(Intent.ACTION_VIEW);
                                        i.setDataAndType(Uri.parse(permalink), "audio/*");
                                        ctx.startActivity(i);
                                    } catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }
            }

            // Email is offered unless the emailProductHandouts feature is turned off; a missing
            // setting counts as on.
            if (SyncEngine.isFeatureEnabled(ctx, "emailProductHandouts", true)) {
                menuItems.add(SyncEngine.localizeString(ctx, "Email", "Email", CAPTION_CONTEXT));
                listeners.add(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UserDatabase.logAction(ctx, "Emailing Product Handout", productId, handoutId);

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(productName) + "&body=" + Uri.encode(permalink)));
                        ctx.startActivity(i);
                    }
                });
            }

            // The notes entry takes CAPTION_CONTEXT as well, unlike the call in
            // handleProductHandout, and it appears for any permalink that contains "pdf".
            if (permalink.toLowerCase().contains("pdf") && SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)) {
                menuItems.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "product", CAPTION_CONTEXT));
                listeners.add(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        PDFViewer.handlePDFAction(ctx, handoutId, "product");
                    }
                });
            }

            // Shown only when the handout row was found; the labels and listeners were appended in
            // pairs, so their indices line up.
            Utils.showHandoutMenu(ctx, menuItems, listeners);
        }
    }
}
