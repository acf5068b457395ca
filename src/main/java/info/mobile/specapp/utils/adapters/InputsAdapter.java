/*
 * Single-choice list of input maps for the clocking screen, each map giving a texto label and a
 * Double color. focusedItem holds the chosen index: a tap moves it and rebinds the old and new
 * rows, and getSelected reads it back. Each row's root must be a TextView, with a colored circle
 * on the left and an on or off radio switch on the right. The on switch is tinted with the input's
 * color.
 */
package info.mobile.specapp.utils.adapters;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.fragment.ClockingFragment;
import info.mobile.specapp.utils.ViewUtils;

import java.util.HashMap;

public class InputsAdapter extends RecyclerView.Adapter<DefaultViewHolder> {
    /**
     * Index of the chosen row; it starts at 0, so the first input counts as chosen before any tap.
     */
    private int focusedItem = 0;
    private HashMap<String, Object>[] mDataset;
    private ClockingFragment clockingFragment;
    private RecyclerView recyclerView;

    public InputsAdapter(ClockingFragment clockingFragment, HashMap<String, Object>[] leftInputs, RecyclerView recyclerViewFragment) {
        this.clockingFragment = clockingFragment;
        this.mDataset = leftInputs;
        this.recyclerView = recyclerViewFragment;
    }

    /**
     * Returns the map at the chosen index; with an empty array this throws.
     */
    public HashMap<String, Object> getSelected() {
        return mDataset[focusedItem];
    }

    @Override
    public DefaultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.input_row, parent, false);
        DefaultViewHolder viewHolder = new DefaultViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both rows are rebound so the old one loses the selected look and the new one
                // gains it.
                notifyItemChanged(focusedItem);
                // The tapped view's layout position in the list passed to the constructor.
                focusedItem = recyclerView.getChildLayoutPosition(v);
                notifyItemChanged(focusedItem);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(DefaultViewHolder holder, int position) {
        // The row layout's root must be a TextView for this cast to hold.
        TextView textView = (TextView) holder.itemView;

        HashMap<String, Object> hashMap = mDataset[position];
        textView.setText(hashMap.get("texto") + "");
        holder.itemView.setSelected(focusedItem == position);

        // A null color comes back gray from getColor; a value of any type other than Double makes
        // the cast throw.
        int color = ViewUtils.getColor((Double) hashMap.get("color"));

        LayerDrawable drawable;
        if (focusedItem == position) {
            holder.itemView.setBackgroundColor(recyclerView.getResources().getColor(R.color.colorSelected));
            // Only the on switch is mutated and tinted, through its first layer, with the input's
            // color; the off switch is used as loaded and never tinted.
            drawable = (LayerDrawable) recyclerView.getResources().getDrawable(R.drawable.radio_switch_on).mutate();
            ((GradientDrawable) drawable.getDrawable(0)).setColor(color);
        } else {
            // Unchosen rows alternate, even positions using the primary color and odd ones the
            // primary dark, e.g. row 3 gets primary dark.
            holder.itemView.setBackgroundColor(recyclerView.getResources().getColor(position % 2 == 0 ? R.color.colorPrimary : R.color.colorPrimaryDark));
            drawable = (LayerDrawable) recyclerView.getResources().getDrawable(R.drawable.radio_switch_off);
        }

        // mutate() so each row's circle keeps its own color
        Drawable circle = recyclerView.getResources().getDrawable(R.drawable.circle).mutate();
        ((GradientDrawable) circle).setColor(color);
        // Circle on the left, switch on the right; this replaces any drawables left on a recycled
        // row.
        textView.setCompoundDrawablesWithIntrinsicBounds(circle, null, drawable, null);
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }
}
