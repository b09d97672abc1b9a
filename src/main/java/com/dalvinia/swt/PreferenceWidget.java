package com.dalvinia.swt;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;

/**
 * 
 * A base class for adding widgets into {@link WPPreferencePage}.
 *
 */
public abstract class PreferenceWidget extends Composite
	implements ModifyListener, Listener, SelectionListener, MouseListener {
	public Composite mainComposite;

	public PreferenceWidget mySubclass; // receives the events forwarded by this widget

	/**
	 * Widgets registered through addListener; selectionList also receives buttons from addButtons,
	 * and modifyList holds ValidatedText fields.
	 */
	public ArrayList listenList;
	public ArrayList selectionList;
	public ArrayList modifyList;
	public ArrayList<Button> myButtons;

	public TableViewer _tableViewer;
	public WPPreferencePage _page;
  public Table _table;

  public boolean _showWarnings = true;
  
  public PreferenceWidget(Composite parent) {
    super(parent, 0);
    // The parent, not this composite, is kept, so help contexts attach to the parent.
    mainComposite = parent;
    listenList = new ArrayList();
    selectionList = new ArrayList();
    modifyList = new ArrayList();
    myButtons = new ArrayList<Button>();
  }

  /**
   * Used to add the list to the Preference window
   */
  public void createList() {
    // listen for selections in the table
    _table.addSelectionListener(this);
    _tableViewer = new TableViewer(_table);
  }

  /**
   * Add all the buttons specified by the arraylist
   * @param buttons - A list of String arrays specifying the caption, 
   * enabled status and tooltip for each button
   */
  public void addButtons(ArrayList buttons) {

    Iterator iter = buttons.iterator();

    Composite button_column = _page.getButtonColumn();
    while (iter.hasNext()) {
      String[] text = (String[]) iter.next();
      Button tmp = new Button(button_column, SWT.NONE);
      tmp.setText(TextFactory.getText(text[0]));
      tmp.addSelectionListener(this);
      tmp.setEnabled(Boolean.parseBoolean(text[1]));

      // A two-element array throws on text[2], and that exception is caught, so the tooltip may be
      // omitted.
      try {
        if (text[2] != null)
          tmp.setToolTipText(text[2]);
      } catch (ArrayIndexOutOfBoundsException e) {
        //keep going; there was no tooltip
      }

      myButtons.add(tmp);
      selectionList.add(tmp);
    }

    Object layoutdata = button_column.getLayoutData();
    if (layoutdata instanceof GridData) {
      // Passing true flushes cached layout so the new buttons count. The minimum height then keeps
      // the column from shrinking below what the buttons need.
      Point pt = button_column.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
      ((GridData) layoutdata).minimumHeight = pt.y;
    }
  }

  public void setPage(WPPreferencePage p) {
    _page = p;
  }

  public void initialize(String helptext) {
    if (helptext != null) {
      PlatformUI.getWorkbench().getHelpSystem().setHelp(mainComposite,
          helptext);
    }
    mySubclass.initialize();
  }

  /**
   * These overloads register this widget on another widget rather than on itself. Only addListener
   * and addModifyListener record the target in a list.
   */
  public void addListener(int event, org.eclipse.swt.widgets.Widget obj) {
    obj.addListener(event, this);
    listenList.add(obj);
  }

  public void addSelectionListener(org.eclipse.swt.widgets.Button obj) {
    obj.addSelectionListener(this);
  }

  public void addModifyListener(ValidatedText text) {
    text.addModifyListener(this);
    modifyList.add(text);
  }

  /**
   * Null means no label provider; subclasses may override this.
   */
  public LabelProvider getLabelProvider() {
    return null;
  }

  public void addMouseListener(org.eclipse.swt.widgets.Label label) {
    label.addMouseListener(this);
  }

  public void widgetSelected(SelectionEvent e) {
    mySubclass.itemSelected(e);
  }

  public void widgetDefaultSelected(SelectionEvent e) {
    // nop
  }

  /**
   * Only a double-click reaches mouseClicked; single presses and releases are ignored.
   */
  public void mouseDoubleClick(MouseEvent e) {
    mySubclass.mouseClicked(e);
  }

  public void handleEvent(Event event) {
    mySubclass.widgetEvent(event);
  }

  public void modifyText(ModifyEvent e) {
    mySubclass.textModified(e);
  }

  public void mouseDown(MouseEvent e) {
  }

  public void mouseUp(MouseEvent e) {
  }

  public boolean apply() {
    return mySubclass.applyPressed();
  }

  public void setDefaults() {
    mySubclass.setDefaultData();
  }


  /**
   * Handle widget selections
   */
  public abstract void itemSelected(SelectionEvent e);

  /**
   * Handle a mouse click inside the widget
   */
  public abstract void mouseClicked(MouseEvent e);

  /**
   * Handle events sent to the widget
   */
  public abstract void widgetEvent(Event event);

  /**
   * Handle the change of text on the widget
   */
  public abstract void textModified(ModifyEvent e);

  /**
   * Handle the apply event
   */
  public abstract boolean applyPressed();

  /**
   * Set the widget to it's default values
   */
  public abstract void setDefaultData();

  /**
   * Handle the ok event
   */
  public abstract void okPressed();

  /**
   * Initialize the widget
   */
  public abstract void initialize();

  /**
   * Set up all the widget's UI elements
   */
  public abstract void layoutDetailsArea();

  /**
   * Add all of the widget's buttons 
   */
  public abstract void addButtons();


  public void setShowWarnings(boolean show) {
    _showWarnings = show;
  }
  
}
