/*
 * Arranges visible children in rows from left to right. A new row starts when the next child would
 * cross the right padding or when its FlowLayoutParams ask for a break. onMeasure walks the
 * children once, measuring each and recording every row's height and used width. onLayout repeats
 * the walk and reads those records to place each row by gravity and each child within its row by
 * child gravity, so it relies on a preceding measure pass. Gaps are the larger of the configured
 * spacing and the child's own margin.
 */
package com.talrania.android.utils.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;

import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;

public class FlowLayout extends ViewGroup {
    protected static final Log2 log = Log2.getLogger(FlowLayout.class);
    /**
     * Per-row height and used width from the last measure, indexed by row. They grow as rows are
     * added and are trimmed to exactly the row count when at least one row was found.
     */
    private int[] lineHeights = new int[5];
    private int[] lineWidths = new int[5];
    private boolean measured = false;
    private int lineCount = 0;
    private boolean inLayout = false;
    private boolean inMeasure = false;

    /**
     * Horizontal alignment of rows, matched against LEFT, RIGHT and CENTER as exact values; any
     * other value aligns left.
     */
    @ViewDebug.ExportedProperty(mapping = {@ViewDebug.IntToString(from = -1, to = "NONE"), @ViewDebug.IntToString(from = 0, to = "NONE"), @ViewDebug.IntToString(from = Gravity.LEFT, to = "LEFT"), @ViewDebug.IntToString(from = Gravity.RIGHT, to = "RIGHT"), @ViewDebug.IntToString(from = Gravity.CENTER, to = "CENTER")})
    private int gravity = Gravity.LEFT;
    private int lineSpacing = 1;

    @ViewDebug.ExportedProperty(mapping = {@ViewDebug.IntToString(from = -1, to = "NONE"), @ViewDebug.IntToString(from = 0, to = "NONE"), @ViewDebug.IntToString(from = Gravity.TOP, to = "TOP"), @ViewDebug.IntToString(from = Gravity.BOTTOM, to = "BOTTOM"), @ViewDebug.IntToString(from = Gravity.CENTER, to = "CENTER")})
    private int childGravity = Gravity.TOP;
    private int horizontalSpacing = 1;

    public FlowLayout(Context context) {
        super(context);
    }

    /**
     * Spacing and gravity come from attributes read without a namespace. In the editor preview the
     * spacing attributes are skipped, and both spacings stay at 1 pixel.
     */
    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        String lineSpacingValue = attrs.getAttributeValue(null, "lineSpacing");
        String horizontalSpacingValue = attrs.getAttributeValue(null, "horizontalSpacing");
        lineSpacing = isInEditMode() ? lineSpacing : ViewUtils.getPixelSizeOrDefault(getContext(), lineSpacingValue, lineSpacing);
        horizontalSpacing = isInEditMode() ? horizontalSpacing : ViewUtils.getPixelSizeOrDefault(getContext(), horizontalSpacingValue, horizontalSpacing);

        gravity = parseGravity(attrs, "gravity", gravity);
        childGravity = parseGravity(attrs, "childGravity", childGravity);
    }

    /**
     * Left edge of a row. RIGHT puts the row against the right padding. CENTER rounds half the
     * free space up and subtracts it: with width 100, no padding and a 39-pixel row, left is 61,
     * half of 61 rounds to 31, and the row starts at 30. Rows past the recorded widths start at
     * the left padding.
     */
    private int getLineStart(int line, int maxWidth) {
        if (line >= lineWidths.length) {
            return getPaddingLeft();
        }
        switch (gravity) {
            case Gravity.RIGHT:
                return maxWidth - getPaddingRight() - lineWidths[line];
            case Gravity.CENTER:
                int left = maxWidth - getPaddingRight() - lineWidths[line];
                return left - ((left - getPaddingLeft() & 1) == 1 ? (left - getPaddingLeft()) / 2 + 1 : (left - getPaddingLeft()) / 2);
            case Gravity.LEFT:
            default:
                return getPaddingLeft();
        }
    }

    /**
     * BOTTOM pushes the content to the far end. CENTER rounds half the difference up, so a
     * difference of 5 gives 3. TOP, 0 or any other value gives 0.
     */
    private static int getGravityOffset(int container, int content, int gravity) {
        switch (gravity) {
            case Gravity.BOTTOM:
                return container - content;
            case Gravity.CENTER:
                int diff = container - content;
                return (diff & 1) == 1 ? diff / 2 + 1 : diff / 2;
            case Gravity.TOP:
            case 0:
            default:
                return 0;
        }
    }

    /**
     * An explicit positive height is measured exactly; otherwise the parent height spec is used.
     * MATCH_PARENT and fixed widths are exact. Any other width is measured AT_MOST the larger of
     * the available width and minWidth. If the child still comes out narrower than minWidth, it is
     * measured again exactly at minWidth, so with minWidth 80 a 50-pixel result becomes 80.
     */
    private static void measureFlowChild(View child, int maxAvailWidth, int parentHeightSpec) {
        int minWidth = 0;
        int widthSpec;
        if (child.getLayoutParams() instanceof FlowLayoutParams) {
            minWidth = ((FlowLayoutParams) child.getLayoutParams()).getMinWidth();
        }
        int width = child.getLayoutParams().width;
        int heightSpec = child.getLayoutParams().height > 0 ?
                MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, MeasureSpec.EXACTLY) :
                parentHeightSpec;

        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            widthSpec = MeasureSpec.makeMeasureSpec(maxAvailWidth >= minWidth ? maxAvailWidth : minWidth, MeasureSpec.EXACTLY);
            child.measure(widthSpec, heightSpec);
        } else if (width > 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            child.measure(widthSpec, heightSpec);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(maxAvailWidth < minWidth ? minWidth : maxAvailWidth, MeasureSpec.AT_MOST);
            child.measure(widthSpec, heightSpec);
            if (child.getMeasuredWidth() < minWidth) {
                widthSpec = MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.EXACTLY);
                child.measure(widthSpec, heightSpec);
            }
        }
    }

    /**
     * count must not exceed the current length.
     */
    private static int[] trimArray(int[] lines, int count) {
        if (lines.length != count) {
            int[] newLines = new int[count];
            System.arraycopy(lines, 0, newLines, 0, count);
            lines = newLines;
        }
        return lines;
    }

    /**
     * Grows once, by delta, only when the array is shorter than minCount. onMeasure asks for one
     * slot past the current row index just before writing that row, so the array already holds all
     * earlier rows and one step is enough.
     */
    private static int[] growArray(int[] lines, int minCount, int delta) {
        if (lines.length < minCount) {
            int[] newLines = new int[lines.length + delta];
            System.arraycopy(lines, 0, newLines, 0, lines.length);
            lines = newLines;
        }
        return lines;
    }

    /**
     * Accepts center, right, left, top and bottom in any case, or else a decimal integer. A
     * missing or unparsable value returns the default.
     */
    private static int parseGravity(AttributeSet attrs, String attributeName, int defaultValue) {
        String value = attrs.getAttributeValue(null, attributeName);
        if (value != null) {
            if (value.equalsIgnoreCase("center")) {
                defaultValue = Gravity.CENTER;
            } else if (value.equalsIgnoreCase("right")) {
                defaultValue = Gravity.RIGHT;
            } else if (value.equalsIgnoreCase("left")) {
                defaultValue = Gravity.LEFT;
            } else if (value.equalsIgnoreCase("top")) {
                defaultValue = Gravity.TOP;
            } else if (value.equalsIgnoreCase("bottom")) {
                defaultValue = Gravity.BOTTOM;
            } else {
                try {
                    defaultValue = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    // not a number: keep the default
                }
            }
        }
        return defaultValue;
    }

    private void setOnLayout(boolean state) {
        inLayout = state;
    }

    private void setOnMeasure(boolean state) {
        inMeasure = state;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet paramAttributeSet) {
        return createLayoutParams(paramAttributeSet);
    }

    public FlowLayoutParams createLayoutParams(AttributeSet paramAttributeSet) {
        return new FlowLayoutParams(getContext(), paramAttributeSet);
    }

    protected FlowLayoutParams copyLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new FlowLayoutParams(layoutParams);
    }

    /**
     * Only FlowLayoutParams pass, so children added through the ViewGroup add methods have other
     * params converted by generateLayoutParams(ViewGroup.LayoutParams).
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return layoutParams instanceof FlowLayoutParams;
    }

    public boolean isOnLayout() {
        return this.inLayout;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new FlowLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Keeps width and height; the copy starts with no line break, no fix flag, no minimum width
     * and child gravity 0.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return copyLayoutParams(p);
    }

    public int getChildGravity() {
        return childGravity;
    }

    public int getGravity() {
        return gravity;
    }

    public int getHorizontalSpacing() {
        return horizontalSpacing;
    }


    public int getLineSpacing() {
        return lineSpacing;
    }

    public int getLines() {
        return measured ? lineCount : 0;
    }

    /**
     * charLeft and charTop form the pen position. Each child is placed at the pen, which then
     * moves right by the child's width plus spacing. When a child must start a new row, the pen
     * drops by the finished row's recorded height and returns to that row's gravity-based start.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        setOnLayout(true);
        int width = r - l;
        int charLeft = getLineStart(0, width);
        int charTop = getPaddingTop();

        int line = 0;
        boolean firstInLine = true;
        int lineHeight = lineHeights[0];

        int hSpace;
        int vSpace;

        int measuredWidth;
        int measuredHeight;
        int lineChildGravity;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view.getVisibility() != GONE) {
                measuredWidth = view.getMeasuredWidth();
                measuredHeight = view.getMeasuredHeight();

                hSpace = horizontalSpacing;
                vSpace = lineSpacing;
                lineChildGravity = childGravity;
                int leftSpace;

                boolean breakLine;
                boolean newLine;
                int lineTopSpace = 0;

                // Right and bottom margins count only when they are larger than the layout
                // spacing. The top margin shifts the child down inside its row. The left margin is
                // skipped while firstInLine is set.
                if (view.getLayoutParams() instanceof MarginLayoutParams) {
                    MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
                    hSpace = Math.max(hSpace, params.rightMargin);
                    leftSpace = firstInLine ? 0 : params.leftMargin;
                    lineTopSpace = params.topMargin;
                    vSpace = Math.max(vSpace, params.bottomMargin);
                } else {
                    leftSpace = 0;
                }
                if (view.getLayoutParams() instanceof FlowLayoutParams) {
                    FlowLayoutParams params = (FlowLayoutParams) view.getLayoutParams();
                    breakLine = firstInLine ? false : params.lineBreak;
                    newLine = charLeft + measuredWidth + leftSpace > width - getPaddingRight();
                    lineChildGravity = params.childGravity != 0 ? params.childGravity : childGravity;
                } else {
                    breakLine = false;
                    newLine = charLeft + measuredWidth + leftSpace > width - getPaddingRight();
                }

                // A row past the recorded heights keeps the previous row's height.
                if (breakLine || newLine) {
                    charTop += lineHeights[line];
                    charLeft = getLineStart(++line, width);
                    lineHeight = line < lineHeights.length ? lineHeights[line] : lineHeight;
                    firstInLine = true;
                    leftSpace = 0;
                } else {
                    firstInLine = false;
                }

                // The child is aligned inside the row height less its top margin and bottom
                // spacing. For a 40-pixel row with top margin 4, spacing 6 and a 20-pixel CENTER
                // child, the box is 30 and the child sits 5 pixels below the margin.
                int childTop = charTop + lineTopSpace;
                int top = childTop + getGravityOffset(lineHeight - lineTopSpace - vSpace, measuredHeight, lineChildGravity);
                view.layout(charLeft + leftSpace, top, charLeft + leftSpace + measuredWidth, top + measuredHeight);
                charLeft += measuredWidth + leftSpace + hSpace;
            }
        }
        setOnLayout(false);
    }

    /**
     * Needs a width limit, since rows wrap at it. width holds the current row's used width
     * including the trailing gap of its last child, wrapLineHeight holds the tallest child so far,
     * and wrapCounterSize holds the summed heights of finished rows.
     */
    @Override
    @SuppressLint("Assert")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setOnMeasure(true);
        assert MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int availWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int availHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int wrapCounterSize = 0;
        int wrapLineHeight = 0;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // Children are limited to the available height only under AT_MOST; under EXACTLY or
        // UNSPECIFIED they are measured without a height limit.
        int heightSpec = mode == MeasureSpec.AT_MOST ?
                MeasureSpec.makeMeasureSpec(availHeight, MeasureSpec.AT_MOST) :
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int width = 0;
        int line = 0;
        // trailing spacing of the previous visible child, not counted in a finished line's width
        int prevHSpace = 0;
        int topSpace;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v.getVisibility() != View.GONE) {
                // A forced break ends only a non-empty row.
                if ((v.getLayoutParams() instanceof FlowLayoutParams) && width != 0 && ((FlowLayoutParams) v.getLayoutParams()).lineBreak) {
                    wrapCounterSize += wrapLineHeight;
                    lineHeights = growArray(lineHeights, line + 1, 5);
                    lineHeights[line] = wrapLineHeight;
                    lineWidths = growArray(lineWidths, line + 1, 5);
                    // Drops the trailing gap: children 30 and 40 wide with spacing 5 leave width
                    // at 80, which is stored as 75.
                    lineWidths[line] = width - prevHSpace;
                    width = 0;
                    wrapLineHeight = 0;
                    line++;
                }

                topSpace = lineSpacing;
                int hSpace = horizontalSpacing;
                int leftSpace = 0;
                if (v.getLayoutParams() instanceof MarginLayoutParams) {
                    MarginLayoutParams params = (MarginLayoutParams) v.getLayoutParams();
                    // A child's share of the row height includes the larger of lineSpacing and its
                    // top plus bottom margins.
                    topSpace = Math.max(lineSpacing, params.topMargin + params.bottomMargin);
                    hSpace = Math.max(horizontalSpacing, params.rightMargin);
                    leftSpace = width == 0 ? 0 : params.leftMargin;
                }

                // A MATCH_PARENT child takes what is left of the row after room is reserved for
                // the visible fix children directly after it; the first visible non-fix child ends
                // that run. Each reserved child adds its width, left margin and gap, and the last
                // gap is removed again when that child has margins. Example: 300 available on an
                // empty row, spacing 5 and one 50-pixel fix child without margins reserve 55,
                // leaving 245.
                if (v.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
                    // reserve room for the directly following "fix" children on the same line
                    int expectedWidth = 0;
                    MarginLayoutParams layoutParams = null;
                    for (int j = i + 1; j < childCount; j++) {
                        View w;
                        View v1 = getChildAt(j);
                        if (v1.getVisibility() != GONE) {
                            if ((v1.getLayoutParams() instanceof FlowLayoutParams) && ((FlowLayoutParams) v1.getLayoutParams()).fix) {
                                int wrapperHint;
                                w = v1;
                                measureFlowChild(w, availWidth, heightSpec);
                                wrapperHint = w.getMeasuredWidth();
                                expectedWidth += wrapperHint;
                                if (w.getLayoutParams() instanceof MarginLayoutParams) {
                                    layoutParams = (MarginLayoutParams) w.getLayoutParams();
                                    expectedWidth += layoutParams.leftMargin + Math.max(horizontalSpacing, layoutParams.rightMargin);
                                } else {
                                    layoutParams = null;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    if (layoutParams != null) {
                        expectedWidth -= Math.max(horizontalSpacing, layoutParams.rightMargin);
                    }
                    int space = availWidth - width - leftSpace - (expectedWidth > 0 ? hSpace + expectedWidth : 0);
                    measureFlowChild(v, space, heightSpec);
                    // If the child needs more than that, for instance because of minWidth, the row
                    // is closed and the child is measured again against the full width less the
                    // same reservation.
                    if (v.getMeasuredWidth() > space) {
                        wrapCounterSize += wrapLineHeight;
                        lineHeights = growArray(lineHeights, line + 1, 5);
                        lineHeights[line] = wrapLineHeight;
                        lineWidths = growArray(lineWidths, line + 1, 5);
                        lineWidths[line] = width - prevHSpace;
                        line++;
                        width = 0;
                        leftSpace = 0;
                        wrapLineHeight = 0;
                        measureFlowChild(v, availWidth - (expectedWidth > 0 ? hSpace + expectedWidth : 0), heightSpec);
                    }
                } else {
                    measureFlowChild(v, availWidth, heightSpec);
                }

                int wrapperWidth = v.getMeasuredWidth();
                int wrapperHeight = v.getMeasuredHeight() + topSpace;
                // A child that does not fit closes the row and opens the next one. When the row
                // was still empty, as with a child wider than the available width, a zero-height
                // row is recorded first.
                if ((width + wrapperWidth + leftSpace) > availWidth) {
                    lineHeights = growArray(lineHeights, line + 1, 5);
                    lineHeights[line] = wrapLineHeight;
                    lineWidths = growArray(lineWidths, line + 1, 5);

                    lineWidths[line] = width - prevHSpace;
                    line++;
                    width = wrapperWidth + hSpace;
                    wrapCounterSize += wrapLineHeight;
                    wrapLineHeight = wrapperHeight;
                } else {
                    wrapLineHeight = Math.max(wrapLineHeight, wrapperHeight);
                    width += wrapperWidth + hSpace + leftSpace;
                }
                prevHSpace = hSpace;
            }
        }

        // Records the last row unless its height is 0.
        if (wrapLineHeight > 0) {
            lineHeights = growArray(lineHeights, line + 1, 1);
            lineHeights[line] = wrapLineHeight;
            lineWidths = growArray(lineWidths, line + 1, 1);
            lineWidths[line] = width - prevHSpace;
            line++;
        }

        if (line > 0) {
            lineHeights = trimArray(lineHeights, line);
            lineWidths = trimArray(lineWidths, line);
        }
        lineCount = line;

        // The last row's height, still held in wrapLineHeight, is added only here. Under AT_MOST
        // the total is replaced by the available height when it doesn't fit, and under EXACTLY it
        // is always the available height. The width is always the full spec size.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            wrapCounterSize += wrapLineHeight;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST && wrapCounterSize + wrapLineHeight < availHeight) {
            wrapCounterSize += wrapLineHeight;
        } else {
            wrapCounterSize = availHeight;
        }

        setMeasuredDimension(
                getPaddingLeft() + availWidth + getPaddingRight(),
                wrapCounterSize + getPaddingTop() + getPaddingBottom());
        setOnMeasure(false);
        measured = true;
    }

    /**
     * These setters only store the value, which applies on the next measure or layout; they do not
     * request one.
     */
    public void setChildGravity(int childGravity) {
        this.childGravity = childGravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    /**
     * Per-child options read from namespace-less attributes. lineBreak starts a new row before the
     * child, fix reserves room for it beside a preceding MATCH_PARENT sibling, minWidth is the
     * smallest width measureFlowChild allows, and childGravity 0 falls back to the layout's.
     */
    public static class FlowLayoutParams extends MarginLayoutParams {
        private boolean lineBreak = false;
        private boolean fix = false;
        private int minWidth = 0;

        @ViewDebug.ExportedProperty(mapping = {@ViewDebug.IntToString(from = -1, to = "NONE"), @ViewDebug.IntToString(from = 0, to = "NONE"), @ViewDebug.IntToString(from = Gravity.TOP, to = "TOP"), @ViewDebug.IntToString(from = Gravity.BOTTOM, to = "BOTTOM"), @ViewDebug.IntToString(from = Gravity.CENTER, to = "CENTER")})
        private int childGravity = 0;

        public FlowLayoutParams(int w, int h) {
            super(w, h);
        }

        public FlowLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            lineBreak = attrs.getAttributeBooleanValue(null, "lineBreak", lineBreak);
            this.fix = attrs.getAttributeBooleanValue(null, "fix", this.fix);
            childGravity = parseGravity(attrs, "childGravity", childGravity);
            minWidth = ViewUtils.getPixelSizeOrDefault(context, attrs.getAttributeValue(null, "minWidth"), minWidth);
        }

        public FlowLayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        public int getMinWidth() {
            return minWidth;
        }

        public void setMinWidth(int minWidth) {
            this.minWidth = minWidth;
        }

        public void setLineBreak(boolean lineBreak) {
            this.lineBreak = lineBreak;
        }

        public void setFix(boolean fix) {
            this.fix = fix;
        }
    }
}
