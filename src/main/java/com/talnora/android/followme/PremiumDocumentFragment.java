package com.talnora.android.followme;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.PremiumDocument;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.iabevents.R;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

@SuppressWarnings("deprecation")
public class PremiumDocumentFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
    public static final String TAG = "PremiumDocumentFragment";

    /**
     * Page template, filled and rendered by the background task.
     */
    Template tpl;
    /**
     * True when the document has no price, or when a stored order matches its serverId; set by the
     * background task before any dialog can be shown.
     */
    boolean purchased;
    /**
     * Stays 0 when the document's price is null, since it is only assigned from a non-null price.
     */
    float correctPrice;
    PremiumDocument premiumDocument;
    String documentId, downloadUrl;
    Handler handler = new Handler();

    public PremiumDocumentFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    /**
     * Registers this fragment as the URL listener before starting the load, so taps on links in
     * the rendered page reach overrideUrl.
     */
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Premium Document");
        setURLListener(this);
        init();
    }

    private void init() {
        new InitializePremiumDocumentTask().execute();
    }

    /**
     * Registered with BillingHelper by the background task; the message itself is ignored and the
     * shared latestPurchase is read instead.
     */
    public Handler mTransactionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only a purchase in the purchased state is acted on; any other completion does
            // nothing.
            if (BillingHelper.latestPurchase != null && BillingHelper.latestPurchase.isPurchased()) {
                UserDatabase.logAction(activity, "Purchased Document", premiumDocument.serverId);
                UserDatabase.addPremiumDocument(activity, BillingHelper.latestPurchase.orderId, BillingHelper.latestPurchase.productId, BillingHelper.latestPurchase.purchaseState.ordinal(), BillingHelper.latestPurchase.purchaseTime);
                // Paid downloads are queued under type "pdf" and keyed by productId, while free
                // downloads use "document" and serverId.
                PremiumDownloadManager.addDownload(activity, "pdf", BillingHelper.latestPurchase.productId, downloadUrl, premiumDocument.name);
                Toast toast = Toast.makeText(activity, "Your download is in progress. Press back, and press Downloads to view.", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    public boolean overrideUrl(WebView view, String url) {
        final Context ctx = activity;
        if (url.startsWith("purchase://")) {
            // Copied into a final local so the click listeners below can use it.
            final String webUrl = premiumDocument.webUrl;
            // Documents with a null price are marked purchased, so they always get this dialog.
            if (purchased) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(SyncEngine.localizeString(activity, "You have already purchased this item. Would you like to view the document, e-mail it, or cancel?"));
                builder.setPositiveButton(SyncEngine.localizeString(activity, "View"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UserDatabase.logAction(ctx, "Viewed Document", premiumDocument.serverId);
                        // View opens the downloads list rather than the file itself.
                        addFragment(new PremiumDownloadsFragment());
                    }
                });
                builder.setNeutralButton(SyncEngine.localizeString(activity, "E-mail"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Checks only for Google accounts; with none, this button does nothing.
                        if (doesUserHaveEmail()) {
                            UserDatabase.logAction(ctx, "Shared Document", premiumDocument.serverId);
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_SUBJECT, "Check out this document from " + SyncEngine.getShowName(ctx));
                            i.putExtra(Intent.EXTRA_TEXT, "I purchased this document at " + SyncEngine.getShowName(ctx) + " and thought you might enjoy it. Here is a link: " + downloadUrl);
                            startActivity(i);
                        }
                    }
                });
                builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });
                builder.show();

            } else if (!purchased && correctPrice > 200) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(SyncEngine.localizeString(activity, "Due to the value of this item, it cannot be purchased through\n Google Play. Press back to cancel."));
                builder.setPositiveButton(SyncEngine.localizeString(activity, "Purchase on web"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UserDatabase.logAction(ctx, "Viewed external document page", premiumDocument.serverId);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(webUrl));
                        startActivity(i);
                    }
                });
                builder.setNeutralButton(SyncEngine.localizeString(activity, "E-mail info"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (doesUserHaveEmail()) {
                            UserDatabase.logAction(ctx, "Shared document", premiumDocument.serverId);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // Subject and body are URI-encoded so that spaces and the newline stay
                            // intact inside the mailto URI.
                            i.setData(Uri.parse("mailto:?subject=" + Uri.encode("Check out this document from " + SyncEngine.getShowName(ctx)) + "&body=" + Uri.encode("I found this document at " + SyncEngine.getShowName(ctx) + " and I think you'd like it too.  Here is a link: \n" + webUrl)));
                            startActivity(i);
                        } else {
                            Toast toast = Toast.makeText(ctx, "You must have an e-mail account configured!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
                builder.setNegativeButton(SyncEngine.localizeString(activity, "Contact me"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (doesUserHaveEmail()) {
                            UserDatabase.logAction(ctx, "Requested info about document", premiumDocument.serverId);
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("plain/text");
                            // The recipient comes from a string resource.
                            i.putExtra(Intent.EXTRA_EMAIL, getString(R.string.premium_contact));
                            i.putExtra(Intent.EXTRA_SUBJECT, "Please contact me about a document from " + SyncEngine.getShowName(ctx));
                            i.putExtra(Intent.EXTRA_TEXT, "I saw " + premiumDocument.name + " at " + SyncEngine.getShowName(ctx) + " and am requesting to be contacted about this document.");
                            startActivity(i);
                        }
                    }
                });
                builder.show();

            } else if (!purchased && correctPrice == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(SyncEngine.localizeString(ctx, SyncEngine.localizeString(ctx, "What would you like to do with ")) + premiumDocument.name + "?");
                // Looks for an existing download of this URL; a non-null completed column marks a
                // finished download.
                Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userPremiumDownloads WHERE url = ?", new String[]{downloadUrl});
                if (dl.moveToFirst()) {
                    // If a row exists but is not completed, no positive button is added, so the
                    // dialog offers only Email and Cancel.
                    if (!dl.isNull(0)) {
                        dl.getString(1);
                        // The path is copied out so the listener still has it after the cursor is
                        // closed below.
                        final String path = dl.getString(2);
                        builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                UserDatabase.logAction(activity, "Opening Premium Document", premiumDocument.serverId);
                                try {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    File file = new File(path);
                                    i.setDataAndType(Uri.fromFile(file), "application/pdf");
                                    // If starting the chooser throws, the catch shows a dialog
                                    // asking the user to install a PDF viewer.
                                    ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
                                } catch (Exception e) {
                                    new AlertDialog.Builder(ctx)
                                        .setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
                                        .setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
                                        .setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK"), null)
                                        .create().show();
                                }
                            }
                        });
                    }
                } else {
                    // With no download row yet, the positive button queues the file, keyed by
                    // serverId.
                    builder.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            UserDatabase.logAction(activity, "Downloading Premium Document", premiumDocument.serverId);
                            PremiumDownloadManager.addDownload(ctx, "document", premiumDocument.serverId, downloadUrl, premiumDocument.name);
                        }
                    });
                }
                // Closed once the columns are read; the listeners only use the copied values.
                dl.close();
                builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UserDatabase.logAction(activity, "Emailing Premium Document", premiumDocument.serverId);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // Shares the web page URL, not the download URL.
                        i.setData(Uri.parse("mailto:?subject=" + Uri.encode(premiumDocument.name) + "&body=" + Uri.encode(webUrl)));
                        ctx.startActivity(i);
                    }
                });
                builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
                builder.create().show();
            } else if (!purchased && correctPrice < 200) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(ctx);
                builder1.setTitle(SyncEngine.localizeString(activity, "Purchase"));
                builder1.setMessage("Would you like to purchase " + premiumDocument.name + " for $" + premiumDocument.price + "?");
                builder1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // When billing is supported, checkIfPurchasingSupported starts the
                        // purchase as a side effect; only the unsupported case needs handling
                        // here.
                        if (! checkIfPurchasingSupported())
                        {
                            Toast toast = Toast.makeText(ctx, SyncEngine.localizeString(ctx, "In-app purchases not supported!"), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
                builder1.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);										
                builder1.show();								
            }																
        }
        return true;
    }

    /**
     * True when any stored order has a productId equal to the given serverId, the column that
     * addPremiumDocument fills with the purchase's productId.
     */
    private boolean determineIfPurchased(String serverId) {
        String query = "SELECT orderId FROM userPremiumDocuments WHERE productId = ?";
        String [] args = new String[] {serverId};
        return UserDatabase.queryHasResults(activity, query, args);
    }

    /**
     * Returns false with no side effect; otherwise starts the purchase request and then returns
     * true.
     */
    public boolean checkIfPurchasingSupported() {
        if (! BillingHelper.isBillingSupported()) { return false; }
        else { beginBillingProcess(); return true; }
    }

    /**
     * Counts only accounts of type "com.google"; other mail accounts are not seen.
     */
    public boolean doesUserHaveEmail() {
        AccountManager manager = AccountManager.get(activity);
        Account[] accounts = manager.getAccountsByType("com.google");     
        return accounts.length > 0;
    }

    /**
     * The product requested from billing is the document's appleId.
     */
    public void beginBillingProcess() {
        BillingHelper.requestPurchase(activity, premiumDocument.appleId);
    }

    /**
     * Builds the page HTML away from the main thread and hands it to onPostExecute; returns an
     * empty string if the document fails to load.
     */
    private class InitializePremiumDocumentTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... arg) {
            Bundle args = getArguments();
            // The fragment must be created with arguments that hold the document's "id".
            documentId = args.getString("id");

            // The billing service is started and the completion handler registered here, so both
            // are in place before the user can tap purchase.
            activity.startService(new Intent(activity, BillingService.class));
            BillingHelper.setCompletedHandler(mTransactionHandler);
            setActionBarTitle(SyncEngine.localizeString(activity, "Premium Document"));

            try {
                CoreAppsDatabase dbh = CoreAppsDatabase.getInstance(activity);
                // Loads the single document whose serverId matches the argument.
                premiumDocument = dbh.load(PremiumDocument.class, "serverId = ?", new String[] { documentId });
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
                return "";
            }

            SimpleDateFormat dateFormat = Utils.getDateFormat(activity);
            String date = dateFormat.format(premiumDocument.date);

            // For a price of 4.99, correctPrice becomes 4.99 and stored orders are checked; a null
            // price skips the check and counts as purchased.
            if (premiumDocument.price != null) {
                correctPrice = premiumDocument.price.floatValue();
                purchased = determineIfPurchased(premiumDocument.serverId);
            } else {
                purchased = true;
            }

            String baseUrl = "http://static.docs-host.example/";
            String abbr = SyncEngine.abbreviation(activity);
            // Built from the app abbreviation and resource name; for abbreviation "abc" and
            // resource "guide.pdf" the path ends in abc/premiumdocs/guide.pdf.
            downloadUrl = baseUrl + abbr + "/premiumdocs/" + premiumDocument.resourceName;
            tpl = FMTemplateTheme.getTemplate(activity, null);
            tpl.assign("DETAILTYPE", "premium-document");
            // A cached local image goes into IMAGEURL; otherwise the remote URL goes into IMGSRC
            // and caching starts so later visits can use the local copy.
            if(premiumDocument.thumbnailUrl != null && premiumDocument.thumbnailUrl.length() > 0) {
                Uri cachedUrl = ImageCaching.localURLForURL(activity, premiumDocument.thumbnailUrl, false);
                if(cachedUrl == null) {
                    tpl.assign("IMGSRC", premiumDocument.thumbnailUrl);
                    ImageCaching.cacheURL(activity, premiumDocument.thumbnailUrl, null);
                }
                else {
                    tpl.assign("IMAGEURL", cachedUrl.toString());
                }
                // Blocks are parsed innermost first; each parse appends the block, with the
                // current assignments, to its parent, so the image becomes its own item.
                tpl.parse("main.content.section.item.image");
                tpl.parse("main.content.section.item");
            }
            // Each table row reuses NAME and VALUE and is emitted by parsing table_row right after
            // they are set, giving Title, Price, Pages and Date in that order.
            tpl.assign("NAME", SyncEngine.localizeString(activity, "Title"));
            tpl.assign("VALUE", premiumDocument.name);
            tpl.parse("main.content.section.item.table.table_row");
            tpl.assign("NAME", SyncEngine.localizeString(activity, "Price"));

            NumberFormat numFormat = NumberFormat.getCurrencyInstance();
            // A null price is shown as $0.00; otherwise the default locale's currency format is
            // used, so 4.99 in a US locale shows as $4.99.
            if (premiumDocument.price == null) {
                tpl.assign("VALUE", "$0.00");
            } else {
                tpl.assign("VALUE", numFormat.format(premiumDocument.price));
            }

            tpl.parse("main.content.section.item.table.table_row");
            tpl.assign("NAME", SyncEngine.localizeString(activity, "Pages"));
            // pageCount must be non-null, since toString is called on it.
            tpl.assign("VALUE", premiumDocument.pageCount.toString());
            tpl.parse("main.content.section.item.table.table_row");
            tpl.assign("NAME", SyncEngine.localizeString(activity, "Date"));
            tpl.assign("VALUE", date);
            tpl.parse("main.content.section.item.table.table_row");
            tpl.parse("main.content.section.item.table");
            tpl.parse("main.content.section.item");
            tpl.parse("main.content.section");
            tpl.assign("BTNURL", "purchase://" + premiumDocument.serverId);
            tpl.assign("BTNCLASS", "download");
            tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Download Product"));
            tpl.parse("main.content.section.item.link");
            tpl.parse("main.content.section.item");

            if (premiumDocument.description != null && premiumDocument.description.length() > 0) {
                // Clears the "download" class set for the button so the description section does
                // not carry it.
                tpl.assign("BTNCLASS", "");
                tpl.assign("SECTIONCLASS", "section-about");
                tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, premiumDocument.description, 2));
                tpl.parse("main.content.section.item.paragraph");
                tpl.parse("main.content.section.item");
                tpl.parse("main.content.section");
            }

            // Parsing the outer blocks last closes the page, and out returns the full HTML.
            tpl.parse("main.content");
            tpl.parse("main");
            return tpl.out();
        }

        @Override
        public void onPostExecute(String html) {
            // The web view may be gone by the time the task finishes, in which case the HTML is
            // dropped.
            if(webView != null) {
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                // Exposes a GenericJavascriptInterface to the page's scripts under the name
                // "Android".
                webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");    
            }
        }
    }
}
