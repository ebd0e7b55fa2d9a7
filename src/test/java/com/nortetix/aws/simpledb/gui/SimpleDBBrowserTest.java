/*
 * Drives the SimpleDB browser window through its Swing controls against an AwsServicesServer,
 * checking the domain list, the all-records view and a typed query with its error dialog. Setup
 * points requests at the server through system properties, creates two domains and two items, then
 * fills the credential fields and shows the window. Components are touched only inside onEdt
 * tasks, which run on the event thread while the test thread waits.
 */
package com.nortetix.aws.simpledb.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.aws.simpledb.CreateDomainRequest;
import com.nortetix.aws.simpledb.PutAttributesRequest;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AwsServicesServer;

/** The browser's own screen, driven as a user would, against the SimpleDB stand-in. */
class SimpleDBBrowserTest {
    static AwsServicesServer aws;
    static SimpleDBBrowser browser;

    /**
     * Queues the task on the event thread and blocks until it has run, so an exception from the
     * task arrives wrapped in an ExecutionException. Calling this from the event thread itself
     * would wait forever.
     */
    static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        EventQueue.invokeLater(future);
        return future.get();
    }

    /**
     * Searches depth first, and a match that is also a Container is added and then searched, so
     * nested matches follow their parent.
     */
    static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }

    static AbstractButton button(String text) {
        return find(browser.getContentPane(), AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /**
     * The table model is read in a second task queued after the click, so it runs once the click
     * handler has returned.
     */
    static TableModel run() throws Exception {
        onEdt(() -> {
            button("Run").doClick();
            return null;
        });
        return onEdt(() -> find(browser.getContentPane(), JTable.class).get(0).getModel());
    }

    @BeforeAll
    static void start() throws Exception {
        aws = new AwsServicesServer(0);
        // Each endpoint setting becomes a system property, and stop clears the same keys after
        // stopping the server.
        aws.getEndpointSettings().forEach(System::setProperty);
        Signer signer = new Signer("AKIDEXAMPLE", "secret");
        new CreateDomainRequest(signer, false, "my-people").call();
        new CreateDomainRequest(signer, false, "orders").call();
        // ann gets two phone values, which the first test expects to find together in one cell.
        new PutAttributesRequest(signer, false, "my-people", "ann").setAttribute("city", "Oslo").addAttribute("phone", "555-0101").addAttribute("phone", "555-0102").call();
        new PutAttributesRequest(signer, false, "my-people", "bob").setAttribute("city", "Rome").addAttribute("phone", "555-0201").call();

        browser = onEdt(() -> {
            SimpleDBBrowser b = new SimpleDBBrowser();
            // JPasswordField extends JTextField, so it is filtered out to reach the first plain
            // text field.
            find(b.getContentPane(), JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).findFirst().orElseThrow().setText("AKIDEXAMPLE");
            find(b.getContentPane(), JPasswordField.class).get(0).setText("secret");
            b.pack();
            b.setVisible(true);
            return b;
        });
    }

    @AfterAll
    static void stop() throws Exception {
        onEdt(() -> {
            browser.dispose();
            return null;
        });
        aws.stop();
        aws.getEndpointSettings().keySet().forEach(System::clearProperty);
    }

    @Test
    void choosingARegionListsTheDomainsAndAllItemsShow() throws Exception {
        // The first combo box picks the region and the second lists that region's domains, so the
        // second is returned here to be polled.
        JComboBox<?> domains = onEdt(() -> {
            List<JComboBox> combos = find(browser.getContentPane(), JComboBox.class);
            combos.get(0).setSelectedItem(Region.usEast1);
            return combos.get(1);
        });
        // Polls up to 100 times, 50 ms apart, until both domain names have arrived after the
        // selection.
        for (int i = 0; i < 100 && onEdt(domains::getItemCount) < 2; i++) Thread.sleep(50);
        assertEquals(List.of("my-people", "orders"), onEdt(() -> List.of(domains.getItemAt(0), domains.getItemAt(1))));

        onEdt(() -> {
            domains.setSelectedItem("my-people");
            button("All records").doClick();
            return null;
        });
        TableModel table = run();
        assertEquals(2, table.getRowCount());
        assertEquals(List.of("ItemName", "city", "phone"), List.of(table.getColumnName(0), table.getColumnName(1), table.getColumnName(2)));
        // Cells hold collections: column 2 of row 0 has both of ann's phone values, copied to a
        // list to compare in order.
        assertEquals(List.of("555-0101", "555-0102"), new ArrayList<>((Collection<?>) table.getValueAt(0, 2)), "both values in one cell");
    }

    @Test
    void typedQuerySelectsTheItemsAndAMalformedOneShowsItsError() throws Exception {
        onEdt(() -> {
            button("Query").doClick();
            // reduce keeps the last plain text field, into which the query is typed.
            find(browser.getContentPane(), JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).reduce((a, b) -> b)
                    .orElseThrow().setText("select * from `my-people` where city = 'Rome'");
            return null;
        });
        TableModel table = run();
        assertEquals(1, table.getRowCount());
        assertEquals(List.of("bob"), new ArrayList<>((Collection<?>) table.getValueAt(0, 0)));

        onEdt(() -> {
            find(browser.getContentPane(), JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).reduce((a, b) -> b)
                    .orElseThrow().setText("select from where");
            return null;
        });
        // Run is clicked with invokeLater and not waited for, so this thread stays free to find
        // the error dialog while the click is handled.
        EventQueue.invokeLater(() -> button("Run").doClick());
        JDialog dialog = null;
        // Checks every window for a showing JDialog, 50 ms apart, up to 100 times.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) dialog = (JDialog) window;
            }
        }
        assertNotNull(dialog, "the error is shown");
        JDialog shown = dialog;
        // Reads the JOptionPane message and disposes the dialog, both on the event thread.
        String message = onEdt(() -> String.valueOf(find(shown.getContentPane(), JOptionPane.class).get(0).getMessage()));
        onEdt(() -> {
            shown.dispose();
            return null;
        });
        assertTrue(message.startsWith("InvalidQueryExpression: The specified query expression syntax is not valid."), message);
    }
}
