/*
 * Stand-in for com.daimajia.swipe's SwipeLayout (AndroidSwipeLayout 1.2.0), which no registry
 * here serves: only the members this app calls, plus open(boolean) and getOpenStatus() for tests.
 */
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A FrameLayout whose last child (the surface) can be dragged aside to reveal another direct
 * child registered with {@link #addDrag}. DragEdge.Left means the view sits at the left edge and
 * is revealed by swiping the surface to the right; DragEdge.Right is the mirror image. Top and
 * Bottom work the same way vertically.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * A swipe-to-reveal FrameLayout. The last child is the surface, and the views given to addDrag
     * sit at the edges. Drags, flings and open() or close() all go through moveTo and setFraction.
     * setFraction stores the edge and the 0 to 1 fraction, applies them as translations in
     * applyPosition, and fires the SwipeListener callbacks on each change of status. In this stub,
     * a drag sets view translations straight from touch events, and the settle is a ValueAnimator
     * of the fraction; it does not move the views with a ViewDragHelper as the library does.
     */
    public enum DragEdge {
        Left, Right, Top, Bottom
    }

    /** PullOut: the revealed view slides in with the surface. LayDown: it waits under it. */
    public enum ShowMode {
        LayDown, PullOut
    }

    public enum Status {
        Middle, Open, Close
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    /**
     * The settle lasts this long for a full open or close and is scaled by the distance left. For
     * example, from 0.5 to 1 it takes 100 ms.
     */
    private static final long ANIMATION_MS = 200;

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final Map<DragEdge, Boolean> edgeEnabled = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private ShowMode showMode = ShowMode.PullOut;
    private boolean swipeEnabled = true;
    private boolean clickToClose;

    /** The edge that is open or partly open; null when closed. */
    private DragEdge currentEdge;
    /** How far the surface is moved: 0 closed, 1 fully open. */
    private float fraction;
    private ValueAnimator animator;
    private DragEdge animationEdge;
    private float animationTarget;

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float startFraction;
    private DragEdge dragEdge;
    private boolean dragging;
    private boolean tapToClose;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // A release counts as a fling only when it is faster than four times the platform's
        // minimum fling velocity. Slower releases fall back to the halfway rule in release().
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    // ---- configuration ----

    /** Registers a direct child to be revealed when the surface is dragged away from edge. */
    public void addDrag(DragEdge edge, View child) {
        if (child == null) {
            dragViews.remove(edge);
        } else {
            dragViews.put(edge, child);
        }
        requestLayout();
        applyPosition();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    /** Turns all swipe gestures on or off; open() and close() still work. */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    /** Turns the gesture for the DragEdge.Right view on or off. */
    public void setRightSwipeEnabled(boolean enabled) {
        edgeEnabled.put(DragEdge.Right, enabled);
    }

    /** When true, a tap on the surface of an open layout closes it. */
    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    public void addSwipeListener(SwipeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    // ---- opening and closing ----

    /** Opens the first registered and enabled edge (in DragEdge order). */
    public void open(boolean smooth) {
        DragEdge edge = currentEdge;
        if (edge == null) {
            for (DragEdge candidate : DragEdge.values()) {
                if (isUsable(candidate)) {
                    edge = candidate;
                    break;
                }
            }
        }
        if (edge != null) {
            moveTo(edge, 1f, smooth);
        }
    }

    public void close(boolean smooth) {
        if (currentEdge == null) {
            cancelAnimation();
            return;
        }
        moveTo(currentEdge, 0f, smooth);
    }

    public Status getOpenStatus() {
        if (currentEdge == null || fraction <= 0f) {
            return Status.Close;
        }
        return fraction >= 1f ? Status.Open : Status.Middle;
    }

    private void moveTo(DragEdge edge, float target, boolean smooth) {
        cancelAnimation();
        float from = edge == currentEdge ? fraction : 0f;
        if (!smooth || getWidth() == 0 || from == target) {
            setFraction(edge, target);
            return;
        }
        final DragEdge animatedEdge = edge;
        animationEdge = edge;
        animationTarget = target;
        animator = ValueAnimator.ofFloat(from, target);
        animator.setDuration(Math.max(1L, (long) (ANIMATION_MS * Math.abs(target - from))));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setFraction(animatedEdge, (Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    /** Moves the surface and fires the listeners for every change of status. */
    private void setFraction(DragEdge edge, float value) {
        value = Math.max(0f, Math.min(1f, value));
        if ((value == 0f && currentEdge == null) || (edge == currentEdge && value == fraction)) {
            return;
        }
        Status before = getOpenStatus();
        if (before != Status.Close && edge != currentEdge) {
            // Switching edges: close the old one first.
            setFraction(currentEdge, 0f);
            before = Status.Close;
        }
        fraction = value;
        currentEdge = value > 0f ? edge : null;
        applyPosition();
        Status after = getOpenStatus();
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (before == Status.Close && after != Status.Close) {
                listener.onStartOpen(this);
            }
            if (before == Status.Open && after != Status.Open) {
                listener.onStartClose(this);
            }
        }
        View surface = getSurfaceView();
        int left = surface == null ? 0 : surface.getLeft() + (int) surface.getTranslationX();
        int top = surface == null ? 0 : surface.getTop() + (int) surface.getTranslationY();
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onUpdate(this, left, top);
        }
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (after == Status.Open && before != Status.Open) {
                listener.onOpen(this);
            }
            if (after == Status.Close && before != Status.Close) {
                listener.onClose(this);
            }
        }
    }

    /** Sets translations and visibility of the surface and drag views from the current state. */
    private void applyPosition() {
        View surface = getSurfaceView();
        float shift = currentEdge == null ? 0f : sign(currentEdge) * fraction * distance(currentEdge);
        boolean horizontal = currentEdge == null || isHorizontal(currentEdge);
        if (surface != null) {
            surface.setTranslationX(horizontal ? shift : 0f);
            surface.setTranslationY(horizontal ? 0f : shift);
        }
        for (Map.Entry<DragEdge, View> entry : dragViews.entrySet()) {
            View view = entry.getValue();
            if (view == surface) {
                continue;
            }
            boolean shown = entry.getKey() == currentEdge && fraction > 0f;
            float own = shown && showMode == ShowMode.PullOut ? shift : 0f;
            view.setTranslationX(horizontal ? own : 0f);
            view.setTranslationY(horizontal ? 0f : own);
            int visibility = shown ? VISIBLE : INVISIBLE;
            if (view.getVisibility() != visibility && view.getVisibility() != GONE) {
                view.setVisibility(visibility);
            }
        }
    }

    // ---- layout ----

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int l = getPaddingLeft();
        int t = getPaddingTop();
        int r = getWidth() - getPaddingRight();
        int b = getHeight() - getPaddingBottom();
        boolean pullOut = showMode == ShowMode.PullOut;
        for (Map.Entry<DragEdge, View> entry : dragViews.entrySet()) {
            View view = entry.getValue();
            if (view.getParent() != this || view == getSurfaceView()) {
                continue;
            }
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            int x = view.getLeft();
            int y = view.getTop();
            switch (entry.getKey()) {
                case Left:
                    x = pullOut ? l - w : l;
                    break;
                case Right:
                    x = pullOut ? r : r - w;
                    break;
                case Top:
                    y = pullOut ? t - h : t;
                    break;
                default:
                    y = pullOut ? b : b - h;
                    break;
            }
            view.layout(x, y, x + w, y + h);
        }
        applyPosition();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            cancelAnimation();
            setFraction(animationEdge, animationTarget);
        }
        super.onDetachedFromWindow();
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!gesturesAllowed()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                beginGesture(ev);
                tapToClose = clickToClose && currentEdge != null && isOnSurface(ev);
                return tapToClose;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                return startDragIfSwiping(ev);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging && !gesturesAllowed()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean tap = tapToClose;
                beginGesture(ev);
                tapToClose = tap;
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (dragging || startDragIfSwiping(ev)) {
                    dragTo(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                trackVelocity(ev);
                if (dragging) {
                    release(true);
                    return true;
                }
                if (tapToClose) {
                    tapToClose = false;
                    close(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release(false);
                    return true;
                }
                tapToClose = false;
                break;
            default:
                break;
        }
        if (tapToClose) {
            return true;
        }
        super.onTouchEvent(ev);
        return true;
    }

    private boolean gesturesAllowed() {
        if (!swipeEnabled || getSurfaceView() == null) {
            return false;
        }
        if (currentEdge != null) {
            return true;
        }
        for (DragEdge edge : DragEdge.values()) {
            if (isUsable(edge)) {
                return true;
            }
        }
        return false;
    }

    private void beginGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
    }

    /** Starts a drag once the finger has moved past the slop in a direction that can open. */
    private boolean startDragIfSwiping(MotionEvent ev) {
        if (dragging) {
            return true;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        boolean horizontal = Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy);
        boolean vertical = Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx);
        if (!horizontal && !vertical) {
            return false;
        }
        DragEdge edge = currentEdge;
        if (edge == null) {
            if (horizontal) {
                edge = dx > 0 ? DragEdge.Left : DragEdge.Right;
            } else {
                edge = dy > 0 ? DragEdge.Top : DragEdge.Bottom;
            }
            if (!isUsable(edge)) {
                return false;
            }
        } else if (isHorizontal(edge) != horizontal) {
            return false;
        }
        cancelAnimation();
        dragging = true;
        tapToClose = false;
        dragEdge = edge;
        startFraction = edge == currentEdge ? fraction : 0f;
        downX = ev.getX();
        downY = ev.getY();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // Clears any pressed state this view's own click handling had started.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    private void dragTo(MotionEvent ev) {
        float size = distance(dragEdge);
        if (size <= 0f) {
            return;
        }
        float delta = isHorizontal(dragEdge) ? ev.getX() - downX : ev.getY() - downY;
        setFraction(dragEdge, startFraction + sign(dragEdge) * delta / size);
    }

    /** Ends a drag: opens or closes depending on the fling direction or how far it got. */
    private void release(boolean fireHandRelease) {
        dragging = false;
        float xvel = 0f;
        float yvel = 0f;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            xvel = velocityTracker.getXVelocity();
            yvel = velocityTracker.getYVelocity();
        }
        if (fireHandRelease) {
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                listener.onHandRelease(this, xvel, yvel);
            }
        }
        DragEdge edge = dragEdge;
        float velocity = sign(edge) * (isHorizontal(edge) ? xvel : yvel);
        boolean open;
        if (fireHandRelease && Math.abs(velocity) > minFlingVelocity) {
            open = velocity > 0;
        } else {
            open = currentEdge == edge && fraction > 0.5f;
        }
        moveTo(edge, open ? 1f : 0f, true);
    }

    // ---- helpers ----

    /** The last child, unless it is itself a drag view. */
    private View getSurfaceView() {
        int count = getChildCount();
        if (count == 0) {
            return null;
        }
        View last = getChildAt(count - 1);
        return dragViews.containsValue(last) ? null : last;
    }

    private boolean isUsable(DragEdge edge) {
        View view = dragViews.get(edge);
        Boolean enabled = edgeEnabled.get(edge);
        return view != null && view.getParent() == this && (enabled == null || enabled);
    }

    private boolean isOnSurface(MotionEvent ev) {
        View surface = getSurfaceView();
        if (surface == null) {
            return false;
        }
        float x = ev.getX() - surface.getTranslationX();
        float y = ev.getY() - surface.getTranslationY();
        return x >= surface.getLeft() && x < surface.getRight()
                && y >= surface.getTop() && y < surface.getBottom();
    }

    private float distance(DragEdge edge) {
        View view = dragViews.get(edge);
        if (view == null) {
            return 0f;
        }
        if (isHorizontal(edge)) {
            return view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
        }
        return view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
    }

    private static boolean isHorizontal(DragEdge edge) {
        return edge == DragEdge.Left || edge == DragEdge.Right;
    }

    private static int sign(DragEdge edge) {
        return edge == DragEdge.Left || edge == DragEdge.Top ? 1 : -1;
    }
}
