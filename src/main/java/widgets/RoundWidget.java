package widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import actions.ActionSpec;

/** The custom interface's round button (focus, record, photo: btn_type), as wide as high. */
public class RoundWidget extends ButtonWidget {
    public RoundWidget(Context context) {
        super(context);
        // The oval is set before refresh() so that the first drawing is already round.
        shape = GradientDrawable.OVAL;
        refresh();
    }

    @Override
    public void load(ActionSpec options) {
        super.load(options);
        // Without a caption the button shows its btn_type, or "focus" when that is missing too.
        if (getText().length() == 0) setText(options.getString("btn_type", "focus"));
    }

    @Override
    public String getLoadableName() {
        return "round";
    }
}
