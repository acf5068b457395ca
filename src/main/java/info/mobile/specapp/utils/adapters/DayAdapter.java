/*
 * Adapter for a list of days whose content lives outside it: TotalHandler supplies the day count
 * on every query, and BindHandler fills a row from its position in one layout the caller chooses.
 * Setting the public loaderHeader adds two progress-bar rows, one first and one last, around the
 * days. The adapter holds no data of its own, so RecyclerView only sees a change in the total or
 * the flag after the caller notifies it.
 */
package info.mobile.specapp.utils.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.mobile.specapp.R;

public class DayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of the progress rows; day rows keep type 0 from super.getItemViewType.
     */
    private static final int FOOTER_VIEW = 1;

    private BindHandler bindHandler;
    /**
     * When true, two progress rows surround the days; it is read on every count and type lookup.
     */
    public boolean loaderHeader;
    private TotalHandler total;
    private int dayLayout;

    public DayAdapter(int layout, TotalHandler total, BindHandler bindHandler) {
        this.dayLayout = layout;
        this.total = total;
        this.bindHandler = bindHandler;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FOOTER_VIEW) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_bar, parent, false);
            return new FooterViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(dayLayout, parent, false);

        return new NormalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof NormalViewHolder) {
                // The handler gets the adapter position unchanged, so with loaderHeader on the
                // first day arrives as position 1. Exceptions are printed and swallowed so one bad
                // row does not stop the list from laying out.
                bindHandler.onBindView(holder.itemView, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // E.g. 5 days with the loader on gives 7 rows: progress at 0, days at 1 to 5, and progress
        // at 6.
        return total.getTotal() + (loaderHeader ? 2 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 6 in that example is past the total of 5, and position 0 comes first, so both
        // get the progress layout.
        if (loaderHeader) {
            if (position > total.getTotal())
                return FOOTER_VIEW;
            if (position == 0)
                return FOOTER_VIEW;
        }
        return super.getItemViewType(position);
    }

    public interface BindHandler {
        void onBindView(View view, int position);
    }

    public interface TotalHandler {
        int getTotal();
    }

    public class NormalViewHolder extends ViewHolder {
        public NormalViewHolder(View view) {
            super(view);
        }
    }

    public class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }
}
