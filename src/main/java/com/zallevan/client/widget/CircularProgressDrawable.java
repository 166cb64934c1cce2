/*
 * Indeterminate spinner drawable driven by one endless ValueAnimator running from 0 to 1. It moves
 * a Ring whose arc grows from its stored start and then shrinks from behind, while the whole
 * drawable turns around its centre. RingUpdateListener receives each frame and
 * SpinnerAnimatorListener each cycle boundary. updateRing turns the fraction into trims, ring
 * rotation and group rotation, and draw paints the ring under that rotation. start() either first
 * collapses a visible arc in a 666 ms restart cycle or begins fresh with 1332 ms cycles, and
 * stop() resets everything.
 */
package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class CircularProgressDrawable extends Drawable implements Animatable {
    private static final Interpolator linearInterpolator = new LinearInterpolator();
    private static final Interpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();

    /**
     * Used until setColors is called; the ring needs at least one colour.
     */
    private static final int[] defaultColors = {Color.BLACK};

    /**
     * 动画的时间控制
     */
    private Animator animator;

    /**
     * The single ring whose state each animation frame updates and draw reads.
     */
    private final Ring ring;

    private Resources resources;

    /**
     * Group rotation in degrees, applied to the whole canvas in draw; updateRing sets it to
     * (fraction + rotationOffset) * 216.
     */
    private float rotation;

    /**
     * Number of completed normal cycles, kept by SpinnerAnimatorListener.
     */
    float rotationOffset;

    /**
     * True during the shortened cycle that start() runs while an arc is still visible; updateRing
     * then collapses the arc instead of spinning it.
     */
    boolean isRestarting;

    public CircularProgressDrawable(Context context) {
        resources = context.getResources();
        ring = new Ring();
        ring.setColors(defaultColors);
        // Paint stroke widths are in pixels, and this value is not scaled by density here.
        setStrokeWidth(2.5f);
        initAnimator();
    }

    private void initAnimator() {
        final CircularProgressDrawable.Ring ring = this.ring;
        // One cycle runs linearly from 0 to 1 and repeats forever; the easing is applied inside
        // updateRing.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.addUpdateListener(new RingUpdateListener(this, ring));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(linearInterpolator);
        animator.addListener(new SpinnerAnimatorListener(this, ring));
        this.animator = animator;
    }

    private void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setStrokeWidth(float strokeWidth) {
        ring.setStrokeWidth(strokeWidth);
        invalidateSelf();
    }

    /**
     * 画弧
     */
    static class Ring {
        /**
         * 对应画布 bound
         */
        final RectF arcBounds = new RectF();

        /**
         * 弧画笔
         */
        final Paint arcPaint = new Paint();

        /**
         * 箭头画笔
         */
        final Paint arrowPaint = new Paint();

        final Paint circlePaint = new Paint();
        /**
         * 弧起始角和结束角转成float
         */
        float startTrim = 0.0f;
        /**
         * Trims and rotation are fractions of a full turn, converted to degrees in drawRing.
         */
        float endTrim = 0.0f;
        float rotation = 0.0f;

        /**
         * Snapshot taken at each cycle boundary or start; updateRing and updateRestartingRing
         * compute the next cycle from these values.
         */
        float storedStartTrim;
        float storedEndTrim;
        float storedRotation;
        float strokeWidth = 5.0f;
        int arrowWidth;
        int arrowHeight;
        float arrowScale = 1.0f;
        int[] colors;
        /**
         * Position in colors of the current arc colour; it wraps round through getNextColorIndex.
         */
        int colorIndex;
        /**
         * 弧颜色
         */
        int arcColor;

        /**
         * Radius to the centre of the stroke; when it is 0 or less, drawRing derives the radius
         * from the bounds instead.
         */
        float centerRadius;

        boolean showArrow;

        Path arrowPath;

        /**
         * Applied to both the arc paint and the arrow paint at draw time, in the range 0 to 255.
         */
        int alpha = 255;

        Ring() {
            arcPaint.setStrokeCap(Paint.Cap.SQUARE);
            arcPaint.setAntiAlias(true);
            arcPaint.setStyle(Paint.Style.STROKE);

            arrowPaint.setStyle(Paint.Style.FILL);
            arrowPaint.setAntiAlias(true);

            // The background circle uses a transparent paint, so it draws nothing visible.
            circlePaint.setColor(Color.TRANSPARENT);
        }

        int getAlpha() {
            return alpha;
        }

        float getEndTrim() {
            return endTrim;
        }

        /**
         * colors must contain the index, so an empty array fails here on the first call from
         * setColors.
         */
        void setColorIndex(int index) {
            colorIndex = index;
            arcColor = colors[colorIndex];
        }

        /**
         * Wraps round: with three colours, index 2 gives 0.
         */
        int getNextColorIndex() {
            return (colorIndex + 1) % (colors.length);
        }

        int getNextColor() {
            return colors[getNextColorIndex()];
        }

        float getStartTrim() {
            return startTrim;
        }

        int getStartColor() {
            return colors[colorIndex];
        }

        float getStoredStartTrim() {
            return storedStartTrim;
        }

        float getStoredEndTrim() {
            return storedEndTrim;
        }

        float getStoredRotation() {
            return storedRotation;
        }

        void advanceColor() {
            setColorIndex(getNextColorIndex());
        }

        void resetValues() {
            storedStartTrim = 0;
            storedEndTrim = 0;
            storedRotation = 0;

            setStartTrim(0);
            setEndTrim(0);
            setRotation(0);
        }

        void storeValues() {
            storedStartTrim = startTrim;
            storedEndTrim = endTrim;
            storedRotation = rotation;
        }

        void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        void setShowArrow(boolean show) {
            if (showArrow != show) {
                showArrow = show;
            }
        }

        void setColors(int[] colors) {
            this.colors = colors;
            setColorIndex(0);
        }

        /**
         * Builds a square arc box centred in bounds and draws the arc from startTrim to endTrim,
         * both shifted by rotation, then draws the arrow at the arc's end.
         */
        void drawRing(Canvas c, Rect bounds) {
            final RectF arcBounds = this.arcBounds;

            float arcRadius = centerRadius + (strokeWidth / 2);
            // Fallback radius: half the smaller side minus the larger of half the scaled arrow
            // width and half the stroke, so the stroke fits inside; e.g. 100x80 bounds, stroke 2.5
            // and no arrow give 40 - 1.25 = 38.75.
            if (centerRadius <= 0) {
                arcRadius = (Math.min(bounds.width(), bounds.height()) / 2.0f) - Math.max(
                        arrowWidth * arrowScale / 2.0f, strokeWidth / 2.0f);
            }

            arcBounds.set(bounds.centerX() - arcRadius,
                    bounds.centerY() - arcRadius,
                    bounds.centerX() + arcRadius,
                    bounds.centerY() + arcRadius);

            // e.g. startTrim 0.1, endTrim 0.5 and rotation 0.2 give a start of 108 degrees and a
            // sweep of 252 - 108 = 144 degrees.
            float startAngle = (startTrim + rotation) * 360;
            float sweepAngle = (endTrim + rotation) * 360 - startAngle;

            arcPaint.setColor(arcColor);
            arcPaint.setAlpha(alpha);

            // The circle uses the box shrunk by half the stroke; the inset is undone before the
            // arc is drawn on the full box.
            float inset = strokeWidth / 2.0f;
            arcBounds.inset(inset, inset);
            c.drawCircle(arcBounds.centerX(), arcBounds.centerY(), arcBounds.width() / 2.0f, circlePaint);
            arcBounds.inset(-inset, -inset);
            c.drawArc(arcBounds, startAngle, sweepAngle, false, arcPaint);

            drawArrow(c, startAngle, sweepAngle, arcBounds);
        }

        void setStrokeCap(Paint.Cap strokeCap) {
            arcPaint.setStrokeCap(strokeCap);
        }

        void setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            arcPaint.setStrokeWidth(strokeWidth);
        }

        void setStartTrim(float startTrim) {
            this.startTrim = startTrim;
        }

        void setArcColor(int arcColor) {
            this.arcColor = arcColor;
        }

        void setEndTrim(float endTrim) {
            this.endTrim = endTrim;
        }

        void setRotation(float rotation) {
            this.rotation = rotation;
        }

        void setColorFilter(ColorFilter filter) {
            arcPaint.setColorFilter(filter);
        }

        /**
         * Draws a triangle of the scaled arrow size at the zero-degree point of the arc box,
         * centred on the radius, then rotates the canvas so the triangle sits at the arc's end
         * angle.
         */
        void drawArrow(Canvas c, float startAngle, float sweepAngle, RectF bounds) {
            if (!showArrow) {
                return;
            }

            // The path is created once and reset on later frames, so no new path is allocated per
            // draw.
            if (arrowPath == null) {
                arrowPath = new Path();
                arrowPath.setFillType(Path.FillType.EVEN_ODD);
            } else {
                arrowPath.reset();
            }


            float radius = Math.min(bounds.width(), bounds.height()) / 2.0f;

            float halfArrowWidth = arrowWidth * arrowScale / 2.0f;

            arrowPath.moveTo(0, 0);
            arrowPath.lineTo((arrowWidth * arrowScale), 0);
            arrowPath.lineTo((arrowWidth * arrowScale / 2), (arrowHeight * arrowScale));
            arrowPath.offset((radius + bounds.centerX()) - halfArrowWidth,
                    bounds.centerY() + (strokeWidth / 2.0f));
            arrowPath.close();
            arrowPaint.setColor(arcColor);
            arrowPaint.setAlpha(alpha);

            c.save();
            // Rotating by the end angle moves the triangle from zero degrees to the tip of the
            // arc; save and restore keep this rotation off later drawing.
            c.rotate(startAngle + sweepAngle, bounds.centerX(), bounds.centerY());
            c.drawPath(arrowPath, arrowPaint);
            c.restore();
        }
    }

    /**
     * Used during the restart cycle. It keeps the end trim fixed and slides the start trim up to
     * 0.01 turn short of it, shrinking the arc to a sliver, while the rotation advances to a whole
     * number.
     */
    private void updateRestartingRing(float interpolatedTime, Ring ring) {
        updateArcColor(interpolatedTime, ring);

        float startingEndTrim = ring.getStoredEndTrim();
        float startingStartTrim = ring.getStoredStartTrim();
        float startingRotation = ring.getStoredRotation();

        float minSweepAngle = 0.01f;

        float startingTrim = startingEndTrim - minSweepAngle;

        float newStartTrim = startingStartTrim + ((startingTrim - startingStartTrim) * interpolatedTime);

        // e.g. a stored rotation of 0.3 gives floor(0.375) + 1 = 1 and a fraction of 0.7, so the
        // rotation reaches 1.0 at the end; 0.9 gives 2 and ends at 2.0.
        float startingTurns = (float) (Math.floor(startingRotation / 0.8f) + 1);

        float turnsFraction = startingTurns - startingRotation;

        float newRotation = startingRotation + (turnsFraction * interpolatedTime);

        ring.setStartTrim(newStartTrim);
        ring.setEndTrim(startingEndTrim);
        ring.setRotation(newRotation);
    }

    @Override
    public void draw(Canvas c) {
        final Rect bounds = getBounds();

        c.save();
        // The group rotation turns the whole ring around the exact centre; restore removes it for
        // anything drawn afterwards.
        c.rotate(rotation, bounds.exactCenterX(), bounds.exactCenterY());

        ring.drawRing(c, bounds);

        c.restore();
    }


    @Override
    public int getOpacity() {
        // The ring leaves most pixels transparent, so the drawable reports itself as translucent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        ring.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return ring.getAlpha();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ring.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public void start() {
        // Cancelling first stops any running cycle; storeValues then snapshots the current arc as
        // the starting point.
        animator.cancel();
        ring.storeValues();

        // A visible arc, where start differs from end, is first collapsed in a half-length 666 ms
        // restart cycle; otherwise the ring starts from the first colour with zeroed trims in a
        // normal 1332 ms cycle.
        if (ring.getEndTrim() != ring.getStartTrim()) {
            isRestarting = true;
            animator.setDuration(666);
            animator.start();
        } else {
            ring.setColorIndex(0);
            ring.resetValues();
            animator.setDuration(1332);
            animator.start();
        }
    }

    @Override
    public void stop() {
        // Resets group rotation, arrow, colour and trims, so a later start() takes the fresh
        // branch.
        animator.cancel();
        setRotation(0);
        ring.setShowArrow(false);
        ring.setColorIndex(0);
        ring.resetValues();
        invalidateSelf();
    }

    public void setStrokeCap(Paint.Cap strokeCap) {
        ring.setStrokeCap(strokeCap);
        invalidateSelf();
    }

    /**
     * Empty input fails in setColorIndex, which reads the first entry.
     */
    public void setColors(int... colors) {
        ring.setColors(colors);
        ring.setColorIndex(0);
        invalidateSelf();
    }

    /**
     * Keeps the current colour for the first three quarters of a cycle and blends towards the next
     * colour in the last quarter; e.g. fraction 0.875 gives a blend factor of 0.5.
     */
    void updateArcColor(float fraction, Ring ring) {
        float startingEndTrim = 0.75f;

        if (fraction > startingEndTrim) {
            float tempFraction = (fraction - startingEndTrim) / (1f - startingEndTrim);
            ring.setArcColor(interpolateColor(tempFraction, ring.getStartColor(), ring.getNextColor()));
        } else {
            ring.setArcColor(ring.getStartColor());
        }
    }

    /**
     * Maps a cycle fraction to arc and rotation values. In the first half the end trim runs out
     * from the stored start with fast-out-slow-in easing; in the second half the start trim chases
     * it, so the arc never gets shorter than 0.01 turn.
     */
    void updateRing(float fraction, Ring ring, boolean applyFinalTranslation) {
        if (isRestarting) {
            updateRestartingRing(fraction, ring);
            return;
        }

        // At fraction 1, only a caller passing true, such as the repeat callback, applies the
        // final state.
        if (fraction == 1.0f && !applyFinalTranslation) {
            return;
        }

        float startingRotation = ring.getStoredRotation();

        float newEndTrim;
        float newStartTrim;

        float minSweepAngle = 0.01f;
        float maxSweepAngle = 0.79f;


        if (fraction < 0.5f) {
            float interpolatedFraction = fraction / 0.5f;

            float interpolatedValue = fastOutSlowInInterpolator.getInterpolation(interpolatedFraction);

            newStartTrim = ring.getStoredStartTrim();
            // The arc grows from 0.01 to 0.8 turn as the eased value goes from 0 to 1.
            newEndTrim = maxSweepAngle * interpolatedValue + minSweepAngle + newStartTrim;

        } else {
            float interpolatedFraction = ((fraction - 0.5f) / 0.5f);

            float interpolatedValue = fastOutSlowInInterpolator.getInterpolation(interpolatedFraction);

            newEndTrim = ring.getStoredStartTrim() + maxSweepAngle;
            // The end is held at start + 0.79 while the start moves from start - 0.01 to start +
            // 0.78, shrinking the arc from 0.8 back to 0.01 turn.
            newStartTrim = newEndTrim - (maxSweepAngle * (1f - interpolatedValue) + minSweepAngle);
        }

        float rotationAdditional = 0.20999998f;
        // The ring creeps forward by 0.21 turn per cycle on top of the stored rotation.
        float newRotation = startingRotation + (rotationAdditional * fraction);
        // 360 / 5 * 3 is integer arithmetic giving 216, so each cycle turns the drawable 216
        // degrees further; e.g. fraction 0.5 with offset 2 gives 540 degrees.
        float groupRotation = (fraction + rotationOffset) * (360 / 5 * 3);

        ring.setStartTrim(newStartTrim);
        ring.setEndTrim(newEndTrim);
        ring.setRotation(newRotation);
        setRotation(groupRotation);
    }


    /**
     * Blends each ARGB channel linearly and truncates towards zero; e.g. fraction 0.5 between
     * channel values 0 and 200 gives 100.
     */
    private int interpolateColor(float fraction, int start, int end) {
        int startA = (start >> 24) & 0xff;
        int startR = (start >> 16) & 0xff;
        int startG = (start >> 8) & 0xff;
        int startB = start & 0xff;
        int endA = (end >> 24) & 0xff;
        int endR = (end >> 16) & 0xff;
        int endG = (end >> 8) & 0xff;
        int endB = end & 0xff;
        return ((startA + (int) (fraction * (endA - startA))) << 24)
                | ((startR + (int) (fraction * (endR - startR))) << 16)
                | ((startG + (int) (fraction * (endG - startG))) << 8)
                | ((startB + (int) (fraction * (endB - startB))));
    }


}
