/*
 * Gathers the integer IDs of a fixed set of Android resources under public static nested classes,
 * one per resource type, so callers write names such as ResourceIds.StringRes.StrOK or
 * ResourceIds.LayoutRes.media_grid. Every field is read from the matching type inside R and is
 * never reassigned. No field holds a resource's value: each int, or int array in StyleableRes, is
 * a key that has to be passed to an Android API such as Resources, LayoutInflater, MenuInflater or
 * obtainStyledAttributes to reach the text, color, layout or attributes it names. The nested
 * classes share no state and need no call order.
 */
package com.talrania.android.utils;

/**
 * Contains the resource IDs used in the library.
 * 
 */
public final class ResourceIds
{
    /**
     * Contains the IDs of resources.
     * 
     */
    public static final class IdRes
    {
        /**
         * Each field copies the same-named field of R. With no import, R resolves to the generated
         * class in this package, com.talrania.android.utils. Moving this file to another package, or
         * renaming or removing a resource, stops it compiling until the matching line here is
         * changed. The numbers are assigned when resources are built and can differ from one build
         * to the next, so they should not be stored beyond the running process. If the R fields
         * are compile-time constants, callers get the number inlined and must be recompiled when
         * it changes; otherwise the number is read when this nested class is initialized. View IDs
         * are looked up with findViewById on a view inflated from a layout that declares them; a
         * hierarchy without the ID yields null.
         */
        public static final int frag_preferences = R.id.frag_preferences;

        /**
         * All names in this class come from the single ID space under R.id, not from one layout.
         * An ID can be declared in several layouts. findViewById returns the first view carrying
         * it in a depth-first walk from the view it is called on, so a tree that holds two such
         * layouts gives back only the earlier match.
         */
        public static final int ll_contact_selector = R.id.ll_contact_selector;
        
        public static final int ll_fix_for_fillViewport_margin = R.id.ll_fix_for_fillViewport_margin;
        
        public static final int scroll_container = R.id.scroll_container;
        
        /**
         * When a hierarchy saves instance state, each view with an ID stores its state, such as a
         * checkable view's checked flag, under that ID. A view with no ID saves nothing. Two views
         * that share one ID in a hierarchy end up restoring from the same saved entry.
         */
        public static final int cb_selected = R.id.cb_selected;

        public static final int fl_feedback_send = R.id.fl_feedback_send;

        public static final int feedback = R.id.feedback;

        public static final int tv_name_label = R.id.tv_name_label;

        public static final int et_name = R.id.et_name;

        public static final int tv_email_label = R.id.tv_email_label;

        public static final int et_email = R.id.et_email;

        public static final int tv_message_label = R.id.tv_message_label;

        public static final int et_message = R.id.et_message;

        public static final int tv_screenshot_label = R.id.tv_screenshot_label;
        
        public static final int ll_screenshot = R.id.ll_screenshot;

        public static final int tv_screenshot_send = R.id.tv_screenshot_send;

        public static final int iv_screenshot = R.id.iv_screenshot;

        public static final int sv_screenshots = R.id.sv_screenshots;
        
        public static final int cb_screenshot_send = R.id.cb_screenshot_send;
        
        public static final int ll_page = R.id.ll_page;

        public static final int ll_screenshots = R.id.ll_screenshots;

        public static final int ll_feedback_screenshot = R.id.ll_feedback_screenshot;

        public static final int fl_icon = R.id.fl_icon;

        public static final int pb_loading = R.id.pb_loading;

        public static final int iv_image = R.id.iv_image;
        
        public static final int lv_list = R.id.lv_list;

        public static final int tv_text = R.id.tv_text;

        public static final int list_entry = R.id.list_entry;

        public static final int tv_error = R.id.tv_error;

        public static final int ll_file_browser = R.id.ll_file_browser;

        public static final int ll_gray_overlay = R.id.ll_gray_overlay;

        public static final int tv_title = R.id.tv_title;

        public static final int gv_grid = R.id.gv_grid;

        public static final int ll_media_grid = R.id.ll_media_grid;

        public static final int iv_more = R.id.iv_more;

        public static final int iv_select = R.id.iv_select;

        public static final int iv_overlay = R.id.iv_overlay;

        public static final int v_separator = R.id.v_separator;

        /**
         * A value from R.id can also be set on a menu item. Where it is, the selected item is
         * recognised by comparing MenuItem.getItemId() with this field rather than through
         * findViewById.
         */
        public static final int action_search = R.id.action_search;
    }

    /**
     * Contains the IDs of styles.
     * 
     */
    public static final class StyleRes
    {

        /**
         * Style and theme IDs both come from R.style, so nothing in this class marks whether an
         * entry is meant as a view style, a theme or a text appearance. That follows only from the
         * attributes the style sets and from where the ID is passed. As the defStyleRes argument
         * of a View constructor, a style applies only when defStyleAttr is 0 or the current theme
         * does not set that attribute.
         */
        public static final int PageLabel = R.style.PageLabel;

        public static final int ButtonFontStyle = R.style.ButtonFontStyle;
        
        public static final int AdditionalText = R.style.AdditionalText;
        
        public static final int DefaultHeaderText = R.style.DefaultHeaderText;
        
        public static final int DefaultListHeader = R.style.DefaultListHeader;
        
        public static final int DefaultText = R.style.DefaultText;
        
        public static final int ErrorText = R.style.ErrorText;
        
        public static final int ListDescriptionText = R.style.ListDescriptionText;
        
        public static final int ListEntry = R.style.ListEntry;

        /**
         * A theme ID given to Activity.setTheme affects only views inflated afterwards, so it has
         * to be set before setContentView. Views that already exist keep the attribute values they
         * were built with.
         */
        public static final int DefaultActivityTheme = R.style.DefaultActivityTheme;

        public static final int BackgroundPageWrapper = R.style.BackgroundPageWrapper;

        public static final int PageValue = R.style.PageValue;

        /**
         * Dots in a declared style name become underscores in the generated field, so a field like
         * this one may stand for a style written with dots. In that case the part of the name
         * before the last dot acts as its parent unless a parent attribute is given.
         */
        public static final int Widget_ActionBar = R.style.Widget_ActionBar;

        public static final int Widget_ImageButton = R.style.Widget_ImageButton;

        public static final int Widget_DropDownNav = R.style.Widget_DropDownNav;

        public static final int Widget_DropDownItemLight = R.style.Widget_DropDownItemLight;

        /**
         * If used as a dialog theme, this ID goes to a Dialog or AlertDialog.Builder constructor
         * that takes a theme resource, and the dialog's context is wrapped with it. Views inflated
         * through the dialog's context then pick up its attributes, while views inflated from the
         * activity's context do not.
         */
        public static final int DefaultDialogTheme = R.style.DefaultDialogTheme;

        public static final int Widget_Button = R.style.Widget_Button;

        public static final int Widget_Spinner_ActionBarDropDown = R.style.Widget_Spinner_ActionBarDropDown;

        public static final int Widget_PopupMenu = R.style.Widget_PopupMenu;

        public static final int Widget_DropDownListView = R.style.Widget_DropDownListView;

        public static final int VerticalSeparator = R.style.VerticalSeparator;

        public static final int VerticalSeparatorLight = R.style.VerticalSeparatorLight;

        public static final int PageElement = R.style.PageElement;

        public static final int PageElementWithSeparator = R.style.PageElementWithSeparator;
        
        public static final int Widget_ActionBarTitleText = R.style.Widget_ActionBarTitleText;
        
        public static final int Widget_ActionBarTabText = R.style.Widget_ActionBarTabText;
        
        public static final int Widget_ActionBarTabStyle = R.style.Widget_ActionBarTabStyle;
    }

    /**
     * Contains the IDs of string values.
     * 
     */
    public static final class StringRes
    {
        /**
         * A string ID is resolved against the current locale and configuration at the moment it is
         * looked up. One ID can therefore yield different text after a language change, and
         * looked-up text stays current only until the configuration changes.
         * Resources.getString(id) gives plain text, getString(id, args) runs it through
         * String.format with the configuration's locale, and getText(id) keeps any styling spans.
         */
        public static final int StrEMailAddressColon = R.string.StrEMailAddressColon;

        public static final int StrFontFamily = R.string.StrFontFamily;

        public static final int StrNameColon = R.string.StrNameColon;

        public static final int StrIncludeScreenshot = R.string.StrIncludeScreenshot;

        public static final int StrSupportDescription = R.string.StrSupportDescription;

        public static final int StrUploadDirectory = R.string.StrUploadDirectory;

        public static final int StrUsernamePassword = R.string.StrUsernamePassword;

        public static final int StrNo = R.string.StrNo;

        public static final int StrYes = R.string.StrYes;

        public static final int StrCertificate = R.string.StrCertificate;

        public static final int StrSearch = R.string.StrSearch;

        public static final int StrTitle = R.string.StrTitle;

        public static final int StrBack = R.string.StrBack;

        public static final int StrPreview = R.string.StrPreview;

        public static final int StrRoot = R.string.StrRoot;

        public static final int StrChooseFiles = R.string.StrChooseFiles;

        public static final int StrContact = R.string.StrContact;

        public static final int StrEMail = R.string.StrEMail;

        /**
         * Each state text has an ID of its own, and this class can list only IDs that R already
         * has. A new state string therefore needs both an entry in the string resources and a
         * matching field here before callers can name it.
         */
        public static final int StrActivityStateCancelled = R.string.StrActivityStateCancelled;
        
        public static final int StrActivityStateFinished = R.string.StrActivityStateFinished;
        
        public static final int StrActivityStateFailed = R.string.StrActivityStateFailed;
        
        public static final int StrActivityStateCanceling = R.string.StrActivityStateCanceling;

        public static final int StrActivityStateCopying = R.string.StrActivityStateCopying;

        public static final int StrActivityStateCaching = R.string.StrActivityStateCaching;

        public static final int StrActivityStateCalculating = R.string.StrActivityStateCalculating;

        public static final int StrActivityStateEncrypting = R.string.StrActivityStateEncrypting;

        public static final int StrActivityStateDownloading = R.string.StrActivityStateDownloading;

        public static final int StrActivityStateProcessing = R.string.StrActivityStateProcessing;

        public static final int StrActivityStateRetrying = R.string.StrActivityStateRetrying;

        public static final int StrActivityStateUploading = R.string.StrActivityStateUploading;

        public static final int StrActivityStateWaiting = R.string.StrActivityStateWaiting;

        public static final int StrAll = R.string.StrAll;

        public static final int StrAppName = R.string.StrAppName;

        public static final int StrAscending = R.string.StrAscending;

        public static final int StrAudio = R.string.StrAudio;

        public static final int StrCamera = R.string.StrCamera;

        public static final int StrCancel = R.string.StrCancel;

        public static final int StrChoose = R.string.StrChoose;

        public static final int StrChooseContact = R.string.StrChooseContact;

        public static final int StrChooseFile = R.string.StrChooseFile;

        /**
         * Android strips leading and trailing whitespace from string resources unless the text is
         * quoted or the space is escaped. If this separator is to carry a space, the resource file
         * has to keep it that way; the ID here is the same either way.
         */
        public static final int StrCommaSeparator = R.string.StrCommaSeparator;

        public static final int StrContacts = R.string.StrContacts;

        public static final int StrDescending = R.string.StrDescending;

        public static final int StrDocument = R.string.StrDocument;

        public static final int StrErrLoadCertificate = R.string.StrErrLoadCertificate;

        public static final int StrErrNoInternetConnection = R.string.StrErrNoInternetConnection;

        public static final int StrErrNoRecipient = R.string.StrErrNoRecipient;

        public static final int StrError = R.string.StrError;

        public static final int StrFolder = R.string.StrFolder;

        public static final int StrImages = R.string.StrImages;

        public static final int StrIncluded = R.string.StrIncluded;

        public static final int StrInternalError = R.string.StrInternalError;

        public static final int StrLastChangeOnAt = R.string.StrLastChangeOnAt;

        public static final int StrLocation = R.string.StrLocation;

        public static final int StrName = R.string.StrName;

        public static final int StrNotIncluded = R.string.StrNotIncluded;

        public static final int StrNotSorted = R.string.StrNotSorted;

        public static final int StrOK = R.string.StrOK;

        public static final int StrOpenFileWithApp = R.string.StrOpenFileWithApp;

        public static final int StrScreenshot = R.string.StrScreenshot;

        public static final int StrSelectFromAddressBook = R.string.StrSelectFromAddressBook;

        public static final int StrSelectorSelected = R.string.StrSelectorSelected;

        public static final int StrSelectorNotSelected = R.string.StrSelectorNotSelected;

        public static final int StrSelectorEntries = R.string.StrSelectorEntries;

        public static final int StrSend = R.string.StrSend;

        public static final int StrSendMailWithApp = R.string.StrSendMailWithApp;

        public static final int StrSupport = R.string.StrSupport;

        public static final int StrSupportDescriptionHint = R.string.StrSupportDescriptionHint;

        public static final int StrTeamroom = R.string.StrTeamroom;

        public static final int StrUpload = R.string.StrUpload;

        public static final int StrVideos = R.string.StrVideos;
        
        public static final int StrPermissionReadContactsFailed = R.string.StrPermissionReadContactsFailed;
        
        public static final int StrPermissionReadContactsHint = R.string.StrPermissionReadContactsHint;

        public static final int StrPermissionReadExternalStorageFailed = R.string.StrPermissionReadExternalStorageFailed;
        
        public static final int StrPermissionReadExternalStorageHint = R.string.StrPermissionReadExternalStorageHint;
        
        public static final int StrSearchTitle = R.string.StrSearchTitle;
    }

    /**
     * Contains the IDs of menus.
     * 
     */
    public static final class MenuRes
    {
        
        /**
         * A menu ID goes to MenuInflater.inflate(id, menu), for example inside
         * onCreateOptionsMenu, which adds the resource's items to the given Menu. Inflating it
         * twice into the same Menu adds the items twice, because Menu keeps duplicates. Selected
         * items are then told apart by their own IDs from R.id.
         */
        public static final int contact_selector_actions = R.menu.contact_selector_actions;
    }

    /**
     * Contains the IDs of layouts.
     * 
     */
    public static final class LayoutRes
    {

        /**
         * This reads R.layout, not android.R.layout, so it names a layout of this package even
         * though the platform has a layout with the same name; swapping one for the other changes
         * which file is inflated. LayoutInflater.inflate(id, parent, false) builds a fresh tree on
         * each call and gives its root the parent's LayoutParams without attaching it, which is
         * the usual form inside list and grid adapters.
         */
        public static final int simple_spinner_dropdown_item = R.layout.simple_spinner_dropdown_item;

        public static final int item_separator = R.layout.item_separator;

        public static final int feedback_send = R.layout.feedback_send;

        public static final int item_feedback_screenshot = R.layout.item_feedback_screenshot;

        /**
         * Not to be confused with IdRes.frag_preferences: this field comes from R.layout and that
         * one from R.id. They are two resources of different types, so neither number can be used
         * where the other is expected.
         */
        public static final int fragment_preferences = R.layout.fragment_preferences;

        public static final int preference_item = R.layout.preference_item;

        public static final int preference_category = R.layout.preference_category;

        public static final int contact_selector_title = R.layout.contact_selector_title;

        public static final int feedback_screenshot = R.layout.feedback_screenshot;

        public static final int file_browser_list = R.layout.file_browser_list;

        public static final int media_grid = R.layout.media_grid;
        
        public static final int contact_selector = R.layout.contact_selector;
        
        public static final int file_browser_item = R.layout.file_browser_item;
        
        public static final int contact_text_list_item = R.layout.contact_text_list_item;

        public static final int media_grid_dir = R.layout.media_grid_dir;

        public static final int media_grid_entry = R.layout.media_grid_entry;

        public static final int media_grid_view = R.layout.media_grid_view;

        public static final int contact_selector_item = R.layout.contact_selector_item;
    }

    /**
     * Contains the IDs of colors.
     * 
     */
    public static final class ColorRes
    {
        /**
         * A color ID is not a color. Passing ColorRes.Red1 straight to a method that takes a
         * packed ARGB int, such as TextView.setTextColor(int), paints with the ID's number
         * instead. It must first be resolved with Resources.getColor(id, theme) or
         * Context.getColor(id), or with getColorStateList when the resource is a selector with
         * per-state colors.
         */
        public static final int Grey4 = R.color.Grey4;

        public static final int normal_Border = R.color.normal_Border;

        public static final int button_Text_Color = R.color.button_Text_Color;

        public static final int pressed_Border = R.color.pressed_Border;

        public static final int separator_light = R.color.separator_light;

        public static final int hovered_Border = R.color.hovered_Border;

        public static final int Blue1 = R.color.Blue1;

        public static final int disabled_Color = R.color.disabled_Color;

        public static final int Blue2 = R.color.Blue2;

        public static final int text_info = R.color.text_info;

        public static final int White = R.color.White;

        public static final int actionbar_background = R.color.actionbar_background;

        public static final int normal_Button_Border = R.color.normal_Button_Border;

        public static final int selected_Border = R.color.selected_Border;

        public static final int Grey5 = R.color.Grey5;

        public static final int Red1 = R.color.Red1;

        public static final int list_info_background = R.color.list_info_background;

        public static final int title_color = R.color.title_color;

        public static final int selected_Color = R.color.selected_Color;

        public static final int hovered_Color = R.color.hovered_Color;

        public static final int tabDark = R.color.tabDark;

        public static final int disabled_Button_Border = R.color.disabled_Button_Border;

        public static final int normal_Color = R.color.normal_Color;

        public static final int Selection2 = R.color.Selection2;

        public static final int title_btn_selected = R.color.title_btn_selected;

        public static final int Hover1 = R.color.Hover1;

        public static final int EvenGrey = R.color.EvenGrey;

        public static final int button_Text_Disabled_Color = R.color.button_Text_Disabled_Color;

        public static final int title_background = R.color.title_background;

        public static final int disabled_Button_Color = R.color.disabled_Button_Color;

        public static final int separator = R.color.separator;

        public static final int Blue3 = R.color.Blue3;

        public static final int normal_Button_Color = R.color.normal_Button_Color;

        public static final int error_text = R.color.error_text;

        public static final int disabled_Border = R.color.disabled_Border;

        public static final int PlainBlack = R.color.PlainBlack;

        public static final int TranslucentBlack = R.color.TranslucentBlack;

        public static final int Grey2 = R.color.Grey2;

        public static final int Grey1 = R.color.Grey1;

        public static final int text_default = R.color.text_default;

        public static final int Yellow1 = R.color.Yellow1;

        public static final int BlueHighlighted = R.color.BlueHighlighted;

        public static final int pressed_Button_Border = R.color.pressed_Button_Border;

        public static final int title_btn_normal = R.color.title_btn_normal;

        public static final int title_btn_pressed = R.color.title_btn_pressed;

        public static final int tab_background = R.color.tab_background;

        public static final int selected_Button_Color = R.color.selected_Button_Color;

        public static final int screen_background = R.color.screen_background;

        public static final int Selection1 = R.color.Selection1;

        public static final int selected_Button_Border = R.color.selected_Button_Border;

        public static final int Yellow2 = R.color.Yellow2;

        public static final int text_light = R.color.text_light;

        public static final int Grey3 = R.color.Grey3;

        public static final int title_btn_disabled = R.color.title_btn_disabled;

        public static final int text_description = R.color.text_description;

        public static final int Hover2 = R.color.Hover2;

        public static final int pressed_Color = R.color.pressed_Color;

        public static final int focused_Border = R.color.focused_Border;

        public static final int text_label = R.color.text_label;

        public static final int list_title_element_background = R.color.list_title_element_background;

        public static final int TranslucentWhite = R.color.TranslucentWhite;

        public static final int TranslucentWhiteBright = R.color.TranslucentWhiteBright;

        public static final int pressed_Button_Color = R.color.pressed_Button_Color;

        public static final int selected = R.color.selected;

        public static final int focused_Color = R.color.focused_Color;

        public static final int focused_action_Color = R.color.focused_action_Color;

        /**
         * There are eight DE_ stems: HIGHLIGHTED, and COLOR_ followed by BLUE, GRAY, GREEN,
         * PURPLE, ORANGE, YELLOW or RED. Each appears with the three endings _PURE, _VALUE and
         * _HOVER, in no fixed order. Nothing in the code ties the three together, so adding or
         * renaming a stem means editing three lines here and three color resources.
         */
        public static final int DE_HIGHLIGHTED_HOVER = R.color.DE_HIGHLIGHTED_HOVER;

        public static final int DE_HIGHLIGHTED_PURE = R.color.DE_HIGHLIGHTED_PURE;

        public static final int DE_COLOR_BLUE_HOVER = R.color.DE_COLOR_BLUE_HOVER;

        public static final int DE_COLOR_BLUE_VALUE = R.color.DE_COLOR_BLUE_VALUE;

        public static final int DE_COLOR_GRAY_HOVER = R.color.DE_COLOR_GRAY_HOVER;

        public static final int DE_COLOR_GREEN_HOVER = R.color.DE_COLOR_GREEN_HOVER;

        public static final int DE_COLOR_GREEN_VALUE = R.color.DE_COLOR_GREEN_VALUE;

        public static final int DE_COLOR_PURPLE_VALUE = R.color.DE_COLOR_PURPLE_VALUE;

        public static final int DE_COLOR_ORANGE_HOVER = R.color.DE_COLOR_ORANGE_HOVER;

        public static final int DE_COLOR_ORANGE_VALUE = R.color.DE_COLOR_ORANGE_VALUE;

        public static final int DE_COLOR_YELLOW_HOVER = R.color.DE_COLOR_YELLOW_HOVER;

        public static final int DE_COLOR_YELLOW_VALUE = R.color.DE_COLOR_YELLOW_VALUE;

        public static final int DE_COLOR_BLUE_PURE = R.color.DE_COLOR_BLUE_PURE;

        public static final int DE_COLOR_RED_HOVER = R.color.DE_COLOR_RED_HOVER;

        public static final int DE_COLOR_RED_VALUE = R.color.DE_COLOR_RED_VALUE;

        public static final int DE_COLOR_GRAY_PURE = R.color.DE_COLOR_GRAY_PURE;

        public static final int DE_COLOR_GRAY_VALUE = R.color.DE_COLOR_GRAY_VALUE;

        public static final int DE_COLOR_PURPLE_PURE = R.color.DE_COLOR_PURPLE_PURE;

        public static final int DE_COLOR_GREEN_PURE = R.color.DE_COLOR_GREEN_PURE;

        public static final int DE_COLOR_PURPLE_HOVER = R.color.DE_COLOR_PURPLE_HOVER;

        public static final int DE_HIGHLIGHTED_VALUE = R.color.DE_HIGHLIGHTED_VALUE;

        public static final int DE_COLOR_RED_PURE = R.color.DE_COLOR_RED_PURE;

        public static final int DE_COLOR_ORANGE_PURE = R.color.DE_COLOR_ORANGE_PURE;

        public static final int DE_COLOR_YELLOW_PURE = R.color.DE_COLOR_YELLOW_PURE;

        public static final int text_disabled = R.color.text_disabled;

        public static final int text_value = R.color.text_value;

        public static final int textfield = R.color.textfield;
    }

    /**
     * Contains the IDs of dimensions.
     * 
     */
    public static final class DimenRes
    {

        /**
         * A dimension ID resolves to a length scaled for the current display. With a value of 5dp
         * on a screen of density 1.5, Resources.getDimension returns 7.5, getDimensionPixelSize
         * rounds to 8, and getDimensionPixelOffset truncates to 7. The getter chosen therefore
         * decides how a fractional pixel is handled.
         */
        public static final int half_line = R.dimen.half_line;

        public static final int navigation_popup_width = R.dimen.navigation_popup_width;

        public static final int soft_keyboard__min_height = R.dimen.soft_keyboard__min_height;

        public static final int separator_width = R.dimen.separator_width;

        public static final int background_page_wrapper_label_width = R.dimen.background_page_wrapper_label_width;

        public static final int entry_border = R.dimen.entry_border;

        public static final int default_spacer_small = R.dimen.default_spacer_small;

        public static final int button_padding_bottom = R.dimen.button_padding_bottom;

        public static final int background_page_wrapper_side_margin = R.dimen.background_page_wrapper_side_margin;

        public static final int full_line = R.dimen.full_line;

        public static final int button_height = R.dimen.button_height;

        public static final int tab_indicator_bottom_highlight = R.dimen.tab_indicator_bottom_highlight;

        public static final int button_padding_right = R.dimen.button_padding_right;

        public static final int content_line = R.dimen.content_line;

        public static final int grid_block = R.dimen.grid_block;

        public static final int background_page_wrapper_top_padding = R.dimen.background_page_wrapper_top_padding;

        public static final int quarter_line = R.dimen.quarter_line;

        public static final int background_page_wrapper_side_padding = R.dimen.background_page_wrapper_side_padding;

        public static final int button_stroke_width = R.dimen.button_stroke_width;

        public static final int list_entry_spacing_content = R.dimen.list_entry_spacing_content;

        public static final int background_page_wrapper_top_margin = R.dimen.background_page_wrapper_top_margin;

        public static final int default_spacer_medium = R.dimen.default_spacer_medium;

        public static final int default_spacer_minimum = R.dimen.default_spacer_minimum;

        public static final int list_entry_spacing_list = R.dimen.list_entry_spacing_list;

        public static final int background_border_width = R.dimen.background_border_width;

        public static final int button_padding_top = R.dimen.button_padding_top;

        public static final int default_spacer_large = R.dimen.default_spacer_large;

        public static final int button_small_padding_left = R.dimen.button_small_padding_left;

        public static final int page_element_side_padding = R.dimen.page_element_side_padding;

        public static final int list_entry_height = R.dimen.list_entry_height;

        public static final int content_grid = R.dimen.content_grid;

        public static final int button_padding_left = R.dimen.button_padding_left;

        public static final int text_border = R.dimen.text_border;

        /**
         * When a dimension resolves to exactly zero, every getter returns 0. Of the three getters,
         * only getDimensionPixelSize lifts a nonzero value below half a pixel to 1, or to -1 when
         * negative, so a tiny size does not vanish through rounding.
         */
        public static final int default_spacer_none = R.dimen.default_spacer_none;

        public static final int button_small_padding_right = R.dimen.button_small_padding_right;

        public static final int text_list_view_offset = R.dimen.text_list_view_offset;

        public static final int text_list_view_min_width = R.dimen.text_list_view_min_width;
    }

    /**
     * Contains the IDs of drawables.
     * 
     */
    public static final class DrawableRes
    {
        /**
         * A drawable ID is loaded with Resources.getDrawable(id, theme) or
         * Context.getDrawable(id). Drawables loaded from the same ID share one constant state.
         * Call mutate() on a loaded drawable before changing its alpha or color filter, or the
         * change can show in every other view drawing the same resource.
         */
        public static final int background_list_entry_pressed = R.drawable.background_list_entry_pressed;

        public static final int background_list_entry_selected = R.drawable.background_list_entry_selected;

        public static final int tab_video = R.drawable.tab_video;

        public static final int text_info_color = R.drawable.text_info_color;

        public static final int title_button_normal = R.drawable.title_button_normal;

        public static final int tab_indicator_normal = R.drawable.tab_indicator_normal;

        public static final int button_selected = R.drawable.button_selected;

        public static final int ic_file = R.drawable.ic_file;

        public static final int tab_indicator_divider = R.drawable.tab_indicator_divider;

        public static final int text_light_color = R.drawable.text_light_color;

        public static final int ic_negative = R.drawable.ic_negative;

        public static final int button_pressed = R.drawable.button_pressed;

        public static final int control_button_plus = R.drawable.control_button_plus;

        public static final int button_normal = R.drawable.button_normal;

        public static final int background_detailview = R.drawable.background_detailview;

        public static final int button_definition = R.drawable.button_definition;

        public static final int ic_positive = R.drawable.ic_positive;

        public static final int background_list_title = R.drawable.background_list_title;

        public static final int tab_image = R.drawable.tab_image;

        public static final int title_button_selected = R.drawable.title_button_selected;

        public static final int background_list_description = R.drawable.background_list_description;

        /**
         * Although the name ends in _color, this field is read from R.drawable, so it is a
         * drawable-type ID and is loaded as a drawable. It is a different resource from
         * ColorRes.button_Text_Color, whose name also differs in case.
         */
        public static final int button_text_color = R.drawable.button_text_color;

        public static final int contact_text_item_pressed = R.drawable.contact_text_item_pressed;

        public static final int media_folder2 = R.drawable.media_folder2;

        public static final int background_actionbar = R.drawable.background_actionbar;

        public static final int checkbox_on_background = R.drawable.checkbox_on_background;

        public static final int background_list_entry_normal = R.drawable.background_list_entry_normal;

        public static final int contact_text_item_definition = R.drawable.contact_text_item_definition;

        public static final int background_actionbar_split = R.drawable.background_actionbar_split;

        public static final int contact_text_item_normal = R.drawable.contact_text_item_normal;

        public static final int ic_contact = R.drawable.ic_contact;

        public static final int button_disabled = R.drawable.button_disabled;

        public static final int ic_plus_pressed = R.drawable.ic_plus_pressed;

        public static final int title_button_pressed = R.drawable.title_button_pressed;

        public static final int ic_plus_normal = R.drawable.ic_plus_normal;

        public static final int tab_indicator_definition = R.drawable.tab_indicator_definition;

        public static final int tab_indicator_hovered = R.drawable.tab_indicator_hovered;

        public static final int title_button_definition = R.drawable.title_button_definition;

        public static final int text_default_color = R.drawable.text_default_color;

        public static final int ic_file_folder = R.drawable.ic_file_folder;

        public static final int ic_plus_selected = R.drawable.ic_plus_selected;

        public static final int media_folder1 = R.drawable.media_folder1;

        public static final int tab_audio = R.drawable.tab_audio;

        public static final int background_list_entry_definition = R.drawable.background_list_entry_definition;

        public static final int tab_indicator_pressed = R.drawable.tab_indicator_pressed;

        public static final int background_list_entry_disabled = R.drawable.background_list_entry_disabled;

        public static final int contact_text_item_selected = R.drawable.contact_text_item_selected;

        public static final int title_button_disabled = R.drawable.title_button_disabled;

        public static final int tab_indicator_selected = R.drawable.tab_indicator_selected;
    }

    /**
     * Contains the IDs of booleans.
     * 
     */
    public static final class BoolRes
    {

        /**
         * The boolean is not computed here or in code. Resources.getBoolean(id) returns whatever
         * the resource directory matching the current configuration supplies, so the value can
         * differ between devices and configurations while the ID stays the same.
         */
        public static final int isTablet = R.bool.isTablet;
    }

    /**
     * Contains the IDs of animations.
     * 
     */
    public static final class AnimRes
    {
        /**
         * AnimationUtils.loadAnimation(context, id) builds a new Animation on each call, so two
         * views animated from the same ID do not share animation state. Two IDs of this kind can
         * also be handed to Activity.overridePendingTransition(enterAnim, exitAnim), which only
         * takes effect when called right after startActivity or finish.
         */
        public static final int push_left_out = R.anim.push_left_out;

        public static final int push_right_in = R.anim.push_right_in;

        public static final int push_left_in = R.anim.push_left_in;

        public static final int push_right_out = R.anim.push_right_out;
    }

    /**
     * Contains the IDs of integers.
     * 
     */
    public static final class IntegerRes
    {

        /**
         * Each field is the ID of an integer, not the integer itself. Passing one to a method that
         * takes a count or duration would use the ID's number instead. Resources.getInteger(id)
         * returns the configured value.
         */
        public static final int config_actionBarAnimTime = R.integer.config_actionBarAnimTime;

        public static final int minimumRefreshTimeout = R.integer.minimumRefreshTimeout;
        
        public static final int config_mediumAnimTime = R.integer.config_mediumAnimTime;
    }

    /**
     * Contains the IDs of application specific styleables.
     * 
     */
    public static final class StyleableRes
    {
        
        /**
         * Unlike the other fields, an int array is never a compile-time constant, so this field is
         * always assigned when StyleableRes is initialized. It holds the same array object as the
         * R field, so every holder sees the same elements, and none may write to them. Passing it
         * to Context.obtainStyledAttributes(attrs, StyleableRes.ZoomImageView) returns a
         * TypedArray with one slot per element. A getter such as getBoolean or getFloat, given an
         * index field below and a default, returns the default when the attribute is unset, and
         * the TypedArray must be recycled afterwards.
         */
        public static final int[] ZoomImageView = R.styleable.ZoomImageView;

        /**
         * Each ZoomImageView_ field is a position in the ZoomImageView array, not an attribute ID.
         * It only means something as an index into a TypedArray obtained with that array. Used
         * with a TypedArray from LinearLayoutMaxWidth, it would read an unrelated slot or go out
         * of range.
         */
        public static final int ZoomImageView_maxScaleFactor = R.styleable.ZoomImageView_maxScaleFactor;

        public static final int ZoomImageView_minScaleFactor = R.styleable.ZoomImageView_minScaleFactor;

        public static final int ZoomImageView_showZoomControls = R.styleable.ZoomImageView_showZoomControls;

        public static final int ZoomImageView_stopAtBorder = R.styleable.ZoomImageView_stopAtBorder;

        public static final int ZoomImageView_stuckAtCenter = R.styleable.ZoomImageView_stuckAtCenter;

        public static final int ZoomImageView_zoomControlScaleFactor = R.styleable.ZoomImageView_zoomControlScaleFactor;

        /**
         * A second styleable, independent of ZoomImageView. LinearLayoutMaxWidth_maxWidth pairs
         * with this array in the same way, and only a TypedArray obtained with this array gives
         * that index its meaning.
         */
        public static final int[] LinearLayoutMaxWidth = R.styleable.LinearLayoutMaxWidth;

        public static final int LinearLayoutMaxWidth_maxWidth = R.styleable.LinearLayoutMaxWidth_maxWidth;
    }
}
