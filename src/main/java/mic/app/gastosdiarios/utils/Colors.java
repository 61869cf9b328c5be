package mic.app.gastosdiarios.utils;

import android.content.Context;

import java.util.ArrayList;

/**
 * Chart colour palettes. Palette 4 matches the drawables circle_shape_01..09 of the category
 * rows; any other palette adds three more colours for larger charts.
 */
public class Colors {

    private static final int[] CIRCLES = {0xFFE53935, 0xFF8E24AA, 0xFF3949AB, 0xFF039BE5, 0xFF00897B,
            0xFF7CB342, 0xFFFDD835, 0xFFFB8C00, 0xFF6D4C41};
    private static final int[] EXTRA = {0xFF546E7A, 0xFFD81B60, 0xFF00ACC1};

    public Colors(Context context) {
    }

    public ArrayList<Integer> getListColors(int palette) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int color : CIRCLES) {
            list.add(color);
        }
        if (palette != 4) {
            for (int color : EXTRA) {
                list.add(color);
            }
        }
        return list;
    }
}
