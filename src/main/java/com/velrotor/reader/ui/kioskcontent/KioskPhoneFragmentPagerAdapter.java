/*
 * Builds the phone kiosk's ViewPager tabs from a KioskFragmentPagerAdapterArguments snapshot. The
 * tabs are an optional region picker at position 0, an optional custom grid tab, one content tab
 * per recent provisional and a trailing archive grid, or a single publications grid when
 * singleTabMode holds. getCount, getItem and getPageTitle share one position layout, and
 * toProvisionalIndex maps pager positions back to provisional indices, so these four must change
 * together. Each content tab receives only the RSS and YouTube items dated for its provisional.
 * The host reports the visible page through setCurrentPosition; onPageSelected,
 * notifyAdjacentContent and showToolbarIfNeeded then read it to fire selection callbacks and
 * toolbar and header animations on the activity.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.RSSItem;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.KioskPhoneActivity;
import com.velrotor.reader.ui.RegionPickerFragment;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.Screen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KioskPhoneFragmentPagerAdapter extends KioskFragmentAdapter {
    private final KioskActivity.KioskFragmentPagerAdapterArguments arguments;

    private final String customerPrefix;
    private final String folder;
    /**
     * Upper date bound handed to the archive tab. It stays at the far-future value until getItem
     * builds a last tab whose index maps to a provisional, and afterwards keeps the last value
     * assigned.
     */
    private String selectedProvisionalId = DateHelper.getFarFutureDate();
    private boolean hasManyTabs;
    private final boolean singleTabMode;  // Only show a single publications tab.
    protected List<Provisional> provisionals;
    protected KioskPhoneActivity activity;
    /**
     * Read by onPageSelected, notifyAdjacentContent and showToolbarIfNeeded to pick fragments, so
     * setCurrentPosition must update it before those run.
     */
    private int currentPosition = 0;
    private boolean hasRegionPicker = false;
    private boolean hasCustomTab = false;
    private String customTabPrefix;
    private String customTabTitle;
    private List<FullRSS> rssItems = new ArrayList<>();
    protected int firstItemOffset = 0;
    protected Edition edition;
    private Provisional demoProvisional;
    private final boolean sectionsUnderCoverCard;

    private List<YoutubeContentItem> youtubeItems = new ArrayList<>();

    public KioskPhoneFragmentPagerAdapter(FragmentManager fragmentManager, KioskActivity.KioskFragmentPagerAdapterArguments arguments, final KioskPhoneActivity activity) {
        super(fragmentManager);
        this.customTabPrefix = "";
        this.customTabTitle = "";
        this.activity = activity;
        this.arguments = arguments;

        this.customerPrefix = arguments.customerPrefix;
        this.folder = arguments.folder;
        this.hasRegionPicker = arguments.hasRegionPicker;
        this.provisionals = arguments.provisionals;
        this.customTabPrefix = arguments.customTabPrefix;
        this.customTabTitle = arguments.customTabTitle;
        // An empty prefix means no custom tab, and every layout branch checks this flag rather
        // than the title.
        this.hasCustomTab = this.customTabPrefix.length() > 0;
        this.hasManyTabs = arguments.hasManyTabs;
        this.rssItems = arguments.rssItems;
        this.youtubeItems = arguments.youtubeItems;
        this.firstItemOffset = arguments.firstItemOffset;
        this.currentPosition = arguments.currentPosition;
        this.demoProvisional = arguments.demoProvisional;
        this.sectionsUnderCoverCard = arguments.sectionsUnderCoverCard;
        this.edition = arguments.edition;
        // Must run after provisionals and rssItems are assigned above, because hasMatchingRssItem
        // reads those fields.
        singleTabMode = !this.hasManyTabs
                && !hasMatchingRssItem()
                && this.provisionals.size() > 0;
    }

    /**
     * Keeps items whose date sorts at or after newDateStr and strictly before oldDateStr,
     * comparing plain strings, so ordering only holds for a YYYY-mm-dd prefix. For example, with
     * newDateStr equal to a provisional's day D and oldDateStr "4000-01-01", every item dated D or
     * later is kept, including "D 10:00", since a prefix sorts first. A null list gives an empty
     * result.
     */
    private ArrayList filterRssInRange(List<FullRSS> rssItemList, String newDateStr, String oldDateStr) {
        final ArrayList filteredList = new ArrayList<FullRSS>();
        String itemDateStr;
        // Any time part after the first space is dropped before comparing.
        int indexOfSpace = newDateStr.indexOf(' ');
        if (indexOfSpace > 0) {
            newDateStr = newDateStr.substring(0, indexOfSpace);
        }
        if (rssItemList != null) {
            Iterator<FullRSS> iter = rssItemList.listIterator();
            while (iter.hasNext()) {
                FullRSS item = iter.next();
                itemDateStr = item.getDate();
                final int newStrComparison = newDateStr.compareTo(itemDateStr);
                final int oldStrComparison = oldDateStr.compareTo(itemDateStr);
                if (newStrComparison <= 0 && oldStrComparison > 0) {
                    filteredList.add(item);
                }
            }
        }
        return filteredList;
    }

    /**
     * Keeps only items whose date string equals the provisional's day exactly, after any time part
     * is dropped from date; a null or empty list gives an empty result.
     */
    private ArrayList filterYoutubeItems(List<YoutubeContentItem> youtubeItems, String date, boolean isFirstKioskTab) {
        final ArrayList filteredList = new ArrayList<YoutubeContentItem>();
        String youtubeItemDate;

        int indexOfSpace = date.indexOf(' ');
        if (indexOfSpace > 0) {
            date = date.substring(0, indexOfSpace);
        }

        if (youtubeItems != null && youtubeItems.size() > 0) {
            for (YoutubeContentItem youtubeItem : youtubeItems) {
                youtubeItemDate = youtubeItem.getDate();

                if (date != null && !date.equals(youtubeItemDate)) {
                    continue;
                }
                else {
                    filteredList.add(youtubeItem);
                }
            }
            // Make sure we show the latest video if no items were found for the current date.
            if (isFirstKioskTab && filteredList.size() == 0 && Application.getAppResources().getBoolean(R.bool.youtube_always_show_latest_video_in_first_kiosk_tab)) {
                filteredList.add(youtubeItems.get(0));
            }
        }
        return filteredList;
    }

    /**
     * True as soon as any provisional's published string equals any RSS item's date exactly, with
     * no trimming; null or empty lists give false. The labeled break leaves both loops on the
     * first match.
     */
    private boolean hasMatchingRssItem() {
        boolean hasMatchingItem = false;
        if (provisionals != null && provisionals.size() > 0 && rssItems != null && rssItems.size() > 0) {
            outerLoop:
            for (Provisional provisional : provisionals) {
                for (RSSItem rssItem : rssItems) {
                    if (provisional.getPublished().equals(rssItem.getDate())) {
                        hasMatchingItem = true;
                        break outerLoop;
                    }
                }
            }
        }
        return hasMatchingItem;
    }

    /**
     * The RSS and YouTube lists arrive already filtered for this one tab, while firstItemOffset
     * and the demo provisional are the same for every tab.
     */
    protected Bundle createContentBundle(Provisional provisional, ArrayList contentRssItems, ArrayList contentYouTubeItems, boolean isFirstKioskTab, int position) {
        Bundle args = new Bundle();
        args.putSerializable("provisional_id_content", provisional);
        args.putSerializable("demo_provisional_id_content", demoProvisional);
        args.putSerializable("rss_items", contentRssItems);
        args.putSerializable("youtube_items", contentYouTubeItems);
        args.putInt("off_set_to_first_item", firstItemOffset);
        args.putBoolean("is_first_kiosk_tab", isFirstKioskTab);
        args.putBoolean("sections_under_cover_card", sectionsUnderCoverCard);
        args.putInt("position", position);
        return args;
    }

    /**
     * Same keys as createGridBundle plus the archive's provisional list and date bound. folder and
     * provisionalId are left out when null or empty, and the provisionals are copied into an
     * ArrayList so they can be stored as a Serializable.
     */
    protected Bundle createArchiveBundle(String customerPrefix, String folder, List<Provisional> provisionals, String provisionalId, boolean enableArchive, Provisional demoProvisional, boolean sectionsUnderCoverCard, int position) {
        Bundle args = new Bundle();
        args.putString("com.velrotor.areader.customer_prefix_in_grid_kiosk_fragment", customerPrefix);
        args.putSerializable("com.velrotor.areader.kiosk_demo_provisional", demoProvisional);
        args.putBoolean("com.velrotor.areader.enable_archive", enableArchive);
        args.putBoolean("com.velrotor.areader.sections_under_cover_card", sectionsUnderCoverCard);
        args.putInt("extra_position", position);
        if (!TextUtils.isEmpty(folder)) {
            args.putString("com.velrotor.areader.folder_in_grid_kiosk_fragment", folder);
        }
        if (!TextUtils.isEmpty(provisionalId)) {
            args.putString("com.velrotor.reader.archive_kiosk_fragment_max_provisional_date", provisionalId);
        }
        if (provisionals != null) {
            args.putSerializable("com.velrotor.reader.archive_kiosk_fragment_provisional_list", new ArrayList<>(provisionals));
        }
        return args;
    }

    /**
     * Grid arguments without archive data; the custom tab passes its own prefix with no folder,
     * demo or archive.
     */
    protected Bundle createGridBundle(String customerPrefix, String folder, boolean enableArchive, Provisional demoProvisional, boolean sectionsUnderCoverCard, int position) {
        Bundle args = new Bundle();
        args.putString("com.velrotor.areader.customer_prefix_in_grid_kiosk_fragment", customerPrefix);
        args.putSerializable("com.velrotor.areader.kiosk_demo_provisional", demoProvisional);
        args.putBoolean("com.velrotor.areader.enable_archive", enableArchive);
        args.putBoolean("com.velrotor.areader.sections_under_cover_card", sectionsUnderCoverCard);
        args.putInt("extra_position", position);
        if (!TextUtils.isEmpty(folder)) {
            args.putString("com.velrotor.areader.folder_in_grid_kiosk_fragment", folder);
        }
        return args;
    }

    /**
     * Branch order matters and must match getPageTitle: region picker, custom tab, single-tab
     * grid, archive at the last position, then dated content. For example, with a region picker, a
     * custom tab and a count of 5, the positions are picker 0, first provisional 1, custom 2,
     * second provisional 3 and archive 4.
     */
    @Override
    public Fragment getItem(final int i) {
        final Resources resources = Application.getAppResources();
        Fragment fragment = null;
        if (i == 0 && this.hasRegionPicker) {
            fragment = RegionPickerFragment.newInstance(this.edition);
        } else if (i == (this.hasRegionPicker ? 2 : 1) && this.hasCustomTab) {
            final KioskGridFragment gridKioskFragment = createGridFragment(createGridBundle(this.customTabPrefix, null, false, null, false, i));
            gridKioskFragment.setTitle(this.customTabTitle);
            fragment = gridKioskFragment;
        } else if (this.singleTabMode) {
            // The demo is offered only when the demo_issue resource is set and the demo catalog
            // has not been downloaded yet.
            boolean showDemo = resources.getBoolean(R.bool.demo_issue) &&
                               !ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false);
            final KioskGridFragment gridKioskFragment = createGridFragment(createGridBundle(provisionals.get(0).getCustomer(), folder, DebugPrefsUtil.isArchiveEnabled(), showDemo ? demoProvisional : null, sectionsUnderCoverCard, i));
            gridKioskFragment.setTitle(Application.getAppResources().getString(R.string.defaultPublicationsTerm));
            fragment = gridKioskFragment;
        } else if (getCount() - 1 == i) {
            // The archive takes the place of the oldest visible provisional and uses its published
            // date as the bound. With no provisionals the index falls outside the list, and
            // selectedProvisionalId keeps its earlier value.
            int provisionalIndex = toProvisionalIndex(i);
            if (provisionalIndex >= 0 && provisionalIndex < provisionals.size()) {
                selectedProvisionalId = provisionals.get(provisionalIndex).getPublished();
            }
            // Here the demo is offered only when the count leaves room for nothing but this tab
            // and a region picker.
            boolean showDemo = (getCount() == (hasRegionPicker ? 2 : 1)) && resources.getBoolean(R.bool.demo_issue) && !ReaderPreferenceUtilities
                    .getBoolean("has_demo_catalog_been_downloaded", false);
            Bundle arguments = createArchiveBundle(customerPrefix, folder, provisionals, selectedProvisionalId, DebugPrefsUtil.isArchiveEnabled(), showDemo ? demoProvisional : null, sectionsUnderCoverCard, i);
            fragment = createGridFragment(arguments);
        } else {
            // Calculate for index != position in the ViewPager
            int provisionalIndex = toProvisionalIndex(i);
            // dateIndex is the previous provisional in tab order, skipping the custom tab; for the
            // first content tab it comes out as -1, so oldDateStr keeps its far-future default.
            int dateIndex = toProvisionalIndex(i - 1);
            String tomorrow = DateHelper.getTomorrow();
            String today = DateHelper.getToday();
            String yesterday = DateHelper.getYesterday();
            final KioskPhoneContentFragment kioskPhoneContentFragment;

            // Filter the RSS and YouTube ArrayLists based on publish date for the consecutive provisionals on the loop
            final Provisional provisional = provisionals.get(provisionalIndex);
            String provisionalPublishedDate = provisional.getPublished();
            String newDateStr = provisionalPublishedDate;
            // The date string should be of the format YYYY-mm-dd, which is valid also when running string comparison against '4000-01-01'.
            String oldDateStr = "4000-01-01";
            if (dateIndex >= 0) {
                Provisional datedProvisional = provisionals.get(dateIndex);
                oldDateStr = datedProvisional.getPublished();
            }

            // With provisionals published P0 and P1 in that order, the P1 tab gets RSS items dated
            // from P1 up to but not including P0, and the P0 tab gets everything from P0 on.
            boolean isFirstKioskTab = provisionalIndex == 0;

            final Bundle args = createContentBundle(provisional, filterRssInRange(rssItems, newDateStr, oldDateStr), filterYoutubeItems(youtubeItems, provisionalPublishedDate, isFirstKioskTab), provisionalIndex == 0, i);
            kioskPhoneContentFragment = createContentFragment(args);

            // If today's or tomorrow's publication, then
            // show "Today" or "Tomorrow" instead of the date
            if (tomorrow.equals(provisionalPublishedDate)) {
                kioskPhoneContentFragment.setTitle(Application.getAppResources().getString(R.string.tomorrow));
            } else if (today.equals(provisionalPublishedDate)) {
                kioskPhoneContentFragment.setTitle(Application.getAppResources().getString(R.string.today));
            } else if (yesterday.equals(provisionalPublishedDate)) {
                kioskPhoneContentFragment.setTitle(Application.getAppResources().getString(R.string.yesterday));
            } else {
                kioskPhoneContentFragment.setTitle(provisional.getLibraryDate());
            }
            fragment = kioskPhoneContentFragment;
        }
        return fragment;
    }

    protected KioskPhoneContentFragment createContentFragment(Bundle arguments) {
        return KioskPhoneContentFragment.newInstance(arguments);
    }

    /**
     * The base of 5 applies only on tablets with hasManyTabs; phones start at 3 and single-tab
     * mode at 1. The total is then capped at the number of provisionals before the custom tab and
     * region picker are added. For example, a tablet with hasManyTabs, 8 provisionals, a custom
     * tab and a region picker gives 5 + 1 + 1 = 7, while a phone with 2 provisionals and neither
     * extra gives 2.
     */
    @Override
    public int getCount() {
        int count = this.hasManyTabs ? 5 : 3;
        if (this.singleTabMode) {
            count = 1;
        } else if (!Screen.isTablet()) {
            count = 3;
        }
        count = count > this.provisionals.size() ? this.provisionals.size() : count;
        if (this.hasCustomTab) {
            ++count;
        }

        if (this.hasRegionPicker) {
            count++;
        }

        return count;
    }

    protected KioskGridFragment createGridFragment(Bundle arguments) {
        return KioskGridFragment.newInstance(arguments);
    }

    /**
     * Must be called with the pager's position before onPageSelected or showToolbarIfNeeded, which
     * read it.
     */
    @Override
    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    /**
     * Mirrors getItem's branch order, so each title matches the fragment built for the same
     * position.
     */
    @Override
    public CharSequence getPageTitle(final int i) {
        String title = "";
        final Resources resources = Application.getAppResources();
        if (i == 0 && this.hasRegionPicker) {
            title = resources.getString(R.string.toregion);
        } else if (i == (this.hasRegionPicker ? 2 : 1) && this.hasCustomTab) {
            title = this.customTabTitle;
        } else if (this.singleTabMode) {
            title = resources.getString(R.string.defaultPublicationsTerm);
        } else if (getCount() - 1 == i) {
            title = resources.getString(R.string.archive);
        } else {
            // Calculate for index != position in the ViewPager
            int index = toProvisionalIndex(i);

            String tomorrow = DateHelper.getTomorrow();
            String today = DateHelper.getToday();
            String yesterday = DateHelper.getYesterday();
            final Provisional provisional = this.provisionals.get(index);

            String published = provisional.getPublished();

            // If today's(or tomorrow's) publication, then
            // show "Today" (or "Tomorrow") instead of the date
            if (tomorrow.equals(published)) {
                title = resources.getString(R.string.tomorrow);
            } else if (today.equals(published)) {
                title = resources.getString(R.string.today);
            } else if (yesterday.equals(published)) {
                title = resources.getString(R.string.yesterday);
            } else {
                title = provisional.getLibraryDate();
            }
        }
        return title;
    }

    /**
     * On tablets the region picker page takes a third of the pager width; every other page uses
     * the superclass width.
     */
    @Override
    public float getPageWidth(int position) {
        float pageWidth = 1.0f;
        if (hasRegionPicker && position == 0 && Screen.isTablet()) {
            pageWidth = 0.33f;
        } else {
            pageWidth = super.getPageWidth(position);
        }
        return pageWidth;
    }

    /**
     * Subtracts the tabs placed before each provisional. With a region picker and a custom tab, 1
     * maps to 0, 3 to 1 and 4 to 2, and position 2 is the custom tab itself. With only a region
     * picker, n maps to n-1; with only a custom tab, 0 maps to 0 and 2 to 1. The picker position
     * maps below zero, which getItem relies on to find the first content tab.
     */
    @SuppressWarnings("WeakerAccess")
    public int toProvisionalIndex(int position) {
        if (hasRegionPicker && hasCustomTab) {
            // We have a region picker, and a custom, so we have two further 'tabs'
            position = position >= 2 ? position - 2 : position - 1;
        } else if (hasRegionPicker) {
            // We have a region picker, but no custom tab, so one less
            position = position - 1;
        } else if (hasCustomTab && position >= 1) {
            // No region picker, but a custom tab, so one less
            position = position - 1;
        }
        return position;
    }

    /**
     * Deselects the neighbouring pages, then selects the current one. Every page fragment must
     * implement NotifyKioskContent or the casts fail, and pages not yet created come back null and
     * are skipped. Only the region picker page at position 0 shows the toolbar and animates the
     * header with false; every other page animates it with true.
     */
    @Override
    public void onPageSelected() {
        notifyAdjacentContent();
        NotifyKioskContent notifyContent = (NotifyKioskContent) getFragment(currentPosition);
        if (notifyContent != null) {
            notifyContent.onKioskContentSelected();
        }
        if (this.hasRegionPicker) {
            if (currentPosition == 0) {
                if (notifyContent instanceof RegionPickerFragment) {
                    activity.animateShowToolbarAlpha();
                    activity.animateHeaderViewsOnKioskSelection(false);
                }
            } else {
                activity.animateHeaderViewsOnKioskSelection(true);
            }
        } else {
            activity.animateHeaderViewsOnKioskSelection(true);
        }
    }

    /**
     * With a region picker, nothing is shown while position 0 is current.
     */
    @Override
    public void showToolbarIfNeeded() {
        if (this.hasRegionPicker) {
            if (currentPosition > 0) {
                // The toolbar is not shown while the region picker is selected.
                activity.animateShowToolbarIfNotShowingTopPhoto();
            }
        } else {
            activity.animateShowToolbarIfNotShowingTopPhoto();
        }
    }

    @Override
    public List<Provisional> getProvisionals() {
        return provisionals;
    }

    /**
     * At position 0 only the next page is deselected, and only when there is no region picker. At
     * any other position both neighbours are deselected.
     */
    public void notifyAdjacentContent() {
        // Notify next fragment content.
        NotifyKioskContent notifyContent = (NotifyKioskContent) getFragment(currentPosition + 1);
        if (currentPosition == 0) {
            if (!hasRegionPicker) {
                if (notifyContent != null) {
                    notifyContent.onKioskContentDeselected();
                }
            }
        } else {
            // Notify previous.
            NotifyKioskContent previousContent = (NotifyKioskContent) getFragment(currentPosition - 1);
            if (previousContent != null) {
                previousContent.onKioskContentDeselected();
            }
            // Notify next.
            if (notifyContent != null) {
                notifyContent.onKioskContentDeselected();
            }
        }
    }
}
