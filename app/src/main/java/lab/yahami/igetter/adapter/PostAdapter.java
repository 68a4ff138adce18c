package lab.yahami.igetter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lab.yahami.igetter.R;
import lab.yahami.igetter.adapter.post_viewholder.OnItemClickListener;
import lab.yahami.igetter.adapter.post_viewholder.PostViewHolder;
import lab.yahami.igetter.adapter.post_viewholder.UrlViewHolder;
import lab.yahami.igetter.database.model.history.HistoryData;

/**
 * The Download tab's list: item 0 is the URL input header (its HistoryData carries the current
 * URL and the queue), every later item is a fetched post. The caller's list is kept, not copied:
 * the caller changes it in place and then calls notify*. An Integer payload is a download
 * percent (-1 on error) for one post row.
 */
public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_URL = 0;
    private static final int TYPE_POST = 1;

    private final List<HistoryData> mItems;
    private OnItemClickListener mListener;

    public PostAdapter(List<HistoryData> items) {
        mItems = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void releaseListener() {
        mListener = null;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_URL : TYPE_POST;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_URL) {
            View view = inflater.inflate(R.layout.cardview_url_input, parent, false);
            return new UrlViewHolder(view, mListener);
        }
        View view = inflater.inflate(R.layout.cardview_post, parent, false);
        return new PostViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UrlViewHolder) {
            ((UrlViewHolder) holder).bindView(mItems.get(position));
        } else if (holder instanceof PostViewHolder) {
            ((PostViewHolder) holder).bindView(mItems.get(position));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty() || !(holder instanceof PostViewHolder)) {
            onBindViewHolder(holder, position);
            return;
        }
        for (Object payload : payloads) {
            if (payload instanceof Integer) {
                ((PostViewHolder) holder).updateProgressOfDownload((Integer) payload);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
