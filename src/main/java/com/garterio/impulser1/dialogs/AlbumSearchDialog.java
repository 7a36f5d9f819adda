package com.garterio.impulser1.dialogs;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.g.a.ChoiceDialog;
import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;
import com.garterio.impulser1.model.Song2;
import com.garterio.impulser1.api.MediaQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that lists the songs of one album. Choosing a song and some attributes hands a MediaQuery
 * and a flag list to the MatchSheet listener, then closes the dialog.
 */
public class AlbumSearchDialog extends DialogFragment
{
    RecyclerView recyclerView;
    AppCompatButton backButton;
    ImageView coverView;
    TextView titleView, infoView;
    /**
     * Lets the anonymous callbacks below dismiss this dialog.
     */
    AlbumSearchDialog self;
    WorkActivity activity;
    MatchSheet listener;
    public static String TAG = "AlbumSearchDialog";

    ArrayList<Song2> songs = new ArrayList<>();

    static AlbumSearchDialog newInstance()
    {
        return new AlbumSearchDialog();
    }

    void showIn(FragmentManager fragmentManager)
    {
        show(fragmentManager,TAG);
    }

    void setListener(MatchSheet listener)
    {
        this.listener = listener;
    }

    /**
     * Copies into the existing list rather than replacing it. The adapter shares this same list
     * object, and later changes to the caller's list do not reach it.
     */
    void setSongs(ArrayList<Song2> songs)
    {
        this.songs.clear();this.songs.addAll(songs);
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = (WorkActivity) getActivity();self = this;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState)
    {
        // A window feature must be requested before the content is set, so this runs before the
        // layout is inflated and returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_general_search, container);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // Applying the size once the dialog is shown makes it span the full screen width,
                // with height following the content.
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        this.backButton = view.findViewById(R.id.gd_bt_back);
        this.coverView = view.findViewById(R.id.gd_iv);
        this.recyclerView = view.findViewById(R.id.gd_rv);
        this.recyclerView.setLayoutManager
                (new LinearLayoutManager(backButton.getContext(), LinearLayoutManager.VERTICAL,false));
        recyclerView.setAdapter(new SongAdapter(songs));

        // The first song stands for the whole album: its cover is shown here and its album name is
        // shown below.
        if(songs.size() > 0) Glide.with(this)
                .load(songs.get(0).getCover()).error(R.drawable.ic_launcher)
                .dontAnimate().into(coverView);

        this.titleView = view.findViewById(R.id.gd_tv_title);
        this.infoView = view.findViewById(R.id.gd_tv_info);

        // An empty list (a dialog restored without its songs) leaves the title unset.
        if(songs.size() > 0) this.titleView.setText(songs.get(0).getAlbum());
        this.infoView.setText("Songs : "+songs.size());

        titleView.setTypeface(WorkActivity.bodyTypeface);
        infoView.setTypeface(WorkActivity.bodyTypeface);
        backButton.setTypeface(WorkActivity.bodyTypeface);

        this.backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    class SongHolder extends RecyclerView.ViewHolder
    {
        TextView titleView,subtitleView;
        ImageView artView;
        ImageButton moreButton;
        RelativeLayout rowLayout;
        View rootView;

        SongHolder(View view)
        {
            super(view);
            this.titleView = view.findViewById(R.id.aral_tv_title);
            this.subtitleView = view.findViewById(R.id.aral_tv_stitle);
            this.artView = view.findViewById(R.id.aral_iv);
            this.moreButton = view.findViewById(R.id.aral_bt_more);
            this.rowLayout = view.findViewById(R.id.aral_rl);
            
            // The more button is hidden, so a row can be picked only by tapping it.
            moreButton.setVisibility(View.GONE);
            titleView.setTypeface(WorkActivity.bodyTypeface);
            subtitleView.setTypeface(WorkActivity.bodyTypeface);
            this.rootView = view;
        }
    }

    class SongAdapter extends RecyclerView.Adapter<SongHolder>
    {
        ArrayList<Song2> songs;

        SongAdapter(ArrayList<Song2> songs)
        {
            this.songs = songs;
        }

        @Override
        public int getItemCount()
        {
            return songs.size();
        }

        @Override
        public void onViewAttachedToWindow(final SongHolder holder)
        {
            super.onViewAttachedToWindow(holder);
            holder.rootView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBindViewHolder(final SongHolder holder, int dataPos)
        {
            // The position comes from the holder, not the dataPos argument, and the click handler
            // below keeps the song read at bind time.
            final int position = holder.getAdapterPosition();
            final Song2 song = songs.get(position);

            holder.titleView.setText(song.getTitle());
            holder.subtitleView.setText(song.getSubtitle());

            // Colours are set on every bind because holders are reused across rows.
            holder.titleView.setTextColor(getResources().getColor(R.color.primaryText));
            holder.subtitleView.setTextColor(getResources().getColor(R.color.secondaryText));

            holder.rootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    new ChoiceDialog(backButton.getContext())
                            .setTitle(song.getTitle()).setMessage((CharSequence) "Select attributes to copy.")
                            .setColor(getResources().getColor(R.color.colorPrimaryDark))
                            .setIcon(R.drawable.ic_library_music_white_24dp)

                            .setItems(new String[]{"Title", "Album", "Artist", "Genre", "Album-Art"},
                                    new ChoiceDialog.OnChoiceListener<String>()
                            {
                                @Override
                                public void onChoice(List<Integer> indices, List<String> list)
                                {
                                    // One flag per attribute above, set for the selected ones
                                    ArrayList<Boolean> checks = new ArrayList<>();
                                    // The five flags line up with the five names above, by index.
                                    // For example, picking Title and Genre gives [true, false,
                                    // false, true, false].
                                    for(int i = 0; i < 5; i++) checks.add(false);
                                    for(int z : indices) checks.set(z,true);

                                    // This dialog is dismissed before the listener starts the
                                    // fetch.
                                    self.dismiss();
                                    // The query takes the song's subtitle, title and cover, in
                                    // that order.
                                    listener.startTrackFetch(new MediaQuery(
                                            song.getSubtitle(),song.getTitle(),song.getCover()),checks);
                                }
                            }).setButtonText("Confirm").show();
                }
            });
        }

        @Override
        public SongHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            final View view = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.item_song_v2, parent, false);

            return new SongHolder(view);
        }
    }
}
