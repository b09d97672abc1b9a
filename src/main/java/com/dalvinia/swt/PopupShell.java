package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * base class for lightweight popup shells.
 */
public abstract class PopupShell extends Shell {

  private Control _child;

  private int _min_width;

  public PopupShell(Shell parent) {
    // A bordered, resizable shell with no title bar.
    super(parent, SWT.BORDER | SWT.RESIZE);

    // FillLayout stretches the single child from createContents over the whole client area.
    setLayout(new org.eclipse.swt.layout.FillLayout());
    // hide the popup once it loses activation
    addListener(SWT.Deactivate, new Listener() {
      public void handleEvent(org.eclipse.swt.widgets.Event e) {
        setVisible(false);
      }
    });

    // This runs inside the superclass constructor, before a subclass's constructor body and field
    // initializers. createContents therefore must not rely on subclass fields being set yet.
    _child = createContents(this);
    
  }

  /**
   * @see org.eclipse.swt.widgets.Widget#checkSubclass()
   */
  protected void checkSubclass() {
    // allow subclassing
  }

  /**
   * create client area of popup shell.
   * 
   * @return an swt control.
   */
  protected abstract Control createContents(Shell parent);

  /**
   * get the default font of the client area.
   * 
   * @see org.eclipse.swt.widgets.Control#getFont()
   */
  public Font getFont() {
    return _child.getFont();
  }

  /**
   * Opens the popup control below the specified textcontrol
   * 
   * @param control
   */
  public void openBelow(Control control) {
    // Maps the control-relative point (0, height) to display coordinates. A control at 100,200
    // sized 150x20 gives the rectangle (100,220,150,20).
    open(control.getShell().getDisplay().map(
        control,
        null,
        new Rectangle(0, control.getBounds().height, control.getBounds().width,
            control.getBounds().height)));
  }

  /**
   * Open the popup within the specified bounds.
   * 
   * @param rect
   */
  public void open(Rectangle rect) {

    // todo: adjust for fonts etc?
    // todo: calculate preferred size & position
    setBounds(calculatePosition(rect));

    // Blocks in its own event loop until the popup is hidden (for example on Deactivate) or
    // disposed. It then disposes the shell, so results must be stored in fields before hiding.
    open();

    _child.setFocus();

    Display display = getDisplay();
    while (!this.isDisposed() && isVisible()) {
      if (!display.readAndDispatch())
        display.sleep();
    }

    if (!isDisposed())
      dispose();
  }

  /**
   * calculate the best position for this popup in the display.
   * 
   * @param position
   *          current position
   * @return proposed position
   */
  protected Rectangle calculatePosition(Rectangle position) {

    Display display = getDisplay();
    Rectangle screen_size = display.getBounds();

    Point size = getChildSize(position);
    // Centres the popup horizontally over the rectangle. With x=100, width=150 and a child 250
    // wide, x becomes 100 - (250-150)/2 = 50.
    Rectangle bounds = new Rectangle(position.x - (size.x - position.width)
        / 2, position.y, size.x,
        size.y);

    // use the monitor that fully contains the position, if any
    for (Monitor monitor : display.getMonitors()) {
      Rectangle monitorbounds = monitor.getBounds();
      if (monitorbounds.contains(position.x, position.y)
          && monitorbounds.contains(
              position.x + position.width, position.y + position.height)) {
        screen_size = monitorbounds;
        break;
      }
    }
    
    // keep the popup within the chosen screen area
    if (bounds.width  > screen_size.width)
      bounds.width = screen_size.width;

    if (bounds.height > screen_size.height)
      bounds.height = screen_size.height;
    
    bounds.x = Math.max(bounds.x, screen_size.x);
    bounds.y = Math.max(bounds.y, screen_size.y);
    bounds.x = Math.min(bounds.x,
        screen_size.x + screen_size.width - bounds.width);
    bounds.y = Math.min(bounds.y,
        screen_size.y + screen_size.height - bounds.height);
    return bounds;
  }

  /**
   * calculate client area size for specified area.
   * 
   * @param rect
   * @return size of child that should be displayed at specified location
   */
  protected Point getChildSize(Rectangle rect) {

    // Uses the child's preferred size and ignores rect; subclasses may size by location.
    return _child.computeSize(org.eclipse.swt.SWT.DEFAULT, org.eclipse.swt.SWT.DEFAULT, false);
  }

  public void setFont(Font font) {
    _child.setFont(font);
  }

  /**
   * Only stored here; subclasses decide how to apply it.
   */
  public int getMinWidth() {
    return _min_width;
  }

  public void setMinWidth(int min_width) {
    _min_width = min_width;
  }

}
