// Stand-in for the support library's MediaRouteButton (android.support.v7.app, mediarouter-v7): a
// View drawing a cast icon. A click stands for the route chooser: with no cast route selected it
// selects the first route that matches the button's selector; with one selected it returns to
// the default route (the chooser's "stop casting").
package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private MediaRouteSelector selector;

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        setContentDescription("Cast");
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        return showDialog() || handled;
    }

    /** Selects a matching route, or unselects the selected one; false when there is nothing to do. */
    private boolean showDialog() {
        MediaRouter router = MediaRouter.getInstance(getContext());
        router.discover();
        MediaRouter.RouteInfo selected = router.getSelectedRoute();
        if (!selected.isDefault() && selected.matchesSelector(selector)) {
            router.selectRoute(router.getDefaultRoute());
            invalidate();
            return true;
        }
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (!route.isDefault() && route.matchesSelector(selector)) {
                router.selectRoute(route);
                invalidate();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = Math.min(getWidth(), getHeight());
        float x = (getWidth() - s) / 2f;
        float y = (getHeight() - s) / 2f;
        paint.setStrokeWidth(s / 16f);
        boolean casting = !MediaRouter.getInstance(getContext()).getSelectedRoute().isDefault();
        paint.setStyle(casting ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        rect.set(x + s * 0.25f, y + s * 0.3f, x + s * 0.75f, y + s * 0.7f);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 1; i <= 2; i++) {
            float r = s * 0.1f * i;
            rect.set(x + s * 0.2f - r, y + s * 0.75f - r, x + s * 0.2f + r, y + s * 0.75f + r);
            canvas.drawArc(rect, 270, 90, false, paint);
        }
    }
}
