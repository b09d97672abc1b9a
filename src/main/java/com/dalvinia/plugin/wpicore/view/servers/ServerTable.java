/*
 * Shows server monitor configurations in a checkbox table and serves as the table viewer's own
 * content, label, color and tooltip provider. Every text, tooltip, element and enabled state is
 * delegated to the ServerTableProvider installed with setProvider. That call detaches the old
 * provider, attaches and lists the new one, and then sets column visibility and cell editing from
 * it. Most table callbacks therefore need a provider to be installed first. refreshList rebuilds
 * rows and check states from the current provider whenever its data changes.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.chart.Charting;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.TooltipController;
import com.dalvinia.swt.TooltipProvider;
import com.dalvinia.swt.table.HideableTableColumn;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

class ServerTable extends Composite implements IStructuredContentProvider, ITableLabelProvider,
		ITableColorProvider, TooltipProvider {
	private TableColumn _name;
	private TableColumn _color;
	private TableColumn _type;
	private HideableTableColumn _cpu;
	private HideableTableColumn _memory;
	private HideableTableColumn _disk;
	private HideableTableColumn _network;
	private HideableTableColumn _version;
	final ServersView _view;
	final CheckboxTableViewer _viewer;
	final ComboBoxCellEditor _type_editor;
	ServerTableProvider _table_data_provider = null;
	final Table _table;
	private boolean _table_disposing;

	public ServerTable(Composite parent, ServersView view) {
		super(parent, SWT.NONE);
		super.setLayout(new GridLayout());
		_table = new Table(this, SWT.CHECK | SWT.FULL_SELECTION | SWT.MULTI);
		// registered before the viewer's own listener, which disposes its providers (this)
		_table.addDisposeListener(e -> _table_disposing = true);
		_viewer = new CheckboxTableViewer(_table);
		_table.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
				| GridData.FILL_BOTH));
		createColumns();
		_viewer.setColumnProperties(COLUMN_PROPERTIES);
		_viewer.setContentProvider(this);
		_viewer.setLabelProvider(this);
		_view = view;
		_table.setLinesVisible(true);
		_table.setHeaderVisible(true);
		new TooltipController(_table, this, SWT.NONE);
		_type_editor = new ComboBoxCellEditor(_table, new String[] {
				TextFactory.getText("ServerMonitorType.wp_basic"),
				TextFactory.getText("ServerMonitorType.wp_advanced") },
				9);
	}

	/**
	 * Column widths are counted in characters, widened by 20 percent. For an average character
	 * width of 7 pixels, char_size is round(8.4) = 8, so the Server column gets 200 pixels and
	 * each statistics column gets 96. Columns are created in the order that the *_COLUMN indices
	 * and COLUMN_PROPERTIES assume, so reordering them here would shift every index.
	 */
	private void createColumns() {
		GC gc = new GC(this);
		gc.setFont(getFont());
		FontMetrics fm = gc.getFontMetrics();
		// extra padding
		int char_size = Math.round(fm.getAverageCharWidth() * 1.2f);
		// The GC is needed only to measure the font and is released right away.
		gc.dispose();
		_name = new TableColumn(_table, SWT.LEFT);
		_name.setText(TextFactory.getText("Server"));
		_name.setWidth(char_size * 25);
		_color = new TableColumn(_table, SWT.CENTER);
		_color.setText(TextFactory.getText("Color"));
		_color.setWidth(char_size * 5);
		_type = new TableColumn(_table, SWT.LEFT);
		_type.setText(TextFactory.getText("Type"));
		_type.setWidth(char_size * 15);
		// These five columns are wrapped so setProvider can hide or show them together according
		// to areStatisticsVisible.
		_cpu = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
		_cpu.getTableColumn().setText(TextFactory.getText("CPU"));
		_cpu.setWidth(char_size * 12);
		_memory = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
		_memory.getTableColumn().setText(TextFactory.getText("Memory"));
		_memory.setWidth(char_size * 12);
		_disk = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
		_disk.getTableColumn().setText(TextFactory.getText("Disk"));
		_disk.setWidth(char_size * 12);
		_network = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
		_network.getTableColumn().setText(TextFactory.getText("Network"));
		_network.setWidth(char_size * 12);
		_version = new HideableTableColumn(new TableColumn(_table, SWT.RIGHT));
		_version.getTableColumn().setText(TextFactory.getText("Version"));
		_version.setWidth(char_size * 15);
	}

	ComboBoxCellEditor getTypeEditor() {
		return _type_editor;
	}

	/**
	 * Needs an installed provider. The check mark follows the element's enabled state, and the row
	 * is grayed when the provider is not modifiable.
	 */
	public void initializeItem(Object element) {
		final CheckboxTableViewer viewer = getViewer();
		viewer.setChecked(element, _table_data_provider.isElementEnabled(element));
		viewer.setGrayed(element, !_table_data_provider.isModifiable());
	}

	/**
	 * Positions of the columns as created in createColumns; COLUMN_PROPERTIES is indexed by the
	 * same numbers.
	 */
	final static int NAME_COLUMN = 0;
	final static int COLOR_COLUMN = 1;
	final static int TYPE_COLUMN = 2;
	final static int CPU_COLUMN = 3;
	final static int MEMORY_COLUMN = 4;
	final static int DISK_COLUMN = 5;
	final static int NETWORK_COLUMN = 6;
	final static int VERSION_COLUMN = 7;

	static final String[] COLUMN_PROPERTIES = { "server", "color", "type",
			"cpu", "mem", "disk", "network", "version" };
	/**
	 * Column properties of the CPU, memory, disk and network columns; the version column is not
	 * among them.
	 */
	final static String[] REFRESH_COLUMNS = { COLUMN_PROPERTIES[CPU_COLUMN],
			COLUMN_PROPERTIES[MEMORY_COLUMN], COLUMN_PROPERTIES[DISK_COLUMN],
			COLUMN_PROPERTIES[NETWORK_COLUMN] };

	/**
	 * Tooltip requests may carry the SWT TableItem rather than the element, so it is unwrapped to
	 * its data before being handed to the provider.
	 */
	public String getTooltip(Object item, int columnIndex) {
		if (item instanceof TableItem)
			item = ((TableItem) item).getData();
		return _table_data_provider.getTooltip(item, columnIndex);
	}

	public String getText(Object item, int columnIndex) {
		return _table_data_provider.getText(item, columnIndex);
	}

	/**
	 * As the viewer's content and label provider this is called while the table is released;
	 * the composite is then already being released by its parent.
	 */
	@Override
	public void dispose() {
		// _table_disposing is set by the dispose listener added in the constructor.
		if (!_table_disposing)
			super.dispose();
	}

	public Object[] getElements() {
		return _table_data_provider.getElements();
	}

	@Override
	public Color getBackground(Object element, int column) {
		return null;
	}

	/**
	 * Only the color column gets a foreground, namely the chart color for the element's activity
	 * id. A negative id means no color, which also makes getColumnText leave that cell empty.
	 */
	@Override
	public Color getForeground(Object element, int column) {
		if (column != COLOR_COLUMN)
			return null;
		int idx = _table_data_provider.lookupActivityId(element);
		if (idx < 0)
			return null;
		return Charting.convertDefaultChartSWTColor(idx);
	}

	public boolean validToSave() {
		return true;
	}

	public void editCompleted() {
	}

	public void editStarted() {
	}

	public Image getImage(Object item, int columnIndex) {
		return null;
	}

	public ComboData getComboItems(int column, int row) {
		return null;
	}

	public void handleEvent(Event e) {
	}

	public void textModified(Object item, int columnIndex, int rowIndex,
			String newText) {
	}

	public Object getEmptyRowItem() {
		return null;
	}

	public void columnSelected(int columnIndex) {
	}

	public void keyPressed(KeyEvent e, int row, int column, String text) {
	}

	public void keyReleased(KeyEvent e, int row, int column, String text) {
	}

	public boolean isEditable(Object item, int columnIndex) {
		return false;
	}

	public void columnModified(String text, Object item, int column) {
	}

	public Listener getColumnListener(int column) {
		return null;
	}

	/**
	 * setInput rebuilds the rows from the provider's current array, so the checked elements and
	 * gray state must be applied after it. Otherwise they would land on rows that are about to be
	 * replaced. An empty array gives an empty table with nothing checked.
	 */
	public void refreshList() {
		Object[] configs = _table_data_provider.getElements();
		List<Object> enabled = new ArrayList<Object>(configs.length);
		for (Object config : configs) {
			if (_table_data_provider.isElementEnabled(config))
				enabled.add(config);
		}
		CheckboxTableViewer viewer = getViewer();
		viewer.setColumnProperties(COLUMN_PROPERTIES);
		viewer.setInput(configs);
		viewer.setCheckedElements(enabled.toArray());
		viewer.setAllGrayed(!_table_data_provider.isModifiable());
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * The only input ever set is the Object[] from refreshList, which is passed through unchanged.
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		return (Object[])inputElement;
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	/**
	 * Any property change causes the element to be relabeled.
	 */
	@Override
	public boolean isLabelProperty(Object element, String property) {
		return true;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	/**
	 * The color column shows a diamond glyph, drawn in the color from getForeground, or nothing
	 * when the element has no color.
	 */
	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex == COLOR_COLUMN)
			if (getForeground(element, columnIndex) != null)
				// unicode black diamond
				return "\u25c6";
			else
				return "";
		return getText(element, columnIndex);
	}

	CheckboxTableViewer getViewer() {
		return _viewer;
	}

	/**
	 * Valid only while a LiveTableProvider is installed; with any other provider the cast throws
	 * ClassCastException.
	 */
	ServerMonitorConfigurationManager getMonitorManager() {
		return ((LiveTableProvider) _table_data_provider)._manager;
	}

	private void destroyProvider() {
		if (_table_data_provider != null)
			_table_data_provider.detachFrom(this);
	}

	/**
	 * Setting the same provider again does nothing. The old provider is detached before the new
	 * one is attached and listed, and its completeDetachment runs only after the table already
	 * shows the new provider's rows. Passing null, as dispose does, detaches the current provider.
	 * It leaves column visibility and cell editors as they were.
	 */
	void setProvider(ServerTableProvider provider) {
		if (provider == _table_data_provider)
			return;
		ServerTableProvider removed_provider = _table_data_provider;
		destroyProvider();
		_table_data_provider = provider;
		if (provider != null) {
			provider.attachTo(this);
			refreshList();
		}
		if (removed_provider != null)
			removed_provider.completeDetachment();
		if (_table_data_provider != null) {
			_cpu.setVisible(_table_data_provider.areStatisticsVisible());
			_memory.setVisible(_table_data_provider.areStatisticsVisible());
			_disk.setVisible(_table_data_provider.areStatisticsVisible());
			_network.setVisible(_table_data_provider.areStatisticsVisible());
			_version.setVisible(_table_data_provider.areStatisticsVisible());
			_viewer.setCellModifier(_table_data_provider.getCellModifier(this));
			_viewer.setCellEditors(_table_data_provider.getCellEditors(this));
		}
	}

	@Override
	public String findTooltip(Object item, int columnIndex) {
		if (item instanceof TableItem)
			item = ((TableItem) item).getData();
		return _table_data_provider.getTooltip(item, columnIndex);
	}
}
