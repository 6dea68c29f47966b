/*
 * Runs SSH drive mounting against an SFTP server started in this process for each test.
 * Connections are made through Device, whose answers arrive on the ssh channel. File access goes
 * through the SshDrives documents provider and is checked against the served temporary folder.
 */
package io.visualised.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** SSH drives against MINA SSHD, an SFTP server in this process, serving a temporary folder. */
public class SshDrivesTest extends Phone {

    private SshServer server;
    private Path folder;
    private String address;

    /**
     * Serves a temporary folder holding an 11-byte text file and an empty folder, accepting one
     * user and password. Port 0 picks a free port, so the address is built only after start.
     */
    @Before
    public void startServer() throws Exception {
        folder = Files.createTempDirectory("drive");
        Files.writeString(folder.resolve("notes.txt"), "hello drive");
        Files.createDirectory(folder.resolve("photos"));
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> user.equals("ann") && password.equals("s3cret"));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(folder));
        server.start();
        address = "ann:s3cret@127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() throws Exception {
        server.stop(true);
    }

    @Test
    public void aMountedDrivesFilesAreReadAndChangedThroughTheProvider() throws Exception {
        // Testing a connection answers the address on the ssh channel without mounting. Mounting
        // answers the same and turns the status to mounted.
        device.sshTest(address);
        assertArrayEquals(new String[]{address, ""}, told("ssh"));
        assertEquals("unmounted", device.sshStatus(address));
        device.sshMount(address);
        assertArrayEquals(new String[]{address, ""}, told("ssh"));
        assertEquals("mounted", device.sshStatus(address));

        // The provider is created after the mount, and its first root is expected to be the drive,
        // titled user@host.
        SshDrives drives = Robolectric.setupContentProvider(SshDrives.class);
        Cursor roots = drives.queryRoots(null);
        assertTrue(roots.moveToFirst());
        assertEquals("ann@127.0.0.1", roots.getString(roots.getColumnIndex(Root.COLUMN_TITLE)));
        String top = roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID));

        Map<String, String> children = new TreeMap<>();
        // Columns 1 and 2 of each child row are read as display name and MIME type. The TreeMap
        // sorts the names, so the check does not depend on the server's listing order.
        Cursor listed = drives.queryChildDocuments(top, null, (String) null);
        while (listed.moveToNext()) children.put(listed.getString(1), listed.getString(2));
        assertEquals(List.of("notes.txt", "photos"), List.copyOf(children.keySet()));
        assertEquals(Document.MIME_TYPE_DIR, children.get("photos"));

        String notes = top + "/notes.txt";
        // Only the two requested columns come back, in the requested order. The size of 11 is the
        // byte length of the text written in setup.
        Cursor details = drives.queryDocument(notes, new String[]{Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE});
        assertTrue(details.moveToFirst());
        assertEquals("notes.txt", details.getString(0));
        assertEquals(11, details.getLong(1));
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(drives.openDocument(notes, "r", null))) {
            assertEquals("hello drive", new String(in.readAllBytes()));
        }

        // Changes made through the provider must show up in the served folder.
        drives.createDocument(top, Document.MIME_TYPE_DIR, "new");
        assertTrue(Files.isDirectory(folder.resolve("new")));
        drives.deleteDocument(notes);
        assertFalse(Files.exists(folder.resolve("notes.txt")));

        // After unmount, the provider is expected to list no roots.
        device.sshUnmount(address);
        assertArrayEquals(new String[]{address, ""}, told("ssh"));
        assertEquals(0, drives.queryRoots(null).getCount());
    }

    @Test
    public void aWrongPasswordAnswersAnErrorAndMountsNothing() throws Exception {
        // A wrong password must answer an empty value with an error text and leave the address
        // unmounted.
        String wrong = "ann:wrong@127.0.0.1:" + server.getPort();
        device.sshMount(wrong);
        String[] answer = told("ssh");
        assertEquals("", answer[0]);
        assertFalse(answer[1].isEmpty());
        assertEquals("unmounted", device.sshStatus(wrong));
    }
}
