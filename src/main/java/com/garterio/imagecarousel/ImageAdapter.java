/*
 * Shows a list of ImageItem entries as cards in the carousel, built from the image_item layout,
 * with every size, colour and flag read from the owning ImageCarousel each time a holder is
 * created or bound. The adapter keeps its own list: setItems replaces it and reports a full
 * change, while refresh rebinds the rows it already has so new carousel settings show. When the
 * carousel reports it is empty, its single placeholder item gets view type 1 and is drawn as a
 * screen-wide card with the empty text and the error image. Images load through Glide with the
 * carousel's error resource, except bitmaps, which are set directly.
 */
package com.garterio.imagecarousel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    /**
     * Source of every setting; it is read on each create and bind, so a changed setting shows only
     * after the next bind or refresh.
     */
    private ImageCarousel carousel;
    /**
     * The adapter's own list: the constructor and setItems clear it and add the caller's entries,
     * so later adds or removes on the caller's list do not reach the adapter.
     */
    private ArrayList<ImageItem> items = new ArrayList<>();

    ImageAdapter(ArrayList<ImageItem> items, ImageCarousel carousel){
        this.items.clear();
        this.items.addAll(items);
        this.carousel = carousel;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The placeholder's card is sized and styled apart from the items' cards, so the two never
     * share a holder.
     */
    @Override
    public int getItemViewType(int position) {
        // isEmpty is carousel-wide, so every position gets the same type, and RecyclerView pools
        // holders by type, so switching between empty and filled never reuses a holder sized for
        // the other case.
        return carousel.getIsEmpty() ? 1 : 0;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(carousel.getContext());
        View view = inflater.inflate(R.layout.image_item, parent, false);
        ImageViewHolder holder = new ImageViewHolder(view, carousel.getContext());
        ViewGroup.LayoutParams params = holder.cardView.getLayoutParams();
        // Height is always the carousel's item height. Width is the default display's full pixel
        // width for the placeholder, else the configured item width.
        params.height = carousel.getItemHeight();
        if (carousel.getIsEmpty()) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager)carousel.getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            params.width = displayMetrics.widthPixels;
        } else
            params.width = carousel.getItemWidth();
        holder.cardView.setLayoutParams(params);
        // Card properties are set once per holder. The empty branch of bind turns them on
        // regardless, on the placeholder's own holder.
        holder.setCardProps(carousel.getItemCardProps());
        return holder;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int boundPosition) {

        // The position is read back from the holder instead of the bound argument. It also feeds
        // the number label and the click listener below.
        int position = holder.getAdapterPosition();

        ImageItem item = items.get(position);

        // Colours, padding and text size are set on every bind, in both branches, because a reused
        // holder keeps whatever an earlier bind gave it.
        holder.cardView.setCardBackgroundColor(carousel.getCardBackground());
        holder.titleText.setTextColor(carousel.getTextColor());
        holder.numberText.setTextColor(carousel.getTextColor());
        
        // Rounded up so a fractional pixel value still gives padding, e.g. 7.5 px becomes 8.
        int padding = (int) Math.ceil(carousel.getImageItemTextPadding());
        holder.titleText.setPadding(padding,padding,padding,padding);
        holder.numberText.setPadding(padding,padding,padding,padding);
        // The size is in pixels (getDimension), not sp.
        holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, carousel.getImageItemTextSize());
        holder.numberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, carousel.getImageItemTextSize());

        if (!carousel.getIsEmpty()) {
            if (!carousel.getItemNumberEnabled())
                holder.numberLayout.setVisibility(View.GONE);
            else
                holder.numberLayout.setVisibility(View.VISIBLE);

            // Maps the carousel's scale type onto the ImageView one. All four values are listed,
            // so every bind sets a scale type.
            switch (carousel.getScaleType()) {
                case CENTER:
                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                    break;
                case CENTERCROP:
                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                case CENTERINSIDE:
                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    break;
                case FITXY:
                    holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    break;
            }

            // With the gradient on, the text backgrounds go transparent so the black_gradient
            // behind them shows through.
            if (carousel.getGradientEnabled()) {
                holder.gradientView.setBackground(carousel.getResources().getDrawable(R.drawable.black_gradient));
                holder.titleText.setBackgroundColor(Color.TRANSPARENT);
                holder.numberText.setBackgroundColor(Color.TRANSPARENT);
                // Five evenly spaced stops along the top-left to bottom-right diagonal, black at 0
                // and transparent from 0.25 on, so the number badge fades out within the first
                // quarter of the diagonal.
                GradientDrawable numberBackground = new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        new int[]{
                                Color.BLACK,
                                Color.TRANSPARENT,
                                Color.TRANSPARENT,
                                Color.TRANSPARENT,
                                Color.TRANSPARENT
                        }
                );
                holder.numberLayout.setBackground(numberBackground);
            } else {
                // Clears any gradient a reused holder got from an earlier bind and falls back to
                // the plain text background colour.
                holder.gradientView.setBackground(null);
                holder.titleText.setBackgroundColor(carousel.getTextBackground());
                holder.numberText.setBackgroundColor(carousel.getTextBackground());
                holder.numberLayout.setBackground(null);
            }

            // The cases differ only in which source getter is passed (a Bitmap is set directly).
            // The error resource is passed the same way in each.
            switch (item.getType()) {
                case FILE:
                    Glide
                            .with(carousel.getContext())
                            .load(item.getFile())
                            .error(carousel.getErrorRes())
                            .dontAnimate()
                            .into(holder.imageView);
                    break;
                case RES:
                    Glide
                            .with(carousel.getContext())
                            .load(item.getResId())
                            .error(carousel.getErrorRes())
                            .dontAnimate()
                            .into(holder.imageView);
                    break;
                case BITMAP:
                    // Glide 3 has no model loader for a Bitmap: set it directly.
                    holder.imageView.setImageBitmap(item.getBitmap());
                    break;
                case URI:
                    Glide
                            .with(carousel.getContext())
                            .load(item.getUri())
                            .error(carousel.getErrorRes())
                            .dontAnimate()
                            .into(holder.imageView);
                    break;
                case URL:
                    Glide
                            .with(carousel.getContext())
                            .load(item.getUrl())
                            .error(carousel.getErrorRes())
                            .dontAnimate()
                            .into(holder.imageView);
                    break;
            }


            holder.titleText.setText(item.getText());
            // Numbers are one-based, so position 0 shows "1".
            holder.numberText.setText("" + (position + 1));

            // Each bind replaces the previous click listener. The carousel's listener is looked up
            // at click time, so one set after binding is still called, and a null one is skipped.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (carousel.getListener() != null)
                        carousel.getListener().onImageClick(ImageAdapter.this.items.get(position), position);
                }
            });
        } else {
            // The placeholder card always gets elevation and rounded corners, whatever the
            // carousel's card-properties flag says.
            holder.setCardProps(true);
            holder.titleText.setText(carousel.getEmptyText());
            holder.titleText.setTextColor(carousel.getTextColor());
            holder.numberLayout.setVisibility(View.GONE);
            // The error resource itself is the placeholder image, fitted whole inside the view.
            // The system error icon is shown if that resource fails to load.
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(carousel.getContext())
                    .load(carousel.getErrorRes())
                    .error(android.R.drawable.stat_notify_error)
                    .dontAnimate()
                    .into(holder.imageView);
            // The number badge is hidden here, so only the gradient and the title background need
            // setting.
            if (carousel.getGradientEnabled()) {
                holder.gradientView.setBackground(carousel.getResources().getDrawable(R.drawable.black_gradient));
                holder.titleText.setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.gradientView.setBackground(null);
                holder.titleText.setBackgroundColor(carousel.getTextBackground());
            }
        }
    }

    /**
     * A full change is reported because both the count and the empty or filled state can differ.
     */
    void setItems(ArrayList<ImageItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Rebinds only the rows already present and does nothing when the list is empty.
     */
    void refresh() {
        if (items.size() > 0)
            notifyItemRangeChanged(0, items.size());
    }

    /**
     * Looks up the card, image, texts, gradient and number views once, so binds only set them.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView imageView;
        TextView titleText;
        TextView numberText;
        View gradientView;
        FrameLayout numberLayout;
        Context context;

        ImageViewHolder(View view, Context context) {
            super(view);
            this.context = context;
            numberLayout = view.findViewById(R.id.fl_item_no);
            numberText = view.findViewById(R.id.textViewNo);
            gradientView = view.findViewById(R.id.gradientView);
            cardView = view.findViewById(R.id.cardView);
            imageView = view.findViewById(R.id.imageView);
            titleText = view.findViewById(R.id.textView);
        }

        /**
         * On, the card uses the carousel's radius and elevation with compat padding and corner
         * overlap prevention. Off, all of these are zero or false, giving a flat card.
         */
        void setCardProps(boolean enable){
            cardView.setCardElevation(enable ? carousel.getItemElevation() : 0);
            cardView.setMaxCardElevation(enable ? carousel.getItemElevation() : 0);
            cardView.setUseCompatPadding(enable);
            cardView.setPreventCornerOverlap(enable);
            cardView.setRadius(enable ? carousel.getItemRadius() : 0);
        }
        
    }
}
