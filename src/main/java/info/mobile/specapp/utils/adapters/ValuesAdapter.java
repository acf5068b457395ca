/*
 * Rows that pair a counter's name with a value. Each bind shows Loading..., then asks
 * GwUtils.GetCounter for the counter by the value's id and writes the name and the value text when
 * the answer arrives. The value is set as the text view's tag before the request, and the callback
 * drops any answer whose row has been rebound since.
 */
package info.mobile.specapp.utils.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.lib.Data;
import info.mobile.specapp.lib.Value;
import info.mobile.specapp.utils.GwUtils;

public class ValuesAdapter extends RecyclerView.Adapter<DefaultViewHolder> {
    private Value[] valores;

    public ValuesAdapter(Value[] valores) {
        this.valores = valores;
    }

    @Override
    public DefaultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.value_row, parent, false);
        return new DefaultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DefaultViewHolder holder, final int position) {
        final TextView tvName = ((TextView) holder.itemView.findViewById(R.id.valueName));
        // Placeholder name shown until the counter lookup answers.
        tvName.setText("Loading...");
        final TextView tvValue = ((TextView) holder.itemView.findViewById(R.id.value));
        final Value value = valores[position];
        // The row a late answer belongs to: a holder bound again meanwhile shows another value
        tvValue.setTag(value);
        GwUtils.GetCounter(holder.itemView.getContext(), value.id, new GwUtils.Result<Data>() {
            @Override
            public void onResult(Data data) {
                // The identity comparison skips answers for a value this row no longer shows, and
                // a null answer leaves the placeholder in place.
                if (data == null || tvValue.getTag() != value) return;

                tvName.setText(data.texto);
                // A value starting with "-" is shown in the error color, any other in the row's.
                if (value.valor.startsWith("-")) {
                    tvValue.setTextColor(tvName.getResources().getColor(R.color.colorError));
                } else {
                    tvValue.setTextColor(tvName.getResources().getColor(R.color.colorTexto));
                }
                tvValue.setText(value.valor);
            }
        });
    }

    @Override
    public int getItemCount() {
        return valores.length;
    }
}
