/*
 * Provides a token-input widget where the user builds a list of recipients as chips. Each chip is
 * a known address-book contact or free text. Typed text goes through addToken into
 * ContactAdapter.addByName, which matches it to a contact through SuggestionAdapter or keeps it as
 * text. Suggestion picks go through onItemPicked, and the plus button opens a multi-select contact
 * activity whose result comes back through handleActivityResult. The two adapters share state in
 * both directions: ContactAdapter reads avatars from the suggestion adapter, and the suggestion
 * adapter reads the preselected ids from ContactAdapter. Avatars arrive off-thread and are posted
 * back through applyBitmap. The type and infoType fields, set together by setType, decide which
 * contacts validate and which value each chip shows.
 */
package com.talrania.android.utils.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.R;
import com.talrania.android.utils.contacts.ContactItem.ItemType;
import com.talrania.android.utils.contacts.ContactListAdapter.ViewHolder;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.ui.activities.AndroidContactSelectorActivity;
import com.talrania.android.utils.ui.view.ExtendedAutoCompleteTextView;
import com.talrania.android.utils.ui.view.FlowLayout;
import com.talrania.android.utils.ui.view.TokenInputView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class ContactSelectorView extends TokenInputView implements View.OnClickListener {
    private static final Log2 log2 = Log2.getLogger(ContactSelectorView.class);
    protected SuggestionAdapter searchAdapter;
    protected ContactAdapter contactAdapter;
    /**
     * Item type whose first value is shown under each chip and passed to the picker. It falls back
     * to phone when no type is set.
     */
    protected ItemType infoType;
    /**
     * Required item type. When null, PatternValidator accepts any contact and the picker gets no
     * type restriction.
     */
    protected ItemType type = null;
    /**
     * String resource ids for the picker's title and message. Zero means the extra is left out.
     */
    protected int titleResId = 0;
    protected int messageResId = 0;

    /**
     * Validates tokens in two ways: contacts must carry an item of the owner's required type, and
     * typed strings must match the pattern. Each rejection shows the error toast when errorResId
     * is non-zero.
     */
    public static class PatternValidator implements TokenFilter {
        private final Pattern pattern;
        private final int errorResId;
        private final ContactSelectorView owner;

        public PatternValidator(final ContactSelectorView owner, final String pattern, final int errorResId) {
            this(owner, Pattern.compile(pattern), errorResId);
        }

        public PatternValidator(final ContactSelectorView owner, final Pattern pattern, final int errorResId) {
            this.owner = owner;
            this.pattern = pattern;
            this.errorResId = errorResId;
        }

        /**
         * Rejects anything that is not a Contact. Reads owner.type at call time, so a later
         * setType changes which contacts pass.
         */
        @Override
        public boolean acceptObject(final Object object) {
            boolean accepted = false;
            if (object instanceof Contact) {
                if (owner.type != null) {
                    final List<com.talrania.android.utils.contacts.ContactItem> items = ((Contact) object).getItemsOfType(owner.type); // check if there is at least one item of the required type
                    accepted = items != null && !items.isEmpty();
                    if (!accepted) {
                        if (errorResId != 0) {
                            getApp().showToastSafely(null, errorResId, Toast.LENGTH_SHORT);
                        }
                    }
                } else {
                    accepted = true;
                }
            }
            return accepted;
        }

        @Override
        public boolean acceptString(final String code) {
            boolean accepted = true;
            final StringTokenizer tokenizer = new StringTokenizer(code, ",; "); //$NON-NLS-1$
            while (tokenizer.hasMoreTokens()) {
                final String codeToTest = tokenizer.nextToken();
                accepted = pattern == null || pattern.matcher(codeToTest).matches();
                if (!accepted) {
                    if (errorResId != 0) {
                        getApp().showToastSafely(null, errorResId, Toast.LENGTH_SHORT);
                    }
                    break;
                }
            }
            return accepted;
        }
    }

    /**
     * Applies a fixed address pattern to each typed token. Contacts are validated only through the
     * owner's required type.
     */
    public static class EmailValidator extends PatternValidator {
        public EmailValidator(final ContactSelectorView owner, final int errorResId) {
            super(owner, "^[A-Za-z0-9]([A-Za-z0-9.:_%+&\\\\#$?=!,;/'()*-]*[A-Za-z0-9])?@[A-Za-z0-9]([A-Za-z0-9._%+&\\\\!,;/'()*-]*[A-Za-z0-9])?\\.[A-Za-z]{2,9}$", errorResId); //$NON-NLS-1$
        }
    }

    /**
     * A chip entry that wraps either a Contact or a bare free-text label. Ordering uses the label
     * without case.
     */
    public static class ContactItem implements Serializable, Comparable {
        private final Contact contact;
        private String label;

        public ContactItem(Contact contact) {
            this.contact = contact;
            this.label = contact.getDisplayName();
            // A contact with no display name is labelled by its numeric id, so the label is never
            // null for contact-backed items.
            if (label == null) {
                label = String.valueOf(contact.getId());
            }
        }

        public int compareLabel(final ContactItem contactItem) {
            return this.label.compareToIgnoreCase(contactItem.label);
        }

        public Contact getContact() {
            return contact;
        }

        public String getLabel() {
            return label;
        }

        public ContactItem(String label) {
            this.contact = null;
            this.label = label;
        }

        @Override
        public int compareTo(Object another) {
            return compareLabel((ContactItem) another);
        }

        /**
         * Two contact-backed items compare by their contacts. If either side is free text, they
         * compare by label ignoring case. An item also equals a bare Contact equal to its own,
         * which lets list lookups match either form.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o == this) {
                result = true;
            } else if (o instanceof ContactItem) {
                ContactItem ci = ((ContactItem) o);
                if (contact != null && ci.contact != null) {
                    result = contact.equals(((ContactItem) o).contact);
                } else {
                    result = label.equalsIgnoreCase(ci.label);
                }
            } else if (o instanceof Contact && contact != null) {
                result = contact.equals(o);
            }
            return result;
        }

        @Override
        public int hashCode() {
            return label.hashCode();
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Holds the chips shown in the view and caches the id array of contact-backed chips. Every
     * change that adds or removes chips clears the cache.
     */
    public static class ContactAdapter extends ItemAdapter<ContactSelectorView> {
        protected final List<ContactItem> items = new ArrayList<ContactItem>(10);
        /**
         * Cache for getSelectedIds. Null means it must be rebuilt, or that no chip is backed by a
         * contact.
         */
        protected long[] selectedIds = null;
        protected ContactSelectorView selector = null;

        public ContactAdapter(final ContactSelectorView view) {
            super(view);
            this.selector = view;
        }

        /**
         * Builds a chip view from the contact list row layout. The row's checkbox is hidden and
         * dropped from the holder because chips are not selectable. The adapter handles clicks and
         * keys, and the selector handles focus.
         */
        protected View newView(ViewGroup parent) {
            final View itemView = inflater.inflate(R.layout.contact_text_list_item, parent, false);
            final ViewHolder holder = new ViewHolder(itemView);
            if (holder.checkBox != null) {
                ViewUtils.setVisibleOrGone(holder.checkBox, false);
                holder.checkBox = null;
            }
            itemView.setTag(holder);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setOnKeyListener(this);
            itemView.setOnFocusChangeListener(selector);
            return itemView;
        }

        public List<ContactItem> getItems() {
            return items;
        }

        /**
         * Finds the chip's entry from the holder id that getView left behind. A free-text chip at
         * position 2 carries -3, and abs(-3 + 1) gives back index 2.
         */
        @Override
        protected void onViewRemoved(final View child) {
            final ViewHolder holder = (ViewHolder) child.getTag();
            if (holder.itemId >= 0) {
                this.removeById(holder.itemId);
            } else {
                this.removeAt((int) Math.abs(holder.itemId + 1));
            }
        }

        /**
         * Accepts either the ImageView itself or a chip whose tag is a ViewHolder. Null or
         * recycled bitmaps are ignored and the current image stays.
         */
        public void setBitmap(final View view, final Bitmap bitmap) {
            if (view instanceof ImageView) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    ((ImageView) view).setImageBitmap(bitmap);
                }
            } else if (view != null && view.getTag() instanceof ViewHolder) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    ((ViewHolder) view.getTag()).imageView.setImageBitmap(bitmap);
                }
            }
        }

        public void addContact(Contact contact) {
            addItem(new ContactItem(contact), true);
        }

        /**
         * Fills a chip from its entry: the label as title, the first infoType value (or its label)
         * as subtitle, and the avatar.
         */
        protected void bindView(ContactItem item, View view) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            // Free-text chips get a negative id, so getView always rebinds them.
            holder.itemId = item.getContact() == null ? -1 : item.getContact().getId();
            holder.titleView.setText(item.getLabel());
            if (item.getContact() != null) {
                // With no item of infoType, the subtitle line is hidden rather than left showing a
                // previous value.
                List<com.talrania.android.utils.contacts.ContactItem> items = item.getContact().getItemsOfType(selector.infoType);
                if (items != null && !items.isEmpty()) {
                    final com.talrania.android.utils.contacts.ContactItem ci = items.get(0);
                    ViewUtils.setVisibleOrGone(holder.textView, true);
                    holder.textView.setText(ci.getValue() != null ? ci.getValue() : ci.getLabel());
                } else {
                    ViewUtils.setVisibleOrGone(holder.textView, false);
                }
                // Use the cached avatar or start loading it.
                Bitmap bmp = selector.searchAdapter.getCachedBitmap(item.getContact().getId());
                if (bmp == null) {
                    holder.imageView.setImageResource(R.drawable.ic_contact);
                    selector.searchAdapter.loadAvatar(item.getContact(), holder);
                } else if (!bmp.isRecycled()) {
                    holder.imageView.setImageBitmap(bmp);
                }
            } else {
                holder.imageView.setImageResource(R.drawable.ic_contact);
                ViewUtils.setVisibleOrGone(holder.textView, false);
            }
        }

        /**
         * Duplicates, as judged by ContactItem.equals, are skipped. The id cache is cleared
         * anyway.
         */
        public void addItem(ContactItem item, boolean notify) {
            selectedIds = null;
            if (!items.contains(item)) {
                items.add(item);
                if (notify) {
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Typed text becomes a contact chip when the suggestion data finds a contact of that name;
         * otherwise it becomes a free-text chip. A repeat of an existing free-text label, ignoring
         * case, is not added again.
         */
        public void addByName(String text) {
            selectedIds = null;
            Contact contact = selector.searchAdapter.findByName(text);
            if (contact != null) {
                addContact(contact);
            } else {
                ContactItem item = new ContactItem(text);
                if (!items.contains(item)) {
                    items.add(item);
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Makes the contact-backed chips match the given list while keeping every free-text chip.
         * New contacts are appended first, then contacts missing from the list are dropped. The
         * adapter is refreshed only if something changed.
         */
        public void setContacts(final List<Contact> contacts) {
            selectedIds = null;
            boolean changed = false;
            for (Contact contact : contacts) {
                ContactItem item = new ContactItem(contact);
                if (!items.contains(item)) {
                    items.add(item);
                    changed = true;
                }
            }
            // Walks backwards so that removing an index does not shift entries not yet visited.
            for (int idx = items.size() - 1; idx >= 0; idx--) {
                ContactItem item = items.get(idx);
                final Contact contact = item.getContact();
                if (contact != null && !contacts.contains(contact)) {
                    items.remove(idx);
                    changed = true;
                }
            }
            if (changed) {
                notifyDataSetChanged();
            }
        }

        /**
         * An out-of-range position returns false and does not refresh the adapter.
         */
        public boolean removeAt(final int position) {
            boolean result = false;
            if (position >= 0 && position < items.size()) {
                selectedIds = null;
                result = items.remove(position) != null;
                notifyDataSetChanged();
            }
            return result;
        }

        /**
         * Removes only the first chip with that contact id. The break is what makes removal inside
         * the for-each loop end before the iterator is used again.
         */
        public boolean removeById(final long contactId) {
            boolean result = false;
            int i = 0;
            for (ContactItem item : items) {
                if (item.getContact() != null && item.getContact().getId() == contactId) {
                    items.remove(i);
                    selectedIds = null;
                    notifyDataSetChanged();
                    result = true;
                    break;
                }
                i++;
            }
            return result;
        }

        public ContactItem getItemAt(int position) {
            ContactItem result = null;
            if (position >= 0 && position < items.size()) {
                result = items.get(position);
            }
            return result;
        }

        /**
         * Returns ids of contact-backed chips only, in chip order, and caches them until the next
         * change. With three chips where one is free text, ids has length 3 but i ends at 2, so a
         * trimmed two-element copy is cached. With no chips, or only free text, it returns null.
         */
        public long[] getSelectedIds() {
            long[] result = null;
            if (!items.isEmpty()) {
                if (selectedIds == null) {
                    final long[] ids = new long[items.size()];
                    int i = 0;
                    for (ContactItem item : items) {
                        if (item.getContact() != null) {
                            ids[i] = item.getContact().getId();
                            i++;
                        }
                    }
                    if (i > 0) {
                        if (ids.length != i) {
                            selectedIds = new long[i];
                            System.arraycopy(ids, 0, selectedIds, 0, i);
                        } else {
                            selectedIds = ids;
                        }
                    } else {
                        selectedIds = null;
                    }
                }
                result = selectedIds;
            }
            return result;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        /**
         * Ids are positions, so they do not follow an item that moves.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled view is rebound only when it does not already show this contact. Free-text
         * chips are always rebound because their holder id is negative.
         */
        @Override
        public View getView(final int position, final View inputView, final ViewGroup parent) {
            final ContactItem item = getItemAt(position);
            if (item != null) {
                View view = inputView;
                if (view == null) {
                    view = newView(parent);
                }
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder.itemId < 0 || item.getContact() == null || holder.itemId != item.getContact().getId()) {
                    bindView(item, view);
                    if (item.getContact() == null) {
                        // Stores the position as -(position + 1) so onViewRemoved can recover the
                        // index. Position 0 gives -1, which stays negative.
                        holder.itemId = -(position + 1);
                    }
                }
                return view;
            }
            return inputView;
        }

        /**
         * Uses the generic contact string as the accessibility description while there are no
         * chips, and clears it once chips exist.
         */
        @Override
        public void notifyDataSetChanged() {
            if (items == null || items.size() == 0) {
                selector.setContentDescription(selector.getContext().getString(R.string.StrContact));
            } else {
                selector.setContentDescription(""); //$NON-NLS-1$
            }
            // In the layout editor the list refresh is skipped.
            if (!selector.isInEditMode()) {
                super.notifyDataSetChanged();
            }
        }
    }

    /**
     * Supplies the auto-complete suggestions and the avatar loading for the selector, using its
     * own contact data.
     */
    public static class SuggestionAdapter extends ContactListAdapter implements Runnable {
        protected final ContactSelectorView selector;

        public SuggestionAdapter(final ContactSelectorView contactSelectorView, final ItemType[] types, final ItemType infoType) {
            super(contactSelectorView.getContext(), null, null, types, infoType, null, false, false, null);
            this.selector = contactSelectorView;
        }

        /**
         * Bitmaps are delivered through the view's post, so applyBitmap runs on the UI thread even
         * when loading finished elsewhere.
         */
        @Override
        protected void onBitmapLoaded(final long itemId, final Bitmap bitmap, final ViewHolder targetViewHolder) {
            selector.post(new Runnable() {
                @Override
                public void run() {
                    SuggestionAdapter.this.selector.applyBitmap(itemId, bitmap, targetViewHolder);
                }
            });
        }

        /**
         * Contacts already chosen as chips are marked as preselected in the suggestion data.
         */
        @Override
        protected long[] getPreselectedIds() {
            return selector.contactAdapter.getSelectedIds();
        }

        /**
         * The filter is created on first use and reused afterwards.
         */
        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new ContactFilter(this, true);
            }
            return filter;
        }

        /**
         * After the contact data finishes loading, posts itself so visible suggestion rows are
         * refreshed on the UI thread.
         */
        @Override
        protected void markLoaded() {
            super.markLoaded();
            selector.post(this);
        }

        @Override
        public void run() {
            refreshVisibleItems();
        }
    }

    public ContactSelectorView(Context context) {
        super(context);
    }

    public ContactSelectorView(final Context context,
                               final AttributeSet attrs) {
        super(context, attrs);
    }

    private static BaseApplication getApp() {
        return BaseApplication.getInstance();
    }

    public void setSelectorTexts(final int titleResId,
                                 final int messageResId) {
        this.titleResId = titleResId;
        this.messageResId = messageResId;
    }

    /**
     * The holder may have been reused for another item by the time the avatar arrives. If its id
     * no longer matches, the first child chip that still shows itemId receives the bitmap, and if
     * none does, the bitmap is dropped.
     */
    protected void applyBitmap(final long itemId,
                               final Bitmap bitmap,
                               final ContactListAdapter.ViewHolder holder) {
        if (holder != null && holder.itemId == itemId) {
            contactAdapter.setBitmap(holder.imageView, bitmap);
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                if (child.getTag() != null && child.getTag() instanceof ViewHolder &&
                        ((ViewHolder) child.getTag()).itemId == itemId) {
                    contactAdapter.setBitmap(child, bitmap);
                    break;
                }
            }
        }
    }

    /**
     * infoType has to be set before SuggestionAdapter is built, because it is passed to its
     * constructor.
     */
    @Override
    protected void initViews(Context context) {
        setOnFocusChangeListener(this);
        this.contactAdapter = new ContactAdapter(this);
        this.setAdapter(this.contactAdapter);
        this.infoType = ItemType.Phone; // by default display phone numbers
        this.searchAdapter = new SuggestionAdapter(this, null, infoType);
        // Before suggestion data is loaded, the view announces the no-recipient message.
        if ((searchAdapter.items == null || searchAdapter.items.size() == 0)) {
            setContentDescription(context.getString(R.string.StrErrNoRecipient));
        }
        editView = new ExtendedAutoCompleteTextView(context);
        editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        editView.setContentDescription(context.getString(R.string.StrContact));
        configureEditView(context);
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) editView;
        autoCompleteTextView.setAdapter(searchAdapter);
        // Suggestions start only after three characters are typed.
        autoCompleteTextView.setThreshold(3);
        addFooter(editView);
        // A subclass can return null from createAddButton to have no address-book button.
        // Otherwise its clicks go to onClick.
        View button = createAddButton(context);
        if (button != null) {
            button.setOnClickListener(this);
            this.attachView(button);
        }
    }

    /**
     * Requires the view's context to be an Activity, since the cast fails otherwise.
     */
    protected void startForResult(final Intent intent,
                                  final int requestId) {
        ((Activity) getContext()).startActivityForResult(intent, requestId);
    }

    /**
     * Suggestion picks are expected to be Contact objects.
     */
    @Override
    protected void onItemPicked(Object item) {
        contactAdapter.addContact((Contact) item);
    }

    public void addFromText(String email) {
        addToken(email);
    }

    /**
     * Reports whether the suggestion data has loaded, not whether any chip exists.
     */
    public boolean hasContacts() {
        return searchAdapter.isLoaded();
    }

    /**
     * Handles only request 1003, the id onClick uses. It returns true for that request whatever
     * the result code, so callers stop dispatching it.
     */
    public boolean handleActivityResult(final int requestId,
                                        final int resultCode,
                                        final Intent data) {
        boolean result = false;
        if (requestId == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                @SuppressWarnings(value = "unchecked")
                final List<Contact> contacts = (List<Contact>) data.getSerializableExtra("FileDialogActivityResult");
                if (contacts != null) {
                    // Contacts the validator rejects are dropped before the chips are replaced,
                    // walking backwards so removals are safe.
                    if (!contacts.isEmpty() && filter != null) {
                        for (int idx = contacts.size() - 1; idx >= 0; idx--) {
                            if (!filter.acceptObject(contacts.get(idx))) {
                                contacts.remove(idx);
                            }
                        }
                    }
                    // Contact chips now match the picker's selection exactly, while typed
                    // free-text chips remain.
                    contactAdapter.setContacts(contacts);
                    // Focus is returned to typing: either through a posted tap on the edit field,
                    // or by telling the summary that the edit field gained focus.
                    if (summary == null || summary.isAnyChildFocused()) {
                        ViewUtils.postTap(getHandler(), editView);
                    } else {
                        summary.onFocusChanged(editView, true);
                    }
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Builds a square transparent button one line high, padded on every side with the medium
     * spacer.
     */
    protected View createAddButton(final Context context) {
        final ImageButton button = new ImageButton(context);
        button.setImageResource(R.drawable.control_button_plus);
        button.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        button.setContentDescription(context.getString(R.string.StrSelectFromAddressBook));
        final int spacing = getResources().getDimensionPixelSize(R.dimen.default_spacer_medium);
        final int size = getResources().getDimensionPixelSize(R.dimen.full_line);
        button.setLayoutParams(new FlowLayout.FlowLayoutParams(size, size));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(spacing, spacing, spacing, spacing);
        return button;
    }

    /**
     * Starts loading only when data is not loaded yet. Any exception from resetFilter is
     * swallowed, so callers never see a failure here.
     */
    public void loadContacts() {
        if (!searchAdapter.isLoaded()) {
            try {
                searchAdapter.resetFilter();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void addToken(final String token) {
        contactAdapter.addByName(token);
    }

    /**
     * Drops cached avatars and hides the keyboard before the base class clears the tokens.
     */
    @Override
    public void clearAll() {
        searchAdapter.clearCache();
        if (inputManager != null && editView != null) {
            inputManager.hideSoftInputFromWindow(editView.getWindowToken(), 0);
        }
        super.clearAll();
    }

    /**
     * Returns the adapter's own list. Editing it directly bypasses refresh and leaves the id cache
     * stale.
     */
    public List<ContactItem> getContacts() {
        return contactAdapter.getItems();
    }

    public ItemType getType() {
        return type;
    }

    /**
     * Opens the multi-select picker with the current chips preselected, the infoType to display
     * and, when set, the required type. The result arrives in handleActivityResult under request
     * 1003.
     */
    @Override
    public void onClick(final View view) {
        Intent intent = new Intent(getContext(), AndroidContactSelectorActivity.class);
        setSelectorIntent(intent);
        final long[] selectedIds = contactAdapter.getSelectedIds();
        if (selectedIds != null) {
            intent.putExtra("AndroidContactSelectorActivitySelected", selectedIds);
        }
        intent.putExtra("AndroidContactSelectorActivityMultiSelect", true);
        intent.putExtra("AndroidContactSelectorActivityInfoType", infoType);
        // The already loaded suggestion list is passed along only when loading has finished.
        // Otherwise that extra is left out.
        if (searchAdapter.isLoaded()) {
            intent.putExtra("AndroidContactSelectorActivityList", (Serializable) searchAdapter.copyAllItems());
        }
        if (type != null) {
            intent.putExtra("AndroidContactSelectorActivityTypes", new ItemType[]{type});
        }
        startForResult(intent, 1003);
    }

    /**
     * Title and message extras are added only for non-zero resource ids set through
     * setSelectorTexts.
     */
    protected void setSelectorIntent(final Intent intent) {
        if (titleResId != 0) {
            intent.putExtra("AndroidContactSelectorActivityTitle", getContext().getString(titleResId));
        }
        if (messageResId != 0) {
            intent.putExtra("AndroidContactSelectorActivityMessage", getContext().getString(messageResId));
        }
    }

    /**
     * Keeps type and infoType consistent. For example, setType(Email) shows email values and sorts
     * suggestions by email, while setType(null) shows phone numbers with no sort restriction.
     */
    public void setType(final ItemType type) {
        this.type = type;
        if (this.type == null) {
            this.infoType = ItemType.Phone;
        } else {
            this.infoType = type;
        }
        searchAdapter.setSortKey(infoType);
        if (this.type != null) {
            searchAdapter.setSortKeys(new ItemType[]{ type });
        } else {
            searchAdapter.setSortKeys((ItemType[]) null);
        }
    }
}
