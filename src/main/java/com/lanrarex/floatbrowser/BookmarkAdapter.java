/*
 * Binds rows of the bookmark table to card views, each showing the title and either the stored
 * icon file, loaded by Picasso, or a default drawable. Tapping a card sends PopupAppService an
 * intent asking it to open the bookmark's URL in a tab. Long-pressing deletes the bookmark through
 * DatabaseEditor, shows a toast and tells the same service that bookmarks changed.
 */
package com.lanrarex.floatbrowser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;

public class BookmarkAdapter extends CursorAdapter {

    public BookmarkAdapter(Context context) {
        // The cursor comes from the shared DatabaseEditor and lists every column of the favorites
        // table, newest timestamp first; its _id column is what CursorAdapter needs for row ids.
        super(context, DatabaseEditor.getInstance(context).getBookmarkCursor(), CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.popup_favorite_card, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        String title = cursor.getString(cursor.getColumnIndex(DatabaseHelper.TITLE_COLUMN));
        // Kept final because both listeners below capture it, so each card acts on the URL it was
        // bound with.
        final String url = cursor.getString(cursor.getColumnIndex(DatabaseHelper.URL_COLUMN));
        // The icon column is the one nullable column in the favorites table, so this can be null.
        String icon = cursor.getString(cursor.getColumnIndex(DatabaseHelper.ICON_RESOURCE_COLUMN));

        ImageView iconImageView = view.findViewById(R.id.favorite_card_icon);
        TextView titleTextView = view.findViewById(R.id.favorite_card_title);

        titleTextView.setText(title);
        // A null value or the NO_ICON marker falls back to the built-in drawable; any other value
        // is treated as a file path.
        if (icon != null && !icon.equals(BookmarkModel.NO_ICON)) {
            Picasso.with(context).load(new File(icon)).into(iconImageView);
        } else {
            iconImageView.setImageResource(R.drawable.ic_home_white_32dp);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PopupAppService.CHANGE_TAB_ACTION);
                intent.setComponent(new ComponentName(v.getContext(), PopupAppService.class));
                intent.putExtra(PopupAppService.CHANGE_TAB_URL_STRING_EXTRA, url);
                context.startService(intent);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Deleting by URL removes every favorites row with that URL.
                DatabaseEditor.getInstance(context).deleteBookmark(url);
                Toast.makeText(v.getContext(), R.string.favorite_removed, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(PopupAppService.BOOKMARKS_CHANGED_ACTION);
                intent.setComponent(new ComponentName(v.getContext(), PopupAppService.class));
                context.startService(intent);
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            }
        });
    }
}
