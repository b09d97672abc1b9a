/*
 * Pairs a replacement in a data source with where it appears in the decoded text. A JFace Position
 * holds the character range, and an Annotation marks it, typed as an insertion for zero length and
 * as a region otherwise, with the replacement's source as its text. The offset, length and end
 * getters read the shared Position object, so they reflect any update made to it.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource;
import com.dalvinia.util.Region;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;

/**
 * A replaced region of a source, placed in the decoded text shown to the user: the text range
 * and the annotation marking it. An empty range is an insertion.
 */
public class AnnotationAssignment implements Region<CharSequence, DataSource> {

	/**
	 * @param text_offset where the replaced bytes start in the decoded text
	 * @param text_length how many characters the replaced bytes decode to
	 */
	public AnnotationAssignment(RegionReplacerDataSource.Replacement replacement, int text_offset, int text_length) {
		_replacement = replacement;
		_position = new Position(text_offset, text_length);
		// For example, offset 10 with length 0 gets the insertion type, while length 5 gets the
		// region type over characters 10 to 15. The annotation is not persistent, and its text is
		// the source's string form, "null" for a null source.
		_annotation = new Annotation(text_length == 0
				? ReplacedTextDatasourceEditor.DATASOURCE_INSERTION_ANNOTATION_TYPE
				: ReplacedTextDatasourceEditor.DATASOURCE_REGION_ANNOTATION_TYPE, false,
				String.valueOf(replacement.getSource()));
	}

	@Override
	public int getOffset() {
		return _position.getOffset();
	}

	@Override
	public int getLength() {
		return _position.getLength();
	}

	public int getEnd() {
		// The end is exclusive: offset 10 with length 5 gives 15.
		return _position.getOffset() + _position.getLength();
	}

	/**
	 * The replacement, in bytes of the base source.
	 */
	public RegionReplacerDataSource.Replacement getReplacementRegion() {
		return _replacement;
	}

	public DataSource getSource() {
		// This reads through to the replacement, so it is the same source the annotation text was
		// made from.
		return _replacement.getSource();
	}

	public Annotation getAnnotation() {
		return _annotation;
	}

	public Position getPosition() {
		return _position;
	}

	private final RegionReplacerDataSource.Replacement _replacement;
	private final Position _position;
	private final Annotation _annotation;
}
