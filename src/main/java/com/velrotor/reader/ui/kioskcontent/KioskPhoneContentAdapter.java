/*
 * Turns a provisional's teasers, YouTube items, RSS items and configured web view URLs into one
 * flat list of KioskItem entries, then serves that list to a RecyclerView. The constructor picks a
 * cover teaser, sorts the teasers, derives the section names and builds the helpers before
 * buildItems lays out the cards. Each KioskItem's type picks both the layout in
 * createCardViewHolder and the branch in bindCard, and its index points into the matching source
 * list. filterBySection, showRssListOnly and removeDemo replace or shrink that list and refresh
 * the view. updateCoverCards and updateRssCards post the item itself as a payload, so
 * bindCardPayload redraws only the read state.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.device.yearclass.YearClass;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.ui.RssCardHelper;
import com.velrotor.reader.ui.YoutubeContentItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds all the logic related to the content part of a kiosk frontpage on phones.
 */
public class KioskPhoneContentAdapter extends RecyclerView.Adapter implements DemoCardHelper.RemoveDemoCallback {

    private static final String TAG = KioskPhoneContentAdapter.class.getSimpleName();

    /**
     * Highest adapter position that has already played the slide-in animation. Starting at 3 means
     * positions 0 to 3 never animate, and a card animates only the first time scrolling reaches a
     * position past this mark.
     */
    protected int lastAnimatedPosition = 3;
    protected final BaseActivity activity;
    protected LayoutInflater inflater;
    protected Provisional provisional;
    protected boolean firstKioskTab;
    protected final List<Teaser> teasers;
    protected final List<FullRSS> rssList;
    protected List<YoutubeContentItem> youtubeItems;
    /**
     * The cards currently shown, in display order. getItemCount, getItemViewType and the bind
     * methods all read it, so any replacement must be followed by a notify call.
     */
    protected List<KioskItem> items;
    /**
     * Indexed by KioskItem.index for web view cards, which run from 0 to length minus 1 in
     * buildItems.
     */
    protected final String[] webViewUrls;
    protected final int cardHeight;
    protected Provisional demoProvisional;
    protected final boolean sectionsUnderCover;
    protected List<String> sectionNames;
    protected final Resources resources;
    protected KioskContentFactory contentFactory;
    protected final RssCardHelper rssCardHelper;
    private final CategoryListCardHelper categoryListCardHelper;
    private final RssListCardHelper rssListCardHelper;


    /**
     * The first teaser with an image, in the list order passed to the constructor, chosen before
     * the teasers are sorted. While it is null, buildItems adds no cover card.
     */
    protected Teaser coverTeaser=null;



    /**
     * One entry of the card list. type is the RecyclerView view type, index points into the source
     * list for that type, fullSpan stretches the card across every grid column, and showHeader is
     * passed to the category and RSS list cards.
     */
    protected static class KioskItem {

        public int type;
        public int index;
        public boolean fullSpan = false;
        public boolean showHeader = false;

        public KioskItem(int type) {
            this.type = type;
        }

        public KioskItem(int type, int index) {
            this(type);
            this.index = index;
        }

        public KioskItem(int type, int index, boolean fullSpan) {
            this(type, index);
            this.fullSpan = fullSpan;
        }
        public KioskItem(int type, int index, boolean fullSpan,boolean showHeader) {
            this(type, index,fullSpan);
            this.showHeader=showHeader;
        }
    }


    public KioskPhoneContentAdapter(BaseActivity activity, Provisional provisional, List<Teaser> teasers, List<YoutubeContentItem> youtubeItems,
                                    List<FullRSS> rssItems, boolean isFirstTab, Provisional demoProvisional, boolean sectionsUnderCover) {

        this.activity = activity;
        this.resources = Application.getAppResources();
        this.inflater = LayoutInflater.from(this.activity);
        this.provisional = provisional;
        this.firstKioskTab = isFirstTab;
        this.teasers = teasers;
        this.rssList = rssItems;
        this.youtubeItems = youtubeItems;
        this.webViewUrls = resources.getStringArray(R.array.kiosk_web_views);
        this.cardHeight = resources.getDimensionPixelSize(R.dimen.kiosk_card_view_height);
        this.demoProvisional = demoProvisional;
        this.sectionsUnderCover = sectionsUnderCover;
        if (teasers.size() > 0) {
            for (Teaser t : teasers) {
                if (t.hasImage()) {
                    coverTeaser = t;
                    break;
                }
            }
        }
        // so we sort the teasers now
        Collections.sort(this.teasers, new Teaser.PageAndPriorityComparator());
        // distinct the sections
        this.sectionNames = GetTeaserContent.distinctTeaserKeys(this.teasers);
        // create the content factory
        contentFactory = new KioskContentFactory(activity, provisional, teasers);

        rssCardHelper = createRssCardHelper();

        // Both helpers read sectionNames, teasers, provisional and rssList from fields, so they
        // must be created after those are assigned and before buildItems runs.
        categoryListCardHelper = createCategoryListCardHelper();
        rssListCardHelper=createRssListCardHelper();

        items = buildItems();
    }

    /**
     * Appends a web view card and returns the next URL index. Whether the card spans every column
     * comes from a boolean resource.
     */
    protected int addWebViewItem(int webViewIndex, List<KioskItem> items) {
        boolean isWebViewFullSpan = resources.getBoolean(R.bool.kiosk_web_view_full_span);
        items.add(new KioskItem(3, webViewIndex, isWebViewFullSpan));
        return ++webViewIndex;
    }

    /**
     * Appends a category card for section position index and returns index plus 1, which lets
     * buildItems advance its counter in one assignment.
     */
    protected int addCategoryItem(int index, List<KioskItem> items, boolean showHeader) {
        items.add(new KioskItem(11, index, false,showHeader));
        return ++index;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCard((ViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindCardPayload((ViewHolder) holder, position, payloads);
    }


    /**
     * Inflates one layout per view type and wraps it in the matching holder. Several types share a
     * holder class but use different layouts, for example types 5, 6 and 9 for RSS cards. The type
     * value is the KioskItem.type that getItemViewType returned.
     */
    public ViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        ViewHolder cardViewHolder;
        View cardView;
        switch (viewType) {
            case 8:
                cardView = inflater.inflate(R.layout.demo_issue_card, parent, false);
                cardViewHolder = new DemoCardViewHolder(cardView);
                break;

            case 1:
                cardView = inflater.inflate(R.layout.kiosk_phone_frontpage_place_holder_item_frontpage_only, parent, false);
                cardViewHolder = new FrontPageCardViewHolder(cardView);
                break;

            case 10:
                cardView = inflater.inflate(R.layout.kiosk_frontpage_place_holder_item_frontpage_and_sections, parent, false);
                cardViewHolder = new FrontPageCardViewHolder(cardView);
                break;

            case 2:
                cardView = inflater.inflate(R.layout.kiosk_teaser_place_holder_item, parent, false);
                cardViewHolder = new TeaserCardViewHolder(cardView);
                break;

            case 7:
                cardView = inflater.inflate(R.layout.kiosk_teaser_left_image_place_holder_item, parent, false);
                cardViewHolder = new TeaserCardViewHolder(cardView);
                break;

            case 5:
                cardView = inflater.inflate(R.layout.kiosk_rss_place_holder_item, parent, false);
                cardViewHolder = new RssCardViewHolder(cardView);
                break;

            case 6:
                cardView = inflater.inflate(R.layout.kiosk_rss_text_only_place_holder_item, parent, false);
                cardViewHolder = new RssCardViewHolder(cardView);
                break;

            case 9:
                cardView = inflater.inflate(R.layout.kiosk_rss_left_image_place_holder_item, parent, false);
                cardViewHolder = new RssCardViewHolder(cardView);
                break;

            case 4:
                cardView = inflater.inflate(R.layout.kiosk_youtube_place_holder_item, parent, false);
                cardViewHolder = new VideoCardViewHolder(cardView);
                break;

            case 3:
                cardView = inflater.inflate(R.layout.kiosk_webview_place_holder_item, parent, false);
                cardViewHolder = new WebCardViewHolder(cardView);
                break;
            // The category card and the RSS list card (type 15) share one layout and holder.
            // bindCard sets their different content.
            case 11:
            case 15:
                cardView=inflater.inflate(R.layout.category_list_card,parent,false);
                cardViewHolder=new CategoryListCardViewHolder(cardView);
                break;
            case 14:
                cardView=inflater.inflate(R.layout.cover_image_top_bottom,parent,false);
                cardViewHolder=new CoverImageCardViewHolder(cardView);
                break;
            case 13:
                cardView=inflater.inflate(R.layout.cover_image_overlay,parent,false);
                cardViewHolder=new CoverImageCardViewHolder(cardView);
                 break;
            default:
                cardViewHolder = new ViewHolder(null);
                break;

        }
        return cardViewHolder;
    }

    /**
     * Works only when the RecyclerView uses a StaggeredGridLayoutManager, because the cast of the
     * layout params depends on it. The fragment installs that manager.
     */
    protected void setFullSpan(ViewHolder cardViewHolder) {
        StaggeredGridLayoutManager.LayoutParams tmpParams = (StaggeredGridLayoutManager.LayoutParams) cardViewHolder.itemView.getLayoutParams();
        tmpParams.setFullSpan(true);
    }

    /**
     * Binds the card at this position by dispatching on its KioskItem type to the content factory
     * or to a helper. Afterwards it applies full span if the item asks for it, and on devices with
     * a year class above 2011 it runs or resets the slide-in animation.
     */
    public void bindCard(ViewHolder cardViewHolder, int position) {
        KioskItem item = items.get(position);
        if (item.type == 1) {
            contentFactory.bindFrontPage((FrontPageCardViewHolder) cardViewHolder);
        }  else if (item.type == 10) {
            contentFactory.bindFrontPage((FrontPageCardViewHolder) cardViewHolder);
            contentFactory.bindSections((FrontPageCardViewHolder) cardViewHolder);
        } else if (item.type == 8) {
            // The demo, web view and YouTube helpers are created anew on every bind. The RSS,
            // category and RSS list helpers are shared fields.
            DemoCardHelper demoCardHelper = createDemoCardHelper();
            demoCardHelper.bindDemoCard((DemoCardViewHolder) cardViewHolder, this, demoProvisional);
        } else if (item.type == 3) {
            String url = webViewUrls[item.index];
            WebViewCardHelper webViewCardHelper = createWebViewCardHelper();
            webViewCardHelper.bindWebCard(url, (WebCardViewHolder) cardViewHolder);
        } else if (item.type == 4) {
            YouTubeCardHelper youTubeCardHelper = createYouTubeCardHelper();
            youTubeCardHelper.bindVideoCard(youtubeItems.get(item.index), (VideoCardViewHolder) cardViewHolder);
        } else if (item.type == 2 || item.type == 7) {
            contentFactory.bindTeaserCard(item.index, (TeaserCardViewHolder) cardViewHolder);
        } else if (item.type == 5 || item.type == 9 || item.type == 6) {
            FullRSS rss = rssList.get(item.index);
            final RssCardViewHolder holder = (RssCardViewHolder)cardViewHolder;
            rssCardHelper.bindRssCard(rss, rssList, provisional, holder, true);
        } else if (item.type==11) {
            CategoryListCardViewHolder holder=(CategoryListCardViewHolder)cardViewHolder;
            categoryListCardHelper.bindCategoryCard(item.index, holder,item.showHeader);
        } else if(item.type==15) {
            CategoryListCardViewHolder holder=(CategoryListCardViewHolder)cardViewHolder;
            // The RSS list card reuses the category layout, so its title is replaced here with the
            // RSS string before the list is bound.
            holder.title.setText(resources.getString(R.string.rss));
            rssListCardHelper.bindRssListCard(holder, item.showHeader);
        } else if (item.type==13|| item.type==14) {
        // Cover cards always show coverTeaser, whatever the item's index is.
        contentFactory.bindCoverImage(coverTeaser, (CoverImageCardViewHolder)cardViewHolder);
        }

        if (item.fullSpan) {
            setFullSpan(cardViewHolder);
        }
        // Binding happens again when views are recycled, so both branches matter. The first branch
        // animates new positions further down. The second clears any running animation and
        // translation, so a recycled view never keeps a half-finished offset.
        if (YearClass.get(Application.getAppContext())>2011) {
            //we only run the custom animation if we are already scrolling down to below the card
            if (position > lastAnimatedPosition) {
                // The card starts 1.5 card heights below its place. For example, a card height of
                // 300 px gives a start offset of 450 px, which eases back to 0 over 400 ms.
                ObjectAnimator anim = ObjectAnimator.ofFloat(cardViewHolder.itemView, "translationY", cardHeight * 1.5f, 0f);
                anim.setDuration(400);
                anim.setInterpolator(new FastOutSlowInInterpolator());
                anim.start();
                lastAnimatedPosition = position;
            } else {
                cardViewHolder.itemView.clearAnimation();
                ViewCompat.setTranslationY(cardViewHolder.itemView,0f);
            }
        }
    }

    /**
     * The first payload is expected to be the KioskItem that updateCoverCards or updateRssCards
     * passed to notifyItemChanged. Only category, RSS list, teaser and RSS card types get a
     * partial update. Other types with a payload are left as they are, and neither full span nor
     * animation is touched here.
     */
    public void bindCardPayload(ViewHolder holder, int position, List<Object> payloads) {
        if (payloads.size() > 0) {
            KioskPhoneContentAdapter.KioskItem item = (KioskPhoneContentAdapter.KioskItem) payloads.get(0);
            if (item != null) {
                if (item.type == 11) {
                    categoryListCardHelper.updateCategoryCard((CategoryListCardViewHolder) holder);
                } else if (item.type==15) {
                    rssListCardHelper.updateRssListCard((CategoryListCardViewHolder)holder);
                }
                else if (item.type == 2 || item.type == 7) {
                    contentFactory.updateTeaserCard(item.index, (TeaserCardViewHolder) holder);
                } else if (item.type == 5 || item.type == 9|| item.type == 6) {
                    rssCardHelper.updateRssCard(rssList.get(item.index), (RssCardViewHolder) holder);
                }
            }
        } else {
            bindCard(holder, position);
        }
    }

    @Override
    public int getItemViewType(int adapterPosition) {
        // Asking for a position past the end of items returns teaser type 2 instead of throwing an
        // exception.
        return (adapterPosition<items.size())?items.get(adapterPosition).type:2;
    }

    public List<String> getSectionNames() {
        return sectionNames;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A name found in sectionNames reduces the list to a single category card with a header for
     * that section. null, or any name not in the list, makes indexOf return -1, and the full list
     * is rebuilt. The "All" menu entry relies on the null case.
     */
    public void filterBySection(String section) {
        int position=sectionNames.indexOf(section);
        if (position>=0) {
            items=new ArrayList<>(1);
            addCategoryItem(position,items,true);
        } else {
            items=buildItems();
        }
        notifyDataSetChanged();
    }

    /**
     * Builds the full card list. The order is an optional cover card, then an optional demo card,
     * then web view, YouTube, RSS list and category cards interleaved by the loop below according
     * to four priority integers read from resources.
     */
    protected List<KioskItem> buildItems() {
        int webViewPriority = resources.getInteger(R.integer.card_priority_webview);
        int youtubePriority = resources.getInteger(R.integer.card_priority_youtube);
        int rssNewsPriority = resources.getInteger(R.integer.card_priority_rss);
        int teaserPriority = resources.getInteger(R.integer.card_priority_article_teaser);

        int youtubeItemsSize = youtubeItems != null ? youtubeItems.size() : 0;
        int sectionNamesSize = sectionNames != null ? sectionNames.size() : 0;
        boolean hasRssItems = rssList != null && rssList.size() > 0;
        // All RSS entries are shown inside one list card, so RSS adds at most one item, whatever
        // the size of rssList.
        int rssNewsItemsSize = hasRssItems ? 1 : 0;
        int webViewUrlsSize = webViewUrls != null ? webViewUrls.length : 0;

        int youtubeItemsIndex = 0;
        int rssItemsIndex = 0;
        int categoryItemsIndex = 0;
        int webViewIndex = 0;

        List<KioskItem> items = new ArrayList<>();

        if (coverTeaser != null) {
            // Tall images get the overlay layout (type 13) and all others get the top-bottom
            // layout (type 14). For example, a 1000 x 1300 image has 1300 > 1200, which gives type
            // 13, while a 1000 x 1100 image gives type 14.
            if (coverTeaser.getImageHeight() > coverTeaser.getImageWidth() * 1.2f) {
                items.add(new KioskItem(13,0));
            } else {
                items.add(new KioskItem(14,0));
            }

        }
        // The demo card needs the demo resource flag, a demo provisional and the preference not
        // yet set by removeDemo. It appears only on the first kiosk tab.
        boolean showDemo = (resources.getBoolean(R.bool.demo_issue) && demoProvisional != null
                && !ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false));

        if (firstKioskTab && showDemo) {
            items.add(new KioskItem(8, -1, false));
        }

        // decides based on a boolean if the web view card can be shown (true if it can only be shown in the first tab,
        // false if it can be shown on all kiosk pages)
        boolean isOnlyFirstPage = resources.getBoolean(R.bool.kiosk_web_view_only_in_first_kiosk_tab);
        // This reduces to: show the web view card unless the resource limits it to the first tab
        // and this is not the first tab.
        boolean showWebView = (isOnlyFirstPage && firstKioskTab) || !isOnlyFirstPage;

        // positionCounter only grows, by 1 each time a block runs, even if that block adds no
        // item. A kind of card starts appearing once the counter reaches its priority, and the
        // increments of earlier blocks in the same pass can unlock later ones. For example, with
        // web view 3, YouTube 1, RSS 2 and teaser 1: pass 1 skips the web view (1 < 3), adds
        // YouTube (counter goes to 2), adds the RSS list (counter 3) and adds a category (counter
        // 4). From pass 2 on, every block runs. The loop ends once every source is used up.
        int positionCounter = 1;
        while (youtubeItemsIndex < youtubeItemsSize || rssItemsIndex < rssNewsItemsSize || categoryItemsIndex < sectionNamesSize
                || webViewIndex < webViewUrlsSize) {

            if (positionCounter >= webViewPriority) {
                if (webViewIndex < webViewUrlsSize) {
                    // When the web view is hidden, the index still advances, so the URLs are used
                    // up and the loop condition can become false.
                    webViewIndex = showWebView ? addWebViewItem(webViewIndex, items) : ++webViewIndex;
                }
                ++positionCounter;
            }

            if (positionCounter >= youtubePriority) {
                if (youtubeItemsIndex < youtubeItemsSize) {
                    items.add(new KioskItem(4, youtubeItemsIndex));
                    ++youtubeItemsIndex;
                }
                ++positionCounter;
            }

            if (positionCounter >= rssNewsPriority) {
                if (rssItemsIndex < rssNewsItemsSize) {
                    items.add(new KioskItem(15, rssItemsIndex));
                    ++rssItemsIndex;
                }
                ++positionCounter;
            }


            if (positionCounter >= teaserPriority) {
                if (categoryItemsIndex<sectionNamesSize) {
                    // The header is shown only when there is exactly one section.
                    categoryItemsIndex=addCategoryItem(categoryItemsIndex, items,sectionNames.size()==1);

                }
                ++positionCounter;
            }

        }
        return items;
    }


    /**
     * Re-notifies teaser cards whose teaser is now read, and every category card, passing the item
     * as the payload so bindCardPayload redraws them partially.
     */
    public void updateCoverCards() {

        for (int i=0; i<getItemCount();i++) {
            KioskItem it = items.get(i);
            if (it.type==7 || it.type==2) {

                // Guards against an index beyond the teaser list. Such an item is skipped instead
                // of throwing an exception.
                Teaser t=it.index<teasers.size()?teasers.get(it.index):null;

                if (t!=null&&t.isArticleRead()) {
                    notifyItemChanged(i, it);

                }
            } else if (it.type==11) {
                notifyItemChanged(i, it);
            }
        }
    }

    /**
     * The RSS counterpart of updateCoverCards. It notifies RSS cards whose entry is read and
     * always notifies the RSS list card.
     */
    public void updateRssCards() {
        for (int i=0; i<getItemCount();i++) {
            KioskItem it = items.get(i);
            if (it.type==5|| it.type==9 || it.type==6) {
                FullRSS t=it.index<rssList.size()?rssList.get(it.index):null;
                if (t!=null&&t.isRead()) {
                    notifyItemChanged(i, it);
                }
            } else if (it.type==15) {
                notifyItemChanged(i,it);
            }
        }
    }


    @Override
    public void removeDemo() {
        boolean demoRemoved = false;
        int i=0;
        for (; i<items.size(); ++i) {
            if (items.get(i).type == 8) {
                demoRemoved = true;
                break;
            }
        }
        if (demoRemoved) {
            items.remove(i);
            notifyDataSetChanged();
        }

        ReaderPreferenceUtilities.putBooleanNow("has_demo_catalog_been_downloaded", true);
    }

    /**
     * These factory methods are protected, so a subclass can override them to supply different
     * helpers.
     */
    protected RssCardHelper createRssCardHelper() {
        return new RssCardHelper(activity);
    }

    protected YouTubeCardHelper createYouTubeCardHelper() {
        return new YouTubeCardHelper(activity);
    }

    protected DemoCardHelper createDemoCardHelper() {
        return new DemoCardHelper(activity);
    }

    protected WebViewCardHelper createWebViewCardHelper() {
        return new WebViewCardHelper(activity);
    }

    protected CategoryListCardHelper createCategoryListCardHelper() {
        return new CategoryListCardHelper(activity,provisional,sectionNames,teasers);
    }

    protected RssListCardHelper createRssListCardHelper() {
        return new RssListCardHelper(activity,provisional,rssList);
    }

    /**
     * Replaces the list with a single RSS list card that has a header. filterBySection with null
     * restores the full layout.
     */
    public void showRssListOnly() {
        items=new ArrayList<>(1);
        items.add(new KioskItem(15,0,false,true));
        notifyDataSetChanged();
    }

}
