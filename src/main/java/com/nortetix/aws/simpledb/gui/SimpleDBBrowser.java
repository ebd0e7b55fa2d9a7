/*
 * Swing frame for browsing SimpleDB: the user enters keys, picks a region, and either picks a
 * domain to list all its items or types a select expression, and the results fill a table that
 * ignores edits. Changing the region lists that region's domains on a background worker and posts
 * the new list back to the event thread. Running a query builds a fresh Signer from the current
 * fields, pulls every row through the Select iterator, and makes one column per attribute name in
 * first-seen order. Both keys are saved to user preferences when their fields lose focus and
 * reloaded at startup, and multi-valued cells are drawn as stacked lines.
 */
package com.nortetix.aws.simpledb.gui;

import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.aws.simpledb.ListDomains;
import com.nortetix.aws.simpledb.Select;
import com.nortetix.data.MultiMap;
import com.nortetix.shared.ExceptionUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.jetbrains.annotations.NotNull;

/**
 * Simple frame that lets a user browse data in an Amazon SimpleDB data store.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SimpleDBBrowser extends JFrame {

  private static final Logger log = Logger.getLogger(SimpleDBBrowser.class.getName());

  /**
   * Per-user preference node holding the two AWS keys between runs.
   */
  private static final Preferences PREFERENCES = Preferences.userNodeForPackage(SimpleDBBrowser.class);

  public SimpleDBBrowser() {
    initComponents();
  }


  /**
   * Runs the whole query inside this handler, reading every batch the Select iterator pages in
   * before the table changes; any failure, including paging errors the iterator wraps in
   * RuntimeException, is reported by the catch below.
   */
  private void runButtonActionPerformed() {
    try {
      String query;
      // All records lists the chosen domain, and backticks in its name are doubled so they cannot
      // close the quoted name. The Select uses HTTPS and does not ask for consistent reads.
      if (allRecordsButton.isSelected())
        // The domain name is quoted, as names with a hyphen or dot must be.
        query = "SELECT * FROM `"+String.valueOf(domainComboBox.getSelectedItem()).replace("`", "``")+"`";
      else
        query = queryField.getText();

      //noinspection TypeMayBeWeakened
      Iterator<MultiMap<String,String>> rows = new Select(createSigner(), true, false, query).call();

      Vector<Vector> dataVector = new Vector<Vector>();
      // With no rows the table gets an empty model, clearing earlier results.
      if (rows.hasNext()) {
        // Columns grow as rows arrive, in first-seen order. For rows with keys {ItemName, a} then
        // {ItemName, b}, the first row gets two cells and the second three under ItemName, a, b;
        // DefaultTableModel pads the short first row with null.
        LinkedHashSet<String> columnNames = null;
        while (rows.hasNext()) {
          MultiMap<String,String> row = rows.next();

          if (columnNames == null)
            columnNames = new LinkedHashSet<String>(row.size());
          // Capacity only; cells are added below for every column known after this row's keys are
          // merged in.
          Vector<Object> rowVect = new Vector<Object>(columnNames.size());

          columnNames.addAll(row.keySet());
          for (String columnName : columnNames)
            rowVect.add(row.get(columnName));

          dataVector.add(rowVect);
        }

        //noinspection UnnecessaryFullyQualifiedName
        resultTable.setModel(new DefaultTableModel(dataVector, new Vector(Objects.requireNonNull(columnNames))) {
          // Cell edits are dropped, so the table shows only what the query returned.
          @Override
          public void setValueAt(Object aValue, int row, int column) {
            // Make this readonly
          }
        });
      } else
        resultTable.setModel(new DefaultTableModel());
    } catch (Exception e) {
      ExceptionUtils.reportAndLogException(Level.SEVERE, this, e.getLocalizedMessage(), e);
    }
  }


  /**
   * Hides the free-text field when All records is chosen; revalidate lays the panel out again.
   */
  private void allRecordsButtonActionPerformed() {
    queryField.setVisible(false);
    revalidate();
  }


  /**
   * Shows the query field again for a typed select expression.
   */
  private void queryButtonActionPerformed() {
    queryField.setVisible(true);
    revalidate();
  }


  /**
   * Each region change starts a worker that lists that region's domains off the event thread;
   * Swing components are touched only inside invokeLater.
   */
  private void regionComboBoxActionPerformed() {
    new SwingWorker() {

      protected Object doInBackground() {
        try {
          // The signer captures the region selected now, which the check below compares against
          // later.
          Signer signer = createSigner();

          //noinspection TypeMayBeWeakened
          Iterator<String> domainIterator = new ListDomains(signer, true).call();

          // Collected on the worker thread, then handed to the event thread in one model swap.
          final LinkedList domains = new LinkedList<String>();
          while (domainIterator.hasNext())
            domains.add(domainIterator.next());

          // A worker for a region no longer chosen leaves the list alone.
          EventQueue.invokeLater(() -> {
            if (signer.getDefaultRegion() == regionComboBox.getSelectedItem())
              domainComboBox.setModel(new DefaultComboBoxModel<Object>(domains.toArray(new Object[domains.size()])));
          });
        } catch (final IOException | RuntimeException e) {
          // On a failure the domain list is emptied, so it holds no domains from the previous
          // region.
          EventQueue.invokeLater(
            () -> {
              domainComboBox.setModel(new DefaultComboBoxModel<Object>());
              ExceptionUtils.reportAndLogException(Level.SEVERE, SimpleDBBrowser.this, e.getLocalizedMessage(), e);
            }
          );
        }

        return null;
      }

    }.execute();
  }


  /**
   * Builds a signer from the current field values on every call, so edited keys or a new region
   * apply to the next request; the region is null while the blank first entry is selected.
   */
  @NotNull
  private Signer createSigner() {
    return new Signer(
      accessKeyField.getText(),
      secretKeyField.getText(),
      (Region) regionComboBox.getSelectedItem()
    );
  }


  /**
   * Stores the access key when its field loses focus and syncs at once; a failed sync is only
   * logged.
   */
  private void accessKeyFieldFocusLost() {
    PREFERENCES.put("AWS_ACCESS_KEY", accessKeyField.getText());
    try {
      PREFERENCES.sync();
    } catch (BackingStoreException e) {
      log.log(Level.WARNING, "Could not store preferences", e);
    }
  }


  /**
   * Same as for the access key, for the secret key field.
   */
  private void secretKeyFieldFocusLost() {
    PREFERENCES.put("AWS_SECRET_KEY", secretKeyField.getText());
    try {
      PREFERENCES.sync();
    } catch (BackingStoreException e) {
      log.log(Level.WARNING, "Could not store preferences", e);
    }
  }


  private void initComponents() {
    // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
    label1 = new JLabel();
    accessKeyField = new JTextField();
    label2 = new JLabel();
    secretKeyField = new JPasswordField();
    label3 = new JLabel();
    regionComboBox = new JComboBox();
    label4 = new JLabel();
    domainComboBox = new JComboBox();
    panel2 = new JPanel();
    runButton = new JButton();
    queryField = new JTextField();
    panel1 = new JPanel();
    allRecordsButton = new JRadioButton();
    queryButton = new JRadioButton();
    scrollPane1 = new JScrollPane();
    resultTable = new JTable();

    //======== this ========
    Container contentPane = getContentPane();
    // Two columns, with only column 1 taking extra width; rows 0 to 3 hold keys, region and
    // domain, row 4 the query bar spanning both columns, and row 5 the results table, the only row
    // taking extra height.
    contentPane.setLayout(new GridBagLayout());
    ((GridBagLayout)contentPane.getLayout()).columnWidths = new int[] {0, 0, 0};
    ((GridBagLayout)contentPane.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0};
    ((GridBagLayout)contentPane.getLayout()).columnWeights = new double[] {0.0, 1.0, 1.0E-4};
    ((GridBagLayout)contentPane.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0E-4};

    //---- label1 ----
    label1.setText("AWS Access Key");
    contentPane.add(label1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 5, 5), 0, 0));

    //---- accessKeyField ----
    accessKeyField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        accessKeyFieldFocusLost();
      }
    });
    contentPane.add(accessKeyField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 5, 0), 0, 0));

    //---- label2 ----
    label2.setText("AWS Secret Key");
    contentPane.add(label2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 5, 5), 0, 0));

    //---- secretKeyField ----
    secretKeyField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        secretKeyFieldFocusLost();
      }
    });
    contentPane.add(secretKeyField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 5, 0), 0, 0));

    //---- label3 ----
    label3.setText("AWS Region");
    contentPane.add(label3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 5, 5), 0, 0));

    //---- regionComboBox ----
    regionComboBox.addActionListener(e -> regionComboBoxActionPerformed());
    contentPane.add(regionComboBox, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 5, 0), 0, 0));

    //---- label4 ----
    label4.setText("SimpleDB Domain");
    contentPane.add(label4, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 5, 5), 0, 0));
    contentPane.add(domainComboBox, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 5, 0), 0, 0));

    //======== panel2 ========
    {
      // Query bar: radio buttons on the left, the query field filling the middle, Run on the
      // right.
      panel2.setLayout(new BorderLayout());

      //---- runButton ----
      runButton.setText("Run");
      runButton.addActionListener(e -> runButtonActionPerformed());
      panel2.add(runButton, BorderLayout.EAST);

      //---- queryField ----
      queryField.setVisible(false);
      panel2.add(queryField, BorderLayout.CENTER);

      //======== panel1 ========
      {
        panel1.setLayout(new FlowLayout(FlowLayout.LEFT));

        //---- allRecordsButton ----
        allRecordsButton.setText("All records");
        // Starts in All records mode, matching the query field being hidden above.
        allRecordsButton.setSelected(true);
        allRecordsButton.addActionListener(e -> allRecordsButtonActionPerformed());
        panel1.add(allRecordsButton);

        //---- queryButton ----
        queryButton.setText("Query");
        queryButton.addActionListener(e -> queryButtonActionPerformed());
        panel1.add(queryButton);
      }
      panel2.add(panel1, BorderLayout.WEST);
    }
    contentPane.add(panel2, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 5, 0), 0, 0));

    //======== scrollPane1 ========
    {
      scrollPane1.setViewportView(resultTable);
    }
    contentPane.add(scrollPane1, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.BOTH,
      new Insets(0, 0, 0, 0), 0, 0));
    // A frame with no owner is centred on the screen.
    pack();
    setLocationRelativeTo(getOwner());

    //---- queryGroup ----
    ButtonGroup queryGroup = new ButtonGroup();
    // The group makes the two radio buttons mutually exclusive.
    queryGroup.add(allRecordsButton);
    queryGroup.add(queryButton);
    // JFormDesigner - End of component initialization  //GEN-END:initComponents

    try {
      // Syncing first picks up values written since the node was loaded; a missing key yields
      // null, which leaves the field empty.
      PREFERENCES.sync();

      accessKeyField.setText(PREFERENCES.get("AWS_ACCESS_KEY", null));
      secretKeyField.setText(PREFERENCES.get("AWS_SECRET_KEY", null));
    } catch (BackingStoreException e) {
      log.log(Level.INFO, "Could not read from preferences", e);
    }

    // A null first entry lets the combo start with no region chosen.
    final Vector regions = new Vector<Region>();
    regions.add(null);
    regions.addAll(Arrays.asList(Region.values()));
    regionComboBox.setModel(new DefaultComboBoxModel<Region>(regions));

    //noinspection HardcodedFileSeparator
    resultTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
      // Cells holding a collection show one value per line: [a, b, c] becomes
      // <html>a<br>b<br>c</html>, while a one-element collection or any other value is drawn as
      // plain text.
      @Override
      public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column
      ) {
        if (value == null || !(value instanceof Collection))
          return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        else {
          // The cell renderer (this class) doesn't have any data other than
          // what's passed in, so we have to do all the work in this one place.

          //noinspection TypeMayBeWeakened
          Iterator<String> iterator = ((Collection<String>)value).iterator();
          // Expects at least one value; an empty collection makes next() throw
          // NoSuchElementException.
          String stringValue = iterator.next();

          boolean customHeight = false;
          if (iterator.hasNext()) {
            stringValue = "<html>"+stringValue + "<br>"+iterator.next();
            while (iterator.hasNext())
              stringValue += "<br>" + iterator.next();
            stringValue=stringValue+"</html>";
            customHeight = true;
          }

          Component result = super.getTableCellRendererComponent(
            table,
            stringValue,
            isSelected,
            hasFocus,
            row,
            column
          );

          // The row height is raised to fit the stacked lines and never lowered here.
          if (customHeight) {
            int valueHeight = result.getPreferredSize().height;
            if (valueHeight > table.getRowHeight(row))
              table.setRowHeight(row, valueHeight);
          }

          return result;
        }
      }
    });
  }

  /**
   * Lays out and shows the frame; the preferences and region list are already loaded by the
   * constructor.
   */
  public static void main(String[] args) {
    SimpleDBBrowser browser = new SimpleDBBrowser();
    browser.pack();
    browser.setVisible(true);
  }

  // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
  private JLabel label1;
  /**
   * Persisted to preferences on focus loss and restored at startup.
   */
  private JTextField accessKeyField;
  private JLabel label2;
  private JPasswordField secretKeyField;
  private JLabel label3;
  private JComboBox regionComboBox;
  private JLabel label4;
  /**
   * Filled by the region worker with the names ListDomains returns.
   */
  private JComboBox domainComboBox;
  private JPanel panel2;
  private JButton runButton;
  /**
   * Read only in Query mode; otherwise the domain combo builds the query.
   */
  private JTextField queryField;
  private JPanel panel1;
  private JRadioButton allRecordsButton;
  private JRadioButton queryButton;
  private JScrollPane scrollPane1;
  private JTable resultTable;
  // JFormDesigner - End of variables declaration  //GEN-END:variables
}
