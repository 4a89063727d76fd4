/*
 * Shows a scrolling strip of page-thumbnail tabs that follows a ViewPager of catalog spreads.
 * setCatalog must be called before setViewPager. Attaching a pager clears the strip, installs an
 * internal listener and loads the catalog's sections from the database in the background. Once
 * they arrive, one tab per spread is added on the main thread, with margins that separate
 * sections. Pager events then update the PageBar, scroll the strip so the current tab is centred,
 * and are passed on to an optional outside listener. Tab i always stands for adapter item i, which
 * both clicking and selection rely on.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.os.AsyncTask;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.adapters.SpreadAdapter;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Spread;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import java.util.ArrayList;
import java.util.List;

public class PageBarHorizontalScrollView extends HorizontalScrollView {

   /**
    * The colour of the selection indicator under a tab.
    */
   public interface TabColorizer {
      /**
       * Returns the colour to use for the tab at this position.
       */
      int getIndicatorColor(int position);
   }

   /**
    * Content descriptions by tab index; tabs without an entry keep the description from their
    * layout.
    */
   private SparseArray<String> pageDescriptions = new SparseArray<String>();
   private final PageBar pageBar;
   private ViewPager viewPager;

   /**
    * Only applies to tabs built after it is set, so it must be set before setViewPager.
    */
   private boolean distributeEvenly;

   /**
    * Outside listener that receives every pager event after the internal handling, since the
    * pager's own listener slot is taken by the internal one.
    */
   private ViewPager.OnPageChangeListener pageChangeListener;

   /**
    * Used to centre the current tab; it must be set before scrolling for the centring to be right.
    */
   private int screenSizeWidth;
   private Catalog catalog;

   public PageBarHorizontalScrollView(Context context) {
      this(context, null);
   }

   public PageBarHorizontalScrollView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public PageBarHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      // Disable the Scroll Bar
      setHorizontalScrollBarEnabled(false);
      // Make sure that the Tab Strips fills this View
      setFillViewport(true);

      // HorizontalScrollView allows one direct child, so every tab goes into this strip rather
      // than into this view.
      this.pageBar = new PageBar(context);
      addView(pageBar, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
   }

   // Loads the catalog's sections in the background, then adds one thumbnail tab per spread
   private void populatePageBar() {
      // The pager's adapter must be a SpreadAdapter, or this cast fails.
      final SpreadAdapter adapter
              = (SpreadAdapter) viewPager.getAdapter();
      final float density = getResources().getDisplayMetrics().density;

      final OnClickListener tabClickListener = new TabClickListener();

      // doInBackground calls loadSections on a worker thread, then onPostExecute calls
      // populateSections on the main thread, where views may be added.
      new AsyncTask<Void, Void, List<Section>>() {
         protected List<Section> loadSections(final Void... args) {
            return DatabaseHelper.getInstance(Application.getAppContext()).getSections(catalog);
         }

         protected void populateSections(final List<Section> result) {
            // In landscape an ordinary spread shows both its pages in one tab, while a spread that
            // starts or ends a section still gets a single-page tab.
            boolean twoSidesPages = Screen.isLandscape();
            // Two lists hold every section's first and last page numbers, used to spot section
            // boundaries.
            List<Integer> coverSections = new ArrayList<Integer>();
            List<Integer> lastSections = new ArrayList<Integer>();
            for (Section s : result) {
               coverSections.add(s.getFirstPage());
               lastSections.add(s.getLastPage());
            }
            boolean lastPageSection = false;
            // A catalog without sections has no last section page, so no tab gets a section gap.
            int lastPagePage = lastSections.isEmpty() ? -1 : lastSections.get(lastSections.size() - 1);
            for (int i = 0; i < adapter.getCount(); i++) {
               final Spread spread = adapter.getSpread(i);
               TextView pageNumberView;
               ImageView pageImageView;
               TextView rightPageNumberView = null;
               ImageView rightPageImageView = null;
               int spreadStartPage = spread.pages.leftPage;
               boolean isSectionPage = false;
               // A spread counts as a section page when its left page is the first or last page of
               // any section.
               if (coverSections.contains(spreadStartPage) || lastSections.contains(spreadStartPage)) {
                  isSectionPage = true;
               }
               View tabView = null;
               // The single layout is used in portrait or for section pages. For example, a
               // landscape spread of pages 4 and 5 that is not a section boundary gets the dual
               // layout showing both.
               if (!(twoSidesPages && !isSectionPage)) {
                  tabView = LayoutInflater.from(getContext()).inflate(R.layout.spread_pagebar_item, pageBar, false);
                  pageNumberView = (TextView) tabView.findViewById(R.id.page_bar_view_page_number);
                  pageImageView = (ImageView) tabView.findViewById(R.id.page_bar_view_item_image);
               } else {
                  tabView = LayoutInflater.from(getContext()).inflate(R.layout.spread_pagebar_item_dual, pageBar, false);
                  pageNumberView = (TextView) tabView.findViewById(R.id.left_page_bar_view_page_number);
                  pageImageView = (ImageView) tabView.findViewById(R.id.left_page_bar_view_item_image);
                  rightPageNumberView = (TextView) tabView.findViewById(R.id.right_page_bar_view_page_number);
                  rightPageImageView = (ImageView) tabView.findViewById(R.id.right_page_bar_view_item_image);
               }

               // Inflating with pageBar as the parent gives the view LinearLayout params without
               // attaching it, which is why this cast and the later margin casts work.
               if (distributeEvenly) {
                  final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                  lp.width = 0;
                  lp.weight = 1;
               }
               pageNumberView.setText(spreadStartPage+"");
               // Glide loads the thumbnail asynchronously and shows the placeholder until the file
               // is read.
               Glide.with(getContext())
                       .load(getPageImagePath(spreadStartPage))
                       .placeholder(R.drawable.card_front_page_placeholder)
                       .into(pageImageView);
               if (twoSidesPages && !isSectionPage) {
                  rightPageNumberView.setText(spread.pages.rightPage+"");
                  Glide.with(getContext())
                          .load(getPageImagePath(spread.pages.rightPage))
                          .placeholder(R.drawable.card_front_page_placeholder)
                          .into(rightPageImageView);
               }
               // In portrait, a tab that ends a section gets a 36dp right gap, except after the
               // catalog's final section page; at density 2.0 that is 72px.
               if (!twoSidesPages) {
                  if (lastPageSection) {
                     ((LinearLayout.LayoutParams) tabView.getLayoutParams()).leftMargin = Math.round(12 * density);
                     lastPageSection = (lastSections.contains(spreadStartPage) || coverSections.contains(spreadStartPage));
                     if (lastSections.contains(spreadStartPage) && spreadStartPage != lastPagePage) {
                        ((LinearLayout.LayoutParams) tabView.getLayoutParams()).rightMargin = Math.round(36 * density);
                     }
                  } else {
                     if (lastSections.contains(spreadStartPage)) {
                        ((LinearLayout.LayoutParams) tabView.getLayoutParams()).rightMargin = Math.round(36 * density);
                     }
                     lastPageSection = true;
                  }
               } else {
                  // In landscape, each tab after page 1 gets a 12dp left gap. A section's last
                  // page gets a 36dp right gap unless it is the catalog's last; otherwise a
                  // section's first page other than page 1 gets a 36dp left gap instead of 12dp.
                  if (spreadStartPage > 1) {
                     ((LinearLayout.LayoutParams) tabView.getLayoutParams()).leftMargin = Math.round(12 * density);
                  }
                  if (lastSections.contains(spreadStartPage) && spreadStartPage != lastPagePage) {
                     ((LinearLayout.LayoutParams) tabView.getLayoutParams()).rightMargin = Math.round(36 * density);
                  } else if (coverSections.contains(spreadStartPage) && spreadStartPage != 1) {
                     ((LinearLayout.LayoutParams) tabView.getLayoutParams()).leftMargin = Math.round(36 * density);
                  }
               }
               tabView.setOnClickListener(tabClickListener);
               // Looks up the description by tab index, with null when none is set.
               String desc = pageDescriptions.get(i, null);
               if (desc != null) {
                  tabView.setContentDescription(desc);
               }

               pageBar.addView(tabView);
               // Marks the tab for the pager's current item as selected; later changes come
               // through onPageSelected.
               if (i == viewPager.getCurrentItem()) {
                  tabView.setSelected(true);
               }
            }
         }

         @Override
         protected List<Section> doInBackground(Void[] params) {
            return loadSections(params);
         }

         @Override
         protected void onPostExecute(List<Section> sections) {
            populateSections(sections);
         }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   /**
    * Positions without a tab are ignored, which covers the time before the background load has
    * added any tabs. For example, a tab at left 600px and 100px wide on a 1080px screen with no
    * offset gives x = 600 − (540 − 50) = 110, putting the tab's centre in the middle of the
    * screen. At position 0 with no offset, the strip scrolls to the tab's left edge.
    */
   private void scrollToPosition(int position, int positionOffset) {
      final int tabStripChildCount = pageBar.getChildCount();
      if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
         return;
      }

      View selectedChild = pageBar.getChildAt(position);
      if (selectedChild != null) {
         int x = selectedChild.getLeft() + positionOffset;

         if (position > 0 || positionOffset > 0) {
            // If we're not at the start, or we're past position 0, we want
            // the selected tab to be centered
            x -= (screenSizeWidth / 2) - (selectedChild.getWidth() / 2);
         }

         scrollTo(x, 0);
      }
   }

   /**
    * Turns the catalog's relative thumbnail path into an absolute storage path, formatted through
    * a string resource for Glide; the catalog must already be set.
    */
   public String getPageImagePath(int pageNumber) {
      String thumbnailPath = catalog.getThumbnailPath(pageNumber);
      return getContext().getString(R.string.file_absolute_path, Storage.getStorage().getFile(thumbnailPath).getAbsolutePath());
   }

   /**
    * Returns the inner strip that holds the tabs, not this scroll view.
    */
   public View getPageBar() {
      return pageBar;
   }

   /**
    * Brings the current tab into view when attached; if the tabs have not loaded yet,
    * scrollToPosition simply returns.
    */
   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();

      if (viewPager != null) {
         scrollToPosition(viewPager.getCurrentItem(), 0);
      }
   }

   public void setCatalog(Catalog catalog) {
      this.catalog = catalog;
   }

   public void setDistributeEvenly(boolean distributeEvenly) {
      this.distributeEvenly = distributeEvenly;
   }

   public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
      this.pageChangeListener = listener;
   }

   public void setScreenSizeWidth(int screenSizeWidth) {
      this.screenSizeWidth = screenSizeWidth;
   }

   /**
    * Replaces any listener the pager already had. Passing null only empties the strip.
    */
   public void setViewPager(ViewPager viewPager) {
      // Remove any existing tabs from the PageBar
      pageBar.removeAllViews();

      this.viewPager = viewPager;
      if (viewPager != null) {
         viewPager.setOnPageChangeListener(new InternalViewPagerListener());
         populatePageBar();
      }
   }

   /**
    * Keeps the strip in step with the pager and then passes each event on to pageChangeListener.
    */
   private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
      private int pageScrollState;

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
         // Skips events for positions that have no tab yet, since tabs are added asynchronously.
         int tabStripChildCount = pageBar.getChildCount();
         if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
            return;
         }

         pageBar.updatePosition(position, positionOffset);

         View selectedImageView = pageBar.getChildAt(position);

         // Moves the scroll point by the same fraction of the tab's width that the pager has
         // moved; for example, 0.5 of a 200px tab adds 100px.
         int extraOffset = (selectedImageView != null) ? (int) (positionOffset * selectedImageView.getWidth()) : 0;
         scrollToPosition(position, extraOffset);

         if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
         }
      }

      @Override
      public void onPageSelected(int position) {
         // When idle, no scroll events are moving the strip, so it jumps straight to the new tab.
         if (pageScrollState == ViewPager.SCROLL_STATE_IDLE) {
            pageBar.updatePosition(position, 0);
            scrollToPosition(position, 0);
         }

         // Updates every tab, so only the tab at the selected index shows as selected.
         for (int i = 0; i < pageBar.getChildCount(); i++) {
            pageBar.getChildAt(i).setSelected(position == i);
         }

         if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
         }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
         // Saved so onPageSelected can tell whether a scroll is in progress.
         pageScrollState = state;
         if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
         }
      }
   }

   /**
    * Finds the tapped tab's child index and selects the same pager item; the pager then reports
    * back through the internal listener, which updates the tabs.
    */
   private class TabClickListener implements OnClickListener {
      @Override
      public void onClick(View v) {
         for (int i = 0; i < pageBar.getChildCount(); i++) {
            if (v == pageBar.getChildAt(i)) {
               viewPager.setCurrentItem(i);
               break;
            }
         }
      }
   }
}
