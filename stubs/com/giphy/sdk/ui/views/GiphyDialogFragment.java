/*
 * Stand-in for Giphy UI SDK's GiphyDialogFragment (see com.giphy.sdk.ui.Giphy): a GIF picker. It
 * shows trending GIFs or stickers (the core API has no emoji or text endpoints, so those content
 * types list stickers), searches the typed term, and hands the tapped Media to the selection
 * listener; closing it without a choice reports a dismissal. Requests go through the Giphy core
 * API client; its answers arrive on the main thread.
 */
package com.giphy.sdk.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.network.api.CompletionHandler;
import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.response.ListMediaResponse;
import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.GPHSettings;
import com.giphy.sdk.ui.Giphy;
import com.giphy.sdk.ui.themes.GPHTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen picker built in code: a search box, one button per configured content type, a
 * status line and a two-column grid of GifView cells that reads the shared results list.
 * Submitting the search box or tapping a type button calls load, which empties the grid and asks
 * the API client for one page of 24 items at offset 0. requestCount makes only the newest
 * request's answer fill the grid. Unlike the Giphy SDK's dialog, which fetches more results as the
 * grid scrolls, this grid never goes past that first page.
 */
public class GiphyDialogFragment extends DialogFragment {
    private static final int PAGE_SIZE = 24;
    private static final int CELL_HEIGHT_DP = 120;

    private GPHSettings settings = new GPHSettings();
    private GifSelectionListener gifSelectionListener;
    private GPHContentType contentType = GPHContentType.gif;
    private String searchTerm;
    private boolean selected;
    private int requestCount;
    private final List<Media> results = new ArrayList<>();
    private BaseAdapter adapter;
    private TextView status;

    public static GiphyDialogFragment newInstance(GPHSettings settings) {
        GiphyDialogFragment fragment = new GiphyDialogFragment();
        fragment.settings = settings;
        return fragment;
    }

    public GifSelectionListener getGifSelectionListener() {
        return gifSelectionListener;
    }

    public void setGifSelectionListener(GifSelectionListener gifSelectionListener) {
        this.gifSelectionListener = gifSelectionListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context c = requireContext();
        boolean dark = settings.getTheme() == GPHTheme.Dark;
        int foreground = dark ? Color.WHITE : Color.BLACK;
        if (settings.getMediaTypeConfig().length > 0) {
            contentType = settings.getMediaTypeConfig()[0];
        }

        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(dark ? Color.rgb(18, 18, 18) : Color.WHITE);

        EditText search = new EditText(c);
        search.setSingleLine(true);
        search.setHint("Search GIPHY");
        search.setTextColor(foreground);
        search.setHintTextColor(Color.GRAY);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((v, actionId, event) -> {
            String term = v.getText().toString().trim();
            searchTerm = term.isEmpty() ? null : term;
            if (searchTerm != null && gifSelectionListener != null) {
                gifSelectionListener.didSearchTerm(searchTerm);
            }
            load();
            return true;
        });
        root.addView(search);

        LinearLayout types = new LinearLayout(c);
        for (GPHContentType type : settings.getMediaTypeConfig()) {
            Button button = new Button(c, null, android.R.attr.borderlessButtonStyle);
            button.setText(type.name());
            button.setTextColor(foreground);
            button.setOnClickListener(v -> {
                contentType = type;
                load();
            });
            types.addView(button);
        }
        root.addView(types);

        status = new TextView(c);
        status.setTextColor(foreground);
        root.addView(status);

        GridView grid = new GridView(c);
        grid.setNumColumns(2);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return results.size();
            }

            @Override
            public Media getItem(int position) {
                return results.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                GifView cell = convertView instanceof GifView ? (GifView) convertView : new GifView(parent.getContext());
                cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.round(CELL_HEIGHT_DP * parent.getResources().getDisplayMetrics().density)));
                cell.setMedia(getItem(position));
                return cell;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            selected = true;
            if (gifSelectionListener != null) {
                gifSelectionListener.onGifSelected(results.get(position), searchTerm, contentType);
            }
            dismiss();
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        load();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!selected && gifSelectionListener != null) {
            gifSelectionListener.onDismissed(contentType);
        }
    }

    /** Lists trending media of the content type, or the search results for the term. */
    private void load() {
        GPHApiClient client = Giphy.getApiClient();
        results.clear();
        adapter.notifyDataSetChanged();
        if (client == null) {
            status.setText("GIPHY is not configured");
            return;
        }
        status.setText("Loading…");
        final int request = ++requestCount;
        MediaType type = contentType == GPHContentType.gif ? MediaType.gif : MediaType.sticker;
        CompletionHandler<ListMediaResponse> handler = (response, error) -> {
            if (request != requestCount || !isAdded()) {
                return;
            }
            List<Media> data = response == null ? null : response.getData();
            if (data == null) {
                status.setText("Could not load GIFs" + (error == null ? "" : ": " + error.getMessage()));
                return;
            }
            results.addAll(data);
            adapter.notifyDataSetChanged();
            status.setText(data.isEmpty() ? "No GIFs found" : "");
        };
        if (searchTerm == null) {
            client.trending(type, PAGE_SIZE, 0, settings.getRatingType(), handler);
        } else {
            client.search(searchTerm, type, PAGE_SIZE, 0, settings.getRatingType(), null, handler);
        }
    }

    public interface GifSelectionListener {
        void onGifSelected(@NonNull Media media, @Nullable String searchTerm, @NonNull GPHContentType selectedContentType);

        void onDismissed(@NonNull GPHContentType selectedContentType);

        void didSearchTerm(@NonNull String term);
    }
}
