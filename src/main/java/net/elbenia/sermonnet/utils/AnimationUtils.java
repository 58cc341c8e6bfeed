package net.elbenia.sermonnet.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * View animations shared by the screens: fading in, opening and shutting an expandable view, and
 * measuring how many lines a text needs.
 */
public class AnimationUtils {

    private static final int EXPAND_DURATION = 300;

    /**
     * Makes the view visible and fades it in from transparent over the given milliseconds.
     */
    public static void showViewWithDuration(View view, int duration) {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).start();
    }

    /**
     * Makes the view visible and grows its height from 0 to the height its content needs; at the
     * end the height goes back to wrap_content.
     */
    public static void expand(final View view) {
        View parent = (View) view.getParent();
        int width = parent != null ? parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() : 0;
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 0, view.getMeasuredHeight(), false);
    }

    /**
     * Shrinks the view's height from its current height to 0 and then hides it (GONE).
     */
    public static void collapse(final View view) {
        animateHeight(view, view.getHeight(), 0, true);
    }

    private static void animateHeight(final View view, int from, int to, final boolean hideAtEnd) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(EXPAND_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (hideAtEnd) {
                    view.setVisibility(View.GONE);
                }
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.start();
    }

    /**
     * Returns how many lines the text takes in the text view, laid out with the view's paint and
     * its width less padding. Before the view has a width, the screen width stands in for it.
     */
    public static int countLines(TextView textView, String text) {
        if (text == null) {
            return 0;
        }
        int width = textView.getWidth();
        if (width <= 0) {
            width = textView.getResources().getDisplayMetrics().widthPixels;
        }
        width = Math.max(1, width - textView.getPaddingLeft() - textView.getPaddingRight());
        StaticLayout layout = new StaticLayout(text, textView.getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                textView.getLineSpacingMultiplier(), textView.getLineSpacingExtra(), textView.getIncludeFontPadding());
        return layout.getLineCount();
    }
}
