package io.visualised.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactsTest extends Phone {

    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private AddressBook book;

    @Before
    public void fillTheAddressBook() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        book = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        long ann = book.person("Ann", "com.google");
        book.number(ann, "06 1111 1111", 2, 0);
        book.number(ann, "020 123 4567", 1, 1);
        book.number(ann, "0611111111", 2, 0);
    }

    @Test
    public void lookupNumberPrefersTheGivenThenTheDefaultNumber() throws Exception {
        device.lookupNumber("a", "Ann", "");
        assertArrayEquals(new String[]{"0201234567", ""}, told("number:a"));
        device.lookupNumber("b", "Ann", "+31 (0)6 1111 1111");
        assertArrayEquals(new String[]{"0611111111", ""}, told("number:b"));
        device.lookupNumber("c", "Zed", "");
        assertArrayEquals(new String[]{"", "No number for Zed on this phone."}, told("number:c"));
    }

    @Test
    public void lookupNamesAnswersANameForEachNumber() throws Exception {
        device.lookupNames("a", "[\"0611111111\", \"0699999999\", \"112\"]");
        JSONObject names = new JSONObject(told("names:a")[0]);
        assertEquals("Ann", names.getString("0611111111"));
        assertEquals("", names.getString("0699999999"));
        assertEquals("", names.getString("112"));
    }

    @Test
    public void readContactsListsEachNumberOnce() throws Exception {
        device.readContacts("a");
        JSONArray entries = new JSONArray(told("contacts:a")[0]);
        assertEquals(2, entries.length());
        assertEquals("mobile", entries.getJSONObject(0).getString("label"));
        assertEquals("0611111111", entries.getJSONObject(0).getString("number"));
    }

    @Test
    public void saveContactMakesANewOneThenRenamesIt() throws Exception {
        device.saveContact("a", "Bob", "06 8765 4321", "");
        assertArrayEquals(new String[]{"Bob", ""}, told("contact:a"));
        device.saveContact("b", "Robert", "0687654321", "Bob");
        assertArrayEquals(new String[]{"Robert", ""}, told("contact:b"));
        try (Cursor bob = book.db.rawQuery("SELECT name.data1, COUNT(phone._id) FROM data name JOIN data phone"
                + " ON phone.raw_contact_id = name.raw_contact_id AND phone.mimetype = ? WHERE name.data1 = ?",
                new String[]{PHONE, "Robert"})) {
            bob.moveToFirst();
            assertEquals(1, bob.getInt(1));
        }
        device.saveContact("c", "Carl", "0687654321", "Nobody");
        assertArrayEquals(new String[]{"", "Nobody called Nobody on this phone."}, told("contact:c"));
    }

    @Test
    public void contactJobsRefuseWithoutANameOrPermission() throws Exception {
        device.saveContact("a", " ", "0612345678", "");
        assertArrayEquals(new String[]{"", "A contact needs a name."}, told("contact:a"));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        device.readContacts("b");
        answer(PackageManager.PERMISSION_DENIED);
        assertArrayEquals(new String[]{"", "Reading the address book wasn't allowed."}, told("contacts:b"));
    }

    /** The phone's address book, which Robolectric lacks: raw contacts and their data rows,
     *  with the columns that the app reads. */
    public static class AddressBook extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT,"
                    + " account_name TEXT, deleted INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                    + " data2 INTEGER, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, is_super_primary INTEGER DEFAULT 0)");
            db.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, (SELECT name.data1 FROM data name"
                    + " WHERE name.raw_contact_id = data.raw_contact_id AND name.mimetype = 'vnd.android.cursor.item/name')"
                    + " AS display_name FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id");
            db.execSQL("CREATE VIEW phones AS SELECT * FROM view_data WHERE mimetype = '" + PHONE + "'");
            return true;
        }

        long person(String name, String account) {
            ContentValues raw = new ContentValues();
            raw.put("account_type", account);
            long rawId = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, raw));
            insert(ContactsContract.Data.CONTENT_URI, row(rawId, "vnd.android.cursor.item/name", name));
            return rawId;
        }

        void number(long rawId, String number, int type, int primary) {
            ContentValues phone = row(rawId, PHONE, number);
            phone.put("data2", type);
            phone.put("is_super_primary", primary);
            insert(ContactsContract.Data.CONTENT_URI, phone);
        }

        private static ContentValues row(long rawId, String type, String value) {
            ContentValues row = new ContentValues();
            row.put("raw_contact_id", rawId);
            row.put("mimetype", type);
            row.put("data1", value);
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            var path = uri.getPathSegments();
            if (path.get(0).equals("raw_contacts")) return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
            if (path.get(0).equals("phone_lookup")) {
                return db.query("phones", projection, "data1 = ?", new String[]{path.get(1)}, null, null, null);
            }
            return db.query(path.size() > 1 ? "phones" : "view_data", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String table = uri.getPathSegments().get(0);
            long id = db.insert(table, null, values);
            if (table.equals("raw_contacts")) db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(uri.getPathSegments().get(0), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getPathSegments().get(0), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
