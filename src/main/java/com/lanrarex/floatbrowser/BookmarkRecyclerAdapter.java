package com.lanrarex.floatbrowser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the bookmarks in a RecyclerView. Rows are created and bound by BookmarkAdapter, which
 * reads them newest first and handles taps and long presses.
 */
public class BookmarkRecyclerAdapter extends RecyclerView.Adapter<BookmarkRecyclerAdapter.ViewHolder> {
    private final Context context;
    private final BookmarkAdapter bookmarkAdapter;

    public BookmarkRecyclerAdapter(Context context) {
        this.context = context;
        this.bookmarkAdapter = new BookmarkAdapter(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(bookmarkAdapter.newView(context, bookmarkAdapter.getCursor(), parent));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // CursorAdapter.getView moves the cursor to the position and binds the given view.
        bookmarkAdapter.getView(position, holder.itemView, null);
    }

    @Override
    public int getItemCount() {
        return bookmarkAdapter.getCount();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Each refresh sets a new adapter in this one's place, so its cursor is closed here.
        bookmarkAdapter.changeCursor(null);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
