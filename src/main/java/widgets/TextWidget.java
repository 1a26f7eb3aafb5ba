package widgets;

import android.content.Context;
import android.graphics.Color;

import actions.ActionSpec;
import layouts.Centerable;
import serial.Loadable;
import views.LoadableView;

/** The custom interface's "text": a caption (live when it holds %(...) templates). */
public class TextWidget extends android.widget.TextView implements Loadable, LoadableView, Centerable {
    public ActionSpec options = ActionSpec.of(new java.util.LinkedHashMap<String, String>());

    public TextWidget(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        // The black shadow keeps white text readable on a bright picture.
        setShadowLayer(2, 1, 1, Color.BLACK);
    }

    @Override
    public void load(ActionSpec options) {
        this.options = options;
        // "running" is dropped from the given options, as in ButtonWidget.
        options.values.remove("running");
        // Without a caption the widget shows its own name, "text".
        setText(options.getString("caption", getLoadableName()));
    }

    @Override
    public String getLoadableName() {
        return "text";
    }

    @Override
    public ActionSpec getOptions() {
        return options;
    }

    @Override
    public void save(ActionSpec options) {
    }
}
