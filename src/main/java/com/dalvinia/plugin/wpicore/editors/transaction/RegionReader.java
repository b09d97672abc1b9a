/*
 * Turns the bytes of a constant source, or of the base source of a region replacer, into text, and
 * converts each replaced byte range into a text offset and length for an annotation. decode must
 * be called first: until then the content is empty and there are no annotations.
 * measureBinaryRegion goes the other way, turning a text selection back into a byte range by
 * re-encoding.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;

/**
 * Decodes the bytes of a constant source, or of the base of a region replacer, to text, and maps
 * between byte and text positions. The replaced regions become annotations on the text.
 */
public class RegionReader {

	/**
	 * @param source a ConstantDataSource or an IConstantRegionReplacerDataSource
	 * @param charset null for the platform default
	 */
	public RegionReader(String name, DataSource source, String charset) {
		_name = name;
		_source = source;
		// Charset.forName throws for an unknown or illegal name, so a bad charset fails here
		// rather than in decode.
		_charset = charset == null ? Charset.defaultCharset() : Charset.forName(charset);
	}

	/**
	 * Reads and decodes the content; the annotations are built from the replacements, in order.
	 */
	public void decode() {
		ConstantDataSource base = _source instanceof IConstantRegionReplacerDataSource
				? ((IConstantRegionReplacerDataSource) _source).getBaseSource() : (ConstantDataSource) _source;
		// A region replacer without a base decodes as empty text, and all its replacements then
		// clamp to offset 0.
		byte[] bytes = base == null ? new byte[0] : readBytes(base);
		_content = decode(bytes, 0, bytes.length);
		_annotations = new ArrayList<AnnotationAssignment>();
		if (_source instanceof IConstantRegionReplacerDataSource) {
			List<RegionReplacerDataSource.Replacement> replacements = ((IConstantRegionReplacerDataSource) _source).getReplacements();
			for (RegionReplacerDataSource.Replacement r : replacements) {
				// Offsets past the end are clamped: with 5 bytes, a replacement from 7 to 9
				// becomes an empty annotation at the end of the text.
				int start = Math.min(r.getOffset(), bytes.length);
				int end = Math.min(r.getEnd(), bytes.length);
				// Decoding the prefix counts characters, not bytes: in UTF-8 the bytes of "aébc"
				// are 61 C3 A9 62 63, so a replacement starting at byte 3 gets text offset 2.
				int text_offset = decode(bytes, 0, start).length();
				_annotations.add(new AnnotationAssignment(r, text_offset, decode(bytes, start, end - start).length()));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static byte[] readBytes(ConstantDataSource base) {
		// A constant needs no playback state.
		ByteBuffer value = base.getValue(null).duplicate();
		// The duplicate has its own position, so draining it here leaves the source's buffer
		// position untouched.
		byte[] bytes = new byte[value.remaining()];
		value.get(bytes);
		return bytes;
	}

	private String decode(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, _charset);
	}

	public CharSequence getDecodedContent() {
		return _content;
	}

	public List<AnnotationAssignment> getAnnotations() {
		return _annotations;
	}

	/**
	 * Returns the bytes the selected text encodes to, as a region of the source.
	 */
	IRegion measureBinaryRegion(ITextSelection selection, IDocument document) {
		try {
			// Re-encoding the text gives byte counts: selecting "é" at offset 1 of "aé" in UTF-8
			// yields region offset 1, length 2.
			int offset = document.get(0, selection.getOffset()).getBytes(_charset).length;
			int length = document.get(selection.getOffset(), selection.getLength()).getBytes(_charset).length;
			return new org.eclipse.jface.text.Region(offset, length);
		} catch (BadLocationException e) {
			throw new IllegalArgumentException(_name + ": selection outside the text", e);
		}
	}

	private final String _name;
	private final DataSource _source;
	private final Charset _charset;
	private CharSequence _content = "";
	private List<AnnotationAssignment> _annotations = new ArrayList<AnnotationAssignment>();
}
