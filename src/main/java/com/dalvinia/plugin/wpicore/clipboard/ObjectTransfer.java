package com.dalvinia.plugin.wpicore.clipboard;

import com.webperfcenter.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamConstants;
import java.io.Serializable;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class ObjectTransfer extends ByteArrayTransfer {
	private ObjectTransfer(String name) {
		if (name == null)
			throw new NullPointerException("name");
		
		_type_name = name;
		_type_id = registerType(name);
	}
	
	/**
	 * Creates a new ObjectTransfer of a given type that can store Serializable
	 * objects.  You must create one transfer for each different type of object
	 * you want to store on the clipboard.
	 * 
	 * If the object being stored to the clipboard implements Serializable then
	 * it will be serialized to a stream and stored on the clipboard.  If the
	 * object does not implement Serializable it is not copied but a reference
	 * to the last object copied to the clipboard is maintained and returned if
	 * the clipboard contents are pasted within the same JVM.
	 * 
	 * The mime type for a given object depends upon that object's class.  If
	 * two objects have the same class, e.g. java.lang.String, then pasting one
	 * object may deliver the contents of either one of them on the clipboard.
	 */
	public ObjectTransfer(Class<? extends Serializable> type_class) {
		this(TRANSFER_TYPE_NAME + "/" + type_class.getName());
	}
	
	protected int[] getTypeIds() {
		return new int[]{ _type_id };
	}

	protected String[] getTypeNames() {
		return new String[]{ _type_name };
	}
	
	protected void javaToNative(Object object, TransferData transferData) {
		int magic = updateMagicIndex(object);
		
		ByteArrayOutputStream bts = new ByteArrayOutputStream(256);
		Object attempt_serialize = null;
		
		// attempt to serialize the object being copied, will fail if it doesn't implement Serializable
		if (object instanceof Serializable)
			attempt_serialize = object;	
		
		boolean success = false;
		
		do {
			try {
				ObjectOutputStream oos = new ObjectOutputStream(bts);
				oos.useProtocolVersion(ObjectStreamConstants.PROTOCOL_VERSION_2);
				oos.writeInt(magic);
				oos.writeInt(System.identityHashCode(object));
				oos.writeObject(attempt_serialize);
				oos.close();
				success = true;
			}
			catch (NotSerializableException nse) {
				// set the object to be serialized to null so that at least
				// the output stream still has the magic number
				attempt_serialize = null;
				bts.reset();
			}
			catch (IOException ex) {
				SWTException swtex = new SWTException(39, ex.getMessage());
				swtex.initCause(ex);
				throw swtex;
			}
		}
		while (!success);
		
		super.javaToNative(bts.toByteArray(), transferData);
	}

	protected Object nativeToJava(TransferData transferData) {
		Object result = super.nativeToJava(transferData);
		
		if (result != null) {
			try {
				ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream((byte[])result));
				oin.setObjectInputFilter(CLASSES);
				
				// if we are reading within the same VM and the current
				// magic number matches then return the object recorded
				// in the last copy instead of deserializing
				
				synchronized (this) {
					if ((oin.readInt() == _magic_index) & (oin.readInt() == System.identityHashCode(_last_copy)))
						return _last_copy;
				}

				result = oin.readObject();
				oin.close();
			}
			catch (Exception ex) {
				Debug.log.out("ObjectTransfer.nativeToJava - error deserializing clipboard object", ex);
				result = null;
			}
		}
		
		return result;
	}

	///////////////////////////////////////////////////////////////////
	// The magic number mechanism is used to determine whether Java is
	// doing a copy & paste within the same JVM.  We do not support
	// multiple Transfer objects with the same TransferData ID in a
	// single application but this code is used to defend against misuse
	// and possible abuse.
	///////////////////////////////////////////////////////////////////
	
	private synchronized int updateMagicIndex(Object o) {
		if (_last_copy != o) {
			_magic_index++;
			_last_copy = o;
		}
		
		return _magic_index;
	}
	
	private int _magic_index = Float.floatToIntBits((float)Math.random());
	private Object _last_copy = null;
	
	private static final String TRANSFER_TYPE_NAME = "java-object-transfer-format-v1";
	// what copies carry: the model's own classes and the JDK types their fields hold
	private static final ObjectInputFilter CLASSES = ObjectInputFilter.Config.createFilter(
			"com.dalvinia.**;com.webperfcenter.**;java.lang.*;java.util.*;java.util.concurrent.*;java.util.concurrent.locks.*;java.util.regex.Pattern;!*");
	private final String _type_name;
	private final int _type_id;

	@Deprecated
	public static synchronized ObjectTransfer getInstance() {
		if (INSTANCE == null)
			INSTANCE = new ObjectTransfer(TRANSFER_TYPE_NAME);
		
		return INSTANCE;
	}

	private static ObjectTransfer INSTANCE;
}
