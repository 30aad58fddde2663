/*
 * Builds a grid of color swatches from an array of color strings, one per position. The grid asks
 * getCount for the number of cells, then getView for each position, and each view's inner layout
 * is painted with the parsed color at that index.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calsanor.calsanor.R;

/**
 * The palette grid: one swatch (color_palette_item) per ARGB hex string; a position is the index
 * into the array.
 */
public class PaletteAdapter extends BaseAdapter {
    public final Context context;
    public final String[] colors;

    public PaletteAdapter(Context context, String[] colors) {
        this.context = context;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, and only its swatch background is set again below.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.color_palette_item, parent, false);
        }
        // Color.parseColor throws IllegalArgumentException for a string it does not recognise, so
        // every entry must be a valid color code.
        view.findViewById(R.id.color_palette_item_lyt).setBackgroundColor(Color.parseColor(colors[position]));
        return view;
    }
}
