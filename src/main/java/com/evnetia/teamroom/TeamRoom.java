/*
 * Builds an invitation client for the team-room service from application properties and keeps it
 * in step with session job events. createTeamRoom requires the status URL and three invitation
 * texts. It adds the create and send texts at fixed slots only when both texts of a pair are set,
 * registers the notifier and dispatcher as listeners, and subscribes the instance to the session.
 * The constructor derives from those slots whether creating and inviting are available.
 * Invitations are requested on the first start and on closes without modifications, and refreshed
 * on delayed opens, while a failure clears the listeners.
 */
package com.evnetia.teamroom;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.SparseMap;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.TypedProperties;
import com.talrania.android.utils.contacts.Contact;
import com.talrania.android.utils.contacts.ContactItem;
import com.talrania.android.utils.contacts.ContactSelectorView;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.messages.MessageDetails;
import com.talrania.android.utils.webservice.messages.InvitationList;
import com.talrania.android.utils.webservice.messages.TeamRoomEntry;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.cache.JobListener;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.CloudServices;

import java.util.List;

/**
 * Wrapper for communications with TeamRoom server.
 */
public class TeamRoom extends InvitationList implements JobListener {

    /**
     * Fixed at construction; each flag needs both texts of its pair.
     */
    private final boolean creatable;
    private final boolean inviting;

    protected TeamRoom(SparseMap<UrlTemplate> templates, int repeat, SparseMap<UrlTemplate.RawText> texts) {
        super(templates, repeat, texts);
        // createTeamRoom puts the create texts at 3 and 4, the invitation texts at 5 and 6.
        creatable = texts.get(3) != null && texts.get(4) != null;
        inviting = texts.get(5) != null && texts.get(6) != null;
    }

    /**
     * Whether the service configures creating team rooms.
     */
    public boolean canCreate() {
        return creatable;
    }

    /**
     * Whether the service configures sending invitations.
     */
    public boolean isAvailable() {
        return inviting;
    }

    /**
     * The number of pending invitations.
     */
    public int size() {
        // Counts by walking the iteration, so each call takes time proportional to the number of
        // entries.
        int count = 0;
        for (TeamRoomEntry ignored : this) {
            count++;
        }
        return count;
    }

    /**
     * With a contact, takes the first email and the names from the first name item, and uses the
     * display name when the family name or all name items are missing; without a contact, the
     * item's label is used as the email.
     */
    public static MessageDetails.Recipient createContact(ContactSelectorView.ContactItem item) {
        String email = null;
        String lastName = null;
        String firstName = null;

        if (item.getContact() != null) {
            Contact contact = item.getContact();

            List<ContactItem> emails = contact.getItemsOfType(ContactItem.ItemType.Email);
            if (emails != null && !emails.isEmpty()) {
                email = emails.get(0).getValue();
            }

            List<ContactItem> names = contact.getItemsOfType(ContactItem.ItemType.Name);
            if (names != null && !names.isEmpty()) {
                // Assumes each item of type Name is a NameItem.
                ContactItem.NameItem nameItem = (ContactItem.NameItem) names.get(0);
                firstName = nameItem.getGivenName();
                lastName = nameItem.getFamilyName();
                if (lastName == null) { // fall back to the display name
                    lastName = contact.getDisplayName();
                }
            } else {
                lastName = contact.getDisplayName();
            }
        } else {
            // An entry without a contact has no names, only the label as email.
            email = item.getLabel();
        }

        // A last name equal to the email, ignoring case, is dropped; e.g. a contact whose only
        // display name is its address yields a recipient with just the email.
        if (email != null && lastName != null && lastName.equalsIgnoreCase(email)) {
            lastName = null;
        }

        return new MessageDetails.Recipient(null, lastName, firstName, email);
    }

    /**
     * Returns null, and registers nothing, when any required property is missing or empty.
     */
    public static TeamRoom createTeamRoom(CmisClientApp dispatcher, Session config, CmisStorage storage) {
        TeamRoom teamRoom = null;
        TypedProperties properties = dispatcher.getProperties();

        String statusUrl = properties.getProperty("service.folio.teamroom.url");

        String messageUrl = properties.getProperty("service.folio.teamroom.invitation.get");
        String removeUrl = properties.getProperty("service.folio.teamroom.invitation.refuse");
        String acceptUrl = properties.getProperty("service.folio.teamroom.invitation.accept");

        // The create and send texts are optional; only these four are required.
        if (!StringUtils.isNullOrEmpty(statusUrl) &&
            !StringUtils.isNullOrEmpty(messageUrl) &&
            !StringUtils.isNullOrEmpty(removeUrl) &&
            !StringUtils.isNullOrEmpty(acceptUrl)) {

            SparseMap<UrlTemplate.RawText> messageTemplates =
                    new SparseMap<>(10);
            messageTemplates.putValue(0,
                                      new UrlTemplate.RawText(messageUrl));
            messageTemplates.putValue(1,
                                      new UrlTemplate.RawText(removeUrl));
            messageTemplates.putValue(2,
                                      new UrlTemplate.RawText(acceptUrl));

            String createInitUrl = properties.getProperty("service.folio.teamroom.create.init");
            String createUrl = properties.getProperty("service.folio.teamroom.create");
            String invitationInitUrl = properties.getProperty("service.folio.teamroom.invitation.send.init");
            String invitationUrl = properties.getProperty("service.folio.teamroom.invitation.send");

            // If only one text of a pair is set, neither is stored, so the matching flag stays
            // false.
            if (!StringUtils.isNullOrEmpty(createInitUrl) &&
                !StringUtils.isNullOrEmpty(createUrl)) {
                messageTemplates.putValue(3,
                                          new UrlTemplate.RawText(createInitUrl));
                messageTemplates.putValue(4,
                                          new UrlTemplate.RawText(createUrl));
            }
            if (!StringUtils.isNullOrEmpty(invitationInitUrl) &&
                !StringUtils.isNullOrEmpty(invitationUrl)) {
                messageTemplates.putValue(5,
                                          new UrlTemplate.RawText(invitationInitUrl));
                messageTemplates.putValue(6,
                                          new UrlTemplate.RawText(invitationUrl));
            }

            // repeat interval is configured in minutes
            int repeat = properties.getInt("service.folio.teamroom.invitation.repeat", -1);
            // Converts minutes to milliseconds, e.g. 5 becomes 300000; zero and the default -1
            // pass through unchanged.
            if (repeat > 0) {
                repeat *= 60000;
            }

            SparseMap<UrlTemplate> urlTemplates = new SparseMap<>();
            // The status template is keyed by the storage path, so storage must be non-null here.
            urlTemplates.putValue(0,
                                  new UrlTemplate(0,
                                                  storage.getPath(),
                                                  statusUrl,
                                                  false));

            teamRoom = new TeamRoom(urlTemplates, repeat, messageTemplates);
            // Listeners are added before the session subscription, so they are in place for the
            // first job event.
            teamRoom.addListener(dispatcher.getNotifier());
            teamRoom.addListener(dispatcher.getDispatcher());

            config.addJobListener(teamRoom);
        }

        return teamRoom;
    }

    @Override
    public BaseApplication getApp() {
        return getSession();
    }

    public CmisClientApp getSession() {
        return CmisClientApp.getInstance();
    }

    // JobListener implementation

    @Override
    public void onOpened(Session session, CmisStorage storage) {
    }

    @Override
    public void onOpenedDelayed(Session session, CmisStorage storage, long timeout) {
        // A delayed open refreshes invitations, while a plain open does nothing.
        refreshInvitations(session);
    }

    @Override
    public void onSaved(Session session, CmisStorage server, String path, long timeout) {
    }

    @Override
    public void onClosed(Session session, CmisStorage storage, boolean modified, boolean nested,
                         long timeout) {
        if (!modified) {
            // if not modified -> refresh invitations
            requestInvitations(session, true, false, null);
        }
    }

    @Override
    public void onMailed(Session session, CloudServices.CloudService service, long timeout) {
    }

    @Override
    public void onStarted(Session session, boolean initial) {
        if (initial) {
            requestInvitations(session, true, false, null);
        }
    }

    /**
     * Clears the base class listeners; the session subscription made in createTeamRoom is not
     * undone here.
     */
    @Override
    public void onFailed(Session session, CmisStorage storage) {
        clearListeners();
    }

    @Override
    public void onSent(Session session, CloudServices.CloudService service, long timeout) {
    }

    @Override
    public void onCancelled(Session session, boolean filesPending) {
    }

}
