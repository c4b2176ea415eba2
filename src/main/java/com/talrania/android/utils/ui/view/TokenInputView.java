/*
 * Lays out token views in a flow with a text editor as a footer, and turns user input into tokens.
 * Pressing the editor action splits the typed text on commas, semicolons and spaces and hands each
 * piece to addToken. Picking an autocomplete entry hands the object to onItemPicked. Both paths
 * pass through the optional TokenFilter first. Subclasses supply those hooks and an ItemAdapter
 * whose token views are removed by long click or the delete key. When a summary format is set,
 * SummaryHelper receives focus changes through onFocusChange and, after a 500 ms pause, collapses
 * the tokens and editor into one summary line showing the token count.
 */
package com.talrania.android.utils.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talrania.android.utils.ResourceIds.DimenRes;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;

import java.text.MessageFormat;
import java.util.StringTokenizer;

public class TokenInputView extends AdapterFlowLayout implements View.OnFocusChangeListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    /**
     * acceptString judges the whole typed text before it is split; acceptObject judges each
     * autocomplete pick.
     */
    public static interface TokenFilter {
        boolean acceptString(String token);
        boolean acceptObject(Object object);
    }

    /**
     * Posted as a Runnable so collapsing or expanding happens only after focus has stayed the same
     * for 500 ms.
     */
    protected static class SummaryHelper implements Runnable {

        /**
         * anyChildFocused is the latest known focus; lastState is true while the summary is shown.
         * The two being equal means the shown state no longer fits the focus and run must switch
         * it.
         */
        protected boolean anyChildFocused = false, lastState = false;
        protected final TokenInputView owner;
        protected final TextView summaryView;
        /**
         * The view that last gained focus, refocused after expanding; cleared when focus is lost.
         */
        protected View focusedView = null;

        protected String textFormat;


        protected SummaryHelper(TokenInputView owner, String textFormat) {
            this.owner = owner;
            this.textFormat = textFormat;
            summaryView = new TextView(owner.getContext());
            summaryView.setLayoutParams(new FlowLayout.FlowLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            summaryView.setPadding(ViewUtils.getPixelSize(owner.getContext(), DimenRes.default_spacer_minimum), 0, 0, 0);
            summaryView.setSingleLine();
            ViewUtils.setVisibleOrGone(summaryView, false);
            owner.addHeader(summaryView);
        }

        private void requestEditorFocus() {
            // run expands before calling this, so a view hidden by the summary is visible again
            // when focus is requested.
            if(focusedView != null && !focusedView.hasFocus() && focusedView.isEnabled() && focusedView.getVisibility() == View.VISIBLE) {
                focusedView.requestFocus();
                if(owner != null && owner.editView != null && owner.editView == focusedView) {
                    try {
                        owner.editView.moveCursorToVisibleOffset();
                        owner.inputManager.showSoftInput(owner.editView, InputMethodManager.SHOW_IMPLICIT);
                    } catch(Exception e) {
                        // failures while showing the keyboard are ignored
                    }
                }
            }
        }

        private void scheduleFocusUpdate() {
            Handler handler = owner.getHandler();
            if(handler != null) {
                handler.removeCallbacks(this);
                // Equal flags mean a switch is due, so it is delayed and any earlier pending run
                // is replaced. Otherwise the state already fits and only focus is restored.
                if(lastState == anyChildFocused) {
                    handler.postDelayed(this, 500l);
                } else {
                    requestEditorFocus();
                }
            } else {
                // Without a handler the view is not attached, so run applies the switch at once.
                if(lastState == anyChildFocused) {
                    run();
                } else {
                    requestEditorFocus();
                }
            }
        }

        public void onFocusChanged(View v, boolean focused) {
            // Repeated reports of the same flag are ignored, so moving focus between two children
            // does not restart the delay.
            if(focused != anyChildFocused) {
                focusedView = !focused ? null : v;
                anyChildFocused = focused;
                scheduleFocusUpdate();
            }
        }

        protected void updateText(String format) {
            textFormat = format;
            // The count excludes headers (the summary itself) and footers (the editor and attached
            // views). For example, 5 children with 1 header and 1 footer format {0} as 3.
            summaryView.setText(MessageFormat.format(textFormat, owner.getChildCount() - owner.getFooterCount() - owner.getHeaderCount()));
        }

        public boolean isAnyChildFocused() {
            return anyChildFocused;
        }

        /**
         * Sets lastState equal to the scanned focus so scheduleFocusUpdate always queues a run,
         * e.g. collapsing 500 ms after the helper is created when nothing has focus.
         */
        protected void refreshFocusState() {
            anyChildFocused = false;
            for(int i = 0, m = owner.getChildCount(); i < m; i++) {
                if(owner.getChildAt(i).hasFocus()) {
                    anyChildFocused = true;
                    break;
                }
            }
            lastState = anyChildFocused;
            scheduleFocusUpdate();
        }

        protected void postHide() {
            // Marking focus as present makes a pending or reposted run expand the tokens before
            // the summary header is removed.
            anyChildFocused = true;
            Handler handler = owner.getHandler();
            if(handler != null) {
                if(lastState) {
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 500l);
                }
                handler.postDelayed(new Runnable() {
                    public void run() {
                        owner.removeHeader(summaryView);
                    }
                }, 500l);
            }
        }

        public void run() {
            if(lastState == anyChildFocused) {
                // Collapsing needs more than one line and no focus; every other case of a due
                // switch expands.
                if(owner.getLines() > 1 && !anyChildFocused) {
                    // m is the index just past the last token, since footers sit after the tokens.
                    int m = owner.getChildCount() - owner.getFooterCount();
                    summaryView.setText(MessageFormat.format(textFormat, m - owner.getHeaderCount()));
                    ViewUtils.setVisibleOrGone(summaryView, true);
                    // The editor is a footer outside the token range, so it is hidden separately.
                    ViewUtils.setVisibleOrGone(owner.editView, false);
                    for(int i = owner.getHeaderCount(); i < m; i++) {
                        ViewUtils.setVisibleOrGone(owner.getChildAt(i), false);
                    }
                    lastState = true;
                } else {
                    ViewUtils.setVisibleOrGone(summaryView, false);
                    ViewUtils.setVisibleOrGone(owner.editView, true);
                    for(int i = owner.getHeaderCount(), m = owner.getChildCount() - owner.getFooterCount(); i < m; i++) {
                        ViewUtils.setVisibleOrGone(owner.getChildAt(i), true);
                    }
                    lastState = false;
                }
            }
            requestEditorFocus();
        }
    }

    /**
     * Base adapter for token views; the view's click, key and long-click listeners drive selection
     * and deletion, and subclasses do the actual removal in onViewRemoved.
     */
    protected abstract static class ItemAdapter<T extends TokenInputView> extends BaseAdapter implements OnClickListener, OnKeyListener, OnLongClickListener {

        protected final T parent;
        protected final LayoutInflater inflater;
        protected ItemAdapter(T parent) {
            this.parent = parent;
            this.inflater = LayoutInflater.from(parent.getContext());
        }

        protected abstract void onViewRemoved(View view);

        private void removeAndFocus(final View view, boolean focusBefore) {
            // The index is taken before removal. With focusBefore it targets the preceding token:
            // deleting the child at index 3 focuses index 2. Without it, index 3 then holds the
            // next child.
            final int index = parent.indexOfChild(view) - (focusBefore ? 1 : 0);
            onViewRemoved(view);
            // Posted so focus is chosen after the removal has taken effect.
            parent.getHandler().post(new Runnable() {
                public void run() {
                    boolean viewFocused = false;
                    if(index >= 0) {
                        View child = parent.getChildAt(index);
                        if(child != null && child.isEnabled() && child.getVisibility() == View.VISIBLE) {
                            child.requestFocus();
                            viewFocused = true;
                        }
                    }
                    // When there is no usable neighbour, a tap on the editor is posted to focus
                    // it.
                    if(!viewFocused && parent.editView.isEnabled() && parent.editView.getVisibility() == View.VISIBLE) {
                        ViewUtils.postTap(parent.getHandler(), parent.editView);
                    }
                }
            });
        }

        public void onClick(View v) {
            v.requestFocus();
        }

        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Deletion happens on key up only; the key-down of the same press falls through and
            // returns false.
            if(v.hasFocus() && keyCode == KeyEvent.KEYCODE_DEL) {
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    removeAndFocus(v, true);
                    return true;
                }
            } else if(parent.editView.isEnabled()) {
                parent.editView.requestFocus();
                return parent.editView.dispatchKeyEvent(event);
            }
            return false;
        }

        public boolean onLongClick(View v) {
            removeAndFocus(v, false);
            return true;
        }
    }

    /**
     * The footer editor that collects text; replaced by setEditView.
     */
    protected EditText editView;
    protected SummaryHelper summary = null;
    protected InputMethodManager inputManager;
    protected TokenFilter filter;

    public TokenInputView(Context context) {
        super(context);
        initViews(context);
    }

    public TokenInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor no editor is created by this constructor.
        if(!this.isInEditMode()) {
            initViews(context);
        }
    }

    protected void initViews(Context context) {
        editView = new ExtendedEditText(context);
        if(!this.isInEditMode()) {        // ignore this in layout editor
            configureEditView(context);
        }
        addFooter(editView);
    }

    /**
     * Empty hook: receives each autocomplete pick that passed the filter.
     */
    protected void onItemPicked(Object item) {

    }

    /**
     * Empty hook: receives each piece of accepted typed text.
     */
    protected void addToken(String token) {

    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // Used by focusEditor and SummaryHelper to show the soft keyboard.
        inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        setClickable(true);
        // A click on the layout itself moves focus to the editor.
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(v.isEnabled()) {
                    focusEditor();
                }
            }
        });
    }

    protected void configureEditView(Context context) {
        ViewUtils.setViewBackground(editView, (Drawable) null);
        editView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        int minWidth = ViewUtils.getPixelSize(context, DimenRes.text_list_view_min_width);
        // Layout params are only created when missing, so params already set on a supplied editor
        // are kept.
        if(editView.getLayoutParams() == null) {
            int fullLine = getResources().getDimensionPixelSize(DimenRes.full_line);
            FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fullLine);
            if(editView instanceof AutoCompleteTextView) {
                int dropDownOffset = ViewUtils.getPixelSize(context, DimenRes.text_list_view_offset);
                ((AutoCompleteTextView)editView).setDropDownVerticalOffset(dropDownOffset);
            }
            params.setMinWidth(minWidth);
            params.setLineBreak(true);
            editView.setLayoutParams(params);
        }
        editView.setPadding(0, editView.getPaddingTop(), 0, editView.getPaddingBottom());
        editView.setMinWidth(minWidth);
        editView.setOnEditorActionListener(this);

        if(editView instanceof AutoCompleteTextView) {
            ((AutoCompleteTextView)editView).setOnItemClickListener(this);
        }

        editView.setOnFocusChangeListener(this);
        editView.setOnKeyListener(new OnKeyListener() {
            private boolean backspacePressed = false;

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Backspace in an empty editor with at least one token: the key-down is consumed
                // and the key-up focuses the last token. A second backspace then reaches
                // ItemAdapter.onKey and deletes that token.
                if (keyCode == KeyEvent.KEYCODE_DEL && editView.getEditableText().length() == 0 && TokenInputView.this.getChildCount() > getHeaderCount() + getFooterCount()) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        backspacePressed = true;
                        return true;
                    } else if(backspacePressed) {
                        backspacePressed = false;
                        // Tokens follow the headers, so the last one is at headerCount + adapter
                        // count - 1.
                        View child = TokenInputView.this.getChildAt(getHeaderCount() + TokenInputView.this.adapter.getCount() - 1);
                        if(child != null && child.isEnabled() && child.getVisibility() == VISIBLE) {
                            child.requestFocus();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Adds an extra view after the editor as a footer, with fixed flow params, and routes its
     * focus changes to the summary.
     */
    public void attachView(View child) {
        if(child.getLayoutParams() != null) {
            if(child.getLayoutParams() instanceof FlowLayout.FlowLayoutParams) {
                ((FlowLayout.FlowLayoutParams)child.getLayoutParams()).setFix(true);
            } else {
                FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(child.getLayoutParams());
                params.setFix(true);
                child.setLayoutParams(params);
            }
        } else {
            FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setFix(true);
            child.setLayoutParams(params);
        }
        child.setOnFocusChangeListener(this);
        addFooter(child);
    }

    protected void focusEditor() {
        // With the summary collapsed and nothing focused, this goes through the helper so the
        // tokens are expanded before the editor gets focus.
        if(summary != null && !summary.anyChildFocused) {
            summary.onFocusChanged(editView, true);
        } else {
            editView.requestFocus();
            editView.moveCursorToVisibleOffset();
            inputManager.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public TokenFilter getFilter() {
        return filter;
    }

    public String getSummaryText() {
        // Returns the format pattern, not the rendered summary.
        return summary != null ? summary.textFormat: null;
    }

    public EditText getTextView() {
        return editView;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(v.isEnabled()) {
            String text = editView.getText().toString();
            // The filter sees the whole text before splitting. For example, "a, b;c" yields the
            // tokens "a", "b" and "c", and repeated delimiters give no empty tokens.
            if(!StringUtils.isNullOrEmpty(text) && (filter == null || filter.acceptString(text))) {
                editView.setText("");
                StringTokenizer t = new StringTokenizer(text, ",; ");
                while(t.hasMoreTokens()) {
                    addToken(t.nextToken());
                }
                ViewUtils.postTap(getHandler(), editView);
            }
        }
        // Always consumed, even when the text is empty or rejected.
        return true;
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if(summary != null) {
            summary.onFocusChanged(v, hasFocus);
        }
    }

    public void onItemClick(AdapterView<?> view, View v, int position, long id) {
        // Guards against a position beyond the adapter's current count.
        if(view.getAdapter() != null && view.getAdapter().getCount() > position) {
            Object item = view.getAdapter().getItem(position);
            if(item != null && (filter == null || filter.acceptObject(item))) {
                editView.setText("");
                onItemPicked(item);
                ViewUtils.postTap(getHandler(), editView);
            }
        }
    }

    public <T extends ListAdapter & Filterable> void setAutoCompleteListAdapter(T adapter) {
        if(adapter != null) {
            // An adapter needs an autocomplete editor and a null adapter a plain one, so the
            // editor is swapped only when its type does not match.
            if(editView == null || !(editView instanceof AutoCompleteTextView)) {
                setEditView(new ExtendedAutoCompleteTextView(getContext()));
            }

            ((AutoCompleteTextView)editView).setAdapter(adapter);
        } else {
            if(editView == null || editView instanceof AutoCompleteTextView) {
                setEditView(new ExtendedEditText(getContext()));
            }
        }
    }

    public void setEditView(EditText editView) {
        if(this.editView != null) {
            // detach the previous edit view from the footers
            removeFooter(this.editView);
        }
        this.editView = editView;
        configureEditView(getContext());
        addFooter(this.editView);
        // bringChildToFront moves each other footer to the end of the child list, so attached
        // views keep following the new editor.
        for(View v: footers) {
            if(v != this.editView) {
                bringChildToFront(v);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Children are updated only on an actual change.
        if(enabled != isEnabled()) {
            for(int i = 0, m = getChildCount(); i < m; i++) {
                getChildAt(i).setEnabled(enabled);
            }
            super.setEnabled(enabled);
        }
    }

    public void setFilter(TokenFilter filter) {
        this.filter = filter;
    }

    /**
     * The format is a MessageFormat pattern with the token count as {0}; "{0} recipients" with 3
     * tokens shows "3 recipients". Null hides and drops the summary.
     */
    public void setSummaryText(String textFormat) {
        if(textFormat != null) {
            if(summary != null) {
                summary.updateText(textFormat);
            } else {
                summary = new SummaryHelper(this, textFormat);
                summary.refreshFocusState();
            }
        } else if(summary != null) {
            summary.postHide();
            summary = null;
        }
    }
}
