/*
 * Shows a list of plans with a radio button per row and keeps at most one of them selected, by
 * index. setPlans replaces the list and redraws it. A tap on a row or on its radio button goes
 * through select, which stores the index here and in the shared App.selectedPlanIndex, redraws
 * every row so only the chosen one is checked, then runs the listener. selectProduct lets code
 * pick a plan by product id instead of by a tap.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calsanor.calsanor.App;
import com.calsanor.calsanor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The membership plans as a single-choice list (layout subscribe_item). While selectable is false
 * a tap changes nothing; a change of selection is kept in App.selectedPlanIndex and reported to the
 * select listener.
 */
public class PlanListAdapter extends RecyclerView.Adapter<PlanListAdapter.Holder> {
    public boolean selectable = true;
    /**
     * -1 means nothing is chosen. getSelectedPlan returns null for it, and also for an index
     * beyond the current list, for example after setPlans gives a shorter list.
     */
    public int selectedIndex = -1;
    private List<PlanItem> plans = new ArrayList<>();
    private Runnable onSelectListener;

    public static class Holder extends RecyclerView.ViewHolder {
        final RadioButton check;
        final TextView name;
        final TextView price;

        Holder(View view) {
            super(view);
            check = view.findViewById(R.id.rb_product_sel);
            name = view.findViewById(R.id.tv_product_name);
            price = view.findViewById(R.id.tv_product_price);
        }
    }

    public void setPlans(List<PlanItem> plans) {
        // A null list is stored as an empty one, so getItemCount and getSelectedPlan never see
        // null.
        this.plans = plans == null ? new ArrayList<>() : plans;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(Runnable listener) {
        onSelectListener = listener;
    }

    public PlanItem getSelectedPlan() {
        return selectedIndex >= 0 && selectedIndex < plans.size() ? plans.get(selectedIndex) : null;
    }

    /** Selects the plan of this product, if listed. */
    public void selectProduct(String product) {
        // Every matching entry is selected in turn, so with duplicate ids the last one stays
        // selected and the listener runs once per match. With no match nothing changes.
        for (int i = 0; i < plans.size(); i++) {
            if (plans.get(i).getProduct().equals(product)) {
                select(i);
            }
        }
    }

    private void select(int index) {
        selectedIndex = index;
        App.selectedPlanIndex = index;
        notifyDataSetChanged();
        if (onSelectListener != null) {
            onSelectListener.run();
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.subscribe_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PlanItem plan = plans.get(position);
        holder.name.setText(plan.name);
        holder.price.setText(plan.price);
        holder.check.setChecked(position == selectedIndex);
        View.OnClickListener click = v -> {
            // The position is read when the tap happens rather than taken from the bind call,
            // because a row can move without being bound again.
            if (selectable && holder.getAdapterPosition() != selectedIndex) {
                select(holder.getAdapterPosition());
            } else {
                // A RadioButton checks itself when it is clicked, so a refused tap sets the check
                // back to match selectedIndex.
                holder.check.setChecked(holder.getAdapterPosition() == selectedIndex);
            }
        };
        holder.itemView.setOnClickListener(click);
        holder.check.setOnClickListener(click);
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }
}
