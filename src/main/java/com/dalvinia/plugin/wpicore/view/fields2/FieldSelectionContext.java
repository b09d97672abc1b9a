package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorSelectionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BaseFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.EncodedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;
import com.dalvinia.util.Utils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;

/**
 * Field Editor Selection context. This class corresponds to the
 * current fields selection, and it is used to communicate
 * with the Edit window.
 */
class FieldSelectionContext extends DatasourceEditorSelectionContext {

	/**
	 * Stored as given. Its iteration order decides which field counts as "first" in the methods
	 * below.
	 */
	private final Collection<FieldFacade> _fields;

	/**
	 * Constructor
	 * @param fields fields selection from the editor
	 */
	public FieldSelectionContext(Collection<FieldFacade> fields) {
		_fields = fields;
	}

	/**
	 * Return the first of the selected fields. (Usually there will be only one
	 * selected field.) If that field is a NameValueField, it will return the parent
	 * name. Otherwise, it just returns the displayName for the field.
	 *
	 * @return the name
	 */
	@Override
	public String getName() {
		// Uses the first field with a non-null display name. When that field is the value half of
		// a name/value pair, the pair's name is shown instead, if it has one.
		for(FieldFacade ff : _fields) {
			String name = ff.getDisplayName();
			if (name != null) {
				FieldFacade parent = ff.getParent();
				if ((parent instanceof NameValueFieldFacade) && (NameValueFieldFacade.NAME_OF_VALUE.equals(name))) {
					String parentname = parent.getDisplayName();
					return (parentname != null) ? parentname : name;
				}
				return name;
			}
		}
		return null;
	}

	/**
	 * Find the first binary field in the collection and return it.
	 */
	private BaseBinaryFieldFacade getBinaryField() {
		for(FieldFacade ff : _fields) {
			// Only BaseFieldFacade instances can provide a binary view. Others are skipped.
			if (!(ff instanceof BaseFieldFacade)) {
				continue;
			}
			BaseBinaryFieldFacade binfield = ((BaseFieldFacade) ff).asBinaryField();
			if (binfield != null) {
				return binfield;
			}
		}
		return null;
	}

	/**
	 * Return the character set of the selected field
	 * @return the charset name
	 */
	@Override
	public String getTextCharsetName() {
		BaseBinaryFieldFacade binary = getBinaryField();
		String charset = null;
		if (binary != null) {
			charset = binary.getTextCharsetName();
		}
		// Falls back to the inherited charset when there is no binary field or it has no charset.
		return (charset != null) ? charset : super.getTextCharsetName();
	}

	@Override
	public ByteBuffer getBaseValue() {	
		BaseBinaryFieldFacade binary = getBinaryField();
		if (binary != null) {
			return binary.getField().getValue();
		}
		// Null when no selected field has a binary view.
		return null;
	}

	@Override
	public Collection<? extends DataSource> getSources() {
		// Fields without a current source are left out, so the list may be shorter than the
		// selection.
		Collection<DataSource> sources = new LinkedList<>();
		for(FieldFacade ff : _fields) {
			DataSource source = getSource(ff);
			if (source != null) {
				sources.add(source);
			}
		}
		return sources;
	}

	private static DataSource getSource(FieldFacade ff) {
		return ff.getCurrentSource(true);
	}

	/**
	 * Return the allowed replacement type, which will be the common type
	 * among all the fields in this selection. If there is no common type,
	 * it will return null.
	 */
	@Override
	public Class<? extends DataSource> getAllowedReplacementType() {
		// Each next type must be the current type or a subtype of it, and then becomes the current
		// type, so the result depends on order. With B a subclass of A, the order A, B gives B,
		// but B, A gives null.
		if (_fields.isEmpty()) {
			return null;
		}
		Iterator<FieldFacade> it = _fields.iterator();
		Class<? extends DataSource> allowed_type = it.next().getSupportedDataSourceType(); 
		while (it.hasNext()) {
			FieldFacade ff = it.next();
			Class<? extends DataSource> nexttype = ff.getSupportedDataSourceType();
			if (!allowed_type.isAssignableFrom(nexttype)) {
				return null;
			}
			allowed_type = nexttype;
		}
		return allowed_type;
	}

	/** 
	 * Return the version of the current value as captured during training
	 * @return the recorded value
	 */
	public String getRecordedValue() {
		if (_fields.size() == 0) {
			return null;
		}
		Iterator<FieldFacade> iterator = _fields.iterator();
		// Every value must match the first one, or null is returned. A single field returns its
		// own value.
		String recorded = iterator.next().getDisplayValue();
		while(iterator.hasNext()) {
			FieldFacade field = iterator.next();
			String nextval = field.getDisplayValue();
			if (!Utils.equal(nextval, recorded)) {
				return null;
			}
		}
		return recorded;
	}

	/** 
	 * Return the required encoder name for the field given the selection.
	 * If the fields don't share the same encoder, then return null.
	 */
	public String getRequiredEncoderName() {
		if (_fields.size() == 0) {
			return null;
		}
		Iterator<FieldFacade> iterator = _fields.iterator();
		// A lone field with no encoding yields an empty string rather than null.
		String encoder_name = getEncoderName(iterator.next());
		if (encoder_name == null) {
			encoder_name = "";
		}
		while(iterator.hasNext()) {
			FieldFacade field = iterator.next();
			String nextval = getEncoderName(field);
			if (!encoder_name.equals(nextval)) {
				return null;
			}
		}
		return encoder_name;
	}

	private String getEncoderName(FieldFacade field_facade) {
		// Every selected field must be a BaseFieldFacade, or this cast throws.
		BaseBinaryFieldFacade binary_facade = ((BaseFieldFacade) field_facade).asBinaryField();
		if (binary_facade == null) {
			return null;
		}
		BinaryValueFieldData binary_field = binary_facade.getField();
		if (binary_field instanceof EncodedBinaryFieldData) {
			EncodedBinaryFieldData encoded_field_data = (EncodedBinaryFieldData) binary_field;
			Transform encoder = encoded_field_data.getEncoding();
			DataSource raw_source = binary_facade.getCurrentSource(false);
			// When the raw source applies exactly the field's encoding, the name comes from that
			// source's transformation.
			if ((raw_source instanceof TransformedDataSource) && (((TransformedDataSource) raw_source).getTransformation()).equals(encoder)) {
				return ((TransformedDataSource) raw_source).getTransformation().toString();
			}
			return encoder.toString();
		}
		return null;
	}

	/** 
	 * Return if the required encoding is disabled or not. If some are enabled and
	 * others are disabled, then return multiple.
	 */
	public FieldSelectionContextRequiredEncodingDisabled getRequiredEncodingDisabled() {
		if (_fields.size() == 0) {
			return null;
		}
		Iterator<FieldFacade> iterator = _fields.iterator();
		// A null for any field, first or later, gives NOT_APPLICABLE. That check comes before the
		// mismatch check, so a mix that contains a null never reports MULTIPLE.
		Boolean first_disabled = getRequiredEncodingDisabled(iterator.next());
		if (first_disabled == null) {
			return FieldSelectionContextRequiredEncodingDisabled.NOT_APPLICABLE;
		}
		while(iterator.hasNext()) {
			FieldFacade field = iterator.next();
			Boolean next_disabled = getRequiredEncodingDisabled(field);
			if (next_disabled == null) {
				return FieldSelectionContextRequiredEncodingDisabled.NOT_APPLICABLE;
			}
			if (!next_disabled.equals(first_disabled)) {
				return FieldSelectionContextRequiredEncodingDisabled.MULTIPLE;
			}
		}
		if (first_disabled.booleanValue()) {
			return FieldSelectionContextRequiredEncodingDisabled.DISABLED; 
		}
		return FieldSelectionContextRequiredEncodingDisabled.ENABLED;
	}

	private Boolean getRequiredEncodingDisabled(FieldFacade field_facade) {
		BaseBinaryFieldFacade binary_facade = ((BaseFieldFacade) field_facade).asBinaryField();
		if (binary_facade == null) {
			return null;
		}
		BinaryValueFieldData binary_field = binary_facade.getField();
		if (binary_field instanceof EncodedBinaryFieldData) {
			EncodedBinaryFieldData encoded_field_data = (EncodedBinaryFieldData) binary_field;
			Transform encoder = encoded_field_data.getEncoding();
			DataSource raw_source = binary_facade.getCurrentSource(false);
			// FALSE when the raw source applies exactly the field's encoding, TRUE when a raw
			// source exists but does not, and null when there is no raw source or the data is not
			// encoded.
			if ((raw_source instanceof TransformedDataSource) && (((TransformedDataSource) raw_source).getTransformation()).equals(encoder)) {
				return Boolean.FALSE;
			}
			if (raw_source == null) {
				return null;
			}
			return Boolean.TRUE;
		}
		return null;
	}

	/**
	 * Return the set of parsers that have been configured for the
	 * selected transactions. This will correspond to any parsers
	 * that have been overrided in the context of a test case
	 * in which case the parser has been restored given the cookie
	 * that is saved with the field facade.
	 */
	public Collection<Parser> getSelectedParsers() {
		// The set keeps first-seen order and collapses duplicates, so null appears at most once
		// for any number of default-parser fields.
		LinkedHashSet<Parser> parsers_found = new LinkedHashSet<>();
		for(FieldFacade ff : _fields) {
			if (ff.respectsParserPreferences() == false) {
				//Don't add this to the list. This field facade does
				//not care about parsers, so its configuration is not
				//relevant to this list.
				continue;
			}
			// Fields not under a request are skipped.
			HttpRequestFieldFacade requestff = FieldFacades.getRequest(ff);
			if (requestff == null) {
				continue;
			}
			ParserPreferences prefs = requestff.getTransaction().getParserPreferences();
			ParserPreferences.Preference parseruid = prefs.peekPreferredParser(ff);
			if (parseruid == null) {
				//Add null to the list for fields that use the default parser. This
				//is helpful for identifying the fields that have a null parser configured
				//as opposed to a parser that is specifically configured
				parsers_found.add(null);
				continue;
			}
			// A new empty set is passed on each call, so nothing carries over between fields.
			Parser pref = prefs.getPreferredParser(ff, new HashSet<Parser>());
			if (pref == null) {
				Debug.log.out("FieldSelectionContext: unable to restore Parser by UID.");
				parsers_found.add(null);
			}
			parsers_found.add(pref);
		}
		return parsers_found;
	}
	
}
