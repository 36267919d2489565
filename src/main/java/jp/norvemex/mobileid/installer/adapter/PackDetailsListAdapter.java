/*
 * Builds the rows of a pack's detail screen from a list of typed items that the caller fills with
 * addElement and empties with clearAll. Each item stores a type code; getItemViewType returns it
 * so the list recycles rows only between items of the same kind, and getView switches on it to
 * inflate or reuse the matching row and fill it. Only two-line, video and screenshot rows are
 * enabled, and their actions open a browser, a mail chooser, a video player or the screenshot
 * viewer. The description row renders the pack's description as HTML in a web view, and once that
 * view is laid out taller than a fixed threshold, shrinkDescription adds a Show more / Show less
 * toggle.
 */
package jp.norvemex.mobileid.installer.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.R;
import jp.norvemex.mobileid.installer.ScreenshotViewer;
import jp.norvemex.mobileid.installer.pack.model.ServicePack;
import jp.norvemex.mobileid.installer.util.Util;

/** A list adapter for the pack details. */
public class PackDetailsListAdapter extends BaseAdapter {

    /**
     * Static so the static nested item classes can log through it too.
     */
    static Logger log = Logger.getLogger(PackDetailsListAdapter.class);

    final Context context;

    /**
     * Display order is insertion order; a row's position is its index here, which is also what
     * getItemId returns.
     */
    ArrayList<ListItem> mListItems = new ArrayList<PackDetailsListAdapter.ListItem>();

    /**
     * Source of the description and version text for the web view row; every other row takes its
     * text from its own item.
     */
    private final ServicePack servicePack;

    /**
     * Base URL for loadDataWithBaseURL, so the relative font path in the generated CSS is loaded
     * from the app's assets.
     */
    private final String ASSETS_PATH = "file:///android_asset/";
    /**
     * Quoted because it is pasted straight into the CSS url(...) and font-family values.
     */
    private final String ROBOTO_LIGHT_PATH = "'fonts/Roboto-Light.ttf'";
    private final String ROBOTO_LIGHT_NAME = "'Roboto-Light'";

    /**
     * Web view of the most recently inflated description row; shrinkDescription and its toggle
     * load their HTML through this field.
     */
    WebView descrWebView;
    /**
     * Height in pixels of the description web view at its last observed layout; collapsing the
     * description pins the view back to this height.
     */
    int lessWebHeight;
    /**
     * Threshold in dp before padding; the description row compares against dpToPx(26 + 2 * 4) =
     * dpToPx(34).
     */
    int height = 26;
    int padding = 4;

    /** class that represents any item in the list */
    public static abstract class ListItem {
        /**
         * Set by each subclass constructor; it must stay in 0..7 because getViewTypeCount reports
         * 8 and the list requires view types below that count.
         */
        int mType;

        static final int TYPE_DIVIDER = 0;
        static final int TYPE_WEBVIEW = 1;
        public static final int TYPE_CLICKABLE_TWOLINER = 2;
        public static final int TYPE_PLAY_VIDEO = 3;
        static final int TYPE_SCREENSHOTS = 4;
        static final int TYPE_ONELINER = 5;
        static final int TYPE_CONTENT_HEADER = 6;
        static final int TYPE_CHANGE = 7;

        public int getType() {
            return mType;
        }

    }

    public static class WebViewItem extends ListItem {
        String mContent;

        public WebViewItem(String content) {
            mType = TYPE_WEBVIEW;
            mContent = content;
        }
    }

    public static class ChangeItem extends ListItem {
        String mContent;

        public ChangeItem(String content) {
            mType = TYPE_CHANGE;
            mContent = content;
        }
    }

    /** divider between two sets of content items */
    public static class DividerItem extends ListItem {
        String mTitle;

        public DividerItem(String title) {
            mType = TYPE_DIVIDER;
            mTitle = title;
        }
    }

    public static class ContentHeader extends ListItem {
        String mTitle;

        public ContentHeader(String title) {
            mType = TYPE_CONTENT_HEADER;
            mTitle = title;
        }
    }

    public static class OneLiner extends ListItem {
        String mTitle;

        public OneLiner(String title) {
            mType = TYPE_ONELINER;
            mTitle = title;
        }
    }

    /** base class for items that are clickable and have two lines of text */
    public static abstract class ClickableTwoLiner extends ListItem {
        String mTitle;
        String mSecondaryTitle;

        /**
         * Every subclass shares the same view type, so all two-liners are drawn and recycled as
         * one kind of row.
         */
        public ClickableTwoLiner(String title, String secondaryTitle) {
            mTitle = title;
            mSecondaryTitle = secondaryTitle;
            mType = TYPE_CLICKABLE_TWOLINER;
        }

        public abstract void clicked();
    }

    /** clickable item that launches an activity w/ a web browser */
    public static class WebSiteItem extends ClickableTwoLiner {
        String mUrl;
        Context mContext;

        public WebSiteItem(Context ctx, String title, String secondaryTitle,
                String url) {
            super(title, secondaryTitle);
            mUrl = url;
            mContext = ctx;
        }

        @Override
        public void clicked() {
            // A blank or whitespace-only URL does nothing.
            if (mUrl.trim().length() > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                try {
                    if (!mUrl.startsWith("http://")
                            && !mUrl.startsWith("https://"))
                        // Let's prefix with "http://"
                        intent.setData(Uri.parse("http://" + mUrl));
                    else
                        intent.setData(Uri.parse(mUrl));
                    log.v("CallStartActivity", intent);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    log.i(
                            "clicked() - ensure website is prefixed by http://; WEBSITE = "
                                    + mUrl, e);
                    Toast.makeText(mContext, R.string.cant_launch_website,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /** clickable item that launches an activity w/ an email client */
    public static class EmailItem extends ClickableTwoLiner {
        String mEmail, mSubject;
        Context mContext;

        public EmailItem(Context ctx, String title, String secondaryTitle,
                String email, String subject) {
            super(title, secondaryTitle);
            mEmail = email;
            mSubject = subject;
            mContext = ctx;
        }

        @Override
        public void clicked() {
            // A blank or whitespace-only address does nothing.
            if (mEmail.trim().length() > 0) {
                Uri uri = Uri.parse("mailto:" + mEmail);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_EMAIL, mEmail);
                intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
                // The chooser lets the user pick a mail app; its title comes from the string
                // resource.
                Intent chooser = Intent.createChooser(intent,
                        mContext.getString(R.string.details_email_developer));
                log.v("CallStartActivity", chooser);
                mContext.startActivity(chooser);
            }
        }
    }

    /** item that plays a video in an external player */
    public static class PlayVideoItem extends ListItem {
        String mUrl;
        Context mContext;

        public PlayVideoItem(Context ctx, String url) {
            mUrl = url;
            mContext = ctx;
            mType = TYPE_PLAY_VIDEO;
        }

        public void play() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(mUrl), "video/*");
            log.v("CallStartActivity", intent);
            mContext.startActivity(intent);
        }

    }

    /** item that displays and launches screenshot image. */
    public static class ScreenshotsItem extends ListItem {
        Context mContext;
        /**
         * Holds URLs in the order they were added, skipping nulls; getUrlAry returns this same
         * vector, which getView passes to the viewer.
         */
        private final Vector<String> urlAry = new Vector<String>();

        public ScreenshotsItem(Context ctx) {
            mType = TYPE_SCREENSHOTS;
            mContext = ctx;
        }

        public void addScreenshotUrl(String url) {
            if (url != null)
                urlAry.add(url);
        }

        public Vector<String> getUrlAry() {
            return urlAry;
        }
    }

    /** Class that represents a standard bit of content. */
    class TextItemView extends RelativeLayout {

        /**
         * Used by both one-liner and two-liner rows, which only ever set the text of this view.
         */
        TextView mTitle;

        public TextItemView(Context context) {
            super(context);
            // Inflating with this as the parent makes the layout's views children of this
            // RelativeLayout, so findViewById works on it directly.
            LayoutInflater.from(context).inflate(R.layout.details_content_body,
                    this);
            mTitle = (TextView) findViewById(R.id.content);
            Util.setTypeface(mTitle, "fonts/Roboto-Light.ttf");
        }

    }// end of class TextItemView

    class PlayVideoView extends RelativeLayout {
        public PlayVideoView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.pack_details_video_item,
                    this);
        }
    }// end of class PlayVideoView

    /** Class that represents the divider between content. */
    static class DividerView extends RelativeLayout {
        TextView mTitle;

        public DividerView(Context context) {
            super(context);
            inflate(context, R.layout.details_separator, this);
            mTitle = (TextView) findViewById(R.id.title);
            Util.setTypeface(mTitle, "fonts/Roboto-Regular.ttf");
        }

        public void setTitle(CharSequence title) {
            mTitle.setText(title);
        }
    }

    public PackDetailsListAdapter(Context context, ServicePack servicePack) {

        this.context = context;
        this.servicePack = servicePack;
    }

    @Override
    public int getCount() {
        return mListItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed every ListItem type code (0 to 7), because the list indexes its recycling
        // buckets by view type.
        return 8;
    }

    @Override
    public int getItemViewType(int position) {
        return mListItems.get(position).getType();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list consult isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only rows that have an action can be tapped; dividers, headers, one-liners, change rows
        // and the description row are never enabled.
        int type = mListItems.get(position).getType();
        return type == ListItem.TYPE_CLICKABLE_TWOLINER
                || type == ListItem.TYPE_PLAY_VIDEO
                || type == ListItem.TYPE_SCREENSHOTS;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null for an unknown type code, which falls through to the default branch.
        View ret = null;
        ListItem it = mListItems.get(position);
        switch (it.getType()) {

        case ListItem.TYPE_CHANGE:
            TextView tv;
            ChangeItem ci = (ChangeItem) it;
            // The list only passes a convertView from a row of the same view type, so a reused
            // view already has the tvChange text view.
            if (convertView == null) {

                convertView = LayoutInflater.from(context).inflate(
                        R.layout.pack_update_item, null);
            }

            tv = (TextView) convertView.findViewById(R.id.tvChange);
            tv.setText(ci.mContent);
            ret = convertView;
            break;
        case ListItem.TYPE_ONELINER:
            // The cast holds because convertView comes from an earlier one-liner row of this same
            // view type.
            TextItemView t1v = (TextItemView) convertView;
            OneLiner x = (OneLiner) it;

            if (t1v == null) {
                t1v = new TextItemView(context);
            }

            t1v.mTitle.setText(x.mTitle);
            t1v.setBackgroundResource(getBackground());
            ret = t1v;
            break;

        case ListItem.TYPE_CONTENT_HEADER:
            // A new header view is inflated on every call; convertView is not reused here.
            TextView t = (TextView) View.inflate(context,
                    R.layout.content_header, null);

            ContentHeader h = (ContentHeader) it;

            t.setText(h.mTitle);

            Util.setTypeface(t, "fonts/Roboto-Regular.ttf");

            ret = t;
            break;

        case ListItem.TYPE_PLAY_VIDEO:
            // The video row shows fixed content, so a recycled view needs no refilling; the item's
            // play method starts the player.
            ret = (PlayVideoView) convertView;
            if (ret == null) {
                ret = new PlayVideoView(context);
            }

            break;

        case ListItem.TYPE_WEBVIEW:
            int pad = padding;
            // Converts the 34 dp threshold to pixels; for example, at a ydpi of 320 it becomes 320
            // / 160 * 34 = 68 px.
            int height = dpToPx(this.height + pad * 2);
            String desc = getPackDescription(servicePack);

            LinearLayout linear;

            log.d("WEB VIEW");
            // Setup happens only when the row is first inflated; a recycled row is returned as it
            // is, with the content and listener it already had.
            if (convertView == null) {

                linear = (LinearLayout) LayoutInflater.from(context).inflate(
                        R.layout.pack_description, null);

                descrWebView = ((WebView) linear
                        .findViewById(R.id.webview));

                descrWebView.getSettings().setDefaultFontSize(14);
                descrWebView.setVerticalScrollBarEnabled(false);

                // The first load shows at most 60 characters; for example, a 100-character
                // description is cut to its first 60.
                String packDescr = desc.length() > 60 ? desc.substring(0, 60)
                        : desc;
                // The page is built without a height rule; the padding is given in dp and
                // converted inside the CSS.
                packDescr = getFullPackDescrptHTML(packDescr,
                        ROBOTO_LIGHT_NAME, ROBOTO_LIGHT_PATH,
                        getCSSColorValue(R.color.body_text), pad);

                descrWebView.loadDataWithBaseURL(ASSETS_PATH, packDescr,
                        "text/html", "utf-8", null);

                TextView more = (TextView) linear
                        .findViewById(R.id.moreOrLess);

                TextView tvVersion = (TextView) linear
                        .findViewById(R.id.pack_version);

                tvVersion.setText(getPackDescriptionVersion(servicePack));

                // TypeFace
                Util.setTypeface(more, "fonts/Roboto-Regular.ttf");
                Util.setTypeface(tvVersion, "fonts/Roboto-Light.ttf");

                log.i("WEB VIEW - layout listener");
                // The web view's real height is only known after layout, so the listener is what
                // decides whether the toggle is needed.
                descrWebView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(View v, int left, int top,
                            int right, int bottom, int oldLeft, int oldTop,
                            int oldRight, int oldBottom) {
                        // Runs on each layout of the web view until the first height above the
                        // threshold switches it to the shrinkable form; smaller ones hide the toggle.
                        lessWebHeight = Math.max(bottom - top, 0);
                        // With a 68 px threshold, a 90 px layout removes the listener, so later
                        // relayouts caused by the toggle cannot call shrinkDescription again; a 50
                        // px layout hides the toggle and keeps listening.
                        if (lessWebHeight > height) {

                            log.d("onLayoutChange() shrinkDescription");
                            v.removeOnLayoutChangeListener(this);
                            shrinkDescription(lessWebHeight, height, more,
                                    descrWebView, desc);
                        } else {
                            more.setVisibility(View.GONE);
                        }
                    }
                });

            } else {
                linear = (LinearLayout) convertView;
            }
            ret = linear;
            break;

        case ListItem.TYPE_CLICKABLE_TWOLINER:
            t1v = (TextItemView) convertView;
            if (t1v == null) {
                t1v = new TextItemView(context);
            }
            ClickableTwoLiner ctl = (ClickableTwoLiner) it;
            // The row shows only the secondary title; mTitle is not displayed.
            t1v.mTitle.setText(ctl.mSecondaryTitle);
            t1v.setBackgroundResource(getBackground());
            ret = t1v;
            break;

        case ListItem.TYPE_SCREENSHOTS:
            log.d("getView() pos:" + position + " TYPE_SCREENSHOTS");
            final ScreenshotsItem screenshotsItem = (ScreenshotsItem) it;

            // Thumbnails are built only when the row is first inflated; a recycled view keeps the
            // thumbnails and click targets it was built with.
            if (convertView == null) {
                log.d("getView() pos:" + position + " TYPE_SCREENSHOTS no convertView");
                LayoutInflater inflater = LayoutInflater.from(context);
                View v = inflater.inflate(R.layout.pack_details_screenshots_item, null);
                ret = v;
                LinearLayout layoutScreenshots = (LinearLayout) v.findViewById(R.id.llScreenshot);
                // Clears any children defined in the layout before the thumbnails are appended.
                layoutScreenshots.removeAllViews();
                // The adapter serves only as a view factory: each getView(i, null, null) call
                // yields a fresh thumbnail that is added to the layout.
                ScreenshotListAdapter adapter = new ScreenshotListAdapter(context,screenshotsItem.getUrlAry());

                for (int i = 0; i < adapter.getCount(); ++i) {
                    View sview = adapter.getView(i, null, null);
                    // A final copy of the loop index so each anonymous listener keeps its own
                    // position.
                    final int index = i;

                    ((ImageView) sview.findViewById(R.id.ivScreenshot))
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    log.d("onClick() pos:" + index);
                                    log.d("onClick() getUrlAry:" + screenshotsItem.getUrlAry());

                                    // The viewer receives the whole URL list under "URLS" and the
                                    // tapped index under "INDX", so it can open at the screenshot
                                    // that was tapped.
                                    Intent i = new Intent(context,
                                            ScreenshotViewer.class);
                                    i.putExtra("URLS", screenshotsItem.getUrlAry());
                                    i.putExtra("INDX", index);
                                    log.v("CallStartActivity", i);
                                    context.startActivity(i);
                                }
                            });
                    layoutScreenshots.addView(sview);
                }
            } else {
                ret = convertView;
                log.d("getView() pos:" + position + " TYPE_SCREENSHOTS convertView");

            }
            break;
        case ListItem.TYPE_DIVIDER:
            DividerView dv = (DividerView) convertView;
            if (dv == null) {
                dv = new DividerView(context);
            }
            DividerItem di = (DividerItem) it;
            // Divider titles are always shown in upper case.
            dv.setTitle(di.mTitle.toUpperCase());
            ret = dv;
            break;

        default:
            ret = null;
        }
        return ret;
    }

    private int getBackground() {
        return R.drawable.selectable_background_list;
    }

    /** clear all list items */
    public void clearAll() {
        mListItems.clear();
    }

    /** adds an item to the list */
    public void addElement(ListItem item) {
        mListItems.add(item);
    }

    /** retrieves the list item at a specified position */
    public ListItem getElement(int position) {
        return mListItems.get(position);
    }

    /**
     * Shows a shortened description and a "Show more" toggle that expands
     * and collapses it, when the description is long enough.
     */
    final void shrinkDescription(final int webHeight, final int doneHeight,
            final TextView more, final WebView desc, final String webData) {

        // Builds the same 60-character page as the first load in getView.
        String packDescr = webData.length() > 60 ? webData.substring(0, 60)
                : webData;

        packDescr = getFullPackDescrptHTML(packDescr,
                ROBOTO_LIGHT_NAME, ROBOTO_LIGHT_PATH,
                getCSSColorValue(R.color.body_text), padding);

        // The toggle appears only for descriptions longer than 40 characters; for example, 50
        // characters shows it and 30 hides it.
        if (webData.length() > 40) {

            more.setText("Show more");

            more.setVisibility(View.VISIBLE);

            descrWebView.loadDataWithBaseURL(ASSETS_PATH, packDescr,
                    "text/html", "utf-8", null);

            View.OnClickListener moreAction = new View.OnClickListener() {
                // Per-listener state: true means the description is currently collapsed, so the
                // first tap expands it.
                boolean shrinkFlag = true;

                @Override
                public void onClick(View moreVw) {

                    String packDescr = "";
                    LinearLayout.LayoutParams param;
                    // Collapsing reloads the cut text and pins the height to lessWebHeight, the
                    // height measured at the layout that triggered shrinking.
                    if (shrinkFlag == false) {
                        packDescr = webData.length() > 60 ? webData.substring(
                                0, 60) : webData;

                        packDescr = getFullPackDescrptHTML(packDescr,
                                ROBOTO_LIGHT_NAME, ROBOTO_LIGHT_PATH,
                                getCSSColorValue(R.color.body_text), padding);

                        param = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                lessWebHeight);

                        descrWebView.setLayoutParams(param);

                        descrWebView.loadDataWithBaseURL(ASSETS_PATH, packDescr,
                                "text/html", "utf-8", null);

                        more.setText("Show more");

                        shrinkFlag = true;
                    } else {
                        // Expanding loads the full description and sets the height to WRAP_CONTENT
                        // so the web view grows to fit its content.
                        packDescr = getFullPackDescrptHTML(webData,
                                ROBOTO_LIGHT_NAME, ROBOTO_LIGHT_PATH,
                                getCSSColorValue(R.color.body_text), padding);

                        descrWebView.loadDataWithBaseURL(ASSETS_PATH, packDescr,
                                "text/html", "utf-8", null);

                        param = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        descrWebView.setLayoutParams(param);

                        shrinkFlag = false;
                        more.setText("Show less");
                    }
                }
            };

            more.setOnClickListener(moreAction);
        } else {

            more.setVisibility(View.GONE);
        }
    }

    /** Builds the style block for the description web view; a height of -1 means no clipping */
    private String setWebViewCSS(String fontName, String fontPath,
            String fontColor, int height, int padding) {
        // For example, a height of 34 at a ydpi of 320 yields "div{height:68px;overflow:hidden;}";
        // -1 yields an empty rule.
        String h = height != -1 ? "div{height:" + dpToPx(height)
                + "px;overflow:hidden;}" : "";
        // The @font-face rule names the font and loads it from a path resolved against the base
        // URL; both the color and the converted padding are applied to the body.
        String css = "<head><style type=\"text/css\">"
                + "@font-face {font-family: " + fontName + ";"
                + "src: url(" + fontPath + ")" + "}"

                + "body {" + "font-family: " + fontName + ";" + "color:" + fontColor + ";"
                + "margin:0;" + "padding:" + dpToPx(padding) + "}"

                + h + ";"
                + "</style></head>";
        return css;
    }

    /**
     * Converts a color resource to a CSS rgb value
     * 
     * @return a String formatted as ie: <code>"rgb(x,y,z)"</code>
     */
    final String getCSSColorValue(int id) {
        // The resolved color is an ARGB int whose alpha is dropped; for example, 0xFF336699
        // becomes "rgb(51,102,153)".
        int color = context.getResources().getColor(id);

        String css = ("rgb(").concat(String.valueOf(Color.red(color))).concat(
                ",");
        css = css.concat(String.valueOf(Color.green(color))).concat(",");
        css = css.concat(String.valueOf(Color.blue(color))).concat(")");

        return css;
    }

    /** Wraps the description in a full HTML page without height clipping */
    final String getFullPackDescrptHTML(String desc, String fontName,
            String fontPath, String fontColor, int padding) {
        // Passing -1 leaves out the div height rule, so the full text can show.
        String css = ("<html>").concat(setWebViewCSS(fontName, fontPath,
                fontColor, -1, padding));
        css = css.concat("<body>");
        css = css.concat("<div>").concat(desc).concat("</div>");
        css = css.concat("</body>").concat("</html>");

        return css;
    }

    /** Wraps the description in a full HTML page clipped to the given height */
    private String getShrinkPackDescrptHTML(String desc, String fontName,
            String fontPath, String fontColor, int height, int padding) {
        // Same page structure as getFullPackDescrptHTML, but the div is clipped to the given
        // height in dp.
        String css = ("<html>").concat(setWebViewCSS(fontName, fontPath,
                fontColor, height, padding));
        css = css.concat("<body>");
        css = css.concat("<div>").concat(desc).concat("</div>");
        css = css.concat("</body>").concat("</html>");

        return css;
    }

    /** Converts dp(density pixel) to pixel */
    public int dpToPx(int dp) {
        // Scales by the screen's vertical physical dpi against a 160 dpi baseline and rounds; for
        // example, 4 dp at a ydpi of 240 gives 6 px.
        return Math.round(context.getResources().getDisplayMetrics().ydpi
                / 160.0F * dp);
    }

    public static String getPackDescriptionVersion(ServicePack servicePack) {
        String version = servicePack.getVersion();
        // A null version is shown as "Version ???".
        version = ("Version ").concat(version != null ? version : "???");
        return version;
    }

    public static String getPackDescription(ServicePack servicePack) {
        return servicePack.getDescription();
    }

    public static String getPackDescriptionConvertView(ServicePack servicePack) {
        String desc = servicePack.getDescription();
        String version = servicePack.getVersion();
        version = version != null ? version : "???";

        // Appends the version below the description, after two HTML line breaks, as a single HTML
        // string.
        desc = desc + "<br><br>" + "Version " + version;
        return desc;
    }
}
