/*
 * Collects what one page bar entry needs for a catalog: one or two page numbers, a layout id,
 * image view ids and a map from view ids to PaperParts. bindPageViews writes each part's text into
 * the TextView with its id, then writes the formatted page number into the page-number view.
 * getPageNumberText returns the same text only when a resource flag allows it. setPageNumbers must
 * run before either one, because formatting reads pageNumbers[0].
 */
package com.velrotor.reader.model.content;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PageImageContainer {
    private static final String TAG = PageImageContainer.class.getSimpleName();

    private final Catalog catalog;
    private int[] pageNumbers;
    private int layoutId;
    private int[] imageViewIds;
    /**
     * Keys are TextView ids and values supply their text; entries with a null key or a null part
     * are skipped when binding.
     */
    private Map<Integer, PaperPart> paperParts = new HashMap<Integer, PaperPart>();

    public PageImageContainer(Catalog catalog) {
        this.catalog = catalog;
    }

    private String formatPageNumber(final Resources resources) {
        // With two or more numbers only the first two fill the dual string; with one, the single
        // string is used. An empty array throws ArrayIndexOutOfBoundsException.
        return (pageNumbers.length > 1)
                ? String.format(resources.getString(R.string.pages_predicator_dual), pageNumbers[0], pageNumbers[1])
                : String.format(resources.getString(R.string.pages_predicator), pageNumbers[0]);
    }

    private void setTextViewText(final View view, final int viewId, final String text) {
        // NO_ID and ids that the view does not contain are both skipped without error.
        if (viewId == View.NO_ID) {
            return;
        }
        TextView textView = view.findViewById(viewId);
        if (textView != null) {
          textView.setText(text);
        }
    }

    private void bindPart(View view, Integer viewId, PaperPart paperPart) {

        if (viewId == null || paperPart == null) {
            return;
        }

        setTextViewText(view, viewId, paperPart.getText());
    }

    public String getPageNumberText() {
        if (Application.getAppResources().getBoolean(R.bool.page_bar_show_page_number)){
            return formatPageNumber(Application.getAppResources());
        } else {
            return "";
        }
    }

    public String getThumbnailPath(int i) {
        return catalog.getThumbnailPath(i);
    }

    public void bindPageViews(View view) {

        Set<Integer> keys = paperParts.keySet();
        for (Integer viewId : keys) {
            bindPart(view, viewId, paperParts.get(viewId));
        }

        // Unlike getPageNumberText, this ignores the show-page-number flag.
        setTextViewText(view, R.id.page_bar_view_page_number, formatPageNumber(Application.getAppResources()));
    }

    public void setPageNumbers(int... pageNumbers) {
        this.pageNumbers = pageNumbers;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setImageViewIds(int... imageViewIds) {
      this.imageViewIds = imageViewIds;
    }

    public int[] getImageViewIds() {
        return imageViewIds;
    }

    public int[] getPageNumbers() {
        return this.pageNumbers;
    }
}
