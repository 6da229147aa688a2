/*
 * Drives the library card, self-service borrow and e-book history pages through rows of the
 * account menu, and checks the text and views each page shows. Each test logs in on the login page
 * its row brings up, except the first visit to the QR row, which opens without a login. The
 * scanner is played by answering the activity started for result with a barcode in its extras.
 * countdown idles the looper until the QR page's timer has written its text.
 */
package jaltetix.phone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.fragments.BookDetailFragment;
import jaltetix.phone.targettype.fragments.BorrowFragment;
import jaltetix.phone.targettype.fragments.QrCodeFragment;
import jaltetix.phone.targettype.fragments.QrcodeOptionFragment;

/** L9 library card (QR code with its countdown, barcode), L10 self-service borrow, L14 e-book history. */
public class CardAndBorrowTest extends LibraryTestBase {

    /** Lets the main looper run until the countdown's timer has ticked. */
    static String countdown(MainTabActivity tabs) {
        TextView text = tabs.findViewById(R.id.txt_count_down);
        // Polls in 50 ms idle steps for at most five seconds of wall time. On timeout it returns
        // whatever text is there, so the caller's assertion fails with that text as its message
        // instead of hanging.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!text.getText().toString().startsWith("剩餘可用時間") && System.nanoTime() < end) idleFor(50);
        return text.getText().toString();
    }

    @Test
    public void theCardAsksForLoginThenShowsAQrCodeCountingDownOrABarcode() {
        // the card page opens for a reader not yet logged in too
        MainTabActivity tabs = openAccountRow(ACCOUNT_MY_QR);
        idleFor(1000);
        assertTrue(current(tabs) instanceof QrCodeFragment);
        // Pops the QR page off the back stack before the card row is opened.
        tabs.getSupportFragmentManager().popBackStackImmediate();

        tabs = openAccountRow(ACCOUNT_CARD);
        // The card row shows the login page first; once R001 is logged in, the option page
        // greeting the reader replaces it.
        login(tabs, "R001", "pass1");
        assertTrue(current(tabs) instanceof QrcodeOptionFragment);
        String page = screen(tabs);
        assertTrue(page, page.contains("小明 您好") && page.contains("請於借還書時出示此借閱證條碼"));

        tabs.findViewById(R.id.btn_gen_qrcode).performClick();
        idleFor(1000);
        assertTrue(current(tabs) instanceof QrCodeFragment);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.imageQRCode).getVisibility());
        assertTrue(screen(tabs), screen(tabs).contains("R001(小明)"));
        String left = countdown(tabs);
        // Either value passes: 01:00 if the text is read before the timer's next tick, 00:59 if
        // one second has already been counted.
        assertTrue(left, left.equals("剩餘可用時間 01:00") || left.equals("剩餘可用時間 00:59"));
        // leaving the page stops its countdown
        tabs.getSupportFragmentManager().popBackStackImmediate();

        // Opened again with R001 logged in, the same row now shows the barcode and hides the QR
        // image.
        tabs = openAccountRow(ACCOUNT_MY_QR);
        idleFor(1000);
        assertTrue(current(tabs) instanceof QrCodeFragment);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.image_barcode).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.imageQRCode).getVisibility());
        tabs.getSupportFragmentManager().popBackStackImmediate();
    }

    @Test
    public void borrowingScansACopyConfirmsAndShowsTheDueDate() {
        MainTabActivity tabs = openAccountRow(ACCOUNT_BORROW);
        login(tabs, "R003", "pass3");
        assertTrue(current(tabs) instanceof BorrowFragment);
        assertTrue(screen(tabs), screen(tabs).contains("大華 您好") && screen(tabs).contains("每人可借 10 冊"));

        // Registers an activity for the scan action under the ZXing package name, so the scanner
        // button has something to start.
        install(BookSearchTest.SCAN, "com.google.zxing.client.android");
        scan(tabs, "C0007");
        assertTrue(current(tabs) instanceof BookDetailFragment);
        String page = screen(tabs);
        assertTrue(page, page.contains("C0007") && page.contains("書名:資料結構與演算法"));
        tabs.findViewById(R.id.btn_send_borrow_query).performClick();
        idleFor(1000);
        String result = ((TextView) tabs.findViewById(R.id.txt_borrow_result)).getText().toString();
        // Only the due date's leading "20" is checked, so the assertion holds for any due date the
        // server returns in that century.
        assertTrue(result, result.contains("館藏條碼：C0007") && result.contains("借閱成功") && result.contains("應還日期：20"));

        // a copy already lent out is refused before any confirm
        tabs.findViewById(R.id.btn_borrow_finished).performClick();
        idleFor(1000);
        // C0003 is a copy already lent out, so the refusal dialog appears straight after the scan,
        // with no detail page or confirm.
        scan(tabs, "C0003");
        assertEquals("此館藏已借出", dialogMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Dismissing the refusal leaves the reader on the borrow page, ready for another scan.
        assertTrue(current(tabs) instanceof BorrowFragment);
    }

    void scan(MainTabActivity tabs, String barcode) {
        tabs.findViewById(R.id.btn_scanner).performClick();
        // The scanner button starts an activity for result. Its intent is handed back with
        // RESULT_OK and the extras SCAN_RESULT and SCAN_RESULT_FORMAT, as a scanner app returns
        // them.
        ShadowActivity.IntentForResult scan = shadowOf(tabs).getNextStartedActivityForResult();
        shadowOf(tabs).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", barcode).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        idleFor(1000);
    }

    @Test
    public void theEbookHistoryOpensAsADialogOfTheReadersLoans() {
        MainTabActivity tabs = openAccountRow(ACCOUNT_LOGIN);
        login(tabs, "R001", "pass1");
        // The history row is opened while R001's session from the login row is still in place.
        tabs = openAccountRow(ACCOUNT_EBOOK_HISTORY);
        // The history is a DialogFragment found by its tag, not a page in the tab content, so its
        // rows are read from its dialog's window.
        DialogFragment history = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("Borrow_History_Dialog_Fragment");
        assertTrue(history.getDialog().isShowing());
        String rows = texts(history.getDialog().getWindow().getDecorView());
        assertTrue(rows, rows.contains("海洋生態導覽") && rows.contains("台灣雲端書庫") && rows.contains("咖啡的科學"));
        // 海洋生態導覽 must be laid out above 咖啡的科學, so the rows' order is checked as well as their
        // presence.
        assertTrue(rows, rows.indexOf("海洋生態導覽") < rows.indexOf("咖啡的科學"));
    }
}
