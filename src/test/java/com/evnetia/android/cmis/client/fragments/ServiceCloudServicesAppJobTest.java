package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.sync.CloudServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job: on the login screen's drawer "Cloud services" lists the services; "Add cloud service" stores a
 * new one that then shows in the list, a tap on it selects it for the login, and its menu icon removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCloudServicesAppJobTest {

    @Test
    public void addSelectAndRemoveACloudService() throws Exception {
        MainActivity activity = AppJobScreens.start();
        AppJobScreens.drawerEntry(activity, 4);
        CloudServiceFragment fragment = (CloudServiceFragment) activity.getTopFragment();

        AppJobScreens.action(activity, activity.getString(ResourceIds.StringResources.StrAddCloud));
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) add.findViewById(ResourceIds.ViewIdResources.et_name)).setText("Team");
        ((EditText) add.findViewById(ResourceIds.ViewIdResources.et_server)).setText("localhost");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the default service heads the list once one of the user's own is stored
        AppJobScreens.waitFor(() -> fragment.getServiceAdapter().getCount() == 2);
        assertEquals("Team", fragment.getServiceAdapter().getItem(1).getService().getName());

        fragment.getServiceAdapter().getView(1, null, fragment.a()).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("localhost", CmisClientApp.getInstance().getSession().getCloudServiceUrl());

        AppJobScreens.drawerEntry(activity, 4); // picking a service closed the screen: opened again
        CloudServiceFragment again = (CloudServiceFragment) activity.getTopFragment();
        again.getServiceAdapter().getView(1, null, again.a()).findViewById(ResourceIds.ViewIdResources.iv_menu_icon).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJobScreens.waitFor(() -> CloudServices.listServices().isEmpty());
        AppJobScreens.waitFor(() -> again.getServiceAdapter().isEmpty());
        assertTrue(CloudServiceFragment.isDefaultServiceActive());
    }

    @Test
    public void serviceWithoutNameOrWithAMalformedAddressIsRefused() throws Exception {
        MainActivity activity = AppJobScreens.start();
        AppJobScreens.drawerEntry(activity, 4);
        AppJobScreens.action(activity, activity.getString(ResourceIds.StringResources.StrAddCloud));
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) add.findViewById(ResourceIds.ViewIdResources.et_server)).setText("no host!");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TextView error = (TextView) add.findViewById(ResourceIds.ViewIdResources.tv_error);
        AppJobScreens.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(ResourceIds.StringResources.StrErrNameHasNoValue) + "\r\n"
                + activity.getString(ResourceIds.StringResources.StrErrMalformedUrl), error.getText().toString());
        assertTrue(add.isShowing());
        assertTrue(CloudServices.listServices().isEmpty());
    }
}
