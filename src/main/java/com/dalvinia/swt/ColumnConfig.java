/*
 * Holds the settings for one viewer column and creates matching columns in JFace table or tree
 * viewers. Callers fill the public fields or use the setters, then call createColumn. It applies
 * the label provider, heading, tool tip and layout data, and attaches a header click listener that
 * cycles sorting through Sorter. One config can create columns in several viewers, and by default
 * they all share its label provider and sorter objects. onColumnCreated and getLabelProvider are
 * the hooks for subclasses.
 */
package com.dalvinia.swt;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.NotComparator;
import com.dalvinia.util.Utils;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class ColumnConfig
{
  /**
   * Style bits passed to the column constructor, SWT.NONE when left unset.
   */
  public int _style = SWT.NONE;
  /**
   * Must be set before createColumn, which throws otherwise; setWidth supplies pixel data.
   */
  public ColumnLayoutData _layout_data;
  @Deprecated
  public CellLabelProvider _label_provider = null;
  /**
   * When this is null, header clicks do not sort.
   */
  public Sorter _sorter;
  public String _heading = null;
  public String _tool_tip = null;


  /**
   * Holds the ascending and descending comparators for a column and installs the next one on the
   * viewer at each header click.
   */
  public static class Sorter
  {
    private final ViewerComparator _descending;
    private final ViewerComparator _ascending;


    public Sorter(ViewerComparator descending, ViewerComparator ascending) {
      _descending = descending;
      _ascending = ascending;
    }


    /**
     * The given comparator becomes the descending one, and NotComparator.not of it becomes the
     * ascending one.
     */
    public Sorter(Comparator<?> comp) {
      this(comp, NotComparator.not(comp));
    }


    public Sorter(Comparator<?> descending, Comparator<?> ascending) {
      this(new ElementViewerComparator(descending),
           new ElementViewerComparator(ascending));
    }


    /**
     * Steps the sort direction. UP installs the descending comparator and returns DOWN, DOWN
     * clears the comparator and returns NONE, and any other value installs the ascending
     * comparator and returns UP. For example, three clicks on a fresh column give UP, then DOWN,
     * then NONE.
     */
    protected int sort(ColumnViewer viewer, int previousorder) {
      // NONE means the header had no direction for this column, so the direction is inferred from
      // the comparator the viewer already holds. A viewer that already has the ascending
      // comparator therefore moves to DOWN next.
      if (previousorder == SWT.NONE) {
        final ViewerComparator oldcomp = viewer.getComparator();
        if (Utils.equal(oldcomp, _ascending))
          previousorder = SWT.UP;
        else if (Utils.equal(oldcomp, _descending))
          previousorder = SWT.DOWN;
      }

      int newdirection;
      ViewerComparator comp;
      switch (previousorder) {
        case SWT.UP:
          newdirection = SWT.DOWN;
          comp = _descending;
          break;
        case SWT.DOWN:
          newdirection = SWT.NONE;
          comp = null;

          // The unsorted state is used only when both comparators exist. Otherwise control falls
          // through to the default and the column goes back to UP.
          if ((_ascending != null) && (_descending != null))
            break;
        default:
          newdirection = SWT.UP;
          comp = _ascending;
          break;
      }

      // A null comparator leaves the viewer unsorted.
      viewer.setComparator(comp);

      return newdirection;
    }
  }


  @Deprecated
  public void setSortByLabel() {
    ViewerComparator ascending;
    ViewerComparator descending;

    // Labels are compared with the collator for the default locale.
    Collator col = Collator.getInstance();

    if (_label_provider instanceof ILabelProvider) {
      Comparator<?> labelcomp = new CellLabelComparator((ILabelProvider)_label_provider, col);
      ascending = new ElementViewerComparator(labelcomp);
      descending = new ElementViewerComparator(NotComparator.not(labelcomp));
    } else {
      // Without an ILabelProvider the label comparator cannot be built. The IllegalStateException
      // is only logged for its stack trace, and plain ViewerComparators built on the collator are
      // used instead.
      Debug.log.out("ColumnConfig.setSortByLabel - label provider ("+ Utils.lookupClass(_label_provider) +") not yet set, or not supported when initializing sort", new IllegalStateException());

      ascending = new ViewerComparator(col);
      descending = new ViewerComparator(NotComparator.not(col));
    }

    _sorter = new Sorter(ascending, descending);
  }


  public void setElementSorter(Comparator<?> comp) {
    // Uses the same argument order as Sorter(Comparator): comp sorts descending and its
    // NotComparator.not form sorts ascending.
    setElementSorter(comp, NotComparator.not(comp));
  }


  @SuppressWarnings("unchecked")
  public void setElementSorter(Comparator<?> descending, Comparator<?> ascending) {
    _sorter = new Sorter(descending, ascending);
  }


  public void setWidth(int width) {
    // Sets a pixel width that the user can resize, with trim added by the layout.
    _layout_data = new ColumnPixelData(width, true, true);
  }


  public final TableViewerColumn createColumn(TableViewer viewer) {
    // An index of -1 appends the column after the existing ones.
    return createColumn(viewer, -1);
  }


  public TableViewerColumn createColumn(TableViewer viewer, int index) {
    // Layout data is required because it goes to the column layout or sets the width directly.
    if (_layout_data == null)
      throw new IllegalArgumentException("size must be >= 0");

    TableViewerColumn column = new TableViewerColumn(viewer, _style, index);

    CellLabelProvider labler = getLabelProvider(viewer);
    if (labler != null)
      column.setLabelProvider(labler);

    TableColumn tc = column.getColumn();

    final Table table = viewer.getTable();

    if (_heading != null) {
      tc.setText(_heading);
      // Headers are turned on only when some column has a heading.
      table.setHeaderVisible(true);
    }

    if (_tool_tip != null)
      tc.setToolTipText(_tool_tip);

    // A TableColumnLayout on the parent takes precedence. Otherwise the table's own layout is
    // used, created as a TableLayout if there is none, and any other kind of layout on the table
    // gets no column data.
    Layout layout = table.getParent().getLayout();
    if (layout instanceof TableColumnLayout)
      ((TableColumnLayout)layout).setColumnData(tc, _layout_data);
    else {
      layout = table.getLayout();
      if (layout == null) {
        layout = new TableLayout();
        table.setLayout(layout);
      }
      if (layout instanceof TableLayout)
        ((TableLayout)layout).addColumnData(_layout_data);
    }

    if (_sorter != null) {
      // Clicking a column that is not yet the sort column makes it the sort column and passes
      // NONE, so Sorter starts from the viewer's current comparator. Clicking the current sort
      // column passes its current direction instead.
      tc.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          TableColumn tc = (TableColumn)e.widget;

          Table table = tc.getParent();

          int direction = SWT.NONE;

          TableColumn current = table.getSortColumn();
          if (current == tc)
            direction = table.getSortDirection();
          else
            table.setSortColumn(tc);

          // Sorter installs the next comparator, and the direction it returns updates the header's
          // sort indicator.
          direction = _sorter.sort(viewer, direction);

          table.setSortDirection(direction);
        }
      });
    }

    // The hook runs after all the standard setup, so a subclass sees the finished column.
    onColumnCreated(viewer, column, tc);

    // Refreshes the viewer so existing rows are drawn with the new column.
    viewer.refresh();

    return column;
  }


  public final TreeViewerColumn createColumn(TreeViewer viewer) {
    return createColumn(viewer, -1);
  }


  public TreeViewerColumn createColumn(TreeViewer viewer, int index) {
    if (_layout_data == null)
      throw new IllegalArgumentException("size must be >= 0");

    TreeViewerColumn column = new TreeViewerColumn(viewer, _style, index);

    CellLabelProvider labler = getLabelProvider(viewer);
    if (labler != null)
      column.setLabelProvider(labler);

    TreeColumn tc = column.getColumn();

    final Tree tree = viewer.getTree();

    if (_heading != null) {
      tc.setText(_heading);
      tree.setHeaderVisible(true);
    }

    if (_tool_tip != null)
      tc.setToolTipText(_tool_tip);

    // Trees use a TreeColumnLayout on the parent if there is one. Otherwise width and resizability
    // are set directly on the column, using the pixel width or, for weight data, only its minimum
    // width.
    final Layout layout = tree.getParent().getLayout();
    if (layout instanceof TreeColumnLayout) {
      ((TreeColumnLayout)layout).setColumnData(tc, _layout_data);
    } else {
      if (_layout_data instanceof ColumnPixelData)
        tc.setWidth(((ColumnPixelData)_layout_data).width);
      else if (_layout_data instanceof ColumnWeightData)
        tc.setWidth(((ColumnWeightData)_layout_data).minimumWidth);

      tc.setResizable(_layout_data.resizable);
    }

    if (_sorter != null) {
      // Cycles sorting the same way as the table listener, using the tree's sort column and
      // direction.
      tc.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          TreeColumn tc = (TreeColumn)e.widget;

          Tree tree = tc.getParent();

          int direction = SWT.NONE;

          TreeColumn current = tree.getSortColumn();
          if (current == tc)
            direction = tree.getSortDirection();
          else
            tree.setSortColumn(tc);

          direction = _sorter.sort(viewer, direction);

          tree.setSortDirection(direction);
        }
      });
    }

    onColumnCreated(viewer, column, tc);

    viewer.refresh();

    return column;
  }


  /**
   * Only ever grows the recommended width, and returns the width now in effect. It returns -1 when
   * the layout data is neither pixel nor weight data, including when there is none. Example: with
   * a pixel width of 80, a newwidth of 60 keeps 80 and the old addTrim, while a newwidth of 120
   * sets 120 with the given addtrim.
   */
  public int updateRecommendedWidth(int newwidth, boolean addtrim) {
    if (_layout_data instanceof ColumnPixelData) {
      ColumnPixelData cpd = (ColumnPixelData)_layout_data;

      if (newwidth > cpd.width) {
        cpd.width = newwidth;
        cpd.addTrim = addtrim;
      }

      return cpd.width;
    } else if (_layout_data instanceof ColumnWeightData) {
      ColumnWeightData cwd = (ColumnWeightData)_layout_data;

      // For weight data only the minimum width is raised, and the weight itself is left unchanged.
      cwd.minimumWidth = Math.max(cwd.minimumWidth, newwidth);

      return cwd.minimumWidth;
    }

    return -1;
  }


  protected void onColumnCreated(ColumnViewer viewer, ViewerColumn column, Item column_widget) {
    // override to make changes at construction time, e.g. to add listeners
  }


  /**
   * By default this ignores the viewer and returns the same provider for every column, while
   * subclasses may build one per viewer. A null result leaves the column without a label provider.
   */
  protected CellLabelProvider getLabelProvider(ColumnViewer viewer) {
    return _label_provider;
  }


  public void setReusableLabelProvider(CellLabelProvider provider) {
    _label_provider = provider;
  }


  /**
   * Adapts an element comparator to a ViewerComparator that compares the elements themselves
   * rather than their labels.
   */
  static class ElementViewerComparator extends ViewerComparator
  {
    public ElementViewerComparator(Comparator<?> comp) {
      super(ElementViewerComparator.<Object>toObjectComparator(comp));
    }

    @SuppressWarnings("unchecked")
    // nasty but the only alternative is to write another hundred comparator wrappers
    private static Comparator<Object> toObjectComparator(Comparator<?> comp) {
      // Because of the unchecked cast, elements of an unexpected type fail with ClassCastException
      // at sort time, not here.
      return (Comparator<Object>)comp;
    }

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
      return ((Comparator) getComparator()).compare(e1, e2);
    }

    @Override
    public void sort(Viewer viewer, Object[] elements) {
      // Sorts directly with the wrapped comparator. Arrays.sort on objects is stable, so equal
      // elements keep their input order.
      Arrays.sort(elements, (Comparator) getComparator());
    }
  }


  @Deprecated
  private static class CellLabelComparator implements Comparator<Object>
  {
    private final ILabelProvider _label_provider;
    private final Comparator<? super String> _comparator;


    CellLabelComparator(ILabelProvider labelprovider, Comparator<? super String> comp) {
      // Both arguments are required, and a null is rejected here rather than on the first
      // comparison.
      if (labelprovider == null)
        throw new NullPointerException("label provider");
      _label_provider = labelprovider;

      if (comp == null)
        throw new NullPointerException("comparator");
      _comparator = comp;
    }


    @Override
    public int compare(Object o1, Object o2) {
      // Null labels from the provider are compared as empty strings.
      return _comparator.compare(getLabel(o1), getLabel(o2));
    }


    private String getLabel(Object obj) {
      String label = _label_provider.getText(obj);

      if (label == null)
        label = "";

      return label;
    }
  }
}
