/*
 * Supplies the page-bar gallery with one view per page item, inflating the item's own single or
 * dual layout. Each page's thumbnail is loaded with Glide at a fixed size. Per-page state lives in
 * PageHolder objects keyed by image view id inside a WrapperContainer, and the owning fragment
 * also calls loadImage to refresh visible children after gallery updates. Thumbnail paths come
 * from the item and are resolved to absolute files through the shared Storage.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainerView;
import com.velrotor.reader.model.content.PageImageContainer;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.storage.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PagesContainerAdapter extends BaseAdapter {
    private static final String TAG = PagesContainerAdapter.class.getSimpleName();
    private int catalogVersion;
    private final List<PageImageContainer> containers = new ArrayList<>();
    private final Context context;
    private int imageHeight;
    private int imageWidth;
    private final LayoutInflater inflater;
    private boolean loaded = false;
    private final PageBarFragment owner;

    /**
     * Maps each image view id of one item view to its holder, so a dual view can carry both of its
     * pages.
     */
    private class WrapperContainer {
        public Map<Integer, PageHolder> pageHolders;

        private WrapperContainer() {
            this.pageHolders = new HashMap<>();
        }
    }

    /**
     * Links one image view to the item and page it shows; the thumbnail path is asked of that item
     * for that page.
     */
    class PageHolder {
        public PageImageContainer container;
        public int pageNumber;
        public String label;
        public int position;
        public ImageView imageView;

        PageHolder(PageImageContainer container, int pageNumber) {
            this.container = container;
            this.pageNumber = pageNumber;
        }

        public String getImagePath() {
            return this.container.getThumbnailPath(this.pageNumber);
        }
    }

    public PagesContainerAdapter(ImageContainerView container, PageBarFragment owner, List<PageImageContainer> data, int imageWidth, int imageHeight, int catalogVersion) {
        // A null owner is rejected before the container is checked.
        if (owner == null) {
            throw new NullPointerException("Creator object must not be null");
        } else if (container instanceof View) {
            this.context = ((View) container).getContext();
            this.owner = owner;
            // Items are copied into this adapter's own list, so later changes to the caller's list
            // are not seen.
            this.containers.addAll(data);
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.catalogVersion = catalogVersion;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } else {
            throw new IllegalArgumentException("ImageContainerView must also extend the View class");
        }
    }

    private PageHolder bindHolder(View container, PageImageContainer item, PageHolder holder, int position, int imageViewId, int pageNumber) {
        // An existing holder keeps its original container and page number; only the label and position
        // are refreshed.
        if (holder == null) {
            holder = new PageHolder(item, pageNumber);
            holder.imageView = (ImageView) container.findViewById(imageViewId);
        }
        // The label and position are set on every bind, for new and reused holders alike.
        holder.label = StringHelper.capitalize(item.getPageNumberText());
        holder.position = position;
        return holder;
    }

    public void loadImage(PageHolder holder) {
        String imagePath = holder.getImagePath();
        // The thumbnail path is resolved to an absolute file path before Glide loads it.
        String resolvedPath = Storage.getStorage().getFile(imagePath).getAbsolutePath();
        // Glide resizes the image to the bar's thumbnail width and height, and loads it into the
        // holder's image view.
        Glide.with(Application.getAppContext()).load(resolvedPath).override(this.imageWidth, this.imageHeight).into(holder.imageView);
    }

    @Override
    public int getCount() {
        return this.containers.size();
    }

    @Override
    public Object getItem(int position) {
        return this.containers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean itemExists;
        View result;
        // Positions past the list still get a single-page view, but nothing is bound to it.
        if (position < this.containers.size()) {
            itemExists = true;
        } else {
            itemExists = false;
        }
        if (convertView == null) {
            if (itemExists) {
                // A new view uses the item's own layout, single or dual.
                result = this.inflater.inflate(((PageImageContainer) getItem(position)).getLayoutId(), parent, false);
            } else {
                result = this.inflater.inflate(R.layout.page_bar_view_item, parent, false);
            }
        } else {
            result = convertView;
        }
        if (result != null && itemExists) {
            PageImageContainer item = (PageImageContainer) getItem(position);
            WrapperContainer wrapperContainer = (WrapperContainer) result.getTag();
            if (wrapperContainer == null) {
                wrapperContainer = new WrapperContainer();
            }
            int[] pageNumbers = item.getPageNumbers();
            int[] resourceIds = item.getImageViewIds();
            // The image view ids pair by index with the page numbers; both arrays must be the same
            // length.
            for (int i = 0; i < resourceIds.length; i++) {
                PageHolder holder = wrapperContainer.pageHolders.get(resourceIds[i]);
                PageHolder boundHolder = bindHolder(result, item, holder, position, resourceIds[i], pageNumbers[i]);
                if (!(boundHolder.imageView == null || boundHolder.imageView.getDrawable() == null)) {
                    // Clearing the old drawable's callback stops it from triggering redraws of
                    // this view once the new image is loaded.
                    boundHolder.imageView.getDrawable().setCallback(null);
                }
                wrapperContainer.pageHolders.put(resourceIds[i], boundHolder);
                loadImage(boundHolder);
            }
            // The item then binds the rest of its views.
            item.bindPageViews(result);
        }
        return result;
    }
}
