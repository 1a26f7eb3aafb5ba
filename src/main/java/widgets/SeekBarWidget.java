package widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;

import actions.ActionSpec;
import com.garbelio.uied.VerticalSeekBar;
import controls.ControlWidget;
import serial.Loadable;
import views.LoadableView;

/** The custom interface's "seekbar": an upright slider, zoom units long and one unit wide. */
public class SeekBarWidget extends VerticalSeekBar implements Loadable, LoadableView, ControlWidget {
    public ActionSpec options = ActionSpec.of(new java.util.LinkedHashMap<String, String>());

    public SeekBarWidget(Context context) {
        super(context);
        setBackgroundColor(0x80263238);
    }

    @Override
    public void load(ActionSpec options) {
        this.options = options;
        options.values.remove("running");
        // laid out across, zoom units long and one unit thick, and turned upright
        ButtonWidget.size(this, options, 10);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            // The height is set back to one unit after size set it from zoom; the width keeps zoom
            // units times aspect/10.
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
            setLayoutParams(lp);
        }
    }

    @Override
    public String getLoadableName() {
        return "seekbar";
    }

    @Override
    public ActionSpec getOptions() {
        return options;
    }

    @Override
    public void save(ActionSpec options) {
    }
}
