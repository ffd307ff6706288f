/*
 * Works the till's back office, operator messages, announcements, group chat, USB receipt printing
 * and scanner autofocus end to end in the emulated Android runtime. Records go to the backend
 * through StaticMethods.sendPost, and a pause and resume of the shared till controller makes the
 * till collect them. The printer path swaps the USB connection for a shadow that appends every
 * bulk transfer to a static buffer, which the receipt assertions then read. The tests rely on the
 * opening, unlocking and dialog helpers of PosTest and TestSupport.
 */
package za.co.tornerix.juicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.tornerix.juicer.PosTest.*;
import static za.co.tornerix.juicer.TestSupport.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The till's back office, messages, chat and printer, from its start, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PosOfficeTest {

    /**
     * Builds a USB device holding one configuration, one interface and one bulk OUT endpoint,
     * which is the shape the till needs to send print data.
     */
    static UsbDevice printer() {
        // Endpoint address 0x01 has the direction bit clear, which makes it an OUT endpoint, and
        // it uses a 64-byte packet size.
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{out});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        // The serial reader answers with a fixed serial, so the device can be built without a real
        // USB service.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 7, 1, 2, "Maker", "Receipt printer", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** The printer's end of the USB connection: what the till sends it. */
    @Implements(UsbDeviceConnection.class)
    public static class PrinterConnection extends ShadowUsbDeviceConnection {
        /**
         * This buffer is static and shared across tests, so each printing test must clear it
         * first.
         */
        static final StringBuffer printed = new StringBuffer();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The bytes are decoded with the platform default charset, and only the first length
            // bytes are used.
            printed.append(new String(buffer, 0, length));
            // Reporting the full length as sent keeps the till from treating the write as failed.
            return length;
        }
    }

    @Test
    @Config(shadows = PrinterConnection.class)
    public void receiptGoesToTheUsbPrinter() throws Exception {
        // Clearing the buffer drops text left over from any earlier test in the same run.
        PrinterConnection.printed.setLength(0);
        POSActivity pos = unlockedTill();
        UsbDevice printer = printer();
        // The device is registered with the shadow USB manager with permission already granted, so
        // the till can open it.
        shadowOf((UsbManager) pos.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, true);
        // The granted-permission broadcast makes the till connect and print its test banner
        // straight away.
        pos.sendBroadcast(new Intent("za.co.tornerix.ubiqpos.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, printer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        // The banner shows that the till wrote to the connection before any sale was made.
        assertTrue(PrinterConnection.printed.toString().contains("***Android: Printer***"));
        sell(pos, "60011");
        pos.findViewById(R.id.pay_cash_button).performClick();
        answer(shown("Total"), "20");
        // The test uses a fixed pause instead of a condition wait, so the receipt must be printed
        // within half a second.
        Thread.sleep(500);
        String receipt = PrinterConnection.printed.toString();
        assertTrue(receipt, receipt.contains("Ceres"));
        // The first and last positions match, so "Ceres" is printed exactly once and the receipt
        // is not repeated.
        assertEquals(receipt, receipt.indexOf("Ceres"), receipt.lastIndexOf("Ceres"));
        assertTrue(receipt, receipt.contains("12.50"));
    }

    @Test
    public void orderSuggestionsAreSentAsACsv() throws Exception {
        Product low = TabsTest.product("60011", "Ceres", 60);
        // Selling all 60 leaves Ceres at zero stock with a full month of sales behind it.
        low.sellStock(60, "test");
        // Four half units: two in the month, one to order
        Product weighed = TabsTest.product("60013", "Nuts", 2);
        // Four half-unit sales take Nuts from 2 down to 0.
        for (int i = 0; i < 4; i++) {
            weighed.sellStock(0.5, "teller" + i);
        }
        POSActivity pos = openTill(low, TabsTest.product("60012", "Liqui", 9), weighed);
        unlock("1111");
        // The pause and resume brings up the order dialog after unlocking.
        till.pause().resume();
        Dialog orders = shown(pos.getString(R.string.order_total));
        // The title carries the total of the suggested order.
        assertEquals("Order total: R 24.00", text(orders, R.id.dialog_title));
        tap(orders, R.id.dialog_positive_button);
        // Confirming writes the suggestions to the app's external files directory as
        // stock_order.csv.
        String csv = StaticMethods.readFromFile(new java.io.File(StaticAndroidMethods.getExternalFilesDir(pos), "stock_order.csv"));
        assertTrue(csv, csv.contains("60011") && csv.contains("60013"));
        // Liqui still has its 9 units, so it must not be suggested.
        assertFalse(csv, csv.contains("60012"));
        Intent chooser = started(pos);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(pos.getString(R.string.order_string) + ":"));
    }

    @Test
    public void backOfficeClosesTheTillForASupervisorOnly() throws Exception {
        POSActivity pos = openTill();
        // PIN 1234 unlocks the till but is not a supervisor's, so back office must be refused.
        unlock("1234");
        drawer(pos, R.id.nav_inventory);
        // A refused back office brings the lock dialog back.
        assertTrue(shown("Locked") != null);
        unlock("1111");
        drawer(pos, R.id.nav_inventory);
        waitFor(pos::isFinishing);
        // RESULT_OK with the manager started tells the caller that the till closed for back office
        // and did not quit.
        assertEquals(Activity.RESULT_OK, shadowOf(pos).getResultCode());
        Intent back = started(pos);
        assertEquals(ManagerActivity.class.getName(), back.getComponent().getClassName());
        // The owner who opened it may re-key the company by hand
        ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class, back).setup().get();
        ((NavigationView) manager.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sync, 0);
        // The sync menu asks for confirmation first, then for the company text.
        tap(dialog(), R.id.dialog_positive_button);
        Dialog input = dialog();
        // The typed text holds the company name and its code joined by a dash.
        type(input, "Other-123");
        tap(input, R.id.dialog_positive_button);
        // The code is the part after the dash, so "Other-123" gives "123", while userID keeps the
        // whole text.
        assertEquals("123", prefs().getString("company_code", ""));
        assertEquals("Other-123", prefs().getString("userID", ""));
    }

    /** The backend's operator posts a record for the till's company; the till's next heartbeat brings it. */
    private static void operatorPosts(String... records) {
        for (String record : records) {
            // COMPANY becomes the till's userID, so each record reaches this till's company.
            StaticMethods.sendPost(StaticMethods.serverUrl, record.replace("COMPANY", prefs().getString("userID", "")));
        }
        // A single pause and resume after all the posts lets one heartbeat collect every record.
        till.pause().resume();
    }

    @Test
    public void announcementIsShownToASupervisor() throws Exception {
        POSActivity pos = openTill();
        unlock("1234");
        operatorPosts("ann&COMPANY&Stock take on Monday&Head office");
        drawer(pos, R.id.nav_announcements);
        // The drawer asks for a PIN, and 1234 is turned away as not a supervisor's.
        answer(shown(pos.getString(R.string.input_password)), "1234");
        assertEquals(pos.getString(R.string.warning_not_super), toast());
        // The second prompt is only answered once the heartbeat has loaded the announcement into
        // the till's field.
        waitFor(() -> ReflectionHelpers.<String>getField(pos, "announcement").startsWith("Stock take"));
        // The owner's PIN opens the announcement, with the sender as the title and the text as the
        // body.
        answer(shown(pos.getString(R.string.input_password)), "1111");
        assertEquals("Stock take on Monday", text(shown("Head office"), R.id.dialog_info_text));
    }

    @Test
    public void messageWithoutATitleAndAnnouncementWithoutAVersionAreKept() throws Exception {
        openTill();
        // A stored announcement is in place first, so replacing it can be seen.
        prefs().edit().putString("announcement", "Old news&Head office").apply();
        // The message has no title field, and the announcement carries a trailing extra field.
        operatorPosts("msg&COMPANY&Call the office", "ann&COMPANY&New hours&Head office&soon");
        waitFor(() -> prefs().getString("messages", "").contains("Call the office"));
        // The announcement is stored without its extra field, and the old one is replaced.
        waitFor(() -> prefs().getString("announcement", "").equals("New hours&Head office"));
    }

    @Test
    public void tappedMessageIsTheOneAnswered() throws Exception {
        POSActivity pos = openTill();
        // Only the second message ends with a true flag before its "!!" marker.
        operatorPosts("msg&COMPANY&Welcome aboard&Head office&1&1.32&x&false&!!",
                "msg&COMPANY&Count the stock&Depot&2&1.32&x&true&!!");
        waitFor(() -> prefs().getString("messages", "").contains("Count the stock"));
        till.pause().resume();
        Dialog messages = shown(pos.getString(R.string.messages));
        // The first row is the Depot message, which was posted second, so the list shows the later
        // record at the top.
        tapItem(list(messages), 0);
        Dialog message = shown("Depot");
        assertEquals("Count the stock", text(message, R.id.dialog_info_text));
        tap(message, R.id.dialog_positive_button);
        assertEquals(pos.getString(R.string.confirmed_string), toast());
        String stored = prefs().getString("messages", "");
        // Confirming appends "a" after the tapped record's "!!" marker.
        assertTrue(stored, stored.contains("Count the stock&Depot&2&1.32&x&true&!!a"));
        // The other message is still stored, checked without its trailing marker.
        assertTrue(stored, stored.contains("Welcome aboard&Head office&1&1.32&x&false"));
    }

    @Test
    public void groupChatReachesTheOtherDevices() throws Exception {
        POSActivity pos = unlockedTill();
        String company = prefs().getString("userID", "");
        // Each chat record gives the company, the sender and the text.
        StaticMethods.sendPost(StaticMethods.serverUrl, "grp&" + company + "&Sam&Delivery at noon&local");
        StaticMethods.sendPost(StaticMethods.serverUrl, "grp&" + company + "&Tom&Count on Friday&local");
        drawer(pos, R.id.nav_announcements);
        NotificationManager notifications = (NotificationManager) pos.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test waits until notification id 2 carries Tom's name, which shows that the later
        // chat post became the notification.
        waitFor(() -> shadowOf(notifications).getNotification(2) != null
                && "Tom".equals(shadowOf(notifications).getNotification(2).extras.getString("android.title")));
        drawer(pos, R.id.nav_chat);
        Dialog chat = shown(pos.getString(R.string.group_chat));
        android.widget.ListView rows = chat.findViewById(R.id.dialog_messages_listview);
        String row = ((android.widget.TextView) rows.getAdapter().getView(0, null, rows)).getText().toString();
        tapItem(rows, 0);
        Dialog message = dialog();
        // A chat row shows "#", the sender, a newline and the text, and the opened message shows
        // the same sender and text.
        assertTrue(row, row.startsWith("#" + text(message, R.id.dialog_title) + "\n" + text(message, R.id.dialog_info_text)));
        tap(message, R.id.dialog_positive_button);
        ((EditText) chat.findViewById(R.id.dialog_message_edittext)).setText("Thanks Sam");
        tap(chat, R.id.dialog_send_button);
        // The backend is polled until it hands back the reply, sent under the unlocked teller's
        // name, Owner.
        waitFor(() -> StaticMethods.sendPost(StaticMethods.serverUrl, "pen&" + company + "&0.0&0.0&1.32").contains("grp&Thanks Sam&Owner"));
    }

    @Test
    public void cloneInTheTillTakesTheScannedBusiness() throws Exception {
        POSActivity pos = unlockedTill();
        User rep = new User("Rep", "3333");
        rep.setLevel(2);
        pos.findViewById(R.id.button_scanned_item).performClick();
        // The scanned code carries the company code, one user's sync string, then the business
        // fields, all separated by ">".
        scanned(pos, "sync>c0de>" + rep.toSyncString() + "#>Spaza>Acme>1 Main Rd>");
        tap(shown(pos.getString(R.string.warning)), R.id.dialog_positive_button);
        assertEquals(pos.getString(R.string.sync_success), toast());
        assertEquals("c0de", prefs().getString("company_code", ""));
        assertEquals("Acme", prefs().getString("company_name", ""));
        // The rep is written to the user file in the background, so the test waits for it.
        waitFor(() -> StaticMethods.readFromFile(file("ubin.dat")).contains("Rep"));
    }

    @Test
    public void autofocusIsAnAdminSwitch() throws Exception {
        User admin = new User("Admin", "2486");
        // Level -1 is the only level here that shows the autofocus menu item.
        admin.setLevel(-1);
        List<Object> users = new ArrayList<>();
        users.add(admin);
        POSActivity pos = openTill();
        NavigationView nav = pos.findViewById(R.id.nav_view);
        unlock("1111");
        assertFalse(nav.getMenu().findItem(R.id.nav_autofocus).isVisible());
        // Locking the till lets a different teller unlock it.
        pos.fabLock(null);
        StaticMethods.cloneJsonList(file("ubin.dat"), users, "test");
        // The user file is already loaded, so the admin is also added to the till's list in memory
        // for the PIN to match.
        ReflectionHelpers.<List<User>>getField(pos, "userList").add(admin);
        unlock("2486");
        assertTrue(nav.getMenu().findItem(R.id.nav_autofocus).isVisible());
        drawer(pos, R.id.nav_autofocus);
        // The first toggle turns autofocus off.
        assertFalse(StaticMethods.autoFocusEnabled);
        pos.findViewById(R.id.button_scanned_item).performClick();
        // The scanner intent is captured while autofocus is off, before the second toggle.
        Intent scan = started(pos);
        drawer(pos, R.id.nav_autofocus);
        // The extra defaults to true, so reading false shows that the till wrote it.
        assertFalse(scan.getBooleanExtra("AutoFocus", true));
        ActivityController<BarcodeCaptureActivity> scanning = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup();
        CameraSource source = ReflectionHelpers.getField(scanning.get(), "mCameraSource");
        SurfaceView surface = (SurfaceView) ((ViewGroup) scanning.get().findViewById(R.id.preview)).getChildAt(0);
        // The emulated SurfaceView never creates its surface, so its callbacks are called by hand
        // to start the camera.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // a camera that has both modes
        Camera camera = ReflectionHelpers.getField(source, "mCamera");
        Camera.Parameters parameters = camera.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).setSupportedFocusModes("auto", "continuous-picture");
        camera.setParameters(parameters);
        scanning.pause().resume();
        // With AutoFocus false in its intent, the scanner chooses "auto" even though continuous
        // focus is on offer.
        assertEquals("auto", source.getFocusMode());
    }

    @Test
    public void leavingSavesTheTill() throws Exception {
        POSActivity pos = unlockedTill();
        sell(pos, "60011");
        // Passing a null view is enough, because the quit handler does not read it.
        pos.fabQuit(null);
        tap(shown(pos.getString(R.string.close_string)), R.id.dialog_positive_button);
        waitFor(pos::isFinishing);
        // RESULT_CANCELED marks a plain quit, unlike the RESULT_OK used for back office.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pos).getResultCode());
        assertEquals(2, StaticMethods.readJsonList(file("ubin.dat"), User.class).size());
    }
}
