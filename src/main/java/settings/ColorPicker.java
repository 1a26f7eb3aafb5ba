package settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garbelio.webcam.R;

/**
 * A plain colour picker: a list of colours and "transparent". The result carries the extras
 * "result" (true when a colour was picked) and "color" (ARGB; alpha 0 for transparent).
 */
public final class ColorPicker extends Activity {
    public static final String EXTRA_TITLE = "title";

    /**
     * COLORS and NAMES are parallel: a list position indexes COLORS, so both need the same order
     * and length.
     */
    static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
            Color.CYAN, Color.MAGENTA, Color.GRAY, Color.TRANSPARENT};
    /**
     * The last name is null here and is replaced by the localized "transparent" in onCreate.
     */
    static final String[] NAMES = {"White", "Black", "Red", "Green", "Blue", "Yellow", "Cyan", "Magenta", "Gray", null};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, the text colour title is shown.
        setTitle(getIntent().getIntExtra(EXTRA_TITLE, R.string.text_color));
        // A copy, so the shared array is never changed.
        String[] names = NAMES.clone();
        names[names.length - 1] = getString(R.string.color_transparent);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> pick(COLORS[position]));
        setContentView(list);
        // Set first, so leaving with Back gives "result" false; pick replaces it.
        setResult(RESULT_CANCELED, new Intent().putExtra("result", false));
    }

    void pick(int color) {
        setResult(RESULT_OK, new Intent().putExtra("result", true).putExtra("color", color));
        finish();
    }
}
