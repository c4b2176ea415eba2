package com.evnetia.android.cmis.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.service.sharedaccess.SharedAccess;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.android.cmis.client.sync.CloudServices.CloudService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: another app of the same signer binds the shared service (manifest action SHARED_ACCESS) and,
 * through the marshalled binder calls, publishes a cloud service (its URL kept as sent), reads the list and the selected
 * service, and shares a removal back.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedServiceAppJobTest {

    /** Hides the service's own object, so calls go through the Proxy and the parcels as from another process. */
    private static final class OtherProcess extends Binder {
        private final IBinder service;

        OtherProcess(IBinder service) {
            this.service = service;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return service.transact(code, data, reply, flags);
        }
    }

    @Test
    public void anotherAppSharesTheCloudServices() throws Exception {
        IBinder binder = Robolectric.buildService(SharedService.class).create().get()
                .onBind(new Intent(SharedService.ACCESS_ACTION));
        SharedAccess access = SharedAccess.Stub.asInterface(new OtherProcess(binder));
        byte[] client = new byte[0];

        access.publishEntry(new CloudService(-1L, "Team", "https://archive.example/x", true, false, 0L), client);
        List<CloudService> services = access.loadEntries(client);
        assertEquals(2, services.size());
        assertEquals("Team", services.get(1).getName());
        assertTrue(services.get(1).isProxy());
        assertEquals("https://archive.example/x", services.get(1).getServer());
        assertEquals(CloudServices.defaultService().getName(), access.getLocalEntry(client).getName());

        access.shareEntry(services.get(1), client);
        assertTrue(CloudServices.listServices().isEmpty());
        assertTrue(access.hasAccess(1, client));
    }

    @Test
    public void anotherAppIsToldItsSyncRequestWasTaken() throws Exception {
        IBinder binder = Robolectric.buildService(SharedService.class).create().get()
                .onBind(new Intent(SharedService.ACCESS_ACTION));
        SharedAccess access = SharedAccess.Stub.asInterface(new OtherProcess(binder));

        assertTrue(access.requestSync(new byte[0]));
    }
}
