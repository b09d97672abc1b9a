package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.NumberUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.FileUploadFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.graphics.Color;

/**
 * Value object representing an field facade in the tree viewer
 */
public class FieldElement {

	private FieldElement _parent;
	private FieldFacade _field;
	private FieldStructure _structure;

	//A list of children used to display the structure
	private List<FieldElement> _children = new ArrayList<>();

	//A list of children to appear in the hierarchy but which are resolved
	//from different elements, different facades, based on different matching
	//criteria. This allows hierarchical lists of several diverse requests
	//and responses to be grouped together based on any arbitrary criteria
	private List<FieldElement> _non_structural_children = new ArrayList<>();

	private DataSource _source = null;
	private FieldColorState _color_state = null;
	private HashMap<String, String> _cached_column_text = new HashMap<>();
	/**
	 * These types are skipped when choosing the label for the "type" column. A field typed
	 * NameValuePair and then X is shown as X.
	 */
	private final static Collection<FieldType> IGNORED_FIELD_TYPES = new ArrayList<>();
	static {
		IGNORED_FIELD_TYPES.add(FieldType.NameValuePair);
		IGNORED_FIELD_TYPES.add(FieldType.Name);
		IGNORED_FIELD_TYPES.add(FieldType.Value);
		IGNORED_FIELD_TYPES.add(FieldType.Attributes);
	}

	/**
	 * Constructor
	 * @param field
	 */
	public FieldElement(FieldStructure structure, FieldElement parent, FieldFacade field) {
		_structure = structure;
		_parent = parent;
		_field = field;
	}

	/**
	 * Return the children of the root element. Note that the root element
	 * does not appear in the actual tree. Only the children.
	 * @return the children
	 */
	public FieldElement[] getChildren() {
		// Returns a new array, so changing it does not change this element's children.
		return _children.toArray(new FieldElement[_children.size()]);
	}

	/**
	 * Return the element for the specified field facade
	 * @param field the facade
	 * @return the element
	 */
	public FieldElement findElement(FieldFacade field) {
		// Only descendants are compared, never this element. The search is depth first, and the
		// first match wins.
		for(FieldElement child : _children) {
			if (child.getField().equals(field)) {
				return child;
			}
			FieldElement found = child.findElement(field);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public FieldElement getParent() {
		return _parent;
	}

	public boolean hasChildren() {
		return _children.size() > 0;
	}
	
	public FieldFacade getField() {
		return _field;
	}

	/**
	 * @return the number of fields for this element. This is 1, plus
	 * the number of fields for each of the element's children.
	 */
	public int getFieldCount() {
		// Counts this element too. An element with two leaf children gives 1 + 1 + 1 = 3.
		int size = 1;
		for(FieldElement child : _children) {
			size += child.getFieldCount();
		}
		return size;
	}

	/**
	 * Return the text for the specified column
	 * @param column_id the column's ID
	 * @return the text
	 */
	public String getColumnText(String column_id) {
		// The cache stays in use until clear() is called, so text that depends on a changed source
		// stays stale until then.
		String text = _cached_column_text.get(column_id);
		if (text == null) {
			text = generateColumnText(column_id);
			_cached_column_text.put(column_id, text);
		}
		return text;
	}

	/**
	 * Create the text for the specified column
	 * @param column_id the column id
	 * @return the text
	 */
	private String generateColumnText(String column_id) {
        // Any column id not handled below yields an empty string.
        if (column_id.equals("name")) {
            if (_field instanceof NameValueFieldFacade) {
            	NameValueFieldFacade nvp = (NameValueFieldFacade) _field;
                return nvp.getName().getDisplayValue();
            }
            else {
                return _field.getDisplayName();
            }
        }
        else if (column_id.equals("type")) {
        	Collection<FieldType> types = _field.getTypes();
        	//Hard code the file upload field type to take priority over anything.
        	if (types.contains(FieldType.FileUpload)) {
        		return FieldType.FileUpload.name();
        	}
        	else {
            	// The first non-ignored type in getTypes order is used. If every type is ignored,
            	// the result is an empty string.
            	for(FieldType type : types) {
            		if (IGNORED_FIELD_TYPES.contains(type)) {
            			continue;
            		}
            		return type.toString();
            	}
        	}
            return "";
        }
        else if (column_id.equals("datasource")) {
        	DataSource current_source = getDataSource();
	        // No current source is shown as a conflict, and a recorded source is shown as blank.
	        if (current_source == null) {
	            return TextFactory.getText("FieldColumnLabelProvider.conflict");
	        }
	        if (isRecordedSource(current_source)) {
	            return "";
	        }
	        return current_source.toString();
        }
        else if (column_id.equals("recorded")) {
        	// Any exception while reading the recorded value leaves this column blank rather than
        	// propagating.
        	try {
	            if (_field instanceof FileUploadFieldFacade) {
	            	FileUploadFieldFacade file_field = (FileUploadFieldFacade) _field;
	                // The size shown is the bytes remaining in the value buffer, from position to
	                // limit.
	                return TextFactory.getText("FieldColumnLabelProvider.file_upload_label", new Object[] {file_field.getFilename().getDisplayValue(), NumberUtil.formatBytes(file_field.getValue().getField().getValue().remaining())});
	            }
	            else if (_field instanceof NameValueFieldFacade) {
	            	NameValueFieldFacade nvp = (NameValueFieldFacade) _field;
	            	return nvp.getNaturalValue().getDisplayValue();
	            }
	            else {
	                return _field.getDisplayValue();
	            }
        	}
        	catch(Exception e) {
        		return "";
        	}
        }
        else if (column_id.equals("author")) {
        	DataSource source = getDataSource();
            if (source == null || isRecordedSource(source)) {
                return "";
            }
            DataSourceAuthor author = DataSourceAnalyzer.getAuthor(source);
            if (author != null) {
	            return author.getName();
            }
            return "";
        }
        else if (column_id.equals("timestamp")) {
        	DataSource source = getDataSource();
            if (source == null || isRecordedSource(source)) {
                return "";
            }
            DataSourceMetaData meta = source.getMetaData();
            if (meta != null) {
	   	      	long editdate = meta.getEditDate();
		      	return DateUtil.toTimeDateString(editdate);
            }
    		return "";
        }
        else if (column_id.equals("pagetitle")) {
        	HTTPTestCase testcase = _structure.getTestcase();
        	// Without a test case the page and transaction titles are blank. The url column does
        	// not need one.
        	if (testcase == null) {
        		return "";
        	}
        	// The field must lie under a request, because the result of getRequest is used without
        	// a null check.
        	HttpTransaction txn = FieldFacades.getRequest(_field).getTransaction();
			return testcase.getTitle(testcase.getPage(testcase.findContainingPageIndex(txn)));
        }
        else if (column_id.equals("txntitle")) {
        	HTTPTestCase testcase = _structure.getTestcase();
        	if (testcase == null) {
        		return "";
        	}
        	HttpTransaction txn = FieldFacades.getRequest(_field).getTransaction();
			return testcase.getTitle(txn);
        }
        else if (column_id.equals("url")) {
        	HttpTransaction txn = FieldFacades.getRequest(_field).getTransaction();
        	return txn.getRequest().getFullURL(txn.isSecure());
        }
        return "";
	}
	
	/**
	 * Return the data source is associated with the
	 * field.
	 * @return the data source. May be null.
	 */
	public DataSource getDataSource() {
    	if (_source == null) {
    		if (_field instanceof NameValueFieldFacade) {
    			NameValueFieldFacade nvp = (NameValueFieldFacade) _field;
    			FieldFacade value = nvp.getNaturalValue();
    			DataSource source = value.getCurrentSource(true);
    			if (source != null && !isRecordedSource(source)) {
    				_source = source;
    				return _source;
    			}
    		}
    		_source = _field.getCurrentSource(true);
    	}
    	return _source;
	}

	/**
	 * Return the foreground color
	 */
	public Color getForeground() {
		FieldColorState state = getFieldColorState();
		return state.getForegroundColor();
	}
	
	/**
	 * Return the background color
	 */
	public Color getBackground() {
		FieldColorState state = getFieldColorState();
		return state.getBackgroundColor();
	}

	/**
	 * Returns the color state.
	 * @return the FieldColorState.
	 */
	private FieldColorState getFieldColorState() {
		if (_color_state == null) {
			_color_state = determineFieldColorState();
		}
		return _color_state;
	}
	
	/**
	 * Returns the color state.
	 * 
	 * @return the FieldColorState.
	 */
	private FieldColorState determineFieldColorState() {
	    // Children decide first. Null and Conflict children are ignored, any Both child or any two
	    // different states give Both, and agreeing children give their common state. For example,
	    // User, User gives User and User, Auto gives Both. If no child has a usable state, the
	    // element's own source decides.
	    if (_children.size() > 0) {
	        FieldColorState laststate = null;
	        for(FieldElement child : _children) {
	        	FieldColorState childstate = child.getFieldColorState();
	            if (childstate == null) {
	                continue;
	            }
	            else if (childstate == FieldColorState.Both) {
	                return FieldColorState.Both;
	            }
	            else if (childstate == FieldColorState.Conflict) {
	                continue;
	            }
	            else {
    	            if (laststate == null) {
    	                laststate = childstate;
    	            }
    	            else if (laststate != childstate) {
    	                return FieldColorState.Both;
    	            }
	            }
	        }
	        if (laststate != null) {
	            return laststate;
	        }
	    }

	    DataSource current_source = getDataSource();
	    if (current_source == null) {
	        return FieldColorState.Conflict;
	    }
	    DataSourceAuthor author = DataSourceAnalyzer.getInitialAuthor(current_source);
	    // equals is called on the constant, so a null author is safe here. It falls through to
	    // Auto.
	    if ((AutomatedDataSourceAuthor.Recorded).equals(author)) {
	        return FieldColorState.Unconfigured;
	    } else if (author instanceof HumanDataSourceAuthor) {
	        return FieldColorState.User;
	    } else {
	        // automated author whatsoever
	        return FieldColorState.Auto;
	    }
	}

	public void addChild(FieldElement element) {
		_children.add(element);
	}

	public void clear() {
		// The lists are replaced, not emptied, so a list earlier returned by
		// getNonStructuralChildren keeps its old contents. Parent, field and structure are kept.
		_children = new ArrayList<>();
		_non_structural_children = new ArrayList<>();
		_color_state = null;
		_source = null;
		_cached_column_text = new HashMap<>();
	}

	public void addNonStructuralChildren(List<FieldElement> element_list) {
		_non_structural_children.addAll(element_list);
	}

	public List<FieldElement> getNonStructuralChildren() {
		// Returns the live list, so callers' changes alter this element.
		return _non_structural_children;
	}

    static boolean isRecordedSource(DataSource source) {
        // Uses the initial author, not the current one, and compares by identity.
        DataSourceAuthor author = DataSourceAnalyzer.getInitialAuthor(source);
        return author == AutomatedDataSourceAuthor.Recorded;
    }

}
