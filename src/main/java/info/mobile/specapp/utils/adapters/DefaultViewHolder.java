/*
 * Holder that keeps only the row view; adapters look up child views on itemView each time they
 * bind.
 */
package info.mobile.specapp.utils.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DefaultViewHolder extends RecyclerView.ViewHolder {

    public DefaultViewHolder(View itemView) {
        super(itemView);
    }

}
