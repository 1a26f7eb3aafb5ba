package widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;

import actions.ActionSpec;
import controls.ControlButton;
import controls.ControlWidget;
import serial.Loadable;
import views.LoadableView;

/**
 * The custom interface's "button": its options are kept as given; zoom sets its height (in units
 * of 32 dp) and aspect its width (in tenths of the height), caption its text.
 */
public class ButtonWidget extends ControlButton implements Loadable, LoadableView, ControlWidget {
    /**
     * Empty options until load gives the real ones.
     */
    public ActionSpec options = ActionSpec.of(new java.util.LinkedHashMap<String, String>());

    public ButtonWidget(Context context) {
        super(context);
    }

    @Override
    public void load(ActionSpec options) {
        this.options = options;
        // "running" is removed from the given options themselves, so it never survives a load.
        options.values.remove("running");
        setText(options.getString("caption", ""));
        size(this, options, 10);
    }

    /** Sizes a widget from its zoom and aspect options (aspect in tenths; def when not given). */
    public static void size(android.view.View view, ActionSpec options, int def) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Before the view is in a layout it has no params, and its size is left alone.
        if (lp == null) return;
        // One zoom unit is 32 dp in pixels.
        float unit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, view.getResources().getDisplayMetrics());
        float zoom;
        try {
            zoom = Float.parseFloat(options.getString("zoom", "1"));
        } catch (NumberFormatException e) {
            // A zoom that is no number counts as 1.
            zoom = 1;
        }
        // E.g. at 2 px per dp a unit is 64 px, so zoom 1.5 gives a height of 96 px.
        lp.height = (int) (unit * zoom);
        // Integer math, height times aspect and then divided by 10: at 96 px high, aspect 10 gives
        // 96 px wide and aspect 20 gives 192.
        lp.width = lp.height * options.getInt("aspect", def) / 10;
        view.setLayoutParams(lp);
    }

    @Override
    public String getLoadableName() {
        return "button";
    }

    @Override
    public ActionSpec getOptions() {
        return options;
    }

    @Override
    public void save(ActionSpec options) {
    }
}
