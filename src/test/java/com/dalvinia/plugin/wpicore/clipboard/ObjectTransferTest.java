/*
 * Writes objects to the system clipboard through one ObjectTransfer and reads them back through a
 * new instance of the same type. A serializable testcase must come back with its name and page. A
 * java.io.File, though also Serializable, must read back as null. Needs an SWT display.
 */
package com.dalvinia.plugin.wpicore.clipboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

import java.io.File;
import java.io.Serializable;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/** Copies read from the clipboard by another transfer of their type, as another program pastes them (A15). */
class ObjectTransferTest
{
	@Test
	void aCopiedTestcaseIsReadAndOtherClassesAreRefused()
	{
		Display display = Display.getDefault();
		Clipboard clipboard = new Clipboard(display);
		try
		{
			HTTPTestCase testcase = new HTTPTestCase("tc");
			testcase.add(new WebPage(new HttpTransaction()));
			// The outer array holds one entry per transfer; the inner array is the value copied.
			clipboard.setContents(new Object[]{ new Object[]{ testcase } }, new Transfer[]{ new ObjectTransfer(Serializable.class) });
			HTTPTestCase pasted = (HTTPTestCase)((Object[])clipboard.getContents(new ObjectTransfer(Serializable.class)))[0];
			assertEquals("tc", pasted.getName());
			assertEquals(1, pasted.getWebPages().size());

			clipboard.setContents(new Object[]{ new Object[]{ new File("tc") } }, new Transfer[]{ new ObjectTransfer(Serializable.class) });
			// The transfer type admits Serializable, yet this read is expected to refuse File, so
			// reading checks more than that type.
			assertNull(clipboard.getContents(new ObjectTransfer(Serializable.class)));
		}
		finally
		{
			clipboard.dispose();
		}
	}
}
