/*
 * Supplies the rows of one scrolling date column. Each string in a private copy of the list
 * becomes one row showing that string, and the row's holder is set to a fixed 60
 * density-independent units converted to pixels. setNumbers swaps the whole list and redraws every
 * row, which is how a column is shrunk or grown.
 */
package com.brinetia.brinetia.profile.create.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brinetia.brinetia.R;
import com.brinetia.brinetia.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

class DateAdapter extends RecyclerView.Adapter<DateAdapter.DateViewHolder> {

    /**
     * Row height in dp. At a density of 2.0, each row's holder is 120 pixels tall.
     */
    private static final int fullNum = 60;
    private List<String> numbers;

    /**
     * The list is copied, so later changes to the caller's list do not reach the adapter until
     * setNumbers is called.
     */
    DateAdapter(List<String> numbers){
        this.numbers = new ArrayList<>(numbers);
    }

    /**
     * Counts every entry, including any blank padding entries the caller put at the ends.
     */
    int size(){
        return numbers != null ? numbers.size() : 0;
    }

    void setNumbers(List<String> newNumbers){
        numbers = new ArrayList<>(newNumbers);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return numbers != null ? numbers.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull DateViewHolder holder, int position) {
        String num = numbers.get(position);
        holder.dateNumber.setText(num);
        num.equals("");

        ViewGroup.LayoutParams layoutParams = holder.dateHolder.getLayoutParams();
        // Set on every bind from the current screen density. The cast truncates, so 60 at density
        // 1.5 gives 90 pixels.
        layoutParams.height = (int)(fullNum * ScreenUtils.getDensity((holder.itemView.getContext())));
        holder.dateHolder.setLayoutParams(layoutParams);
    }

    @NonNull
    @Override
    public DateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_item, null);
        return new DateViewHolder(item);
    }

    class DateViewHolder extends RecyclerView.ViewHolder {

        TextView dateNumber;
        RelativeLayout dateHolder;

        DateViewHolder(View itemView){
            super(itemView);
            dateNumber = itemView.findViewById(R.id.date_number);
            dateHolder = itemView.findViewById(R.id.date_holder);
        }
    }
}
