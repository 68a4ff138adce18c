/*
 * Spinner adapter over a list of maps in which entry 0 is the trash row and later entries are
 * queued URLs. The closed spinner shows a count summary, while drop-down rows show each entry's
 * "Url" with an icon based on its "Checked" flag, and pass taps and long taps to a ClickListener.
 * The adapter keeps the caller's own list, so removeItem changes that data directly.
 */
package lab.yahami.igetter.views.spinner;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import lab.yahami.igetter.R;

public class QueueSpinnerAdapter extends SimpleAdapter {
    private LayoutInflater mInflater;
    /**
     * The same list is given to the superclass, so its item count follows changes made through
     * removeItem.
     */
    private List<? extends Map<String, ?>> dataRecieved;
    private ClickListener mClickListener;

    public QueueSpinnerAdapter(Context context, List<? extends Map<String, ?>> list, int resource, String[] from, int[] to) {
        super(context, list, resource, from, to);
        dataRecieved = list;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String title = "";
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.spinner_row, null);
        }
        int queueSize = 0;
        // Example: four entries give queueSize 3 and "Select from 3 in queue"; an empty list or
        // one or two entries give the generic prompt.
        if (dataRecieved.size() != 0)
            queueSize = dataRecieved.size() - 1;   //-1 - the first one "Trash"

        if (queueSize <= 1) {
            title = "Select url from queue";
        } else {
            title = String.format("Select from %d in queue", queueSize);
        }


        TextView tv = convertView.findViewById(R.id.spinner_textview);
        tv.setText(title);
        tv.setTypeface(null, Typeface.BOLD);

        convertView.findViewById(R.id.spinner_icon).setBackgroundResource(R.drawable.ic_queue);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.spinner_row, null);
        }

        TextView tv = convertView.findViewById(R.id.spinner_textview);
        // Each map needs a String under "Url"; entries after index 0 also need a Boolean under
        // "Checked", because unboxing a missing one throws NullPointerException.
        tv.setText((String) dataRecieved.get(position).get("Url"));
        tv.setTypeface(null, (position == 0) ? Typeface.BOLD : Typeface.NORMAL);
        int iconRes;
        if (position == 0) {
            iconRes = R.drawable.ic_trash;
        } else {
            Boolean checked = (Boolean) dataRecieved.get(position).get("Checked");
            iconRes = (checked) ? R.drawable.ic_action_done_teal : R.drawable.ic_igetter_orange_small;
        }
        convertView.findViewById(R.id.spinner_icon).setBackgroundResource(iconRes);

        // Listeners are set again on every bind because recycled rows change position; each lambda
        // captures the position of this bind.
        convertView.setOnClickListener(v -> {
            if (mClickListener != null) {
                mClickListener.onItemClicked(position);
            }
        });

        convertView.setOnLongClickListener(v -> {
            if (mClickListener != null) {
                mClickListener.onItemLongClicked(position);
            }
            // Returning true consumes the long press so no click follows it.
            return true;
        });

        return convertView;
    }

    public interface ClickListener {
        void onItemClicked(int position);
        void onItemLongClicked(int position);
    }

    /**
     * Removes from the shared list without refreshing the view; the caller has to call
     * notifyDataSetChanged.
     */
    public void removeItem(int position) {
        dataRecieved.remove(position);
    }

    public int getItemCount() {
        return (dataRecieved == null) ? 0 : dataRecieved.size();
    }

    public List<? extends Map<String, ?>> getData() {
        return dataRecieved;
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }
}
