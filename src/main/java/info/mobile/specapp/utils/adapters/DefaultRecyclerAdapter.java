/*
 * Generic adapter that inflates the same layout for every row and leaves all binding to a
 * BindHandler, which gets the row view and its position. The row count is fixed when the adapter
 * is built, so a different count needs a new adapter.
 */
package info.mobile.specapp.utils.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DefaultRecyclerAdapter extends RecyclerView.Adapter {
    private BindHandler handler;
    private final int layoutResource;
    /**
     * Fixed at construction; the handler must cope with every position below it.
     */
    private final int count;

    public DefaultRecyclerAdapter(int layoutResource, int count, BindHandler handler) {
        this.layoutResource = layoutResource;
        this.count = count;
        this.handler = handler;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResource, parent, false);
        return new DefaultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        handler.onBindView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return count;
    }

    public interface BindHandler {
        void onBindView(View view, int position);

    }
}
