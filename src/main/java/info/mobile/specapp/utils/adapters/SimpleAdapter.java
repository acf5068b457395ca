/*
 * Lists SimpleViewModel items, each bound by SimpleViewHolder.bindData, with one layout for every
 * row. The view type is the layout resource id itself, which onCreateViewHolder inflates directly,
 * so changing getItemViewType changes the row layout.
 */
package info.mobile.specapp.utils.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.mobile.specapp.R;
import info.mobile.specapp.utils.views.SimpleViewHolder;
import info.mobile.specapp.utils.views.SimpleViewModel;

import java.util.ArrayList;
import java.util.List;

public class SimpleAdapter extends RecyclerView.Adapter {

    private List<SimpleViewModel> models = new ArrayList<>();

    public SimpleAdapter(List<SimpleViewModel> models) {
        // Copies the given items into the adapter's own list, so later changes to the caller's
        // list do not reach it; null leaves the list empty.
        if (models != null) this.models.addAll(models);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SimpleViewHolder) holder).bindData(models.get(position));
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.item_simple_itemview;
    }
}
