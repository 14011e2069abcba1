// Replacement of mbanje.kurt's FabButton (the fabbutton library is not served), with the members
// the app calls: a round floating button showing an icon, with a spinning progress ring around it.
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class FabButton extends FrameLayout {

    private final ImageView image;
    private final ProgressBar ring;

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring = new ProgressBar(context);
        ring.setVisibility(GONE);
        addView(ring, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TypedValue accent = new TypedValue();
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorAccent, accent, true);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(accent.data);
        image = new ImageView(context);
        image.setBackgroundDrawable(circle);
        image.setScaleType(ImageView.ScaleType.CENTER);
        int margin = (int) (6 * context.getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(margin, margin, margin, margin);
        addView(image, params);
        setClickable(true);
    }

    /**
     * icon is shown; the library shows endIcon when a determinate progress completes, which the
     * app never runs, so it is not kept.
     */
    public void setIcon(Drawable icon, Drawable endIcon) {
        image.setImageDrawable(icon);
    }

    public void setIndeterminate(boolean indeterminate) {
        ring.setIndeterminate(indeterminate);
    }

    public void showProgress(boolean show) {
        ring.setVisibility(show ? VISIBLE : GONE);
    }
}
