/*
 * Shows each string of the given list as one row of a list view, using the fast_reply_list_items
 * layout.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class FastReplyAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final List<String> messages;

    public FastReplyAdapter(Activity context, List<String> messages) {
        // Pass context and data to the custom adapter
        super(context, R.layout.fast_reply_list_items, messages);
        this.context = context;
        this.messages = messages;
    }

    /**
     * Inflates a new row on every call without reusing the view passed in, and sets its text to
     * the message at position, which must lie within the list.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflate the layout for each list row
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.fast_reply_list_items, null, true);

        TextView fast_reply = rowView.findViewById(R.id.txt_fast_reply_mess);
        fast_reply.setText(messages.get(position));


        return rowView;
    }
}
